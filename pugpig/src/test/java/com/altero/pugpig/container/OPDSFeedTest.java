/*
 * Parses a three-entry OPDS feed from bytes and checks each OPDSEntry accessor: id, title, author
 * falling back to the feed's, issued and updated dates, the draft flag, and image, acquisition and
 * buy links resolved against the base URL. The third entry has a package link whose rel is not
 * acquisition and an acquisition link of another type, so each lookup must match both rel and
 * type.
 */
package com.altero.pugpig.container;

import static org.junit.Assert.*;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An OPDS catalog as DocumentManager reads it: entries with an acquisition link, a buy link, or
 * neither.
 */
@RunWith(RobolectricTestRunner.class)
public class OPDSFeedTest
{
    private static final String PKG = "application/pugpigpkg+xml";

    @Test
    public void entriesGiveTheirAcquisitionLinks() throws Exception
    {
        String xml = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dc='http://purl.org/dc/terms/'"
            + " xmlns:app='http://www.w3.org/2007/app'><author><name>Publisher</name></author>"
            + "<entry><id>urn:1</id><title>Free</title><updated>2012-05-02T10:00:00Z</updated>"
            + "<dc:issued>2012-03-01</dc:issued><app:control><app:draft>yes</app:draft></app:control>"
            + "<link rel='http://opds-spec.org/image' type='image/png' href='covers/1.png'/>"
            + "<link rel='http://opds-spec.org/acquisition' type='" + PKG + "' href='issues/1.xml'/></entry>"
            + "<entry><id>urn:2</id><title>Paid</title><author><name>Writer</name></author>"
            + "<link rel='http://opds-spec.org/acquisition/buy' type='" + PKG + "' href='/paid/2.xml'/></entry>"
            + "<entry><id>urn:3</id><title>None</title>"
            + "<link rel='alternate' type='" + PKG + "' href='3.xml'/>"
            + "<link rel='http://opds-spec.org/acquisition' type='text/html' href='3.html'/></entry></feed>";
        OPDSFeed feed = (OPDSFeed) new OPDSFeed().initWithData(xml.getBytes("UTF-8"));
        // Set after parsing, yet the links below resolve against it, so links are resolved when
        // they are asked for.
        feed.setBaseURL(new URL("http://localhost/opds/feed.xml"));
        assertEquals(3, feed.numberOfEntries());

        OPDSEntry free = feed.entryAtIndex(0);
        assertEquals("urn:1", free.uniqueId());
        assertEquals("Free", free.title());
        // Free has no author of its own, so the feed's author is given.
        assertEquals("Publisher", free.author());
        // The date-only dc:issued value is read as midnight UTC.
        assertEquals(1330560000000L, free.issuedDate().getTime());
        assertEquals(1335952800000L, free.updatedDate().getTime());
        // Free's app:draft of yes makes draft true, and Paid has no app:control, so it gives
        // false.
        assertTrue(free.draft());
        // Relative hrefs resolve against the feed's folder, so covers/1.png lands under /opds/.
        assertEquals("http://localhost/opds/covers/1.png", free.imageLink().toString());
        assertEquals("http://localhost/opds/issues/1.xml", free.acquisitionLinkOfType(PKG).toString());
        assertNull(free.acquisitionBuyLinkOfType(PKG));

        OPDSEntry paid = feed.entryAtIndex(1);
        assertEquals("Writer", paid.author());
        assertFalse(paid.draft());
        assertNull(paid.issuedDate());
        assertNull(paid.acquisitionLinkOfType(PKG));
        // The href starts with "/", so only the scheme and host of the base are kept and /opds is
        // dropped.
        assertEquals("http://localhost/paid/2.xml", paid.acquisitionBuyLinkOfType(PKG).toString());

        OPDSEntry none = feed.entryAtIndex(2);
        // A rel of alternate is not an acquisition, and the acquisition link here is text/html, so
        // neither lookup finds a package link.
        assertNull(none.acquisitionLinkOfType(PKG));
        assertNull(none.acquisitionBuyLinkOfType(PKG));
        assertNull(none.imageLink());
    }
}
