// Stand-in for the host server's Debug log, which can't be had: prints to stderr each message whose
// level is at most the system property debug.level (default 1).
package com.torvatro.util;

public class Debug
{
    private static final int level = Integer.getInteger("debug.level", 1);

    public static void println(String text)
    {
        println(1, text);
    }

    public static void println(int msgLevel, String text)
    {
        println(msgLevel, 0, text);
    }

    public static void println(int msgLevel, String text, Throwable t)
    {
        println(msgLevel, 0, text + ": " + t);
    }

    public static void println(int msgLevel, int indent, String text)
    {
        if (msgLevel <= level) {
            System.err.println(" ".repeat(indent) + text);
        }
    }
}
