// Stand-in for the Cocoa-Java bridge's NSPropertyListSerialization, which can't be had off the Mac:
// parses an XML or binary property list with dd-plist and hands back the bridge's types.
package com.apple.cocoa.foundation;

import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NSPropertyListSerialization
{
    public static final int PropertyListImmutable = 0;

    /**
     * The property list in data, or null with the reason in error[0] when there is no data or it
     * doesn't parse.
     */
    public static Object propertyListFromData(NSData data, int option, int[] format, String[] error)
    {
        if (data == null) {
            error[0] = "no data";
            return null;
        }
        try {
            return convert(PropertyListParser.parse(data.bytes));
        } catch (Exception e) {
            error[0] = e.toString();
            return null;
        }
    }

    private static Object convert(NSObject o)
    {
        if (o instanceof com.dd.plist.NSDictionary) {
            Map map = new LinkedHashMap();
            for (Map.Entry<String, NSObject> e : ((com.dd.plist.NSDictionary) o).entrySet()) {
                map.put(e.getKey(), convert(e.getValue()));
            }
            return new NSDictionary(map);
        }
        if (o instanceof com.dd.plist.NSArray) {
            List list = new ArrayList();
            for (NSObject element : ((com.dd.plist.NSArray) o).getArray()) {
                list.add(convert(element));
            }
            return new NSArray(list);
        }
        if (o instanceof NSString) {
            return ((NSString) o).getContent();
        }
        if (o instanceof NSNumber) {
            NSNumber n = (NSNumber) o;
            if (n.isBoolean()) {
                return Integer.valueOf(n.boolValue() ? 1 : 0);
            }
            if (n.isReal()) {
                return Double.valueOf(n.doubleValue());
            }
            long value = n.longValue();
            return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
        }
        if (o instanceof com.dd.plist.NSDate) {
            return new NSDate(((com.dd.plist.NSDate) o).getDate().getTime());
        }
        return o;
    }
}
