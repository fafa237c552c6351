/*
 * Subscription variant whose skuPrefix is the subscription SKU itself. subscribe queues a
 * credentials request for that SKU, shows any error through AuthHelper, and posts an auth change
 * whatever the result.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.util.NotificationCenter;

public class GoogleSubscriptionAuthorisation extends BaseAuthorisation
{

	private GoogleSubscriptionAuthorisation() {

	}

	public GoogleSubscriptionAuthorisation(String authEndPoint, String sku)
	{
		super(authEndPoint, sku);
		super.purchaseType = TYPE_SUBSCRIPTIONS;
	}

	public void subscribe() {
		// The subscription SKU always passes the prefix check, so this request is queued whenever
		// billing is active.
		requestCredentialsForProductIdentifier(skuPrefix, new AuthCompletionHandler() {
			public void run(String productIdentifier, String userid, String password, AuthError error) {
				if(error != null)
					AuthHelper.displayAuthError(error);
				NotificationCenter.postNotification("KGAuthChangeNotification", GoogleSubscriptionAuthorisation.this);
			}
		});
	}
}
