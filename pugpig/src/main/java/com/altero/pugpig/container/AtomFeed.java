/*
 * Parses an Atom document with the inherited XML parser, binds the atom prefix and collects the
 * entry nodes once at initialisation. Entries then share the feed's parser for all their queries.
 * initWithData must run before the other methods, since entries stays null until then.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

//
//  AtomFeed.java
//
//  Atom 1.0 feed document
//

/**
 * An Atom 1.0 feed, parsed into its entries. Queries use the prefix "atom" for the Atom namespace,
 * and links resolve against the base URL.
 */
public class AtomFeed extends XMLDOMParser
{
    private static final String AtomNamespace = "http://www.w3.org/2005/Atom";

    /**
     * Parses the feed and finds its entries; null data gives a feed with no entries.
     */
    public Object initWithData(byte[] data)
    {
        super.initWithData(data);
        addNamespace("atom", AtomNamespace);
        // The node array is captured once here; later queries do not refresh it.
        entries = nodesFromQuery("/atom:feed/atom:entry");
        return this;
    }

    public int numberOfEntries()
    {
        return entries.length;
    }

    public AtomEntry entryAtIndex(int index)
    {
        // Each call wraps the same node anew; valid indexes run from 0 to numberOfEntries() - 1.
        return new AtomEntry(this, entries[index]);
    }

    // Instance variables
    protected Node[] entries;
}
