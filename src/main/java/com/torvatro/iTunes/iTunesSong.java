package com.torvatro.iTunes;

import com.apple.cocoa.foundation.NSDate;
import com.apple.cocoa.foundation.NSDictionary;
import com.torvatro.util.Debug;
import com.torvatro.util.SoundConverter;

import java.io.IOException;
import java.util.Date;

/**
 * A single song in an iTunes library.
 */

public class iTunesSong {
    // Basic data about the song
    public int    id;
    public String name;
    public int    duration;
    public String format;
    public String location;

    // File size and bit rate
    public int    bitrate;
    public int    size;

    // Data from embedded meta data
    public Date   dateAdded     = null;
    public Date   dateReleased  = null;
    public String artist        = "";
    public String album         = "";
    public String genre         = "";
    public String composer      = "";
    public boolean podcast      = false;
    public int    year          = 0;
    public int    track         = 0;
    /**
     * -1 means no disc number was given, as distinct from an explicit 0.
     */
    public int    discNumber    = -1;

    /** Create a song object from its info in the iTunes library file.
     *  @param songDict NSDictionary object with the info (typically
     *                  from a <dict> block within the iTunes XML file).
     *  @exception IOException if cannot find required params in the
     *                  dictionary.
     */
    public iTunesSong(NSDictionary songDict )
    throws IOException
    {
        // Save the Track key
        Number intObj = (Number)songDict.objectForKey("Track ID");
        if (intObj == null)
            throw new IOException("Can't find Track ID for a song");
        id = intObj.intValue();

        // Ensure the name is in the NSDictionary
        String strObj = (String)songDict.objectForKey("Name");
        if (strObj == null)
            throw new IOException("Song: no name found for song id " + id);
        // Interning lets the many repeated names, kinds, albums and genres share one String
        // instance each.
        name = strObj.intern();

        // Ensure we have a location for this thing
        strObj = (String)songDict.objectForKey("Location");
        if (strObj == null)
            throw new IOException("Song: no location found for song id " + id);
        location = strObj;

        // Ensure the kind is in the NSDictionary, and has one of our known
        // playable types, or a type that can be converted to one of the
        // known playable types (currently mp3).
        strObj = (String)songDict.objectForKey("Kind");
        if (strObj == null)
            throw new IOException("Song: no format found for song id " + id);
        format = strObj.intern();
        // Every track must be MPEG, a stream, or convertible by SoundConverter; any other kind
        // aborts construction with an IOException.
        if (!isMPEG() &&
                 !SoundConverter.isConvertibleToMPEG(format))
            throw new IOException("Song: format " + format +
                                  " not mp3 or convertible to mp3");

        // Ensure we have a bit rate, falling back to the sample rate.
        intObj = ((Number)songDict.objectForKey("Bit Rate"));
        // Sample Rate is accepted in place of Bit Rate, so bitrate may actually hold a sample rate
        // for some tracks.
        if (intObj == null)
            intObj = ((Number)songDict.objectForKey("Sample Rate"));
        if (intObj == null)
            throw new IOException("Song: no bit rate found for song id " + id);
        bitrate = intObj.intValue();

        // Streams have no time or size, so only check them for files.
        if (!isMPEGStream()) {
            intObj = (Number)songDict.objectForKey("Total Time");
            if (intObj == null) {
                throw new IOException("Song: no time found. Format " +
                                      format + " song id: " + id);
            }
            duration = intObj.intValue();

            intObj = (Number)songDict.objectForKey("Size");
            if (intObj == null) {
                throw new IOException("Song: no size found for song id " + id);
            }
            size = intObj.intValue();
        }

        // Artist is a subfield in the iTunes Artists tree.
        strObj = (String)songDict.objectForKey("Artist");
        if (strObj != null ) {
            // Artist is trimmed and kept only if non-empty, so whitespace-only artists stay "".
            // Album, genre and composer are stored untrimmed and may be empty or blank.
            strObj = strObj.trim();
            if (strObj.length() > 0)
                artist = strObj.intern();
        }
        // Album is a subfield in the iTunes Albums tree.
        strObj = (String)songDict.objectForKey("Album");
        if (strObj != null)
            album = strObj.intern();

        // Genre is a subfield in the iTunes Genres tree.
        strObj = (String)songDict.objectForKey("Genre");
        if (strObj != null)
            genre = strObj.intern();

        // Composer is a subfield in the iTunes Composers tree.
        strObj = (String)songDict.objectForKey("Composer");
        if (strObj != null)
            composer = strObj.intern();

        // Optional numeric fields.
        intObj = (Number)songDict.objectForKey("Year");
        if (intObj != null)
            year = intObj.intValue();

        intObj = (Number)songDict.objectForKey("Track Number");
        if (intObj != null)
            track = intObj.intValue();

        intObj = (Number)songDict.objectForKey("Disc Number");
        if (intObj != null)
            discNumber = intObj.intValue();

        intObj = (Number)songDict.objectForKey("Podcast");
        if (intObj != null)
            podcast = (intObj.intValue() == 1);

        // Grab times for the song object
        NSDate theNSDateDateAdded = (NSDate)songDict.objectForKey( "Date Added" );
        if ( theNSDateDateAdded != null )
        {
            // The seconds since 1970 are scaled to milliseconds for java.util.Date; for example,
            // 1.5e9 seconds becomes 1,500,000,000,000 ms. Fractional milliseconds are truncated by
            // the cast.
            dateAdded = new Date((long)(1000.0*theNSDateDateAdded.timeIntervalSinceDate(NSDate.DateFor1970)));
        }

        NSDate theNSDateDateReleased = (NSDate)songDict.objectForKey( "Release Date" );
        if ( theNSDateDateReleased != null )
        {
            dateReleased = new Date((long)(1000.0*theNSDateDateReleased.timeIntervalSinceDate(NSDate.DateFor1970)));
        }



        Debug.println(7, "iTunesSong: made new song with id "+id+
                      " time: "+duration+" and name: "+name);
        Debug.println(7, "iTunesSong: location "+location);
    }

    /** Determine if the song is a streaming audio type
     *  @return  True if it's a streaming audio track.
     */
    public boolean isMPEGStream() {
        if (format == null)
            return false;

        // Lower case the string so the checks are case insensitive.
        String f = format.toLowerCase();

        // See if the file format is streaming
        return ((f.indexOf("stream") > -1) ||
                (f.indexOf("url") > -1));
    }

    /** Determine if the song is a general MPEG type
     *  @return  True if is a general MP3 or AAC file.
     */
    public boolean isMPEG() {
        if (format == null)
            return false;

        // Lower case the string so the checks are case insensitive.
        String f = format.toLowerCase();

        // See if the file format is MPEG, and not MPEG-4
        return (((f.indexOf("mpeg") > -1) &&
                 (f.indexOf("mpeg-4") == -1)) ||
                // ...or to be considered streaming.
                isMPEGStream());
    }
}
