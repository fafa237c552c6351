/*
 * Maps a page URL to its table-of-contents label by scanning every navPoint in an NCX document and
 * comparing content URLs with their fragments stripped. Content URLs resolve against the parser's
 * base URL, so the base must be set for them to equal page URLs built elsewhere.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

//
//  NCXFile.java
//
//  NCX table of contents of an EPUB publication
//

/**
 * An NCX document, which names the navPoints of a publication. Queries use the prefix "ncx" for
 * the NCX namespace, and content URLs resolve against the base URL.
 */
public class NCXFile extends XMLDOMParser
{
    private static final String NCXNamespace = "http://www.daisy.org/z3986/2005/ncx/";

    public Object initWithData(byte[] data)
    {
        super.initWithData(data);
        addNamespace("ncx", NCXNamespace);
        return this;
    }

    /**
     * The label of the first navPoint, in document order, whose content is the given page; a
     * fragment in the content URL is ignored. Null when no navPoint points at the page.
     */
    public String titleForURL(URL url)
    {
        String page = withoutFragment(url);
        // The descendant axis also finds nested navPoints in document order, so a parent pointing
        // at the page wins over its children.
        Node[] navPoints = nodesFromQuery("//ncx:navPoint");
        for (int i = 0; i < navPoints.length; i++) {
            URL content = urlFromQuery("ncx:content/@src", navPoints[i]);
            // The comparison is on the full external form: page.html#a and page.html#b both match
            // page.html, but a different scheme or host does not.
            if (content != null && withoutFragment(content).equals(page)) {
                String title = stringFromQuery("ncx:navLabel/ncx:text", navPoints[i]);
                // Whitespace around the label is trimmed. A matching navPoint without a label
                // returns null and ends the search.
                return (title == null) ? null : title.trim();
            }
        }
        return null;
    }

    private static String withoutFragment(URL url)
    {
        // For example "x/p.html#s2" gives "x/p.html", and a URL without '#' is returned whole.
        String s = url.toExternalForm();
        int hash = s.indexOf('#');
        return (hash == -1) ? s : s.substring(0, hash);
    }
}
