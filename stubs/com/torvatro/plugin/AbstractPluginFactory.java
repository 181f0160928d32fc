// Stand-in for the host server's AbstractPluginFactory, which can't be had: a named plug-in
// factory.
package com.torvatro.plugin;

public abstract class AbstractPluginFactory implements PluginFactory
{
    protected String name;

    public AbstractPluginFactory(String name)
    {
        this.name = name;
    }
}
