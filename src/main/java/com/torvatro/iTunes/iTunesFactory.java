/*
 * Registers the plugin under the name iTunes and builds an iTunesRoot for each user, attached to
 * the global root; if construction throws, it logs the error and returns null.
 */
package com.torvatro.iTunes;

import com.torvatro.calypso.Root;
import com.torvatro.plugin.AbstractPluginFactory;
import com.torvatro.plugin.PluginRoot;
import com.torvatro.util.Debug;

public class iTunesFactory extends AbstractPluginFactory
{
    public iTunesFactory()
    {
        super("iTunes");
    }

    public PluginRoot makePluginForUser(String user)
    {
        Debug.println(1, "iTunesFactory: about to create new root for user " + user);
        try
        {
            return new iTunesRoot(user, Root.getRoot(), this);
        }
        catch (Exception e)
        {
            Debug.println(1, "iTunesFactory: exception creating new root", e);
            return null;
        }
    }

} // class iTunesFactory
