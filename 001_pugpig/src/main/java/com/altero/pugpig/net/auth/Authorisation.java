package com.altero.pugpig.net.auth;

public interface Authorisation {
	public static final String ChangeNotification = "KGAuthChangeNotification";
	
	boolean hasPurchasedProductIdentifier(String identifier);
	void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler handler);
}
