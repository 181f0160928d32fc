package com.torvatro.iTunes;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSData;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSPropertyListSerialization;
import com.torvatro.calypso.TreeNode;
import com.torvatro.plugin.AbstractPluginRoot;
import com.torvatro.plugin.PluginFactory;
import com.torvatro.util.Debug;
import com.torvatro.util.FilePoller;
import com.torvatro.util.FileUpdate;
import com.torvatro.util.SystemUtilities;
import com.torvatro.util.iAppsFileFinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Root class for the iTunes plugin.
 */

public class iTunesRoot extends AbstractPluginRoot implements FileUpdate {
    private iTunesContext context;
    private FilePoller poller;
    /**
     * Sharing ids are handed out from this counter in construction order, starting at 1; each
     * instance takes the current value and leaves the next one behind.
     */
    private static Long userID = new Long(1);
    private static Object counterSync = new Object();

    protected File xmlFile;

    /**
     * Create a new iTunesRoot with the specified properties.  Will look for
     * an iTunes XML file with a reasonable default setting and load it.
     * <br><br>
     * If the iTunes file fails to load for any reason, an exception is thrown.
     *
     * @param   userName    The user for whom I'm loading.
     * @param   parent      The super-ordinate node.
     * @param   theFactory  My plugin factory.
     * @throws  Exception   If we can't load the iTunes file.
     * @throws  IOException If we cannot load the iTunes file.
     */
    public iTunesRoot(String userName, TreeNode parent,
                      PluginFactory theFactory)
    throws Exception, IOException {
        super(userName, parent, theFactory, "x-tivo-container", "tivo-music");

        // A null or empty sharing name falls back to the user's real name and host, for example
        // "Pat's Music on studio".
        if (name == null || name.length()==0) {
            name = defaultSharingName();
        }

        // Find the current sharing id
        synchronized(counterSync) {
            // The whole read-then-advance is guarded so that two roots built at once never get the
            // same id.
            id = userID;
            userID = new Long(id.longValue()+1);
        }

        Debug.println(3, "iTunesRoot: finding an iTunes file...");
        xmlFile = findiTunesFile();
        Debug.println(3, "iTunesRoot: found iTunes file "+xmlFile);
        // The first load runs before the poller exists, so a load failure here escapes the
        // constructor and no poller is left running.
        loadFromFile(xmlFile);

        // Tell me if the xmlFile changes
        poller = new FilePoller(xmlFile, this, 60000);

        Debug.println(3, "iTunesRoot: new iTunesRoot "+userName+": "+
                    name+" with "+items.size()+" playlists.");
    }

    /**
     * Shut down all the plugin-supporting classes (for example, the file
     * poller).
     */

    public void stop() {
        // The poller is created in the constructor, so stop() must not be called on an instance
        // whose construction threw.
        poller.stop();
        poller = null;
        super.stop();
    }

    /**
     * Determine an appropriate iTunes library file.  Find one with a
     * registry setting set by iTunes to indicate a recent file's location.
     *
     * @return  A pathname, given as a java.io.File, to an XML file that
     *          contains iTunes library data.
     */
    private File findiTunesFile()
    throws IOException {
        List locations = iAppsFileFinder.getiAppsPaths(user,
                                         "iTunesRecentDatabases");
        // The locations recorded under "iTunesRecentDatabases" come first. The fixed paths under
        // the home directory are only tried when none of those yields a file.
        File xmlFile = iAppsFileFinder.findMostRecentFile(locations);

        // Otherwise, check backup locations
        if (xmlFile == null) {
            String home = System.getProperty("user.home");
            List backups = new ArrayList(2);
            backups.add(home+"/Documents/iTunes/iTunes Music Library.xml");
            backups.add(home+"/Music/iTunes/iTunes Music Library.xml");
            xmlFile = iAppsFileFinder.findMostRecentFile(backups);
        }
        // If we STILL have nothing, throw.
        if (xmlFile == null) {
            throw new IOException("Can't find iTunes file");
        }

        return xmlFile;
    }

    /**
     * Called when user has never set a sharing name.
     **/
    protected String defaultSharingName() {
        return SystemUtilities.actualUserName(user) + "'s Music on " +
            SystemUtilities.hostname();
    }

    /**
     * We get notified here if the master XML file is updated.
     * At this point, we just reload all the data, even if this is some
     * other file we're monitoring.
     */
    public void fileUpdated(File f) {
        try {
            // A failed reload is only logged. loadFromFile swaps items and context only after a
            // full build, so the previously shared library stays in place.
            loadFromFile(f);
        } catch (IOException e) {
            Debug.println(1, "iTunesRoot.fileUpdated: caught exception "+
                          e.getMessage());
        }
    }

    /**
     * Read the iTunes data.
     *
     * @param   xmlFile   A pathname, given as a java.io.File, to an XML
     *                    file that contains iTunes library data.
     * @throws  IOException  If we cannot load the iTunes file.
     */
    private synchronized void loadFromFile(File xmlFile)
    throws IOException {
        // The pool is popped in the finally block, also when the load fails.
        int pool = NSAutoreleasePool.push();
        try {

        Debug.println(2, "iTunesRoot: Reading iTunes data from file "+
                      xmlFile.getAbsolutePath());

        NSData fileData = NSData.dataWithContentsOfMappedFile(xmlFile);
        NSDictionary d = (NSDictionary)NSPropertyListSerialization.propertyListFromData(
            fileData,
            NSPropertyListSerialization.PropertyListImmutable,
            new int[1],
            new String[1]);

        // The parse error outputs are discarded, so a null result is the only sign that the file
        // did not parse as a property list.
        if (d == null)
            throw new IOException("iTunesRoot: can't read iTunes XML file " +
                                  xmlFile.getAbsolutePath());

        // Now get the version, which will go out in error dumps.
        String vers = (String)d.objectForKey( "Application Version" );
        if (vers == null)
            Debug.println(1, "iTunesRoot: No application version");
        else
            Debug.println(1, "iTunesRoot: Reading album data for version "+vers);

        // Now pull the Tracks, which contain the meat of the iTunes data.
        iTunesContext newContext = new iTunesContext((NSDictionary)d.objectForKey("Tracks"));

        // Next get the information for the Playlists.
        NSArray   plArray = (NSArray)d.objectForKey("Playlists");
        Enumeration enumeration = plArray.objectEnumerator();

        // Make a local list for the newly built playlists, so that we
        // don't touch the current items until we're successfully done.
        List newPlaylists = new ArrayList(plArray.count());
        // Folders and playlists with no playable songs are dropped. The entry flagged Master is
        // renamed "Library" so that the check below can find it.
        while( enumeration.hasMoreElements() ) {
            NSDictionary pl = (NSDictionary)enumeration.nextElement();

            boolean isFolder = false;
            Number intObj = (Number)pl.objectForKey("Folder");
            if (intObj != null)
                isFolder = (intObj.intValue() == 1);

            boolean isMaster = false;
            intObj = (Number)pl.objectForKey("Master");
            if (intObj != null)
                isMaster = (intObj.intValue() == 1);

            if (!isFolder) {
                iTunesPlaylist p = new iTunesPlaylist(pl, newContext, this);
                if(p.getCount() > 0) {
                    if (isMaster)
                        p.name = "Library";
                    newPlaylists.add(p);
                }
            }
        }

        TreeNode iTunesSongs = null;

        // The library is singled out only when it survived filtering and is the first playlist in
        // the file. Otherwise browse data is built straight from the tracks and no "Songs" entry
        // appears.
        if (newPlaylists.size() > 0 &&
            ((TreeNode)newPlaylists.get(0)).getName().equals("Library")) {

            // The first Playlist is "Library"; treat it as the master.
            // Sort it as if to set up the master "Songs" playlist.
            iTunesPlaylist libraryPlaylist = (iTunesPlaylist)newPlaylists.remove(0);

            // This is important enough that it could throw an exception out.
            libraryPlaylist.sortItemsByName();

            // Put it into the playlist collection only if no exception.
            iTunesSongs = libraryPlaylist;
            iTunesSongs.name = "Songs";
            iTunesSongs.minorType = "folder";
        }

        try
        {
            // now sort all playlists by name
            Collections.sort(newPlaylists);
        }
        catch(Exception e)
        {
            // A sort failure is tolerated; the playlists then keep whatever order the sort left
            // them in.
            Debug.println(1, "iTunesRoot.sort: " + e.getClass().getName());
        }

        // Invoke these with our local build-time collection.
        if( iTunesSongs != null)
            newContext.buildBrowse(iTunesSongs.getItems());
        else
            newContext.buildBrowseFromTracks();

        // Add the browse hierarchies in front of the playlists.
        newPlaylists.add(0, new Browse("Artists",
                                       ArtistBrowse.class,
                                       newContext.getArtistHash(),
                                       newContext, this));
        // The five browse entries occupy positions 0 to 4 in this fixed order, ahead of the sorted
        // playlists.
        newPlaylists.add(1, new Browse("Albums",
                                       AlbumBrowse.class,
                                       newContext.getAlbumHash(),
                                       newContext, this));
        newPlaylists.add(2, new Browse("Podcasts",
                                       PodcastBrowse.class,
                                       newContext.getPodcastHash(),
                                       newContext, this));
            newPlaylists.add(3, new Browse("Genres",
                                       GenreBrowse.class,
                                       newContext.getGenreHash(),
                                       newContext, this));
        newPlaylists.add(4, new Browse("Composers",
                                       ComposerBrowse.class,
                                       newContext.getComposerHash(),
                                       newContext, this));

        // Sort the songs and put them after the first browses.
        if( iTunesSongs != null)
        {
            Collections.sort(iTunesSongs.getItems());
            // Inserting at index 2 puts "Songs" between "Albums" and "Podcasts", so with a library
            // the order is Artists, Albums, Songs, Podcasts, Genres, Composers.
            newPlaylists.add(2, iTunesSongs);
        }

        // Declare that building the context list is done.
        newContext.doneBuilding();

        // Everything now succeeded.  Point the current context and
        // the list of playlists, so the builds must succeed as a unit.
        items = newPlaylists;
        // Both fields are replaced together only after every step above has succeeded, so readers
        // never see playlists built from one load paired with the context of another.
        context = newContext;

        // Replace what's being shared by the current context.
        updateSharing();

        } finally {
        NSAutoreleasePool.pop(pool);
        }

        Debug.println(2, "iTunesRoot: Done reading iTunes data");
    }
}
