// Stand-in for the host server's FileUpdate, which can't be had: told by a FilePoller when a file
// changes.
package com.torvatro.util;

import java.io.File;

public interface FileUpdate
{
    void fileUpdated(File f);
}
