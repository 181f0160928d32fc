// Stand-in for the Cocoa-Java bridge's NSDate, which can't be had off the Mac: a point in time
// kept in milliseconds since the Unix epoch.
package com.apple.cocoa.foundation;

public class NSDate
{
    public static final NSDate DateFor1970 = new NSDate(0L);

    private final long millis;

    NSDate(long millis)
    {
        this.millis = millis;
    }

    /** Seconds from the given date to this one. */
    public double timeIntervalSinceDate(NSDate other)
    {
        return (millis - other.millis) / 1000.0;
    }
}
