/*
 * Obtains a userid and password for a product identifier by confirming an Amazon subscription
 * through AmazonManager, then asking a server endpoint for credentials with an asynchronous
 * download. Requests wait in one flat queue and are handled one at a time. Each server reply
 * answers every queued request for the identifier at the head of the queue, and the callback then
 * moves on to the next head. A failure reports an AuthError code to the handlers and posts
 * "KGAuthChangeNotification".
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AmazonSubscriptionAuthorisation implements Authorisation
{
	private String endPoint;
	/**
	 * Stores pairs: an even index holds a product identifier String and the next index holds its
	 * AuthCompletionHandler. Entries are always removed two at a time so this pairing holds.
	 */
	private ArrayList pendingCredentialsRequests = new ArrayList();
	/**
	 * Set while a server check is in flight, so new requests are only queued and no second check
	 * starts.
	 */
	private boolean processingRequests;
    private String parentSubscriptionSku;

    AmazonManager manager = AmazonManager.registerInstance();

    public AmazonSubscriptionAuthorisation(String endPoint, String parentSubscriptionSku){
        // The four %s slots are filled in validateAccess in this order: user id, product
        // identifier, parent subscription sku, token.
        this.endPoint = endPoint + "?user_id=%s&product_sku=%s&subs_sku=%s&token=%s";
        this.parentSubscriptionSku = parentSubscriptionSku;
    }

    public String price(String subscriptionSku) {
        return manager.price(subscriptionSku);
    }

    public boolean isSubscribed(){
        return manager.hasPurchased(this.parentSubscriptionSku);
    }

    public void subscribe(String sku){
        manager.subscribe(sku,this.parentSubscriptionSku);
    }

	/**
	 * Every product counts as purchased once the parent subscription is held; the identifier is
	 * not used.
	 */
	public boolean hasPurchasedProductIdentifier(String productIdentifier)
	{
		return isSubscribed();
	}
	
	public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler)
	{
        //Check whether logged into Amazon Account
        if (!manager.isLoggedIn()){
            // Not being logged in is reported at once with -1, and the request is never queued.
            completionHandler.run(productIdentifier,null,null, new AuthError(-1));
            return;
        }

        //Check whether a subscription has been purchased
        if (!isSubscribed()){
            completionHandler.run(productIdentifier,null,null, new AuthError(-4));
            return;
        }

		pendingCredentialsRequests.add(productIdentifier);
		pendingCredentialsRequests.add(completionHandler);

		// A check already running will reach this pair through its callback chain.
		if (processingRequests == false)
			processPendingCredentialRequests();
	}
	
	private void processPendingCredentialRequests()
	{
		if (pendingCredentialsRequests.size() > 0)
		{
			processingRequests = true;
			String productIdentifier = (String)pendingCredentialsRequests.get(0);			
			// The purchase is checked again because it can change while requests wait. The -4
			// failure path answers every pending pair.
			if (manager.hasPurchased(parentSubscriptionSku)) {
                validateAccess(productIdentifier);
			}
            else
            {
                sendFailedNotifications(-4);
                NotificationCenter.postNotification("KGAuthChangeNotification",this);
            }
		}
		else
		{
			processingRequests = false;
		}
	}

	private void validateAccess(String productIdentifier) {
		String productToken = manager.tokenForSku(parentSubscriptionSku);
		URL url = URLUtils.URLWithString(String.format(endPoint,  URLEncoder.encode(manager.activeUserId()) ,URLEncoder.encode(productIdentifier),URLEncoder.encode(parentSubscriptionSku),URLEncoder.encode(productToken)));
		URLRequest request = new URLRequest(url);
		AsynchronousDownloader downloader = new AsynchronousDownloader();
		downloader.initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
			public void run(URLResponse response, byte[] data, Exception error) {
				boolean success = false;
				// The code starts at -2, used when the download fails or returns no data. A parsed
				// response moves it to -1, and the named statuses turn it into -3 or -4. Usable
				// credentials override any status.
				int errorCode = -2;
				if (data != null && error == null) {
					errorCode = -1;
					XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
					String subsStatus = parser.stringFromQuery("/error/@status");
					if (subsStatus != null && subsStatus.length()> 0){
						if (subsStatus.equalsIgnoreCase("PurchaseCancelled")) {
							errorCode = -3;
						} else if (subsStatus.equalsIgnoreCase("SubscriptionExpired")) {
							errorCode = -4;
						}
					}

					String userid = parser.stringFromQuery("/credentials/userid");
					String password = parser.stringFromQuery("/credentials/password");
					// Success needs both values present and non-empty; an empty password still
					// counts as a failure.
					if (userid != null && password != null && userid.length() > 0 && password.length() >0){
						sendSuccessfulNotifications(userid,password);
						success = true;
					}
				}
				
				if (success == false)
				{
					sendFailedNotifications(errorCode);
					NotificationCenter.postNotification("KGAuthChangeNotification",this);
				}
				
				// Runs whether or not this check succeeded. Once the queue is empty, this call
				// clears processingRequests.
				processPendingCredentialRequests();
			}
		});			
	}
	
	
	private void sendSuccessfulNotifications(String userid, String password)
	{
		if (pendingCredentialsRequests.size() > 0)
		{
			String successfulProduct = (String)pendingCredentialsRequests.get(0);

			// i advances only when no pair is removed, because a removal shifts the next pair into
			// i. For example, with A succeeding, [A,h1,B,h2,A,h3] becomes [B,h2,A,h3]; B is
			// skipped, then A at index 2 is removed, leaving [B,h2].
			for (int i=0; i<pendingCredentialsRequests.size();)
			{
				String productIdentifier = (String)pendingCredentialsRequests.get(i);
				if (productIdentifier.equals(successfulProduct)) {
					AuthCompletionHandler completionHandler = (AuthCompletionHandler) pendingCredentialsRequests.get(i+1);
					completionHandler.run(productIdentifier, userid,password,null);
					pendingCredentialsRequests.remove(i);
					pendingCredentialsRequests.remove(i);
				}
				else {
					i += 2;
				}
			}
		}
	}
	
	private void sendFailedNotifications(int errorCode)
	{
		AuthError error = new AuthError(errorCode);
		// Relies on a non-empty queue; both callers reach this only while a request is pending.
		String failedProduct = (String)pendingCredentialsRequests.get(0);
		
		for (int i=0; i<pendingCredentialsRequests.size();)
		{
			String productIdentifier = (String)pendingCredentialsRequests.get(i);
			
			// an expired subscription fails every pending request
			if (errorCode == -4 ||
				productIdentifier.equals(failedProduct)) {
				AuthCompletionHandler completionHandler = (AuthCompletionHandler) pendingCredentialsRequests.get(i+1);
				completionHandler.run(productIdentifier, null,null,error);
				pendingCredentialsRequests.remove(i);
				pendingCredentialsRequests.remove(i);
			}
			else {
				i += 2;
			}
		}
	}

}
