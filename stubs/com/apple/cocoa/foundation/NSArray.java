// Stand-in for the Cocoa-Java bridge's NSArray, which can't be had off the Mac: a property-list
// array, built by NSPropertyListSerialization.
package com.apple.cocoa.foundation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NSArray
{
    private final List list;

    NSArray(List list)
    {
        this.list = list;
    }

    public Enumeration objectEnumerator()
    {
        return Collections.enumeration(list);
    }

    public int count()
    {
        return list.size();
    }
}
