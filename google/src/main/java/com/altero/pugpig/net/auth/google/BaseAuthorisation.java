/*
 * Gives out credentials for products under one SKU prefix by buying or restoring them through
 * Manager, then trading the cached receipt for a user id and password at an auth endpoint. Callers
 * queue requests with requestCredentialsForProductIdentifier, and processPendingCredentialRequests
 * works only on the head of that queue. If the head product is already cached as purchased,
 * validateAccess sends its receipt to the endpoint. Otherwise a purchase is started and its
 * request id is kept in requestIds until Manager calls back. Each outcome answers every queued
 * handler for that product, removes those entries, and moves on to the next one.
 */
package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class BaseAuthorisation implements Authorisation
{
	/**
	 * Built in the constructor by appending '?sku=%s&sig=%s&data=%s' to the endpoint; the three
	 * slots take the URL-encoded SKU, signature and signed data in that order.
	 */
	private String authEndPoint;
	/**
	 * Flat list of pairs: an even index holds a product id String and the next odd index holds its
	 * AuthCompletionHandler. Entries must be added and removed two at a time so the casts in the
	 * send methods line up.
	 */
	private ArrayList pendingCredentialsRequests = new ArrayList();
	protected String skuPrefix;
	/**
	 * Maps each purchase request id returned by Manager.purchase to its product. It stops a second
	 * purchase being started for the same product and lets error replies be matched to that
	 * product.
	 */
	private Map<Long, String> requestIds = new HashMap<Long, String>();	
	/**
	 * True while the head of the queue is being worked on. It is set false only when the queue is
	 * found empty, so new requests don't restart processing mid-flight.
	 */
	private boolean processingRequests;

	final String TYPE_IN_APP_PURCHASE = "inapp";
	final String TYPE_SUBSCRIPTIONS = "subs";

	/**
	 * Subclasses set this to TYPE_IN_APP_PURCHASE or TYPE_SUBSCRIPTIONS after super(). It picks
	 * the entitlement check and is passed to Manager.purchase as the item type.
	 */
	String purchaseType = "inapp";
	
	BaseAuthorisation() {
		
	}
	
	BaseAuthorisation(String authEndPoint, String skuPrefix)
	{
		this.authEndPoint = authEndPoint + "?sku=%s&sig=%s&data=%s";
		this.skuPrefix = skuPrefix;
		// When the app returns to the foreground or becomes active, initialise runs again. Any
		// auth change also triggers a restore, so registration and restore are retried over the
		// app's life.
		NotificationCenter.addObserver(this, "initialise", Application.WillEnterForegroundNotification, null);
		NotificationCenter.addObserver(this, "initialise", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "restoreTransactions", "KGAuthChangeNotification", null);
		initialise();
	}
	
	//	Registers this instance with the manager and asks for the transactions to be restored.
	@SuppressWarnings("unused")
	private void initialise()
	{
		// Manager keeps the first instance registered for a prefix, so repeat calls from the
		// foreground observers don't replace it.
		Manager.addAuthInstance(this, skuPrefix);
		Manager.restoreTransactions();
	}

	@SuppressWarnings("unused")
	private void restoreTransactions() {
		//	restoreTransactions will track if a message has recently been sent.
		Manager.restoreTransactions();
	}

	
	// Stores the public key used to verify purchases.
	public static void setPublicKey(final String publicKey)
	{
		Security.setKey(publicKey);
	}
	
	
	//	Check the local receipt cache to see if the product has been purchased or subscribed to
	public boolean hasPurchasedProductIdentifier(String productIdentifier)
	{
		// A subscription passes on a direct entitlement or on a cached receipt for the
		// subscription SKU itself. An in-app product must also carry this prefix.
		if (purchaseType.equals(TYPE_SUBSCRIPTIONS))
			return Manager.hasSubscribed(skuPrefix, productIdentifier);

		return (productIdentifier.startsWith(skuPrefix) && Manager.hasPurchased(productIdentifier));
	}
	
	
	//	Queues the request and starts processing if idle. Fails at once when the billing service
	//	isn't active or the product isn't covered by this authorisation.
	public void requestCredentialsForProductIdentifier(String productIdentifier, final AuthCompletionHandler completion)
	{
		// Fails with code -1 when billing isn't active, when an in-app product lacks the prefix,
		// or when a subscription product lacks the prefix and has neither an entitlement nor a
		// cached subscription. So once its subscription is cached, a subscription instance accepts
		// titles outside its prefix.
		if (!Manager.serviceIsActive()
		|| (purchaseType.equals(TYPE_SUBSCRIPTIONS) && (!productIdentifier.startsWith(skuPrefix)) && (!Manager.hasSubscribed(skuPrefix, productIdentifier)))
		|| (purchaseType.equals(TYPE_IN_APP_PURCHASE) && (!productIdentifier.startsWith(skuPrefix)))
		) {
			completion.run(productIdentifier, null, null, new AuthError(-1));
		} else {
			// Duplicate requests for the same product are allowed; the send methods answer all of
			// them together.
			pendingCredentialsRequests.add(productIdentifier);
			pendingCredentialsRequests.add(completion);
			if (!processingRequests) processPendingCredentialRequests();
		}
	}
	
	void processPendingCredentialRequests()
	{
		//	Go through one at a time
		if (pendingCredentialsRequests.size() > 0) {
			// Only the head entry is looked at. Later entries wait until validateAccess,
			// processErrorMessage or Manager's purchase-state handling calls this method again.
			String productIdentifier = (String)pendingCredentialsRequests.get(0);
			processingRequests = true;
			
			// A cached receipt skips purchasing. Otherwise a purchase starts only if none is
			// outstanding for this product; if one is, nothing happens here and the queue waits
			// for Manager's callback.
			if (Manager.hasPurchased(productIdentifier))
				validateAccess(productIdentifier);
			else {
				if (!requestIds.containsValue(productIdentifier)) {
					Long requestId = Manager.purchase(productIdentifier, this.purchaseType);
					// A null id means no purchase was started, so nothing is recorded.
					if (requestId != null) requestIds.put(requestId, productIdentifier);
				}
			}
		} else {
			processingRequests = false;
		}
	}
	
	/**
	 * Manager calls this on every registered instance with the same id. Only the instance that
	 * owns the id acts: it fails all queued handlers for that product, using the billing result as
	 * the error code.
	 */
	void processErrorMessage(long requestId, int result) {
		if (requestIds.containsKey(requestId)) {
			sendFailedNotifications(requestIds.get(requestId), result);
			requestIds.remove(requestId);
			NotificationCenter.postNotification("KGAuthChangeNotification", this);
			processPendingCredentialRequests();
		}
	}
	
	private void validateAccess(String productIdentifier)
	{
		// Manager sends this restore only when its wait interval has passed.
		Manager.restoreTransactions();
		try {
			// The cached receipt is {signature, signedData, subscription SKU or null}.
			String[] receipt = Manager.receiptForSku(productIdentifier);
			String sig = receipt[0];
			String json = receipt[1];
			final String requestedProductIdentifier = productIdentifier;
			final Long requestId = getRequestId(productIdentifier);


			if (receipt[2] != null) {
				// Subscription receipt is cached under its subscription SKU key
				// so retrieve the SKU for the individual title purchased.
				productIdentifier = receipt[2];
			}
			
			// For example, product p1 with sig s and data {"a":1} fills the template as
			// sku=p1&sig=s&data=%7B%22a%22%3A1%7D.
			URL url = URLUtils.URLWithString(String.format(authEndPoint,
				URLEncoder.encode(productIdentifier, "UTF-8"),
				URLEncoder.encode(sig, "UTF-8"), 
				URLEncoder.encode(json, "UTF-8")
				));
			Manager.log(url.toString());
		
			URLRequest request = new URLRequest(url);
			AsynchronousDownloader downloader = new AsynchronousDownloader();
			downloader.initWithRequest(request, 
				new AsynchronousDownloadCompletionHandler() {
					public void run(URLResponse response, byte[] data, Exception error) {
						boolean passed = false;
						// -2 stays when the download failed or returned no data. -1 means a
						// response arrived without credentials. An /error/@status of
						// PurchaseCancelled or SubscriptionExpired, matched ignoring case, gives
						// -3 or -4.
						int errorCode = -2;
						
						if (data != null && error == null) {
							errorCode = -1;
							
							XMLDOMParser parser = (XMLDOMParser)new XMLDOMParser().initWithData(data);
							String status = parser.stringFromQuery("/error/@status");

							if (status != null && status.length() > 0) {
								if (status.equalsIgnoreCase("PurchaseCancelled"))
									errorCode = -3;
								else if (status.equalsIgnoreCase("SubscriptionExpired"))
									errorCode = -4;
							}
							
							String userid = parser.stringFromQuery("/credentials/userid");
							String password = parser.stringFromQuery("/credentials/password");
							
							// Both fields must be non-empty. Credentials count as success even if
							// an error status was also present.
							if (userid != null && password != null && userid.length() > 0 && password.length() > 0) {
								sendSuccessfulNotifications(requestedProductIdentifier, userid, password);
								passed = true;
							}
						}

						if (!passed) {
							sendFailedNotifications(requestedProductIdentifier, errorCode);
							NotificationCenter.postNotification("KGAuthChangeNotification", this);
						}
						
						// The request id is released whatever the outcome, then the next queued
						// product is taken.
						requestIds.remove(requestId);
						processPendingCredentialRequests();
					}
				}
			);
		} catch (UnsupportedEncodingException exUEE) {
			
		}
	}
	
	private void sendSuccessfulNotifications(String productIdentifier, String userid, String password) {
		// Walks the list pair by pair. After a matching pair is removed at i, i steps back by 2,
		// so the loop's += 2 looks at index i again, which now holds the next pair.
		for (int i = 0; i < pendingCredentialsRequests.size(); i += 2) {
			String requestedProductIdentifier = (String)pendingCredentialsRequests.get(i);
			if (requestedProductIdentifier.equals(productIdentifier))
			{
				AuthCompletionHandler callback = (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);
				callback.run(requestedProductIdentifier, userid, password, null);
				pendingCredentialsRequests.remove(i);
				pendingCredentialsRequests.remove(i);
				i -= 2;
			}
		}
	}
	
	
	private void sendFailedNotifications(String productIdentifier, int errorCode) {
		// One AuthError instance is shared by every handler called for this product.
		AuthError error = new AuthError(errorCode);
		for (int i = 0; i < pendingCredentialsRequests.size(); i += 2) {
			String requestedProductIdentifier = (String)pendingCredentialsRequests.get(i);
			if (requestedProductIdentifier.equals(productIdentifier))
			{
				AuthCompletionHandler callback = (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);
				callback.run(requestedProductIdentifier, null, null, error);
				pendingCredentialsRequests.remove(i);
				pendingCredentialsRequests.remove(i);
				i -= 2;
			}
		}
	}
	
	private Long getRequestId(String productIdentifier) { // Reverse lookup of requestId from productIdentifier
		// Returns the first matching id, or null when no purchase was recorded, as with a product
		// that was already cached.
		Long requestId = null;
		
		for (Long key : requestIds.keySet()) {
			if (requestIds.get(key).equals(productIdentifier)) {
				requestId = key;
				break;
			}
		}
		
		return requestId;
	}

	protected void onDestroy() {		
		// Stops the billing service shared by all instances, not just this one.
		Manager.stopService();
	}
}
