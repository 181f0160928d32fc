// Stand-in for the Cocoa-Java bridge's NSAutoreleasePool, which can't be had off the Mac. The JVM
// frees its own objects, so a pool is only a number handed out by push and taken back by pop.
package com.apple.cocoa.foundation;

public class NSAutoreleasePool
{
    private static int depth;

    public static synchronized int push()
    {
        return ++depth;
    }

    public static synchronized void pop(int pool)
    {
        depth = pool - 1;
    }
}
