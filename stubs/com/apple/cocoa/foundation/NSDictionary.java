// Stand-in for the Cocoa-Java bridge's NSDictionary, which can't be had off the Mac: an ordered map
// of property-list keys to values, built by NSPropertyListSerialization.
package com.apple.cocoa.foundation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

public class NSDictionary
{
    private final Map map;

    NSDictionary(Map map)
    {
        this.map = map;
    }

    public Enumeration keyEnumerator()
    {
        return Collections.enumeration(map.keySet());
    }

    public Object objectForKey(Object key)
    {
        return map.get(key);
    }
}
