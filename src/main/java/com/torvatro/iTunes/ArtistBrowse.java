/*
 * Builds an artist folder from a table mapping album names to song tables, making one AlbumBrowse
 * child per entry. The albums are sorted, then an "All" album built from every song table is put
 * first. compareTo orders artist nodes among their siblings, as GenreBrowse does when it sorts its
 * artists. Ids come from a counter shared by all artist nodes.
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
 * Artist browsing
 */
public class ArtistBrowse extends TreeNode
{
    private static Object counterSync = new Object();
    private static long artistID = 1;
    private List albums;

    public ArtistBrowse(String theName, Hashtable albumHash, iTunesContext context, TreeNode parent)
	throws IOException
    {
	super(parent);
	majorType = "x-tivo-container";
	minorType = "folder";

	name = theName;
	synchronized (counterSync) {
	    id = artistID;
	    artistID++;
	}

	albums = new ArrayList(albumHash.size());

	Hashtable combinedHash = new Hashtable(512);
	for (Enumeration e = albumHash.keys(); e.hasMoreElements(); ) {
	    String key = (String) e.nextElement();
	    albums.add(new AlbumBrowse(key, (Hashtable) albumHash.get(key), context, this));
	    // The song entries are copied flat, so a song key found in two album tables appears once
	    // in "All".
	    combinedHash.putAll((Hashtable) albumHash.get(key));
	}
	try {
	    // A failed sort is only logged, and "All" is still added.
	    Collections.sort(albums);
	} catch (Exception e) {
	    Debug.println(1, "ArtistBrowse: " + e.getMessage());
	}
	// Add a new album called "All"
	albums.add(0, new AlbumBrowse("All", combinedHash, context, this));

	Debug.println(7, "ArtistBrowse: Made new artist " + theName);
    }

    private String stripThe(String s)
    {
	// Only a leading "the " followed by a space, in any case, is dropped: "The Beatles" gives
	// "Beatles", while "Theory" and names shorter than four characters are kept.
	if (s.regionMatches(true, 0, "the ", 0, 4)) {
	    return s.substring(4);
	} else {
	    return s;
	}
    }

    public int compareTo(Object ca)
    {
	// "The Cure" against "Blur" compares "Cure" with "Blur", so Blur sorts first.
	return stripThe(getName()).compareToIgnoreCase(stripThe(((TreeNode)ca).getName()));
    }

    public String pathComponent()
    {
	// Any artist whose name is "all" in any case is labelled "All Albums".
	if (getName().equalsIgnoreCase("All")) {
	    return "All Albums";
	} else {
	    return getName().replace('/', '_');
	}
    }

    public boolean hasPathComponent(String s)
    {
	// Matching uses the label, so "All Albums" finds the "All" node and "All" does not.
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
