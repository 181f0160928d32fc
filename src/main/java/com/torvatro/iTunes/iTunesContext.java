/*
 * Indexes the tracks of an iTunes library for browsing. The constructor decodes each track
 * dictionary into an iTunesSong keyed by its integer ID and skips any entry whose decoding throws.
 * buildBrowseFromTracks or buildBrowse then files songs into nested Hashtables: artist to album to
 * song IDs, album to song IDs, genre to artist to album to song IDs, composer to album to song
 * IDs, and podcast album to song IDs, where each innermost table maps an ID to itself. Callers
 * read the tables through the getters and must call doneBuilding last, because it clears and drops
 * every table; after that the getters return null and getiTunesSong throws a NullPointerException.
 */
package com.torvatro.iTunes;

import com.apple.cocoa.foundation.NSDictionary;
import com.torvatro.util.Debug;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class iTunesContext
{
    private Hashtable iTunesSongMap = new Hashtable(512);
    private Hashtable artistMap = new Hashtable(128);
    private Hashtable albumMap = new Hashtable(128);
    private Hashtable genreMap = new Hashtable(10);
    private Hashtable composerMap = new Hashtable(128);
    private Hashtable podcastMap = new Hashtable(512);
    private NSDictionary tracksDict;

    public iTunesContext(NSDictionary tracksDict)
    {
        iTunesSong s;
        String key;
        NSDictionary songDict;
        Enumeration enumeration = tracksDict.keyEnumerator();
        while (enumeration.hasMoreElements())
        {
            key = (String) enumeration.nextElement();
            try
            {
                songDict = (NSDictionary) tracksDict.objectForKey(key);
                s = new iTunesSong(songDict);
                // A later track with the same ID replaces the earlier one in the map.
                iTunesSongMap.put(new Integer(s.id), s);
            }
            catch (Exception e)
            {
                // A track that fails to decode is logged and left out, so a playlist that refers
                // to its ID later finds no song.
                Debug.println(1, "iTunesContext: Rejected song because " + e.getMessage());
            }
        }
    }

    public void buildBrowseFromTracks()
    {
        iTunesSong song;
        Enumeration enumeration = iTunesSongMap.elements();
        while (enumeration.hasMoreElements())
        {
            song = (iTunesSong) enumeration.nextElement();
            addToAllMaps(song);
        }
    }

    /**
     * Indexes only the songs in the given list, which must hold Song nodes, not every decoded
     * track.
     */
    public void buildBrowse(List library)
    {
        Song song;
        for (Iterator i = library.iterator(); i.hasNext();)
        {
            song = (Song) i.next();
            addToAllMaps(song.getSong());
        }
    }

    /**
     * The tables are cleared before they are dropped, so a caller that still holds a table from a
     * getter now sees it empty.
     */
    public void doneBuilding()
    {
        artistMap.clear();
        albumMap.clear();
        genreMap.clear();
        iTunesSongMap.clear();
        composerMap.clear();
        podcastMap.clear();
        artistMap = null;
        albumMap = null;
        genreMap = null;
        iTunesSongMap = null;
        composerMap = null;
        podcastMap = null;
    }

    /**
     * Logs a nested table, indented two spaces per level, and returns the number of leaf entries.
     * Leaf keys must be Integer IDs that are in the song map, as the album-level tables hold.
     */
    private int hashDFS(Hashtable t, int level, int count)
    {
        Enumeration i = t.keys();
        Object key, val;
        while (i.hasMoreElements())
        {
            key = i.nextElement();
            val = t.get(key);
            if (Hashtable.class.isInstance(val))
            {
                Debug.println(1, level * 2, key + ":");

                count += hashDFS((Hashtable) val, level + 1, 0);
            }
            else
            {
                count++;
                Debug.println(1, level * 2, key + ":" + getiTunesSong(((Integer) key).intValue()).name);
            }
        }
        return count;
    }

    public iTunesSong getiTunesSong(int id)
    {
        return (iTunesSong) iTunesSongMap.get(new Integer(id));
    }

    public Hashtable getArtistHash()
    {
        return artistMap;
    }

    public Hashtable getAlbumHash()
    {
        return albumMap;
    }

    public Hashtable getGenreHash()
    {
        return genreMap;
    }

    public Hashtable getComposerHash()
    {
        return composerMap;
    }

    public Hashtable getPodcastHash()
    {
        return podcastMap;
    }

    private void addToArtistMap(Hashtable inArtistMap, iTunesSong song)
    {
        String artistName = song.artist;
        if (artistName == null || artistName.length() == 0)
        {
            artistName = "Unknown Artist";
        }
        Hashtable albums;

        // Tables are created on demand, so an artist appears only once a song is filed under them.
        albums = (Hashtable) inArtistMap.get(artistName);
        if (albums == null)
        {
            albums = new Hashtable(3);
            inArtistMap.put(artistName, albums);
        }
        addToAlbumMap(albums, song);
    }

    private void addToArtistMap(iTunesSong song)
    {
        addToArtistMap(artistMap, song);
    }

    // Make mixed case string into capitalized words
    String capFix(String s)
    {
        // Lowercases the whole string, then capitalizes the first character and every character
        // that follows a non-alphanumeric character other than an apostrophe. For example,
        // 'hip-hop AND r&b' becomes 'Hip-Hop And R&B', while 'rock'n'roll' becomes 'Rock'n'roll'.
        if (s == null || s.length() == 0)
        {
            return s;
        }
        char[] c = s.toLowerCase().toCharArray();
        c[0] = Character.toUpperCase(c[0]);
        for (int i = 0; i < c.length; i++)
        {
            if (!Character.isLetterOrDigit(c[i]) && c[i] != '\'' && i + 1 < c.length)
            {
                c[i + 1] = Character.toUpperCase(c[i + 1]);
            }
        }
        return new String(c);
    }

    private void addToGenreMap(Hashtable inGenreMap, iTunesSong song)
    {
        String genre = song.genre;
        if (genre == null || genre.length() == 0)
        {
            genre = "Unknown Genre";
        }
        // Genres that differ only in letter case share one entry, while artist and album names are
        // kept as given.
        genre = capFix(genre);

        Hashtable artists = (Hashtable) inGenreMap.get(genre);
        if (artists == null)
        {
            artists = new Hashtable(3);
            inGenreMap.put(genre, artists);
        }
        addToArtistMap(artists, song);
    }

    private void addToGenreMap(iTunesSong song)
    {
        addToGenreMap(genreMap, song);
    }

    private void addToAlbumMap(Hashtable inAlbumMap, iTunesSong song)
    {
        String album = song.album;
        if (album == null || album.length() == 0)
        {
            album = "Unknown Album";
        }
        Hashtable songs = (Hashtable) inAlbumMap.get(album);
        if (songs == null)
        {
            songs = new Hashtable(3);
            inAlbumMap.put(album, songs);
        }
        // Each song ID is stored as both key and value, so the table works as a set and a repeated
        // song is kept once.
        Integer sid = new Integer(song.id);
        songs.put(sid, sid);
    }

    private void addToAlbumMap(iTunesSong song)
    {
        addToAlbumMap(albumMap, song);
    }

    private void addToComposerMap(Hashtable inComposerMap, iTunesSong song)
    {
        String composer = song.composer;
        if (composer == null || composer.length() == 0)
        {
            // Songs without a composer are left out of the composer table entirely, while the
            // artist, album and genre tables file them under an Unknown placeholder.
            return;
        }
        Hashtable albums = (Hashtable) inComposerMap.get(composer);
        if (albums == null)
        {
            albums = new Hashtable(3);
            inComposerMap.put(composer, albums);
        }
        addToAlbumMap(albums, song);
    }

    private void addToComposerMap(iTunesSong song)
    {
        addToComposerMap(composerMap, song);
    }

    private void addToPodcastMap(iTunesSong song)
    {
        if (song.podcast == true)
        {
            addToAlbumMap(podcastMap, song);
        }
    }

    /**
     * Each song is filed into all five tables in one call. The artist and genre tables end in
     * their own album-level tables and do not share albumMap's.
     */
    private void addToAllMaps(iTunesSong song)
    {
        addToArtistMap(song);
        addToAlbumMap(song);
        addToGenreMap(song);
        addToComposerMap(song);
        addToPodcastMap(song);
    }
}
