// Stand-in for the host server's iAppsFileFinder, which can't be had: reads the file URLs that the
// iApps record in ~/Library/Preferences/com.apple.iApps.plist, and picks the newest existing file.
package com.torvatro.util;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class iAppsFileFinder
{
    /** The paths of the file:// URLs listed under key; empty when there are none. */
    public static List getiAppsPaths(String user, String key)
    {
        List paths = new ArrayList();
        File prefs = new File(System.getProperty("user.home"), "Library/Preferences/com.apple.iApps.plist");
        if (!prefs.exists()) {
            return paths;
        }
        try {
            NSObject urls = ((NSDictionary) PropertyListParser.parse(prefs)).objectForKey(key);
            if (urls instanceof NSArray) {
                for (NSObject url : ((NSArray) urls).getArray()) {
                    URI uri = new URI(url.toString());
                    if ("file".equals(uri.getScheme())) {
                        paths.add(uri.getPath());
                    }
                }
            }
        } catch (Exception e) {
            Debug.println(1, "iAppsFileFinder: can't read " + prefs, e);
        }
        return paths;
    }

    /** Of the paths, the existing file modified last; null when none exists. */
    public static File findMostRecentFile(List paths)
    {
        File newest = null;
        for (Iterator i = paths.iterator(); i.hasNext();) {
            File f = new File((String) i.next());
            if (f.isFile() && (newest == null || f.lastModified() > newest.lastModified())) {
                newest = f;
            }
        }
        return newest;
    }
}
