/*
 * Wraps one entry element of an Atom feed and answers field queries by handing XPath expressions,
 * evaluated relative to that element, to the owning feed. The feed owns the namespace bindings,
 * date parsing and base URL. An entry holds no parsed values of its own and re-runs its query on
 * every call.
 */
package com.altero.pugpig.container;

import java.net.URL;
import java.util.Date;

import org.w3c.dom.Node;

//
//  AtomEntry.java
//
//  Entry of an Atom 1.0 feed
//

/**
 * One atom:entry of an {@link AtomFeed}. Its queries run relative to the entry's element.
 */
public class AtomEntry
{
    /**
     * Package-private: entries are made by the feed's entryAtIndex, which passes a node from its
     * own parsed document.
     */
    AtomEntry(AtomFeed feed, Node node)
    {
        this.feed = feed;
        this.node = node;
    }

    public String title()
    {
        return feed.stringFromQuery("atom:title", node);
    }

    public String summary()
    {
        return feed.stringFromQuery("atom:summary", node);
    }

    /**
     * The entry's author name, or the feed's when the entry names none.
     */
    public String author()
    {
        String author = feed.stringFromQuery("atom:author/atom:name", node);
        // The ../ step climbs from the entry to the feed element, so a feed-level author stands in
        // when the entry names none of its own.
        if (author == null) author = feed.stringFromQuery("../atom:author/atom:name", node);
        return author;
    }

    public Date publishedDate()
    {
        return feed.dateFromQuery("atom:published", node);
    }

    public Date updatedDate()
    {
        return feed.dateFromQuery("atom:updated", node);
    }

    /**
     * The link with rel "alternate"; a link without rel is an alternate link too.
     */
    public URL alternateLink()
    {
        return urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href");
    }

    public URL relatedLinkOfType(String type)
    {
        // Both rel and type must match, so a related link that lacks a type attribute never
        // matches.
        return urlFromQuery("atom:link[@rel='related' and @type='" + type + "']/@href");
    }

    /**
     * The term of the entry's category in the given scheme (a null scheme: a category without
     * one), or null.
     */
    public String categoryWithScheme(String scheme)
    {
        // A null scheme selects only categories without a scheme attribute, so
        // categoryWithScheme(null) never returns the term of a schemed category.
        String test = (scheme == null) ? "not(@scheme)" : "@scheme='" + scheme + "'";
        return feed.stringFromQuery("atom:category[" + test + "]/@term", node);
    }

    /**
     * A URL found by an XPath query relative to the entry, resolved against the feed's base URL.
     */
    public URL urlFromQuery(String query)
    {
        return feed.urlFromQuery(query, node);
    }

    // Instance variables
    protected AtomFeed feed;
    protected Node node;
}
