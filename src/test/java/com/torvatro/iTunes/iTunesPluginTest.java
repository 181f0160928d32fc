/*
 * These tests drive the music-library plug-in end to end. Each test writes a property-list library
 * under a fresh home directory, has the factory build the share from it, walks the resulting tree
 * by item names, and plays songs through getResponse. The @BeforeAll step runs once: it writes a
 * local MP3 and WAV and starts a small HTTP server for the stream cases. Those files and the
 * server are shared by every test. The share a test loads is kept in root and stopped after the
 * test.
 */
package com.torvatro.iTunes;

import static org.junit.jupiter.api.Assertions.*;

import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.sun.net.httpserver.HttpServer;
import com.torvatro.calypso.CalypsoRequest;
import com.torvatro.calypso.Root;
import com.torvatro.calypso.TreeNode;
import com.torvatro.server.HTTPResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the plug-in, through iTunesFactory as the host calls it, on a library written here. */
class iTunesPluginTest
{
    /**
     * A single static directory serves the whole class. It holds the media files and each test's
     * home directory.
     */
    @TempDir
    static Path dir;
    static HttpServer server;
    /**
     * These hold the file: URIs of the two media files and the base URL of the local server. All
     * are set in media() before any test runs.
     */
    static String mp3, wav, http;
    /**
     * The length is 10240 bytes, the same as the default "Size" in track, so the Content-length
     * checks agree with the file.
     */
    static byte[] mp3Bytes = new byte[10240];
    iTunesRoot root;

    @BeforeAll
    static void media() throws Exception
    {
        // Byte i holds (byte) i, so the pattern repeats every 256 bytes. Comparing against a
        // copyOfRange then shows exactly where playing started.
        for (int i = 0; i < mp3Bytes.length; i++) {
            mp3Bytes[i] = (byte) i;
        }
        mp3 = Files.write(dir.resolve("a song.mp3"), mp3Bytes).toUri().toString();
        File wavFile = dir.resolve("tone.wav").toFile();
        // The format is 22050 Hz, 16-bit, mono, signed, little-endian: 2 bytes a frame. So 44100
        // zero bytes make 22050 frames, one second of silence.
        AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[44100]), format, 22050),
                          AudioFileFormat.Type.WAVE, wavFile);
        wav = wavFile.toURI().toString();

        // Port 0 lets the system pick a free port. The base URL is read back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http = "http://127.0.0.1:" + server.getAddress().getPort();
        // The first entry of radio.pls points at radio.mp3. big.pls has the same entry followed by
        // 70000 'x' characters.
        serve("/radio.pls", "audio/x-scpls", "[playlist]\nFile1=" + http + "/radio.mp3\nTitle1=Radio\n");
        serve("/radio.mp3", "audio/mpeg", "RADIO");
        serve("/big.pls", "text/plain", "[playlist]\nFile1=" + http + "/radio.mp3\n" + "x".repeat(70000));
        server.start();
    }

    static void serve(String path, String type, String body)
    {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-type", type);
            // body.length() counts characters, which equals the byte count because every body here
            // is ASCII.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
    }

    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }

    @AfterEach
    void stopRoot()
    {
        // stopWithdrawsTheShare stops its share itself and sets root to null, so the share isn't
        // stopped a second time here.
        if (root != null) {
            root.stop();
        }
    }

    /** A property-list dict; a String value that starts with '<' is put in as it stands. */
    static String dict(Map<String, Object> entries)
    {
        StringBuilder b = new StringBuilder("<dict>");
        entries.forEach((key, value) -> {
            // Keys are written as given, without XML escaping.
            b.append("<key>").append(key).append("</key>");
            // An Integer becomes <integer> and a Boolean becomes <true/> or <false/>. Anything
            // else is cast to String, so other types would throw ClassCastException.
            if (value instanceof Integer) {
                b.append("<integer>").append(value).append("</integer>");
            } else if (value instanceof Boolean) {
                b.append((Boolean) value ? "<true/>" : "<false/>");
            } else {
                // Raw values let callers embed <date> elements or an <array>.
                b.append(((String) value).startsWith("<") ? value : "<string>" + value + "</string>");
            }
        });
        return b.append("</dict>").toString();
    }

    /** A playable MP3 track, with changes: key, value pairs; a null value leaves the key out. */
    static String track(int id, String name, Object... changes)
    {
        // A LinkedHashMap writes the defaults first, in order. A change to an existing key
        // replaces its value in place.
        Map<String, Object> t = new LinkedHashMap<>();
        Object[] defaults = {"Track ID", id, "Name", name, "Kind", "MPEG audio file", "Location", mp3,
                             "Bit Rate", 128, "Total Time", 10000, "Size", 10240};
        for (Object[] pairs : new Object[][] {defaults, changes}) {
            for (int i = 0; i < pairs.length; i += 2) {
                t.put((String) pairs[i], pairs[i + 1]);
                // remove(key, null) drops the key only when its value is now null. For example,
                // track(21, "X", "Track ID", null) has no Track ID, and track(22, null, "Name",
                // null) has no Name.
                t.remove(pairs[i], null);
            }
        }
        // The outer key is the id as text, matching a Tracks dictionary keyed by ID.
        return "<key>" + id + "</key>" + dict(t);
    }

    static String playlist(String name, Object flag, int... ids)
    {
        StringBuilder items = new StringBuilder("<array>");
        for (int id : ids) {
            items.append("<dict><key>Track ID</key><integer>").append(id).append("</integer></dict>");
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("Name", name);
        if (flag != null) {
            // The flag names a key set to true, "Master" or "Folder" in these tests; null adds
            // none.
            p.put((String) flag, true);
        }
        // This value starts with '<', so dict inserts the item array as it stands.
        p.put("Playlist Items", items + "</array>");
        return dict(p);
    }

    static String tracks()
    {
        // Tracks 1 and 2 share an artist and album, with genres differing only in case. Track 3 is
        // a WAV without a bit rate, 6 and 7 are podcasts, 8 is a stream reached through a .pls,
        // and 9 points at a missing file. Tracks 20 to 27 are the ones sharesTheLibrary expects to
        // be left out. Track 10 is written after 5, out of id order.
        return track(1, "Beta", "Artist", "The Zoo", "Album", "Hits", "Genre", "hip-hop", "Composer", "Bach",
              "Track Number", 1, "Year", 2001)
        + track(2, "Alpha", "Artist", "The Zoo", "Album", "Hits", "Genre", "Hip-Hop", "Track Number", 2)
        + track(3, "Tone", "Artist", "Abba", "Album", "Waves", "Kind", "WAV audio file", "Location", wav,
                "Bit Rate", null,
                "Sample Rate", 22050)
        + track(4, "Sine", "Artist", "Abba", "Album", "Waves", "Track Number", 1)
        + track(5, "Alpha", "Artist", "Moby", "Album", "Other")
        + track(10, "Gamma", "Artist", "Moby", "Album", "Hits", "Genre", "Hip-Hop")
        + track(6, "Ep B", "Album", "Show", "Podcast", true, "Release Date", "<date>2006-01-01T00:00:00Z</date>")
        + track(7, "Ep A", "Album", "Show", "Podcast", true, "Release Date", "<date>2006-02-01T00:00:00Z</date>")
        + track(8, "Radio", "Kind", "MPEG audio stream", "Total Time", null, "Size", null,
                "Location", http + "/radio.pls")
        + track(9, "Gone", "Location", "file:///nowhere/gone.mp3")
        + track(20, "AAC", "Kind", "MPEG-4 audio file") + track(21, "X", "Track ID", null)
        + track(22, null, "Name", null) + track(23, "X", "Location", null) + track(24, "X", "Kind", null)
        + track(25, "X", "Bit Rate", null) + track(26, "X", "Total Time", null) + track(27, "X", "Size", null);
    }

    /**
     * This lists every id written by tracks() and serves as the master playlist's contents.
     */
    static final int[] ALL = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 21, 22, 23, 24, 25, 26, 27};

    /**
     * Library comes first and is flagged Master, and Folder is flagged Folder. Empty holds only
     * the left-out track 20, which is why it never appears among the share's items.
     */
    static final String PLAYLISTS = playlist("Library", "Master", ALL) + playlist("Mix", null, 3, 1)
        + playlist("Folder", "Folder", 1) + playlist("Empty", null, 20) + playlist("Chill", null, 4);

    static String library(String tracks, String playlists)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST"
            + " 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\"><dict>"
            + "<key>Tracks</key><dict>" + tracks + "</dict><key>Playlists</key><array>" + playlists
            + "</array></dict></plist>";
    }

    /** Writes the library under a new home and has the factory make the share, as the host does. */
    iTunesRoot load(String library) throws IOException
    {
        // Each call gets a new home under dir, so a load sees only its own library. write puts the
        // file under user.home, while the factory is given only the user name.
        Path home = Files.createTempDirectory(dir, "home");
        System.setProperty("user.home", home.toString());
        if (library != null) {
            write(library);
        }
        // The cast passes a null through, which noLibraryGivesNull expects when no file was
        // written.
        root = (iTunesRoot) new iTunesFactory().makePluginForUser(System.getProperty("user.name"));
        return root;
    }

    static File write(String library) throws IOException
    {
        Path file = Path.of(System.getProperty("user.home"), "Music/iTunes/iTunes Music Library.xml");
        Files.createDirectories(file.getParent());
        // The File is returned so reload tests can hand it to fileUpdated.
        return Files.writeString(file, library).toFile();
    }

    iTunesRoot load() throws IOException
    {
        return load(library(tracks(), PLAYLISTS));
    }

    static TreeNode node(TreeNode from, String... names) throws IOException
    {
        for (String name : names) {
            TreeNode next = null;
            for (Object item : from.getItems()) {
                // Every item is scanned and the last one with an equal name is kept. So among
                // duplicates such as the two "Alpha" songs, the later one is returned.
                next = name.equals(((TreeNode) item).getName()) ? (TreeNode) item : next;
            }
            // On failure, the message lists the names that were available.
            assertNotNull(next, name + " not in " + names(from));
            from = next;
        }
        return from;
    }

    static List<String> names(TreeNode node) throws IOException
    {
        List<String> names = new ArrayList<>();
        for (Object item : node.getItems()) {
            names.add(((TreeNode) item).getName());
        }
        return names;
    }

    static List<String> names(TreeNode from, String... path) throws IOException
    {
        return names(node(from, path));
    }

    static byte[] play(Song song, long seek) throws IOException
    {
        // The whole body is read, starting at seek ms.
        return song.getResponse(new CalypsoRequest(seek)).getInputStream().readAllBytes();
    }

    @Test
    void sharesTheLibrary() throws IOException
    {
        iTunesRoot share = load();
        // The share name has the form "<something>'s Music on <something>".
        assertTrue(share.getName().matches(".+'s Music on .+"), share.getName());
        assertTrue(Root.getRoot().getItems().contains(share));
        // Folders and the playlist of rejected tracks are dropped; the rest sorted by name.
        assertEquals(List.of("Artists", "Albums", "Songs", "Podcasts", "Genres", "Composers", "Chill", "Mix"),
                     names(share));
        // Each track missing a required field, and the MPEG-4 one, is left out.
        assertEquals(List.of("Alpha", "Alpha", "Beta", "Ep A", "Ep B", "Gamma", "Gone", "Radio", "Sine", "Tone"),
                     names(share, "Songs"));
    }

    @Test
    void withoutTheLibraryFirstThereAreNoSongs() throws IOException
    {
        // Here Mix comes before the master playlist. Then there is no Songs entry, and Library is
        // listed as an ordinary playlist.
        iTunesRoot share = load(library(tracks(), playlist("Mix", null, 3, 1) + playlist("Library", "Master", ALL)));
        assertEquals(List.of("Artists", "Albums", "Podcasts", "Genres", "Composers", "Library", "Mix"),
                     names(share));
        assertEquals(List.of("All", "Abba", "Moby", "Unknown Artist", "The Zoo"), names(share, "Artists"));
    }

    @Test
    void noLibraryGivesNull() throws IOException
    {
        assertNull(load(null));
    }

    @Test
    void browsesArtistsIgnoringTheInOrder() throws IOException
    {
        iTunesRoot share = load();
        // "The Zoo" sorts after "Unknown Artist", and "All" always leads.
        assertEquals(List.of("All", "Abba", "Moby", "Unknown Artist", "The Zoo"), names(share, "Artists"));
        assertEquals(List.of("All", "Hits"), names(share, "Artists", "The Zoo"));
        // Beta comes before Alpha because of their track numbers, 1 and 2.
        assertEquals(List.of("Beta", "Alpha"), names(share, "Artists", "The Zoo", "Hits"));
    }

    @Test
    void browsesAlbumsByNameWhenATrackNumberIsMissing() throws IOException
    {
        iTunesRoot share = load();
        assertEquals(List.of("All", "Hits", "Other", "Show", "Unknown Album", "Waves"), names(share, "Albums"));
        // Sine has track number 1 and Tone has none.
        assertEquals(List.of("Sine", "Tone"), names(share, "Albums", "Waves"));
    }

    @Test
    void songsWithTheSameNameGetDistinctPaths() throws IOException
    {
        TreeNode songs = node(load(), "Songs");
        // The first two songs are both named "Alpha" (tracks 2 and 5).
        TreeNode first = (TreeNode) songs.getItems().get(0);
        TreeNode second = (TreeNode) songs.getItems().get(1);
        assertNotEquals(first.pathComponent(), second.pathComponent());
        assertFalse(second.hasPathComponent(first.pathComponent()));
    }

    @Test
    void browsesPodcastsByReleaseDate() throws IOException
    {
        iTunesRoot share = load();
        // Latest holds only Ep A, the later of the two release dates. Show lists the episodes by
        // release date, earliest first.
        assertEquals(List.of("All", "Latest", "Show"), names(share, "Podcasts"));
        assertEquals(List.of("Ep A"), names(share, "Podcasts", "Latest"));
        assertEquals(List.of("Ep B", "Ep A"), names(share, "Podcasts", "Show"));
    }

    @Test
    void browsesGenresMergedByCase() throws IOException
    {
        iTunesRoot share = load();
        // "hip-hop" and "Hip-Hop" form one genre, named "Hip-Hop". Below a genre come artists,
        // then albums.
        assertEquals(List.of("All", "Hip-Hop", "Unknown Genre"), names(share, "Genres"));
        assertEquals(List.of("Beta", "Alpha"), names(share, "Genres", "Hip-Hop", "The Zoo", "Hits"));
        // The "All" entries merge same-named albums of different artists, and an artist's genres.
        assertEquals(List.of("Alpha", "Beta", "Gamma"), names(share, "Genres", "Hip-Hop", "All", "Hits"));
        assertEquals(List.of("Alpha", "Beta", "Gamma"), names(share, "Artists", "All", "Hits"));
        assertEquals(List.of("All", "Hits", "Other"), names(share, "Genres", "All", "Moby"));
    }

    @Test
    void browsesComposersLeavingOutSongsWithout() throws IOException
    {
        iTunesRoot share = load();
        // Only track 1 has a composer, so no other group appears.
        assertEquals(List.of("All", "Bach"), names(share, "Composers"));
        assertEquals(List.of("Beta"), names(share, "Composers", "Bach", "Hits"));
    }

    @Test
    void playlistKeepsItsOrder() throws IOException
    {
        // Mix lists track 3 before track 1, and that order is kept rather than sorted.
        assertEquals(List.of("Tone", "Beta"), names(load(), "Mix"));
    }

    @Test
    void songDetails() throws IOException
    {
        Song song = (Song) node(load(), "Mix", "Beta");
        StringWriter out = new StringWriter();
        song.printAsItem(new PrintWriter(out));
        for (String part : new String[] {"<Title>Beta</Title>", "<ArtistName>The Zoo</ArtistName>",
                                         "<AlbumTitle>Hits</AlbumTitle>", "<AlbumYear>2001</AlbumYear>",
                                         "<MusicGenre>hip-hop</MusicGenre>", "<Duration>10000</Duration>",
                                         "<SourceBitRate>128</SourceBitRate>",
                                         "/Mix/" + song.pathComponent() + "</Url>"}) {
            assertTrue(out.toString().contains(part), part);
        }
        // The duration comes from Total Time 10000 and the length from Size 10240.
        assertEquals(List.of("Content-type: audio/mpeg", "X-TiVo-Accurate-Duration: 10000", "Content-length: 10240"),
                     Arrays.asList(song.getHeadersForRequest(new CalypsoRequest(0))));
    }

    @Test
    void playsALocalMp3FromTheSeekAndAnswers404WhenMissing() throws IOException
    {
        iTunesRoot share = load();
        // A seek of 2500 ms into a track of 10000 ms and 10240 bytes skips 10240*2500/10000 = 2560
        // bytes, leaving 7680.
        HTTPResponse response = ((Song) node(share, "Mix", "Beta")).getResponse(new CalypsoRequest(2500));
        assertEquals(200, response.getReturnCode());
        assertEquals(7680, response.getContentLength());
        assertArrayEquals(Arrays.copyOfRange(mp3Bytes, 2560, 10240), response.getInputStream().readAllBytes());
        // A seek of 20000 ms is past the 10000 ms Total Time, and the whole file is played from
        // its start.
        assertArrayEquals(mp3Bytes, play((Song) node(share, "Mix", "Beta"), 20000));
        // Gone's file does not exist, so the answer is 404.
        assertEquals(404, ((Song) node(share, "Artists", "Unknown Artist", "Unknown Album", "Gone"))
                     .getResponse(new CalypsoRequest(0)).getReturnCode());
    }

    @Test
    void playsAWavConvertedToMp3() throws IOException
    {
        byte[] mp3 = play((Song) node(load(), "Mix", "Tone"), 0);
        // An MPEG audio frame starts with 11 sync bits set: 0xFF, then the top three bits of the
        // next byte.
        assertTrue(mp3.length > 1000 && mp3[0] == (byte) 0xff && (mp3[1] & 0xe0) == 0xe0);
    }

    @Test
    void playsStreamsDirectlyAndThroughAPls() throws IOException
    {
        // Radio's Location is radio.pls, and the body comes from the stream named in its File1
        // entry.
        Song radio = (Song) node(load(), "Songs", "Radio");
        assertArrayEquals("RADIO".getBytes(), play(radio, 0));
        radio.getSong().location = http + "/radio.mp3";
        assertArrayEquals("RADIO".getBytes(), play(radio, 0));
        radio.getSong().location = http + "/big.pls";
        // The long playlist must still yield the stream within 10 seconds, or the test fails.
        assertArrayEquals("RADIO".getBytes(), assertTimeoutPreemptively(Duration.ofSeconds(10), () -> play(radio, 0)));
    }

    @Test
    void reloadsAChangedLibraryAndKeepsTheOldOneWhenItFails() throws IOException
    {
        iTunesRoot share = load();
        File file = write("not a property list");
        share.fileUpdated(file);
        // After a failed reload the old tree stays. Its playlists follow the six fixed categories,
        // at indexes 6 and 7.
        assertEquals(List.of("Chill", "Mix"), names(share).subList(6, 8));
        // push returns the depth plus one, and pop(pool) sets the depth to pool minus one. A
        // result of 1 therefore means no pool was left pushed.
        int pool = NSAutoreleasePool.push();
        NSAutoreleasePool.pop(pool);
        assertEquals(1, pool, "the failed load left its pool pushed");
        // "Mix" appears only once in PLAYLISTS, so this renames that single playlist.
        write(library(tracks(), PLAYLISTS.replace("Mix", "Party")));
        share.fileUpdated(file);
        assertEquals(List.of("Chill", "Party"), names(share).subList(6, 8));
    }

    @Test
    void stopWithdrawsTheShare() throws IOException
    {
        iTunesRoot share = load();
        share.stop();
        root = null;
        // Stopping takes the share off the server root's items.
        assertFalse(Root.getRoot().getItems().contains(share));
    }
}
