/*
 * In-app variant: the base class with purchaseType set to TYPE_IN_APP_PURCHASE.
 */
package com.altero.pugpig.net.auth.google;

public class GoogleAuthorisation extends BaseAuthorisation
{
	private GoogleAuthorisation() {
	
	}
	
	public GoogleAuthorisation(String authEndPoint, String skuPrefix)
	{
		super(authEndPoint, skuPrefix);
		super.purchaseType = TYPE_IN_APP_PURCHASE;
	}
}
