/*
 * Checks AmazonSubscriptionAuthorisation on a document for a title. Before the subscription is
 * bought, authorising must alert that it has expired and leave the document without authorisation.
 * Once the store hook grants subscriptions and subscribe completes, authorising again must make
 * exactly one credentials request. That request carries both the title's SKU and the subscription
 * SKU that AmazonTestDelegate gave the constructor.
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
 * Titles under an Amazon subscription: refused while not subscribed, given credentials once the
 * subscription is bought.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonSubscriptionAuthorisationTest {
    @After
    public void stopServer() {
        AmazonTestDelegate.server.stop(0);
    }

    @Test
    public void titlesAreRefusedUntilSubscribed() throws Exception {
        AmazonTestDelegate.launch();
        Document doc = DocumentManager.sharedManager().addDocumentWithUuid("com.example.title", new Date());
        doc.setSourceURL(new URL("http://127.0.0.1:" + AmazonTestDelegate.server.getAddress().getPort() + "/issue.manifest"), "text/cache-manifest", true);

        // Names the subscription authorisation explicitly, and only authorisation is asserted
        // here, not a download.
        doc.authoriseWithClass(AmazonSubscriptionAuthorisation.class);
        AmazonTestDelegate.idleUntil(() -> AmazonTestDelegate.alertMessage() != null);
        assertEquals("Your subscription has expired.", AmazonTestDelegate.alertMessage());
        assertFalse(doc.hasAuthorisation());
        // Still New: the refusal leaves the document's state untouched.
        assertEquals(DocumentStates.New, doc.state());

        PurchasingManager.grantPurchasesForTesting(Item.ItemType.SUBSCRIPTION);
        // subscribe is given the monthly SKU, yet the query checked at the end carries the base
        // SKU the delegate set.
        AmazonTestDelegate.subscription.subscribe("com.example.subscription.monthly");
        // Subscribing completes on the main looper, so the test waits for it before authorising
        // again.
        AmazonTestDelegate.idleUntil(() -> AmazonTestDelegate.subscription.isSubscribed());
        doc.authoriseWithClass(AmazonSubscriptionAuthorisation.class);
        AmazonTestDelegate.idleUntil(() -> doc.hasAuthorisation());
        assertTrue(doc.hasAuthorisation());
        // Only the credentials request: authorising alone starts no download.
        assertEquals(1, AmazonTestDelegate.requests.size());
        assertTrue(AmazonTestDelegate.requests.get(0).startsWith("/credentials?user_id=local-user&product_sku=com.example.title&subs_sku=com.example.subscription&token="));
    }
}
