/*
 * Parses an OPF package document and answers its manifest, spine and NCX location as XPath queries
 * over the parsed DOM. Spine order is built by looking each itemref's idref up among the manifest
 * items. Call initWithData first, because it binds the opf prefix that every query needs.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.Arrays;

import org.w3c.dom.Node;

//
//  OPFPackage.java
//
//  OPF package document of an EPUB publication
//

/**
 * An OPF package document: its manifest items, its spine and its NCX table of contents. Queries
 * use the prefix "opf" for the OPF namespace, and hrefs resolve against the base URL.
 */
public class OPFPackage extends XMLDOMParser
{
    private static final String OPFNamespace = "http://www.idpf.org/2007/opf";

    public Object initWithData(byte[] data)
    {
        super.initWithData(data);
        addNamespace("opf", OPFNamespace);
        return this;
    }

    /**
     * All the items of the manifest, in document order.
     */
    public OPFItemArray manifest()
    {
        return new OPFItemArray(this, nodesFromQuery("/opf:package/opf:manifest/opf:item"));
    }

    /**
     * The manifest items named by the spine's itemrefs, in reading order.
     */
    public OPFItemArray spine()
    {
        Node[] refs = nodesFromQuery("/opf:package/opf:spine/opf:itemref");
        // Sized for the worst case. Itemrefs that name no manifest item are skipped, so count can
        // stay below refs.length.
        Node[] items = new Node[refs.length];
        int count = 0;
        for (int i = 0; i < refs.length; i++) {
            String idref = stringFromQuery("@idref", refs[i]);
            // For example, itemrefs a, x, b with no item whose id is x give a spine of the items a
            // and b.
            Node item = nodeFromQuery("/opf:package/opf:manifest/opf:item[@id='" + idref + "']");
            if (item != null)
                items[count++] = item;
        }
        // Trimmed to the items actually found.
        return new OPFItemArray(this, Arrays.copyOf(items, count));
    }

    /**
     * The URL of the manifest item that the spine's toc attribute names, or null.
     */
    public URL ncxURL()
    {
        // A single query matches the item whose id equals the spine's toc attribute; with no toc,
        // or no such item, the result is null.
        return urlFromQuery("/opf:package/opf:manifest/opf:item[@id=/opf:package/opf:spine/@toc]/@href");
    }
}
