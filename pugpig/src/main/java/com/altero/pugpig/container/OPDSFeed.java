/*
 * Extends the Atom feed with two more namespace prefixes and hands out OPDS entries instead of
 * plain Atom ones.
 */
package com.altero.pugpig.container;

//
//  OPDSFeed.java
//
//  OPDS catalog feed
//

/**
 * An OPDS catalog: an Atom feed whose entries are {@link OPDSEntry} items. Queries also know the
 * prefixes "dc" (DCMI terms) and "app" (Atom Publishing Protocol).
 */
public class OPDSFeed extends AtomFeed
{
    public Object initWithData(byte[] data)
    {
        // The parent parses and collects the entries first; the extra prefixes are added
        // afterwards and apply to all later queries.
        super.initWithData(data);
        addNamespace("dc", "http://purl.org/dc/terms/");
        addNamespace("app", "http://www.w3.org/2007/app");
        return this;
    }

    public OPDSEntry entryAtIndex(int index)
    {
        // The narrower return type gives callers the OPDS accessors for the same entry nodes.
        return new OPDSEntry(this, entries[index]);
    }
}
