/*
 * Exercises XMLDOMParser's XPath queries, with an added namespace prefix and a base URL that
 * relative links resolve against, and checks that LocalFileDataSource and DataUtils read app
 * assets once Robolectric has started an activity. Each query helper answers null, or an empty
 * array, when nothing usable matches, and the tests rely on that rather than on exceptions.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.*;

import com.altero.pugpig.TestViewController;
import com.altero.pugpig.datasource.LocalFileDataSource;

import java.net.URL;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

/**
 * XPath queries on parsed XML, and app assets read as files under the bundle path.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest
{
    private static byte[] utf8(String text) throws Exception
    {
        return text.getBytes("UTF-8");
    }

    @Test
    public void queriesUsePrefixesAndResolveURLsAgainstTheBase() throws Exception
    {
        // The first entry's alternate href has spaces around it, and the second's has a port that
        // is not a number, so one resolves and the other cannot.
        XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(utf8(
            "<feed xmlns='http://www.w3.org/2005/Atom'><entry><updated>2012-05-02T10:00:00+02:00</updated>"
            + "<link rel='related' href='x.html'/><link rel='alternate' href=' p/one.html '/></entry>"
            + "<entry><link rel='alternate' href='http://bad:port/'/></entry></feed>"));
        parser.setBaseURL(new URL("http://localhost/a/feed.xml"));
        parser.addNamespace("atom", "http://www.w3.org/2005/Atom");

        Node[] entries = parser.nodesFromQuery("/atom:feed/atom:entry");
        assertEquals(2, entries.length);
        // The predicate skips the related link, and the trimmed href p/one.html resolves against
        // the base's folder /a/, giving /a/p/one.html on the same host.
        assertEquals(new URL("http://localhost/a/p/one.html"), parser.urlFromQuery("atom:link[@rel='alternate']/@href", entries[0]));
        // The +02:00 offset is applied, so the expected instant is 10:00 less two hours, in UTC.
        assertEquals(new Date(1335945600000L), parser.dateFromQuery("atom:updated", entries[0]));
        // A malformed URL, a missing node and an unprefixed name for a namespaced element give nothing.
        assertNull(parser.urlFromQuery("atom:link[@rel='alternate']/@href", entries[1]));
        assertNull(parser.stringFromQuery("atom:updated", entries[1]));
        assertEquals(0, parser.nodesFromQuery("/feed/entry").length);
    }

    @Test
    public void unprefixedQueriesMatchNoNamespaceWithoutFetchingTheDTD() throws Exception
    {
        // The DOCTYPE names a DTD file that does not exist, so a successful parse shows that the
        // parser does not load it.
        XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(utf8(
            "<?xml version='1.0'?><!DOCTYPE package SYSTEM 'file:/nonexistent/package.dtd'>"
            + "<package root='feed.xml'><part size='12' src='a.zip'/><part size='30' src='b.zip'/></package>"));
        parser.setBaseURL(new URL("http://localhost/a/package.xml"));

        Node[] parts = parser.nodesFromQuery("/package/part");
        assertEquals(2, parts.length);
        // The query is relative to a node: @size on the second part gives that part's attribute
        // text, 30.
        assertEquals("30", parser.stringFromQuery("@size", parts[1]));
        // With no context node the query runs from the document, and root feed.xml resolves next
        // to package.xml in /a/.
        assertEquals(new URL("http://localhost/a/feed.xml"), parser.urlFromQuery("/package/@root"));

        // Data that is not XML leaves a parser whose queries find nothing; no data gives none.
        parser = (XMLDOMParser) new XMLDOMParser().initWithData(utf8("<package><part>"));
        assertEquals(0, parser.nodesFromQuery("/package/part").length);
        assertNull(parser.stringFromQuery("/package"));
        assertNull(new XMLDOMParser().initWithData(null));
    }

    @Test
    public void assetsAreListedAndReadUnderTheBundlePath() throws Exception
    {
        // Starting an activity of the framework hands the app's assets to Application.
        Robolectric.buildActivity(TestViewController.class).create();

        // Lists the assets under pages, the bundle path; the count of 1 means the test assets hold
        // only one.html there.
        LocalFileDataSource source = (LocalFileDataSource) new LocalFileDataSource().initWithPath("pages");
        assertEquals(1, source.numberOfPages());
        URL page = source.urlForPageNumber(0);
        assertEquals("/android_asset/pages/one.html", page.getPath());
        // Reading through the asset URL gives the file's bytes as they are, trailing newline
        // included.
        assertEquals("<p>One</p>\n", new String(DataUtils.dataWithContentsOfURL(page), "UTF-8"));

        // An asset that is absent reads as no data, as the licence check expects.
        assertNull(DataUtils.dataWithContentsOfURL(URLUtils.URLWithString("file:///android_asset/pages/absent.xml")));
    }
}
