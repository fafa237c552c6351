/*
 * Drives one document through the Amazon purchase flow against the local server that
 * AmazonTestDelegate starts. The first authoriseAndDownload runs before any purchase is granted.
 * It must end in an alert, leave the document New and unpurchased, and send no request. Once the
 * store's test hook grants entitled items, the same call must first fetch credentials from the
 * endpoint and then fetch the manifest and its page with them.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.DocumentStates;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Date;

/**
 * Documents bought through the Amazon store: refused while unpaid, then downloaded with the
 * credentials that the publisher's endpoint gives for the purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonAuthorisationTest {
    @After
    public void stopServer() {
        // launch() replaces the static server for each test, so each test stops its own one here.
        AmazonTestDelegate.server.stop(0);
    }

    @Test
    public void aDocumentIsRefusedUntilBoughtThenDownloadsWithItsCredentials() throws Exception {
        AmazonTestDelegate.launch();
        // The server's port is chosen when it starts, so the document's URL can only be built
        // after launch().
        String base = "http://127.0.0.1:" + AmazonTestDelegate.server.getAddress().getPort();
        Document doc = DocumentManager.sharedManager().addDocumentWithUuid("com.example.issue1", new Date());
        doc.setSourceURL(new URL(base + "/issue.manifest"), "text/cache-manifest", true);

        doc.authoriseAndDownload();
        AmazonTestDelegate.idleUntil(() -> AmazonTestDelegate.alertMessage() != null);
        assertEquals("There was a problem with the authorisation service.", AmazonTestDelegate.alertMessage());
        assertEquals(DocumentStates.New, doc.state());
        assertFalse(doc.isPurchased());
        // No request at all: the refusal comes before the credentials endpoint is ever called.
        assertTrue(AmazonTestDelegate.requests.isEmpty());

        // Grants only entitled items, the kind the issue authorisation needs; the subscription
        // test grants the other kind.
        PurchasingManager.grantPurchasesForTesting(Item.ItemType.ENTITLED);
        doc.authoriseAndDownload();
        AmazonTestDelegate.idleUntil(() -> doc.state() == DocumentStates.Downloaded);
        assertEquals(DocumentStates.Downloaded, doc.state());
        assertTrue(doc.isPurchased());
        // The Authorization header value that both content requests must carry, built from the
        // credentials the endpoint returned.
        String basic = "Basic cmVhZGVyOnNlY3JldA==";
        // The order is fixed: the credentials query first, then the manifest, then the page it
        // lists. The token ends the query and varies, hence startsWith.
        assertEquals(3, AmazonTestDelegate.requests.size());
        assertTrue(AmazonTestDelegate.requests.get(0).startsWith("/credentials?user_id=local-user&product_sku=com.example.issue1&token="));
        assertEquals("/issue.manifest " + basic, AmazonTestDelegate.requests.get(1));
        assertEquals("/page.html " + basic, AmazonTestDelegate.requests.get(2));
    }
}
