/*
 * Runs GoogleAuthorisation against BillingHost through the whole life of a purchase. Each handler
 * call is appended to results as id, userid, password and error, so every step waits for the list
 * to grow and then checks the newest entry. Reports signed by a throwaway key, or carrying a
 * shifted nonce, must leave the product unbought. The correctly signed report must mark it bought
 * and let the next request fetch credentials, whose query carries the SKU, the signature and the
 * data.
 */
package com.altero.pugpig.net.auth.google;

import static org.junit.Assert.*;

import com.altero.pugpig.net.auth.AuthCompletionHandler;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Buying a product through the Play Store's stand-in billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleAuthorisationTest
{
	/**
	 * An unpaid product ends with an error. The store's report of its purchase grants nothing
	 * while it is signed by another key or carries a nonce the app never sent; signed by the
	 * publisher's key it grants the product, and the credentials come from the endpoint, which
	 * gets the SKU and the receipt. A refund takes the product back.
	 */
	@Test
	public void verifiedPurchaseGetsTheCredentials() throws Exception
	{
		BillingHost host = new BillingHost();
		String product = "com.example.issue.1";
		GoogleAuthorisation auth = new GoogleAuthorisation(host.endPoint(), "com.example.issue.");
		host.startBilling();
		List<Object[]> results = new ArrayList<Object[]>();
		AuthCompletionHandler handler = (id, userid, password, error) -> results.add(new Object[] {id, userid, password, error});

		// Before any report the product is unbought, so the handler gets the id, no credentials
		// and an error.
		auth.requestCredentialsForProductIdentifier(product, handler);
		BillingHost.waitFor(() -> results.size() == 1);
		assertEquals(product, results.get(0)[0]);
		assertNull(results.get(0)[1]);
		assertNotNull(results.get(0)[3]);

		// Right nonce but the wrong key: the signature check fails.
		host.report(product, 0, KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate(), 0);
		assertFalse(auth.hasPurchasedProductIdentifier(product));
		// The right key but a nonce off by one: the nonce check fails.
		host.report(product, 0, host.key.getPrivate(), 1);
		assertFalse(auth.hasPurchasedProductIdentifier(product));

		host.report(product, 0, host.key.getPrivate(), 0);
		assertTrue(auth.hasPurchasedProductIdentifier(product));
		auth.requestCredentialsForProductIdentifier(product, handler);
		BillingHost.waitFor(() -> results.size() == 2);
		assertArrayEquals(new Object[] {product, "reader", "secret", null}, results.get(1));
		assertTrue(host.queries.get(0).startsWith("sku=com.example.issue.1&sig="));
		// The receipt's data travel percent-encoded in the query, after the SKU and the signature.
		assertTrue(host.queries.get(0).contains("&data=%7B%22nonce%22"));

		// purchaseState 2, refunded, makes the product unbought again.
		host.report(product, 2, host.key.getPrivate(), 0);
		assertFalse(auth.hasPurchasedProductIdentifier(product));
		host.server.stop(0);
	}
}
