// Stand-in for the host server's SafeFileInputStream, which can't be had: a user's file opened for
// reading.
package com.torvatro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class SafeFileInputStream extends FileInputStream
{
    public SafeFileInputStream(String user, File file) throws FileNotFoundException
    {
        super(file);
    }
}
