/*
 * Wraps one iTunes library track as a leaf node of the browse tree: it exposes the track's
 * metadata, writes it as an XML Item entry and serves its audio. A node's ID starts as the lower
 * 32 bits of its name's hash. assignIDs then separates clashing IDs by writing a counter into the
 * upper 32 bits, and pathComponent and hasPathComponent map that ID to and from a URL path
 * segment. getResponse chooses one of three delivery paths from the track's location URL: raw file
 * bytes with optional seeking, a file passed through SoundConverter, or a remote HTTP stream that
 * may first need a playlist redirect resolved. Nested comparators supply the orderings used when
 * songs are listed.
 */
package com.torvatro.iTunes;

import com.torvatro.calypso.CalypsoRequest;
import com.torvatro.calypso.TreeNode;
import com.torvatro.server.HTTPResponse;
import com.torvatro.util.Debug;
import com.torvatro.util.SafeFileInputStream;
import com.torvatro.util.SoundConverter;
import com.torvatro.util.TiVoCharset;
import com.torvatro.util.URLUnescaper;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Song extends TreeNode
{
    /**
     * Backing track record, set once in the constructor; every getter and every response method
     * reads from it.
     */
    private iTunesSong s;

    /**
     * assignIDs()
     *
     * Give songs with clashing IDs distinct ones by putting a counter
     * into the upper 32 bits of the ID.
     *
     * @param songs A List of Songs.
     * @param copy should this method sort a copy of the parameter instead of
     *        the parameter itself?
     */
    public static void assignIDs(ArrayList songs, boolean copy)
    {
        // An empty list would make the first i.next() below throw, so the method returns early.
        if (songs.size() == 0)
        {
            return;
        }

        List v = songs;
        Song last;
        Song current;
        long index;

        if (copy)
        {
            // ArrayList.clone is shallow, so the copy is sorted in its own order but the ID
            // rewrites below still land on the same Song objects the caller holds.
            v = (List) songs.clone();
        }

        // Sorting puts equal IDs next to each other, so one pass comparing neighbours finds every
        // clash.
        Collections.sort(v, new SongIDComparator());

        Iterator i = v.iterator();
        last = (Song) i.next();
        index = 1;
        while (i.hasNext())
        {
            current = (Song) i.next();
            // In a run of equal IDs, every member but the last gets a distinct counter in the high
            // word and keeps the original hash in the low word. For example, three songs with ID
            // 0x1234 become (1<<32)|0x1234, (2<<32)|0x1234 and 0x1234.
            if (last.id == current.id)
            {
                last.id = ((index++) << 32) | (last.id & 0xffffffffL);
            }
            else
            {
                // A different ID value restarts the counter, so each run of duplicates is numbered
                // from 1.
                index = 1;
            }
            last = current;
        }

    }

    public Song(iTunesSong song, iTunesContext context, TreeNode parent)
    {
        super(parent);
        majorType = "audio";
        minorType = "mpeg";
        s = song;
        // The name's 32-bit hash is read as unsigned, so the ID is never negative before
        // assignIDs; a hash of -1 gives 4294967295. Songs with the same name start with the same
        // ID.
        id = ((long)s.name.hashCode()) & 0xffffffffL;
    }

    public iTunesSong getSong()
    {
        return s;
    }

    public String getName()
    {
        return s.name;
    }

    public String getArtist()
    {
        return s.artist;
    }

    public String getAlbum()
    {
        return s.album;
    }

    public String getFormat()
    {
        return s.format;
    }

    public String getGenre()
    {
        return s.genre;
    }

    public String getComposer()
    {
        return s.composer;
    }

    public String getLocation()
    {
        return s.location;
    }

    public int getSize()
    {
        return s.size;
    }

    public int getDuration()
    {
        return s.duration;
    }

    public int getYear()
    {
        return s.year;
    }

    public int getTrack()
    {
        return s.track;
    }

    public int getDiscNumber()
    {
        return s.discNumber;
    }

    public int getBitrate()
    {
        return s.bitrate;
    }

    public boolean isPodcast()
    {
        return s.podcast;
    }

    public Date getDateAdded()
    {
        return s.dateAdded;
    }

    public Date getDateReleased()
    {
        return s.dateReleased;
    }

    /**
     * Writes one Item element for a container listing. The album, artist, year and genre elements
     * appear only when the value is present (year above zero, strings non-null and non-empty), so
     * a missing field leaves no empty tag.
     */
    public void printAsItem(PrintWriter pw) throws IOException
    {
        Debug.println(3, "Song.printAsItem: " + getName());

        String yearX = "";
        String albumX = "";
        String artistX = "";
        String genreX = "";

        if (s.year > 0)
        {
            yearX = "      <AlbumYear>" + s.year + "</AlbumYear>\n";
        }
        if (s.album != null && s.album.length() > 0)
        {
            albumX = "      <AlbumTitle>" + XMLEncode(TiVoCharset.fix(getAlbum())) + "</AlbumTitle>\n";
        }
        if (s.artist != null && s.artist.length() > 0)
        {
            artistX = "      <ArtistName>" + XMLEncode(TiVoCharset.fix(getArtist())) + "</ArtistName>\n";
        }
        if (s.genre != null && s.genre.length() > 0)
        {
            genreX = "      <MusicGenre>" + XMLEncode(TiVoCharset.fix(getGenre())) + "</MusicGenre>\n";
        }

        // The content URL is this node's URL-encoded path under /TiVoConnect. A track whose record
        // reports an MPEG stream is marked as neither seekable nor accepting parameters.
        pw.print("  <Item>\n" + "    <Details>\n" + "      <Title>" + XMLEncode(TiVoCharset.fix(getName())) + "</Title>\n" + "      <SongTitle>" + XMLEncode(getName()) + "</SongTitle>\n" + "      <Duration>" + s.duration + "</Duration>\n" + "      <SourceBitRate>" + s.bitrate + "</SourceBitRate>\n" + albumX + artistX
        + yearX + genreX + "      <ContentType>" + getType() + "</ContentType>\n" + "      <SourceFormat>" + getType() + "</SourceFormat>\n" + "    </Details>\n" + "    <Links>\n" + "      <Content>\n" + "        <Url>/TiVoConnect" + XMLEncode(getURLEncodedPath()) + "</Url>\n" + "        <Seekable>" + (s.isMPEGStream() ? "No" : "Yes") + "</Seekable>\n" + "        <AcceptsParams>" + (s.isMPEGStream() ? "No" : "Yes") + "</AcceptsParams>\n" + "      </Content>\n" + "    </Links>\n" + "  </Item>\n");
    }

    public String pathComponent()
    {
        return Long.toString(id);
    }

    /**
     * Matches the decimal form that pathComponent produces. Any text that does not parse as a
     * long, including null, returns false instead of throwing.
     */
    public boolean hasPathComponent(String s)
    {
        try
        {
            return Long.parseLong(s) == id;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean isContainer()
    {
        return false;
    }

    public List getItems() throws IOException
    {
        return null;
    }

    public int getCount()
    {
        return 0;
    }

    /**
     * A song counts itself as one item when a parent totals its descendants, while getCount
     * reports that it has no direct children.
     */
    public int getRecursiveCount()
    {
        return 1;
    }

    /**
     * Orders by disc number, then by track number within the same disc.
     */
    public static class SongTrackComparator implements java.util.Comparator
    {
        public int compare(Object one, Object two)
        {
            Song s1 = (Song) one;
            Song s2 = (Song) two;
            if (s1.getDiscNumber() == s2.getDiscNumber())
            {
                return s1.getTrack() - s2.getTrack();
            }
            else
            {
                return s1.getDiscNumber() - s2.getDiscNumber();
            }
        }
    };

    public static class SongNameComparator implements java.util.Comparator
    {
        public int compare(Object one, Object two)
        {
            Song s1 = (Song) one;
            Song s2 = (Song) two;
            return s1.getName().compareTo(s2.getName());
        }
    }

    public static class SongIDComparator implements java.util.Comparator
    {
        public int compare(Object one, Object two)
        {
            Song s1 = (Song) one;
            Song s2 = (Song) two;
            if (s1.id == s2.id)
            {
                return 0;
            }

            // Returns only the sign of the difference, so long IDs whose high word was set by
            // assignIDs are not cut down by a cast to int.
            return s1.id - s2.id > 0 ? 1 : -1;
        }
    }
    /**
     * Groups songs by album name, then orders songs within an album by release date, oldest first,
     * then by song name. A missing date sorts as the epoch and a missing name as the empty string.
     */
    static public class SortDateReleasedComparator implements java.util.Comparator
    {
        public int compare(Object one, Object two)
        {
            Song s1 = (Song) one;
            Song s2 = (Song) two;

            Date dateReleased1 = s1.getDateReleased();
            Date dateReleased2 = s2.getDateReleased();

            if (dateReleased1 == null)
            {
                dateReleased1 = new Date(0);
            }
            if (dateReleased2 == null)
            {
                dateReleased2 = new Date(0);
            }

            if (s1.getAlbum().equals(s2.getAlbum()))
            {
                if (dateReleased1.equals(dateReleased2))
                {
                    String name1 = s1.getName();
                    String name2 = s2.getName();
                    if (name1 == null)
                    {
                        name1 = "";
                    }
                    if (name2 == null)
                    {
                        name2 = "";
                    }
                    return name1.compareTo(name2);
                }
                return dateReleased1.compareTo(dateReleased2);
            }
            else
            {
                return s1.getAlbum().compareTo(s2.getAlbum());
            }
        }
    }

    /**
     * Uses the same grouping as SortDateReleasedComparator, but newer release dates come first
     * within an album; the albums themselves stay in ascending name order.
     */
    static public class SortNewestDateReleasedFirstComparator implements java.util.Comparator
    {
        public int compare(Object one, Object two)
        {
            Song s1 = (Song) one;
            Song s2 = (Song) two;

            Date dateReleased1 = s1.getDateReleased();
            Date dateReleased2 = s2.getDateReleased();

            if (dateReleased1 == null)
            {
                dateReleased1 = new Date(0);
            }
            if (dateReleased2 == null)
            {
                dateReleased2 = new Date(0);
            }

            if (s1.getAlbum().equals(s2.getAlbum()))
            {
                if (dateReleased1.equals(dateReleased2))
                {
                    String name1 = s1.getName();
                    String name2 = s2.getName();
                    if (name1 == null)
                    {
                        name1 = "";
                    }
                    if (name2 == null)
                    {
                        name2 = "";
                    }
                    return name1.compareTo(name2);
                }
                // The arguments are swapped here, which reverses only the date order.
                return dateReleased2.compareTo(dateReleased1);
            }
            else
            {
                return s1.getAlbum().compareTo(s2.getAlbum());
            }
        }
    }

    static public class SortAlbumsComparator implements java.util.Comparator
    {
        public int compare(Object one, Object two)
        {
            Song s1 = (Song) one;
            Song s2 = (Song) two;
            return s1.getAlbum().compareTo(s2.getAlbum());
        }
    }

    /**
     * Builds the headers for a download of this song. The MIME type is always included, the
     * accurate duration only when it is positive, and Content-length only when the library size is
     * positive.
     */
    public String[] getHeadersForRequest(CalypsoRequest request)
    {
        List v = new ArrayList(3);
        v.add("Content-type: audio/mpeg");
        if (s.duration > 0)
        {
            v.add("X-TiVo-Accurate-Duration: " + s.duration);
        }
        if (s.size > 0)
        {
            v.add("Content-length: " + s.size);
        }
        return (String[]) v.toArray(new String[0]);
    }

    public HTTPResponse getResponse(CalypsoRequest request) throws IOException
    {
        URL location = null;
        String proto;
        try
        {
            // A location that is not a valid URL becomes an IOException, not a 404 response.
            location = new URL(s.location);
            proto = location.getProtocol();
        }
        catch (MalformedURLException e)
        {
            Debug.println(2, "Song.handleSong: 404 because of bad song URL" + s.location);
            throw new IOException("Bad Song URL " + s.location);
        }

        Debug.println(4, "Song.getResponse: returning stream for " + getName());
        // A local file is sent as is when its record says it is MPEG and is converted otherwise;
        // any other protocol is fetched remotely.
        if (proto.equals("file"))
        {
            if (s.isMPEG())
            {
                return handleSongFile(location, request);
            }
            else
            {
                return handleConvertedSongFile(location, request);
            }
        }
        else
        {
            return handleSongStream(location, request);
        }
    }

    private HTTPResponse handleSongFile(URL location, CalypsoRequest request) throws IOException
    {
        Debug.println(3, "Song.handleSongFile: opening file for song " + getName());
        // The file URL's path is percent-decoded without turning '+' into a space, so a '+' in the
        // path stays a '+'.
        File inFile = new File(URLUnescaper.unescapeWithoutPlusToSpace(location.getFile()));
        if (!inFile.exists())
        {
            Debug.println(1, "Song.handleSongFile: file doesn't exist: " + inFile.getAbsolutePath());
            HTTPResponse response = new HTTPResponse();
            response.setReturnCode(404);
            return response;
        }

        SafeFileInputStream is = new SafeFileInputStream(getUser(), inFile);
        // check for a seek
        long seek = request.getSeek();
        long length = s.size;
        int byteOffset = 0;
        // The seek value is mapped onto the file in proportion to the duration, in the same units.
        // For example, a size of 4,000,000 bytes, a duration of 200,000 and a seek of 50,000 give
        // a byte offset of 1,000,000. A seek at or past the duration, or a duration of zero, skips
        // nothing, so the division never runs with a zero divisor.
        if (seek < s.duration)
        {
            byteOffset = (int) (((double) seek * (double) length) / (double) s.duration);
            is.skip(byteOffset);
        }

        HTTPResponse response = new HTTPResponse();
        response.setContentType("audio/mpeg");
        response.setReturnCode(200);
        // The length comes from the file on disk, not from the library's size, minus the bytes
        // that were skipped.
        response.setContentLength(inFile.length() - byteOffset);
        response.setHeader("X-TiVo-Accurate-Duration", Long.toString(s.duration));
        response.setInputStream(is);
        return response;
    }

    private HTTPResponse handleConvertedSongFile(URL location, CalypsoRequest request) throws IOException
    {
        Debug.println(3, "Song.handleConvertedSongFile: opening file for song " + getName());
        File inFile = new File(URLUnescaper.unescapeWithoutPlusToSpace(location.getFile()));
        if (!inFile.exists())
        {
            Debug.println(1, "Song.handleSongFile: file doesn't exist: " + inFile.getAbsolutePath());
            HTTPResponse response = new HTTPResponse();
            response.setReturnCode(404);
            return response;
        }

        // The seek value is passed to the converter instead of being applied here, and this
        // response sets no Content-length.
        SoundConverter sc = new SoundConverter(getUser(), inFile, request.getSeek());
        HTTPResponse response = new HTTPResponse();
        response.setContentType("audio/mpeg");
        response.setReturnCode(200);
        response.setHeader("X-TiVo-Accurate-Duration", Long.toString(s.duration));
        response.setInputStream(sc.getInputStream());
        return response;
    }

    /**
     * Fetches a remote track. A 200 response whose Content-type is exactly audio/x-scpls or
     * text/plain is treated as a playlist: its File1= entry is read and that URL is opened in its
     * place, so one level of redirect is followed. Any other response body, including an error or
     * a response with no type, is passed through as the audio.
     */
    private HTTPResponse handleSongStream(URL location, CalypsoRequest request) throws IOException
    {
        HttpURLConnection conn;
        int result;
        InputStream is;
        String p = null;

        Debug.println(4, "Song.handleSongStream: getting Apple redirect for " + location);
        conn = (HttpURLConnection) location.openConnection();
        conn.setRequestProperty("User-Agent", "iTunes/4.6 (Macintosh; N; PPC)");
        conn.connect();
        result = conn.getResponseCode();
        String type = conn.getHeaderField("Content-type");

        Debug.println(5, "Song.handleSongStream: got response code " + result + " and type " + type);
        if (result != HttpURLConnection.HTTP_OK || type == null || !(type.equals("audio/x-scpls") || type.equals("text/plain")))
        {
            // pass through the stream
            is = conn.getInputStream();
        }
        else
        {
            // a playlist file: read it and follow its File1= entry
            int total = 0;
            // Only the first 64 KiB of a playlist body are read.
            byte[] buf = new byte[65536];
            try
            {
                is = conn.getInputStream();
                int n;
                // Each read asks only for the space that is left, so total never exceeds the
                // buffer length.
                while (total < buf.length && (n = is.read(buf, total, buf.length - total)) >= 0)
                {
                    total += n;
                    Debug.println(11, "redirect read:  " + n);
                }
            }
            catch (EOFException e)
            {
                // nothing
            }
            // The bytes are decoded with the platform default charset.
            String s = new String(buf, 0, total);

            int pos = s.indexOf("File1=");
            // If there is no File1= entry, the request fails with an IOException and the body is
            // logged.
            if (pos < 0 || pos + 6 > s.length())
            {
                Debug.println(3, "Song.handleSongStream: contents: " + s);
                throw new IOException("Can't get Apple redirect for " + location);
            }
            else
            {
                pos += 6;
                int end;
                // The URL runs from just after File1= to the next newline, or to the end of the
                // text when no newline follows; for example, File1=X\nTitle1=Y yields X.
                if ((end = s.indexOf("\n", pos)) < 0)
                {
                    end = s.length();
                }
                p = s.substring(pos, end);
            }

            Debug.println(3, "Song.handleSongStream: redirecting to " + p);

            URL castURL = new URL(p);
            conn = (HttpURLConnection) castURL.openConnection();
            conn.setRequestProperty("User-Agent", "iTunes/4.6 (Macintosh; N; PPC)");
            conn.connect();
            is = conn.getInputStream();
        }

        // Remote streams get no Content-length or duration header; the body is whatever the
        // connection delivers.
        HTTPResponse response = new HTTPResponse();
        response.setContentType("audio/mpeg");
        response.setReturnCode(200);
        response.setInputStream(is);
        return response;
    }

} // class Song
