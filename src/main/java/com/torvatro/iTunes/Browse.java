package com.torvatro.iTunes;

import com.torvatro.calypso.TreeNode;
import com.torvatro.util.Debug;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Browse node whose children are built reflectively from a given node class
 */
public class Browse extends TreeNode 
{
    /**
     * One counter serves every browse node; the lock keeps ids unique when nodes are built at once.
     */
    private static Object counterSync = new Object();
    private static long browseID = 1;
    private List items;

    public Browse(String theName, Class aClass, Hashtable itemHash, iTunesContext context, TreeNode parent)
	throws IOException
    {
	super(parent);
	majorType = "x-tivo-container";
	minorType = "folder";

	synchronized (counterSync) {
	    id = browseID;
	    browseID++;
	}

	name = theName;
	items = new ArrayList(itemHash.size());

	Hashtable combinedHash = new Hashtable(512);
	Debug.println(3, "Browse: making a new " + aClass.getName());
	Constructor c;
	try {
	    // The child class needs a public (String, Hashtable, iTunesContext, TreeNode) constructor.
	    c = aClass.getConstructor(String.class, Hashtable.class, iTunesContext.class, TreeNode.class);
	} catch (Exception e) {
	    Debug.println(1, "Browse: Can't find constructor for class " + aClass.getName());
	    // With no usable constructor the node is left with an empty item list and no "All" entry,
	    // and no exception is thrown.
	    return;
	}

	try {
	for (Enumeration e = itemHash.keys(); e.hasMoreElements(); ) {
	    String key = (String) e.nextElement();
	    Object av[] = new Object[4];
	    av[0] = key;
	    av[1] = itemHash.get(key);
	    av[2] = context;
	    av[3] = this;
	    // Any failure building a child is rethrown as IOException carrying only the exception's
	    // class name.
	    items.add(c.newInstance(av));
	    merge(combinedHash, (Hashtable) itemHash.get(key));
	}
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new IOException("Browse: exception " + e.getClass().getName());
	}
	try {
	    // Children that are not Comparable make the sort fail; that is only logged and the order
	    // stays unsorted.
	    Collections.sort(items);
	} catch (Exception e) {
	    Debug.println(1, "Browse: " + e.getMessage());
	}

	// Add a new entry called "All"
	// For podcasts, also add a "Latest" folder
	Object av[] = new Object[4];
	av[2] = context;
	av[3] = this;
	// "Latest" goes in before "All", and each is inserted at index 0, so the final order is All,
	// Latest, then the sorted items.
	if (aClass == PodcastBrowse.class) {
	    try {
		av[0] = "Latest";
		av[1] = combinedHash;
		items.add(0, c.newInstance(av));
	    } catch (Exception e) {
		e.printStackTrace();
		throw new IOException("Browse: exception " + e.getClass().getName());
	    }
	}

	try {
	    av[0] = "All";
	    av[1] = combinedHash;
	    items.add(0, c.newInstance(av));
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new IOException("Browse: exception " + e.getClass().getName());
	}
    }

    public String pathComponent()
    {
	return getName().replace('/', '_');
    }

    public boolean hasPathComponent(String s)
    {
	return s.equals(getName().replace('/', '_'));
    }

    public boolean isContainer()
    {
	return true;
    }

    public List getItems()
	throws IOException
    {
	return items;
    }

    /**
     * Copies a table into the combined one, merging tables held under the same name instead of
     * replacing them.
     */
    static void merge(Hashtable combined, Hashtable from)
    {
	for (Enumeration e = from.keys(); e.hasMoreElements(); ) {
	    Object key = e.nextElement();
	    Object value = from.get(key);
	    if (value instanceof Hashtable) {
		Hashtable into = (Hashtable) combined.get(key);
		if (into == null) {
		    into = new Hashtable(3);
		    combined.put(key, into);
		}
		merge(into, (Hashtable) value);
	    } else {
		combined.put(key, value);
	    }
	}
    }
}
