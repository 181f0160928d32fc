// Stand-in for the host server's PluginFactory, which can't be had: how the server asks a plug-in
// for a user's share.
package com.torvatro.plugin;

public interface PluginFactory
{
    PluginRoot makePluginForUser(String user);
}
