// Stand-in for the Cocoa-Java bridge's NSData, which can't be had off the Mac: a file's bytes.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class NSData
{
    final byte[] bytes;

    private NSData(byte[] bytes)
    {
        this.bytes = bytes;
    }

    /** The file's bytes, or null when it can't be read. */
    public static NSData dataWithContentsOfMappedFile(File file)
    {
        try {
            return new NSData(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return null;
        }
    }
}
