/*
 * Holds a fixed array of item nodes with their package and wraps each node on demand; this class
 * never changes the array.
 */
package com.altero.pugpig.container;

import org.w3c.dom.Node;

//
//  OPFItemArray.java
//
//  List of OPF manifest items
//

/**
 * An ordered list of the manifest items of an {@link OPFPackage}.
 */
public class OPFItemArray
{
    OPFItemArray(OPFPackage pkg, Node[] nodes)
    {
        this.pkg = pkg;
        this.nodes = nodes;
    }

    public int numberOfItems()
    {
        return nodes.length;
    }

    public OPFItem itemAtIndex(int index)
    {
        // Each call creates a fresh OPFItem; an index outside 0 to numberOfItems() - 1 throws
        // ArrayIndexOutOfBoundsException.
        return new OPFItem(pkg, nodes[index]);
    }

    // Instance variables
    protected OPFPackage pkg;
    protected Node[] nodes;
}
