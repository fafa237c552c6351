/*
 * Adds OPDS catalogue fields to an Atom entry and still runs every query through the owning feed.
 * The issued date and draft flag rely on the feed's dc and app prefix bindings. Acquisition links
 * are looked up by a fixed rel together with the caller's media type.
 */
package com.altero.pugpig.container;

import java.net.URL;
import java.util.Date;

import org.w3c.dom.Node;

//
//  OPDSEntry.java
//
//  Entry of an OPDS catalog
//

/**
 * One entry of an {@link OPDSFeed}: a publication with its id, cover, issue date, draft flag and
 * acquisition links.
 */
public class OPDSEntry extends AtomEntry
{
    private static final String AcquisitionRel = "http://opds-spec.org/acquisition";
    private static final String AcquisitionBuyRel = "http://opds-spec.org/acquisition/buy";

    /**
     * Package-private; OPDSFeed.entryAtIndex supplies the node.
     */
    OPDSEntry(OPDSFeed feed, Node node)
    {
        super(feed, node);
    }

    public String uniqueId()
    {
        return feed.stringFromQuery("atom:id", node);
    }

    /**
     * The cover image link (rel http://opds-spec.org/image, or the older .../cover).
     */
    public URL imageLink()
    {
        // Either rel value matches, so entries using the older cover rel still give an image.
        return urlFromQuery("atom:link[@rel='http://opds-spec.org/image' or @rel='http://opds-spec.org/cover']/@href");
    }

    public Date issuedDate()
    {
        return feed.dateFromQuery("dc:issued", node);
    }

    /**
     * True when app:control/app:draft is "yes".
     */
    public boolean draft()
    {
        // Any other value, or no draft element at all, gives false.
        return "yes".equals(feed.stringFromQuery("app:control/app:draft", node));
    }

    public URL acquisitionLinkOfType(String type)
    {
        return linkWithRel(AcquisitionRel, type);
    }

    public URL acquisitionBuyLinkOfType(String type)
    {
        return linkWithRel(AcquisitionBuyRel, type);
    }

    private URL linkWithRel(String rel, String type)
    {
        // Both rel and type must equal the given strings exactly, so the plain acquisition rel
        // never matches a buy link, and the buy rel never matches a plain one.
        return urlFromQuery("atom:link[@rel='" + rel + "' and @type='" + type + "']/@href");
    }
}
