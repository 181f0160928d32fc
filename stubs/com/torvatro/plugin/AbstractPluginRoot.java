// Stand-in for the host server's AbstractPluginRoot, which can't be had: a user's share, a
// container put among the items of the server's root. The stand-in keeps no saved sharing names,
// so name starts null.
package com.torvatro.plugin;

import com.torvatro.calypso.Root;
import com.torvatro.calypso.TreeNode;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPluginRoot extends TreeNode implements PluginRoot
{
    protected String user;
    protected List items = new ArrayList();
    protected Long id;
    protected PluginFactory factory;

    public AbstractPluginRoot(String user, TreeNode parent, PluginFactory factory,
                              String majorType, String minorType)
    {
        super(parent);
        this.user = user;
        this.factory = factory;
        this.majorType = majorType;
        this.minorType = minorType;
    }

    public String getUser()
    {
        return user;
    }

    public String pathComponent()
    {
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

    public List getItems()
    {
        return items;
    }

    /** Shares this root: puts it among the server root's items, once. */
    protected void updateSharing()
    {
        List shares = Root.getRoot().getItems();
        synchronized (shares) {
            if (!shares.contains(this)) {
                shares.add(this);
            }
        }
    }

    /** Withdraws the share. */
    public void stop()
    {
        List shares = Root.getRoot().getItems();
        synchronized (shares) {
            shares.remove(this);
        }
    }
}
