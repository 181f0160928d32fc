// Stand-in for the host server's PluginRoot, which can't be had: the share a plug-in puts up.
package com.torvatro.plugin;

public interface PluginRoot
{
    void stop();
}
