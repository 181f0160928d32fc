/*
 * Builds a genre folder from a table mapping artist names to album tables, each album table
 * mapping to song tables. Each entry becomes an ArtistBrowse child; the artists are sorted through
 * ArtistBrowse.compareTo, then an "All" artist built from every album of the genre is put first.
 * Ids come from a counter shared by all genre nodes.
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
 * Genre browse
 */
public class GenreBrowse extends TreeNode 
{
    private static Object counterSync = new Object();
    private static long genreID = 1;
    private List artists;

    public GenreBrowse(String theName, Hashtable artistHash, iTunesContext context, TreeNode parent)
	throws IOException
    {
	super(parent);
	majorType = "x-tivo-container";
	minorType = "folder";

	// The lock keeps ids unique across concurrent constructions.
	synchronized (counterSync) {
	    id = genreID;
	    genreID++;
	}
	name = theName;
	artists = new ArrayList(artistHash.size());

	Hashtable combinedHash = new Hashtable(512);
	for (Enumeration e = artistHash.keys(); e.hasMoreElements(); ) {
	    String key = (String) e.nextElement();
	    // Each ArtistBrowse builds its own albums, so the whole artist subtree is made here.
	    artists.add(new ArtistBrowse(key, (Hashtable) artistHash.get(key), context, this));
	    // Albums with the same name under different artists are merged into one album.
	    Browse.merge(combinedHash, (Hashtable) artistHash.get(key));
	}
	try {
	    // Order ignores case and a leading "the "; a failure is only logged.
	    Collections.sort(artists);
	} catch (Exception e) {
	    Debug.println(1, "GenreBrowse: " + e.getMessage());
	}
	// Add a new artist called "All"
	artists.add(0, new ArtistBrowse("All", combinedHash, context, this));
	
	Debug.println(7, "GenreBrowse: Made new genre " + theName);
    }

    public String pathComponent()
    {
	// A genre named "all" in any case is labelled "All Albums".
	if (getName().equalsIgnoreCase("All")) {
	    return "All Albums";
	} else {
	    return getName().replace('/', '_');
	}
    }

    public boolean hasPathComponent(String s)
    {
	// Matching goes through the label, so "All Albums" finds the "All" node.
	return s.equals(pathComponent());
    }

    public boolean isContainer()
    {
	return true;
    }

    public List getItems()
	throws IOException
    {
	return artists;
    }
}
