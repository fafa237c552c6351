/*
 * Walks one document through its download life against a local test server. A fake authorisation
 * first fails, then supplies credentials that go out with every request. A second download is
 * answered 304 and the cache is kept, while a third picks up a changed page and announces it. A
 * separate document whose manifest is missing falls back to state 0 with an alert. Last, a
 * broadcast with no active network reaches reachability observers, and downloads are then refused.
 * The alert texts are checked through the latest dialog Robolectric recorded.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.altero.pugpig.TestViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A document that needs authorisation downloads with its credentials, downloads again with 304
 * answers that keep its cache or with the changed pages, which are announced; a failed download
 * sends it back to New with an alert, and without a network none starts.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentDownloadTest {
    /**
     * Fake authorisation that never reports a purchase and answers a credential request at once:
     * user and password when no error is set, otherwise nulls together with the error.
     */
    static class Store implements Authorisation {
        AuthError error;

        public boolean hasPurchasedProductIdentifier(String identifier) {
            return false;
        }

        public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler handler) {
            handler.run(identifier, error == null ? "user" : null, error == null ? "pass" : null, error);
        }
    }

    /**
     * Reachability as read at each change notification, in the order the notifications came.
     */
    final List<Boolean> reachability = new ArrayList<>();

    /**
     * Registered by name with the reachability observers and called on each connectivity change.
     */
    void reachabilityChanged() {
        reachability.add(NetworkReachability.isNetworkReachable());
    }

    final List<Object> updatedPages = new ArrayList<>();

    /**
     * Keeps the "url" entry of each page update notification the test is registered for.
     */
    void pageUpdated(Notification notification) {
        updatedPages.add(notification.userInfo().objectForKey("url"));
    }

    /**
     * Reads the message of the last alert dialog shown; it throws if no dialog has been shown yet.
     */
    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void downloadsWithCredentialsAgainWith304AndFailsBackToNew() throws Exception {
        Robolectric.buildActivity(TestViewController.class).setup();
        TestServer server = new TestServer();
        server.put("/m.manifest", "text/cache-manifest", "CACHE MANIFEST\npage.html\n");
        server.put("/page.html", "text/html", "<p>page</p>");
        DocumentManager manager = DocumentManager.sharedManager();
        Store store = new Store();
        manager.addAuthorisation(store);
        Document doc = manager.addDocumentWithUuid("paid", new Date());
        // Passes true here and false for the missing document below; with true, download() refuses
        // until the document has been authorised, as the next check shows.
        doc.setSourceURL(server.url("/m.manifest"), "text/cache-manifest", true);
        assertFalse(doc.isPurchased());
        assertFalse(doc.download());

        // An authorisation error is shown and the document stays New
        store.error = new AuthError(AuthError.NetworkFailure);
        doc.authoriseAndDownload();
        assertEquals(0, doc.state());
        assertEquals("We were unable to connect to the network.", alert());

        // Resuming a running download fetches nothing twice
        store.error = null;
        doc.authoriseAndDownload();
        manager.resumeDownloads();
        // Waits for state 5, the state every finished download in these tests reaches.
        TestServer.waitFor(() -> doc.state() == 5);
        assertTrue(doc.isPurchased());
        // The password is not written to the document's file
        doc.setDirty(true);
        doc.synchronize();
        assertEquals("user", Dictionary.withContentsOfFile(doc.filePath()).objectForKey("KGDocumentAuthUserid"));
        assertNull(Dictionary.withContentsOfFile(doc.filePath()).objectForKey("KGDocumentAuthPassword"));
        String basic = " Basic dXNlcjpwYXNz";
        // Each URL appears once with status 200, so resuming while the download ran started no
        // second fetch; every request carries the same Basic authorization value the server
        // recorded.
        assertEquals(List.of("/m.manifest 200" + basic, "/page.html 200" + basic), server.requests);

        // An update downloads again; the unchanged files are answered 304 and the cache kept
        server.requests.clear();
        // A new updated date moves the finished document to state 1, and download() then accepts
        // it again.
        doc.setUpdatedDate(new Date());
        assertEquals(1, doc.state());
        assertTrue(doc.download());
        TestServer.waitFor(() -> doc.state() == 5);
        assertEquals(List.of("/m.manifest 304" + basic, "/page.html 304" + basic), server.requests);
        // The body cached by the first download is still served after the 304 answers.
        assertEquals("<p>page</p>", new String(doc.cache().dataForURL(server.url("/page.html"))));
        assertEquals(1, doc.dataSource().numberOfPages());

        // Once its pages are known, a changed page is downloaded and announced
        NotificationCenter.addObserver(this, "pageUpdated", Document.PageUpdateNotification, doc);
        server.put("/page.html", "text/html", "<p>new</p>");
        // One second ahead of now, so this update is later than the one set just before.
        doc.setUpdatedDate(new Date(System.currentTimeMillis() + 1000));
        assertTrue(doc.download());
        TestServer.waitFor(() -> doc.state() == 5);
        // Exactly one announcement, carrying the data source's URL for page 0, the only page.
        assertEquals(List.of(doc.dataSource().urlForPageNumber(0)), updatedPages);
        assertEquals("<p>new</p>", new String(doc.cache().dataForURL(server.url("/page.html"))));
        doc.unAuthorise();
        assertFalse(doc.isPurchased());

        // An HTTP error ends the download in state New, flagged as failed
        Document missing = manager.addDocumentWithUuid("missing", new Date());
        missing.setSourceURL(server.url("/missing.manifest"), "text/cache-manifest", false);
        // download() returns true and the document is in state 3 straight away; the HTTP error
        // only arrives later, moving it to state 0.
        assertTrue(missing.download());
        assertEquals(3, missing.state());
        TestServer.waitFor(() -> missing.state() == 0);
        assertTrue(missing.downloadFailed());
        assertEquals("There was an error while downloading.", alert());

        // Observers hear connectivity changes; without a network no download starts
        NetworkReachability.addObserver(this, "reachabilityChanged");
        Context context = Application.context();
        // With no active network recorded, the broadcast is delivered once the main looper is
        // idled, and the observer reads false.
        shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(false), reachability);
        assertFalse(missing.download());
        assertEquals("No internet connection available. Please connect to Wi-Fi or 3G.", alert());
        NetworkReachability.removeObserver(this);
        NetworkReachability.removeObserver(this);
        // Stopping the server ends the test's use of its port.
        server.stop();
    }
}
