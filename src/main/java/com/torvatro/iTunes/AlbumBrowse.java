/*
 * Builds a folder node for one album from a table whose keys are Integer song numbers; each key is
 * looked up through the context and wrapped in a Song child. If every song has a nonzero track
 * number the children are ordered by track, otherwise by name, and a sort failure is only logged.
 * Ids come from one counter shared by every album node.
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
 * Album browsing component
 */
public class AlbumBrowse extends TreeNode 
{
    private static Object counterSync = new Object();
    private static long albumID = 1;
    private List songs;

    public AlbumBrowse(String theName, Hashtable songList, iTunesContext context, TreeNode parent)
	throws IOException
    {
	super(parent);
	majorType = "x-tivo-container";
	minorType = "folder";

	// The lock gives each album a distinct id even when albums are built concurrently; the first
	// album gets 1.
	synchronized (counterSync) {
	    id = albumID;
	    albumID++;
	}
	name = theName;
	
	songs = new ArrayList(songList.size());
	Song s;
	boolean allHaveTracks = true;

        for (Enumeration e = songList.keys(); e.hasMoreElements(); ) {
	    int songID = ((Integer) e.nextElement()).intValue();
	    songs.add((s = new Song(context.getiTunesSong(songID), context, this)));

	    // One song with track 0 switches the whole album to name order, e.g. tracks 1, 2 and 0
	    // sort by name.
	    if (s.getTrack() == 0) {
		allHaveTracks = false;
	    }
	}
	Song.assignIDs((ArrayList) songs, false);
	try {
	    if (allHaveTracks) {
		Collections.sort(songs, new Song.SongTrackComparator());
	    } else {
		Collections.sort(songs, new Song.SongNameComparator());
	    }
	} catch (Exception e) {
	    Debug.println("AlbumBrowse.sort: Caught exception " + e.getMessage());
	}
	Debug.println(7, "AlbumBrowse: Made new album " + theName);
    }

    public String pathComponent()
    {
	// A slash would split the path, so "AC/DC" becomes "AC_DC".
	return getName().replace('/', '_');
    }

    public boolean hasPathComponent(String s)
    {
	return s.equals(getName().replace('/', '_'));
    }

    public boolean isContainer()
    {
	return true;
    }

    public List getItems()
	throws IOException
    {
	return songs;
    }
}
