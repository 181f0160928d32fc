/*
 * Turns one playlist dictionary from an iTunes library into a container node whose children are
 * Song leaves. Tracks are looked up in the iTunesContext song map, so playlists must be built
 * before doneBuilding clears it. Each playlist takes the next value of a shared counter as its ID.
 * Its songs' IDs go through Song.assignIDs, so songs that share a name still get distinct path
 * segments.
 */
package com.torvatro.iTunes;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.torvatro.calypso.TreeNode;
import com.torvatro.util.Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class iTunesPlaylist extends TreeNode implements Comparable
{
    private static Object counterSync = new Object();
    private static long playlistIDCounter = 5;
    private List songs;

    public iTunesPlaylist(NSDictionary dict, iTunesContext context, TreeNode parent) throws IOException
    {
        super(parent);

        majorType = "x-tivo-container";
        minorType = "playlist";

        // The lock gives concurrent constructions distinct IDs. The counter is advanced even when
        // the constructor then throws for a missing name.
        synchronized (counterSync)
        {
            id = playlistIDCounter;
            playlistIDCounter += 1L;
        }

        name = (String) dict.objectForKey("Name");
        if (name == null)
        {
            throw new IOException("iTunesPlaylist: Playlist without a name!");
        }
        NSArray songArray = (NSArray) dict.objectForKey("Playlist Items");
        if (songArray == null)
        {
            songs = new ArrayList(0);
            return;
        }
        else
        {
            NSDictionary songDict;
            Number songID;
            iTunesSong s;

            Enumeration enumeration = songArray.objectEnumerator();
            songs = new ArrayList(songArray.count());

            while (enumeration.hasMoreElements())
            {
                songDict = (NSDictionary) enumeration.nextElement();

                // Entries without a Track ID, or whose ID the context does not know, are skipped
                // without a message.
                songID = (Number) songDict.objectForKey("Track ID");

                if (songID != null)
                {
                    s = context.getiTunesSong(songID.intValue());
                    if (s != null)
                    {
                        songs.add(new Song(s, context, this));
                    }
                }
            }
            // A copy is sorted, so this list keeps the playlist's own order while its Song objects
            // still receive the new IDs.
            Song.assignIDs((ArrayList) songs, true /* copy */);
        }

        Debug.println(7, "Playlist: made new playlist with ID " + Long.toString(id) + " and name " + getName());
    }

    public String pathComponent()
    {
        // A slash would split the path, so each one becomes an underscore.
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

    public List getItems() throws IOException
    {
        return songs;
    }

    public void sortItemsByName()
    {
        Collections.sort(songs, new Song.SongNameComparator());
    }

    public void sortItemsByTracks()
    {
        Collections.sort(songs, new Song.SongTrackComparator());
    }
}
