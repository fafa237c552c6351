/*
 * Wraps one manifest item element and resolves its href through the owning package, whose base URL
 * gives the result.
 */
package com.altero.pugpig.container;

import java.net.URL;

import org.w3c.dom.Node;

//
//  OPFItem.java
//
//  OPF manifest item
//

/**
 * One opf:item of an {@link OPFPackage}'s manifest.
 */
public class OPFItem
{
    OPFItem(OPFPackage pkg, Node node)
    {
        this.pkg = pkg;
        this.node = node;
    }

    /**
     * The item's href, resolved against the package's base URL.
     */
    public URL href()
    {
        // The query runs relative to the item node, so @href is this item's own attribute.
        return pkg.urlFromQuery("@href", node);
    }

    // Instance variables
    protected OPFPackage pkg;
    protected Node node;
}
