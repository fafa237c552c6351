/*
 * Checks GoogleSubscriptionAuthorisation. With a verified purchase of the subscription SKU already
 * reported, subscribe must fetch credentials from the endpoint exactly once. It must then post the
 * authorisation change notification exactly once, with this auth as the sender.
 */
package com.altero.pugpig.net.auth.google;

import static org.junit.Assert.*;

import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Subscribing through the Play Store's stand-in billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleSubscriptionAuthorisationTest
{
	/**
	 * Once the subscription is bought, subscribe gets its credentials from the endpoint and then
	 * posts the change notification.
	 */
	@Test
	public void subscribePostsItsChangeNotification() throws Exception
	{
		BillingHost host = new BillingHost();
		GoogleSubscriptionAuthorisation auth = new GoogleSubscriptionAuthorisation(host.endPoint(), "com.example.subscription");
		host.startBilling();
		// Reported before subscribe, so the subscription is already bought when subscribe is
		// called.
		host.report("com.example.subscription", 0, host.key.getPrivate(), 0);
		final int[] posted = {0};
		// The observer's method is named by the string changed; the one-element array lets the
		// anonymous class count the calls.
		NotificationCenter.addObserver(new Object() {
			void changed() { posted[0]++; }
		}, "changed", Authorisation.ChangeNotification, auth);

		auth.subscribe();
		BillingHost.waitFor(() -> posted[0] == 1);
		assertEquals(1, host.queries.size());
		assertTrue(host.queries.get(0).startsWith("sku=com.example.subscription&sig="));
		host.server.stop(0);
	}
}
