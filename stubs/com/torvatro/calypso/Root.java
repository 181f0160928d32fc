// Stand-in for the host server's Root, which can't be had: the server's one root node, whose
// items are the shares that plug-ins put up.
package com.torvatro.calypso;

import java.util.ArrayList;
import java.util.List;

public class Root extends TreeNode
{
    private static final Root root = new Root();

    private final List items = new ArrayList();

    private Root()
    {
        super(null);
        name = "";
        majorType = "x-tivo-container";
        minorType = "tivo-server";
    }

    public static Root getRoot()
    {
        return root;
    }

    public String pathComponent()
    {
        return "";
    }

    public boolean hasPathComponent(String s)
    {
        return s.isEmpty();
    }

    public boolean isContainer()
    {
        return true;
    }

    public List getItems()
    {
        return items;
    }
}
