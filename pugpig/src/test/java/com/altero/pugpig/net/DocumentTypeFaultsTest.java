/*
 * Four separate downloads, each against a new test server, check how the document types cope with
 * faulty or awkward input. The download helper adds a document, watches its download progress
 * through key-value observation, starts it, and waits until it either finishes in state 5 or falls
 * back to state 0. Feeds are built from the Atom templates of DocumentTypesTest. The damaged
 * archive is put straight into a document's cache and unzipped without any download.
 */
package com.altero.pugpig.net;

import static com.altero.pugpig.net.DocumentTypesTest.ATOM;
import static com.altero.pugpig.net.DocumentTypesTest.ENTRY;
import static com.altero.pugpig.net.DocumentTypesTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.altero.pugpig.TestViewController;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the document types check for while downloading: a malformed cache manifest fails back to
 * New, an Atom entry with no link is skipped, a package's progress never goes back, and a damaged
 * archive does not unzip as a whole.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTypeFaultsTest {
    TestServer server;
    final List<Float> progress = new ArrayList<>();

    /**
     * Called for every change of an observed key; it records the document's progress at that
     * moment, so the list keeps the order of the reports.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        progress.add(((Document)object).downloadProgress());
    }

    @Before
    public void start() throws Exception {
        Robolectric.buildActivity(TestViewController.class).setup();
        server = new TestServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Waits for state 5 or state 0, so one helper serves downloads that succeed and downloads that
     * fail.
     */
    Document download(String uuid, String path, String type) throws Exception {
        Document doc = DocumentManager.sharedManager().addDocumentWithUuid(uuid, new Date());
        doc.setSourceURL(server.url(path), type, false);
        doc.addObserver(this, "downloadProgress", 0, null);
        assertTrue(doc.download());
        TestServer.waitFor(() -> doc.state() == 5 || doc.state() == 0);
        return doc;
    }

    @Test
    public void malformedCacheManifestFailsBackToNew() throws Exception {
        // The first line does not read CACHE MANIFEST, so the manifest is taken as malformed.
        server.put("/bad.manifest", "text/cache-manifest", "CACHE MANIFST\na.html\n");
        assertEquals(0, download("bad", "/bad.manifest", "text/cache-manifest").state());
        assertEquals("Download failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void atomEntryWithNoLinkIsSkipped() throws Exception {
        // The middle entry, "b", has no link, so of three entries only the two linked pages make
        // up the document.
        server.put("/feed.xml", "application/atom+xml", String.format(ATOM, page("a", "p1.html", null)
            + String.format(ENTRY, "b", "2012-01-01T00:00:00Z", "") + page("c", "p3.html", null)));
        server.put("/p1.html", "text/html", "<p>one</p>");
        server.put("/p3.html", "text/html", "<p>three</p>");
        Document doc = download("atom", "/feed.xml", "application/atom+xml");
        assertEquals(5, doc.state());
        assertEquals(2, doc.dataSource().numberOfPages());
    }

    @Test
    public void packageProgressNeverGoesBack() throws Exception {
        // Two parts with sizes 300 and 700; the first part's archive holds the feed and p1, and
        // the second holds p2.
        server.put("/package.xml", "application/pugpigpkg+xml", "<package root='feed.xml'><part src='one.zip' size='300'/><part src='two.zip' size='700'/></package>");
        server.put("/one.zip", "application/zip", TestServer.zip("feed.xml", String.format(ATOM, page("a", "p1.html", null) + page("b", "p2.html", null)),
            "p1.html", "<p>one</p>"));
        server.put("/two.zip", "application/zip", TestServer.zip("p2.html", "<p>two</p>"));
        // the first part is answered last
        server.delays.put("/one.zip", 500);
        Document doc = download("pkg", "/package.xml", "application/pugpigpkg+xml");
        assertEquals(5, doc.state());
        // Each reported value must be at least the one before it; the whole list goes into the
        // failure message.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        // Progress ends at 1 within 0.01 once both parts are in.
        assertEquals(1.0f, doc.downloadProgress(), 0.01f);
    }

    @Test
    public void damagedArchiveIsNotReportedAsUnzipped() throws Exception {
        StringBuilder text = new StringBuilder();
        // Lines numbered out of sequence keep the text from compressing to a few bytes, so the
        // compressed data reaches the flipped byte.
        for (int i = 0; i < 100; i++) text.append("<p>line ").append(i * 7919 % 1000).append("</p>");
        byte[] zip = TestServer.zip("a.html", text.toString());
        // a byte inside the entry's compressed data
        zip[60] ^= (byte)0xFF;
        Document doc = DocumentManager.sharedManager().addDocumentWithUuid("damaged", new Date());
        URL url = server.url("/a.zip");
        // The archive goes straight into the cache under a server URL that the server never
        // serves, so unzipURL works only from cached bytes.
        doc.cache().setData(zip, url);
        // unzipURL must return false; a true result would report a damaged archive as unzipped.
        assertFalse(doc.cache().unzipURL(url, doc));
    }
}
