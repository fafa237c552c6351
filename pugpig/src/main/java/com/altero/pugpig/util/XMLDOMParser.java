/*
 * Builds a DOM from bytes in initWithData and then evaluates XPath expressions against it, giving
 * node arrays, strings, URLs or dates. Every query goes through nodesFromQuery(query, context),
 * and the string, URL and date forms use only the first match. The namespace context reads the
 * prefix map when a query is evaluated, so addNamespace may come before or after parsing but must
 * come before the queries that use the prefix. The base URL only affects urlFromQuery.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Parses an XML document and answers XPath queries on it. A query's prefixes are those bound by
 * addNamespace; a name without a prefix matches an element in no namespace. Relative queries
 * start at the given context node, or at the document.
 */
public class XMLDOMParser
{
    protected Document document;
    protected URL baseURL;
    /**
     * The namespace context set in initWithData reads this map at query time, and a prefix that is
     * missing here maps to no namespace.
     */
    protected Map<String, String> namespaces = new HashMap<String, String>();
    /**
     * Set by every initWithData call that gets data, even when parsing fails.
     */
    protected XPath xpath;

    /**
     * Parses data, namespace-aware, without fetching any external DTD. Returns null for null
     * data; data that is not XML leaves a parser whose queries find nothing.
     */
    public Object initWithData(byte[] data) {
        if (data == null)
            return null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            document = builder.parse(new ByteArrayInputStream(data));
        } catch (Exception ex) {
            Helper.Log("XMLDOMParser: %s", ex);
            document = null;
        }

        // Made even after a failed parse, so once initWithData has had data, queries never meet a
        // null xpath.
        xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new NamespaceContext() {
            public String getNamespaceURI(String prefix) {
                String uri = namespaces.get(prefix);
                // An unbound prefix is not an error here: its steps match elements in no
                // namespace.
                return (uri != null) ? uri : XMLConstants.NULL_NS_URI;
            }
            public String getPrefix(String namespaceURI) {
                return null;
            }
            public Iterator getPrefixes(String namespaceURI) {
                return null;
            }
        });

        return this;
    }

    /**
     * The URL that urlFromQuery resolves relative strings against.
     */
    public void setBaseURL(URL newBaseURL) {
        baseURL = newBaseURL;
    }

    /**
     * Reads and parses the document at a file: or http: URL, which becomes the base URL.
     */
    public Object initWithContentsOfURL(URL url) {
        // When the bytes are null, initWithData returns early and keeps any earlier document and
        // xpath, yet the base URL is still replaced and this is returned.
        initWithData(DataUtils.dataWithContentsOfURL(url));
        // Set after parsing, so URLs from queries resolve relative to the document's own location.
        setBaseURL(url);
        return this;
    }

    /**
     * Binds prefix to the namespace uri for later queries.
     */
    public void addNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    public Node nodeFromQuery(String query) {
        return nodeFromQuery(query, null);
    }

    /**
     * Returns the first node matched, or null.
     */
    public Node nodeFromQuery(String query, Node context) {
        Node[] nodes = nodesFromQuery(query, context);
        // The full array is built even though only its first item is used.
        return (nodes.length > 0) ? nodes[0] : null;
    }

    public Node[] nodesFromQuery(String query) {
        return nodesFromQuery(query, null);
    }

    /**
     * Returns the nodes matched in document order; an empty array when none match or the query
     * is not valid.
     */
    public Node[] nodesFromQuery(String query, Node context) {
        // document is null when parsing failed, or when initWithData has not yet been given data.
        if (document == null)
            return new Node[0];

        try {
            // Because NODESET is asked for, a query that yields a number or string, such as
            // count(...), throws XPathExpressionException and so gives an empty array.
            NodeList list = (NodeList) xpath.evaluate(query, context != null ? context : document, XPathConstants.NODESET);
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; i++)
                nodes[i] = list.item(i);
            return nodes;
        } catch (XPathExpressionException ex) {
            Helper.Log("XMLDOMParser query %s: %s", query, ex);
            return new Node[0];
        }
    }

    public String stringFromQuery(String query) {
        return stringFromQuery(query, null);
    }

    /**
     * Returns the text of the first node matched, or the attribute's value; null when none
     * match.
     */
    public String stringFromQuery(String query, Node context) {
        Node node = nodeFromQuery(query, context);
        // getTextContent joins the text of all descendants without trimming, so an element with
        // child elements gives their text run together.
        return (node != null) ? node.getTextContent() : null;
    }

    public URL urlFromQuery(String query) {
        return urlFromQuery(query, null);
    }

    /**
     * Resolves the matched string against baseURL. Returns null when none match or the URL is
     * malformed.
     */
    public URL urlFromQuery(String query, Node context) {
        String string = stringFromQuery(query, context);
        // The text is trimmed so that whitespace around a URL inside an element does not become
        // part of the path. With baseURL null, only an absolute string gives a URL.
        return (string != null) ? URLUtils.URLWithString(string.trim(), baseURL) : null;
    }

    /**
     * Reads the matched string as a W3C date-time. Returns null when none match or it is not a
     * date.
     */
    public Date dateFromQuery(String query, Node context) {
        return DateUtils.dateWithW3CDTFString(stringFromQuery(query, context));
    }
}
