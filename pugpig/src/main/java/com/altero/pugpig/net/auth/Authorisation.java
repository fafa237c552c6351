/*
 * Contract for a purchase provider: it reports whether a product identifier is owned and requests
 * credentials for it, delivering the result through an AuthCompletionHandler.
 */
package com.altero.pugpig.net.auth;

public interface Authorisation {
	public static final String ChangeNotification = "KGAuthChangeNotification";
	
	boolean hasPurchasedProductIdentifier(String identifier);
	void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler handler);
	/** The product's price as the store shows it, blank if the provider doesn't know it. */
	default String price(String identifier) {return "";}
}
