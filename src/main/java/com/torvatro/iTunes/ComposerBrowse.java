/*
 * Builds a composer folder from a table mapping album names to song tables, making one AlbumBrowse
 * child per entry. The albums are sorted, then an "All" album holding every song is put first.
 * compareTo orders composer nodes among siblings, ignoring case and a leading "the ". Ids come
 * from a counter shared by all composer nodes.
 */
package com.torvatro.iTunes;

import com.torvatro.calypso.TreeNode;
import com.torvatro.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Composer browse
 */
public class ComposerBrowse extends TreeNode
{
    private static Object counterSync = new Object();
    private static long composerID = 1;
    private List albums;

    public ComposerBrowse(String theName, Hashtable albumHash, iTunesContext context, TreeNode parent)
	throws IOException
    {
	super(parent);
	majorType = "x-tivo-container";
	minorType = "folder";

	// The lock keeps ids unique when composers are built concurrently.
	synchronized (counterSync) {
	    id = composerID;
	    composerID++;
	}
	name = theName;
	albums = new ArrayList(albumHash.size());

	Hashtable combinedHash = new Hashtable(512);
	for (Enumeration e = albumHash.keys(); e.hasMoreElements(); ) {
	    String key = (String) e.nextElement();
	    albums.add(new AlbumBrowse(key, (Hashtable) albumHash.get(key), context, this));
	    // Song entries are copied flat, so a song key in several albums is kept once.
	    combinedHash.putAll((Hashtable) albumHash.get(key));
	}
	try {
	    // A failed sort is only logged and the "All" album is still added at the front.
	    Collections.sort(albums);
	} catch (Exception e) {
	    Debug.println(1, "ComposerBrowse: " + e.getMessage());
	}
	// Add a new album called "All"
	albums.add(0, new AlbumBrowse("All", combinedHash, context, this));

	Debug.println(7, "ComposerBrowse: Made new composer " + theName);
    }

    private String stripThe(String s)
    {
	// "The Who" gives "Who"; "Theme" keeps its name because the space is required.
	if (s.regionMatches(true, 0, "the ", 0, 4)) {
	    return s.substring(4);
	} else {
	    return s;
	}
    }

    public int compareTo(Object ca)
    {
	// "The Bach Players" against "Arne" compares "Bach Players" with "Arne", so Arne comes first.
	return stripThe(getName()).compareToIgnoreCase(stripThe(((TreeNode)ca).getName()));
    }

    public String pathComponent()
    {
	// Any composer named "all" in any case is labelled "All Artists".
	if (getName().equalsIgnoreCase("All")) {
	    return "All Artists";
	} else {
	    return getName().replace('/', '_');
	}
    }

    public boolean hasPathComponent(String s)
    {
	// Matching goes through the label, so the "All" node is found by "All Artists".
	return s.equals(pathComponent());
    }

    public boolean isContainer()
    {
	return true;
    }

    public List getItems()
	throws IOException
    {
	return albums;
    }
}
