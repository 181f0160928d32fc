/*
 * Builds a podcast folder from a table whose keys are Integer song numbers, wrapping each in a
 * Song child. A node named "Latest", which Browse builds from the combined table of all podcasts,
 * keeps only the newest episode of each album and orders them by name; any other node keeps every
 * episode ordered by release date. compareTo orders podcast nodes among siblings, ignoring case
 * and a leading "the ". Ids come from a counter shared by all podcast nodes.
 */
package com.torvatro.iTunes;

import com.torvatro.calypso.TreeNode;
import com.torvatro.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Podcast browse
 */
public class PodcastBrowse extends TreeNode 
{
    private static Object counterSync = new Object();
    private static long podcastID = 1;
    private List songs;

    public PodcastBrowse(String theName, Hashtable songList, iTunesContext context, TreeNode parent)
	throws IOException
    {
	super(parent);
	majorType = "x-tivo-container";
	minorType = "folder";

	name = theName;
	// The lock keeps ids unique when podcasts are built concurrently.
	synchronized (counterSync) {
	    id = podcastID;
	    podcastID++;
	}
	Comparator sortComparator;

	// The match is exact and case-sensitive, so a podcast literally titled "Latest" also gets the
	// newest-per-album view.
	if (theName.equals("Latest")) {
	    songs = getLatestPodcastsFromSongList(context, songList);
	    sortComparator = new Song.SongNameComparator();
	} else {
	    songs = getSongsFromSongList(context, songList);
	    sortComparator = new Song.SortDateReleasedComparator();
	}
	Song.assignIDs((ArrayList) songs, false);
	try {
	    // A failed sort is only logged and the list keeps whatever order it holds.
	    Collections.sort(songs, sortComparator);
	} catch (Exception e) {
	    Debug.println(1, "PodcastBrowse: " + e.getMessage());
	}

	Debug.println(7, "PodcastBrowse: Made new podcast " + theName);
    }

    private List getSongsFromSongList(iTunesContext context, Hashtable songList)
    {
	List returnSongs = new ArrayList(songList.size());
        for (Enumeration e = songList.keys(); e.hasMoreElements(); ) {
	    // Only the keys are read; the table's values are ignored.
	    int songID = ((Integer) e.nextElement()).intValue();
	    Song s = new Song(context.getiTunesSong(songID), context, this);
	    returnSongs.add(s);
	}
	return returnSongs;
    }

    private List getLatestPodcastsFromSongList(iTunesContext context, Hashtable songList)
    {
	// First sort by descending date
	List allSongs = getSongsFromSongList(context, songList);
        Song s;
	try {
	    // Newest first matters because the loop below keeps the first song seen per album; if this
	    // sort fails, that first song is simply the first in table order.
	    Collections.sort(allSongs, new Song.SortNewestDateReleasedFirstComparator());
	} catch (Exception e) {
	    Debug.println(1, "PodcastBrowse: " + e.getMessage());
	}
	
	// Keep only the newest song of each album
	Hashtable seenAlbums = new Hashtable();
	int max = allSongs.size();
	List newSongs = new ArrayList(max);
	for (int i = 0; i < max; i++) {
	    s = (Song) allSongs.get(i);
	    // Episodes of album A released on days 3 and 1 and of album B on day 2 sort as A3, B2, A1,
	    // so A3 and B2 are kept.
	    if (!seenAlbums.containsKey(s.getAlbum())) {
		seenAlbums.put(s.getAlbum(), s);
		newSongs.add(s);
	    }
	}
	return newSongs;
    }
   
    private String stripThe(String s)
    {
	// "The Daily" gives "Daily"; the space after "the" is required.
	if (s.regionMatches(true, 0, "the ", 0, 4)) {
	    return s.substring(4);
	} else {
	    return s;
	}
    }

    public int compareTo(Object ca)
    {
	// Browse's sort of podcast folders relies on this order.
	return stripThe(getName()).compareToIgnoreCase(stripThe(((TreeNode)ca).getName()));
    }

    public String pathComponent()
    {
	// A slash is replaced so the name stays one path segment.
	return getName().replace('/', '_');
    }

    public boolean hasPathComponent(String s)
    {
	return s.equals(pathComponent());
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
