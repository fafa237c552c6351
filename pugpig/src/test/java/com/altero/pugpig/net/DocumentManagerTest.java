/*
 * Adds documents from an OPDS feed served locally and follows them through the manager. A feed
 * entry becomes a document only when its acquisition link has a registered type, and reading the
 * same feed again adds none. A fresh manager built with init() stands for the next start and must
 * see the same documents read from disk. The test then downloads the newest document, lowers the
 * maximum so the oldest is dropped, clears content, and removes the document together with its
 * folder.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.TestViewController;
import com.altero.pugpig.net.newsstand.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The documents of an OPDS feed are added once, kept on disk for the next start, limited in
 * number, downloaded newest first, cleared and removed with their files.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {
    /**
     * Builds one Atom entry whose id and title are both the id; rel is appended to the acquisition
     * relation, so "/buy" gives a document that requires authorisation, and the link points at the
     * id plus ".manifest".
     */
    static String entry(String id, String issued, String rel, String type) {
        return "<entry><id>" + id + "</id><title>" + id + "</title><updated>2012-05-01T00:00:00Z</updated><dc:issued>"
            + issued + "</dc:issued><link rel='http://opds-spec.org/acquisition" + rel + "' type='" + type + "' href='" + id + ".manifest'/></entry>";
    }

    /**
     * Uuids in the order documents() returns them, so checks on this list also check ordering.
     */
    static List<String> uuids(DocumentManager manager) {
        List<String> uuids = new ArrayList<>();
        for (Object doc : manager.documents()) uuids.add(((Document)doc).uuid());
        return uuids;
    }

    @Test
    public void documentsFromAFeedPersistAndAreRemovedWithTheirFiles() throws Exception {
        Robolectric.buildActivity(TestViewController.class).setup();
        TestServer server = new TestServer();
        String manifest = "text/cache-manifest";
        // Three entries issued in February, March and April; the April one is text/html, so the
        // feed yields two documents.
        server.put("/opds.xml", "application/atom+xml", "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dc='http://purl.org/dc/terms/'>"
            + entry("old", "2012-02-01", "/buy", manifest) + entry("new", "2012-03-01", "", manifest)
            + entry("html", "2012-04-01", "", "text/html") + "</feed>");
        server.put("/new.manifest", manifest, "CACHE MANIFEST\nnew.html\n");
        server.put("/new.html", "text/html", "<p>new</p>");

        DocumentManager manager = DocumentManager.sharedManager();
        List<Integer> added = new ArrayList<>();
        // The callback receives how many documents one reading added: 2 the first time and 0 the
        // second.
        manager.addDocumentsFromOPDSFeedURL(server.url("/opds.xml"), false, added::add);
        TestServer.waitFor(() -> added.size() == 1);
        manager.addDocumentsFromOPDSFeedURL(server.url("/opds.xml"), false, added::add);
        TestServer.waitFor(() -> added.size() == 2);
        // An entry with no link of a registered type is left out; a second reading adds nothing
        assertEquals(List.of(2, 0), added);
        // "new" is listed before "old", following the later issued date.
        assertEquals(List.of("new", "old"), uuids(manager));
        Document doc = manager.documentWithUuid("new");
        Document old = manager.documentWithUuid("old");
        assertTrue(old.requiresAuthorisation());
        assertFalse(doc.requiresAuthorisation());
        assertEquals(0, doc.state());

        // The next start reads them back from disk
        DocumentManager reloaded = (DocumentManager)new DocumentManager().init();
        assertEquals(List.of("new", "old"), uuids(reloaded));
        assertEquals(server.url("/new.manifest"), reloaded.documentWithUuid("new").sourceURL());
        assertTrue(reloaded.documentWithUuid("old").requiresAuthorisation());

        // Null until a download completes; the newest document, "new", is the one
        // downloadMostRecentDocument fetches.
        assertNull(manager.mostRecentDownloadedDocument());
        manager.downloadMostRecentDocument();
        TestServer.waitFor(() -> doc.state() == 5);
        assertSame(doc, manager.mostRecentDownloadedDocument());

        // Lowering the maximum drops the oldest document and clears its issue
        manager.setMaximumDocuments(1);
        // Lowering the maximum drops the oldest document at once, so it is already in state 6; its
        // library issue is removed only later, hence the wait.
        assertEquals(6, old.state());
        TestServer.waitFor(() -> Library.sharedLibrary().issueWithName("old") == null);
        assertEquals(List.of("new"), uuids(manager));

        // Clearing the content empties the cache and makes the document new again
        File folder = new File(doc.issue().contentURL().getPath());
        doc.clearContent();
        TestServer.waitFor(() -> doc.state() == 0);
        assertTrue(doc.cache().isEmpty());
        // Clearing empties the cache but keeps the folder; only removeDocument deletes it.
        assertTrue(folder.isDirectory());

        manager.removeDocument(doc);
        TestServer.waitFor(() -> Library.sharedLibrary().issueWithName("new") == null);
        assertFalse(folder.exists());
        assertTrue(manager.documents().isEmpty());
        // Another fresh manager reads nothing back, so the removal was also written to disk.
        assertTrue(uuids((DocumentManager)new DocumentManager().init()).isEmpty());
        server.stop();
    }
}
