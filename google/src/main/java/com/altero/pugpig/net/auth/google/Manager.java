/*
 * Static hub between the authorisation instances and the billing Service. It registers one
 * BaseAuthorisation per SKU prefix, starts the Service and keeps a file-backed cache of receipts.
 * Service sets Manager.service when it connects, and most calls return early until that service is
 * active. Purchase state changes are verified, written to or removed from the cache, and confirmed
 * back. Each authorisation whose prefix matches an affected product is then told to resume its
 * queue. Restores are throttled through shared preferences holding the last request time, its
 * nonce, and the time a matching reply arrived.
 */
package com.altero.pugpig.net.auth.google;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class Manager
{
	/**
	 * Preference keys: the time of the last restore request, the nonce sent with it, and the time
	 * a reply carrying that nonce was processed.
	 */
	protected static final String TRANSACTIONS_RESTORED_REQUEST = "altero.google.billing.transactions_restored";
	protected static final String TRANSACTIONS_RESTORED_REQUEST_NONCE = "altero.google.billing.transactions_restored_nonce";
	protected static final String TRANSACTIONS_RESTORED_ON = "altero.google.billing.transactions_restored_on";

	/**
	 * A restore is re-sent after 24 hours normally, or after 5 minutes when forced or when the
	 * last request is still unanswered.
	 */
	protected static final long RESTORE_TRANSACTION_MAX_WAIT = (24 * 60 * 60 * 1000);
	protected static final long RESTORE_TRANSACTION_MIN_WAIT = (5 * 60 * 1000);

	/**
	 * Set by Service.onServiceConnected and cleared on disconnect; null means not connected.
	 */
	static Service service;
	private static ProductCache productCache = new ProductCache();
	/**
	 * Keyed by SKU prefix; the first registration wins.
	 */
	private static HashMap<String, BaseAuthorisation> authorisations = new HashMap<String, BaseAuthorisation>();
	
	
	public static void addAuthInstance(BaseAuthorisation authorisation, String skuPrefix)
	{
		if (!authorisations.containsKey(skuPrefix)) {
			authorisations.put(skuPrefix, authorisation);
		}

		// Android creates the service only once, so repeated starts before it connects don't make
		// a second instance.
		if (service == null)
			Application.context().startService(new Intent(Application.context(), Service.class));
		
		productCache.initialise();		
	}

	public static boolean serviceIsActive()
	{
		return (service != null && service.isActive());
	}
	
	public static boolean hasPurchased(String productIdentifier)
	{
		return productCache.hasEntitlement(productIdentifier);
	}
	
	public static boolean hasSubscribed(String subsSku, String productIdentifier) 
	{
		// True if the product itself is cached or the subscription SKU is cached. In the second
		// case hasSubscription also grants the product under that subscription's receipt and
		// writes the cache to disk.
		return (productCache.hasEntitlement(productIdentifier) || productCache.hasSubscription(subsSku, productIdentifier));
	}

	public static Long purchase(String productIdentifier, String type)
	{
		if (!Manager.serviceIsActive())
			return null;
		
		// Gives the billing request id, or null when the response isn't OK or the remote call
		// fails.
		return service.requestPurchase(productIdentifier, type);
	}
	
	public static String[] receiptForSku(String sku)
	{
		return productCache.receiptForSku(sku);
	}
	

	@SuppressWarnings("unused")
	static void restoreTransactions() {
		restoreTransactions(Boolean.valueOf(false));
	}
	
	static void restoreTransactions(Boolean force) {
		if (!serviceIsActive()) return;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.context());
		
		//	Read last restore request and sync
		long lastRestoreTransactionsRequest = preferences.getLong(TRANSACTIONS_RESTORED_REQUEST, 0);  // Default date given is low enough to work
		long lastRestoreTransactionsOn = preferences.getLong(TRANSACTIONS_RESTORED_ON, 0);
		Date now = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		log("Last sync (requested / received): " + df.format(new Date(lastRestoreTransactionsRequest)) + " / " + df.format(new Date(lastRestoreTransactionsOn)));
		//	Use the shorter wait if the last request sent has not been answered yet
		force = force || (lastRestoreTransactionsRequest > lastRestoreTransactionsOn);
		// For example, if the last request was at T and no reply has come since, force becomes
		// true and a new restore goes out once now is more than 5 minutes past T. If a reply
		// arrived after T, it waits 24 hours.
		if (now.getTime() - lastRestoreTransactionsRequest > (force ? RESTORE_TRANSACTION_MIN_WAIT : RESTORE_TRANSACTION_MAX_WAIT)) {
			sendRestoreTransactionsMessage();
		}
	}

	//	Send a restore transactions message to Google
	//	Track last message sent so we can ask again
	static void sendRestoreTransactionsMessage() {
		
		final Date now = new Date();
		// Times are stored only when the remote call succeeds. After a failed send the old request
		// time stays, so the next check tries again.
		Long nonce = service.restoreTransactionInformation();
		
		if (nonce != null) {
			log("sendRestoreTransactionsMessage : " + nonce.toString());
	
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.context());
			SharedPreferences.Editor editor = preferences.edit(); 
			editor.putLong(TRANSACTIONS_RESTORED_REQUEST, now.getTime());
			editor.putLong(TRANSACTIONS_RESTORED_REQUEST_NONCE, nonce);
			editor.commit();
		}
	}
	
	static void processPurchaseStateChange(String signedData, String signature)
	{				
		if (!serviceIsActive()) return;
		
		// The result may be null or empty. The nonce check below runs before that return, so a
		// restore reply updates the restored-on time even when it carries no purchases.
		ArrayList<Security.VerifiedPurchase> entitlements = Security.verifyPurchase(signedData, signature);
		
		//	Track that we have processed all the transactions that Google has for us.
		//	If the reference to the restore transactions is the same, then we remove the subs purchases.
		resetProductCacheWhenRestoringTransactions(signedData);

		
		if (entitlements == null || entitlements.size() == 0) return;
		
		// Notification ids from the verified purchases are acknowledged to billing before the
		// cache changes.
		service.confirmTransaction(entitlements);
		
		ArrayList<String> modifiedSkus = new ArrayList<String>();
		
		for (Security.VerifiedPurchase entitlement : entitlements) {
			// Purchased grants; cancelled, refunded or expired revokes. Any other state leaves the
			// cache alone but still marks its prefix as affected.
			if (entitlement.isPurchased()) {
				productCache.grant(entitlement.productId, entitlement.signature, entitlement.signedData, null);
			} else if (entitlement.isCancelled() || entitlement.isRefunded()) {
				productCache.revoke(entitlement.productId);
			} else if (entitlement.isExpired()) {
				productCache.revoke(entitlement.productId);
			}
			
			// A product can match several prefixes, and each prefix is collected once.
			for (String prefix : authorisations.keySet()) {
				if (entitlement.productId.startsWith(prefix) && !modifiedSkus.contains(prefix))
					modifiedSkus.add(prefix);
			}
		}
		
		for (String skuPrefix : modifiedSkus) {
			BaseAuthorisation auth = authorisations.get(skuPrefix);
			// Resumes that authorisation's queue so a waiting request sees the new cache state.
			auth.processPendingCredentialRequests();
			NotificationCenter.postNotification("KGAuthChangeNotification", auth);
		}
	}

	//	If a nonce returned from google is the same as the most recent nonce sent,
	//	clear the subscription products out of the product cache
	private static void resetProductCacheWhenRestoringTransactions(String signedData)
	{
		// Stays 0 if parsing fails or signedData is null, and optLong gives 0 for a missing nonce.
		// The stored nonce defaults to -1, so before any restore the two never match.
		Long responseNonce = 0L;
		
		try 
		{
			JSONObject jObject  = new JSONObject(signedData);
			responseNonce = jObject.optLong("nonce");
		} 
		catch (JSONException e) {

		} 
		catch (NullPointerException e) {
			
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.context());
		long requestNonce = preferences.getLong(TRANSACTIONS_RESTORED_REQUEST_NONCE, -1);
		
		//	Update the notion of how up to date we are with a clear
		if (responseNonce.equals(requestNonce)) {
			
			// For a reply to the latest restore, the time is stored and every subscription SKU is
			// revoked. Only subscriptions still present in this reply are granted again by the
			// caller's loop that follows.
			SharedPreferences.Editor editor = preferences.edit(); 
			editor.putLong(TRANSACTIONS_RESTORED_ON, new Date().getTime());
			editor.commit();

			//	Don't have a way to remove all subs so remove in the loop
			for(BaseAuthorisation auth : authorisations.values())
			{
				if(auth instanceof GoogleSubscriptionAuthorisation)
				{
					String subsSku = auth.skuPrefix;
					productCache.revoke(subsSku);
					NotificationCenter.postNotification("KGAuthChangeNotification", auth);
				}
			}
		}
	}  
	
	
	static void getPurchaseInformation(String[] notifyIds)
	{
		if (!serviceIsActive()) return;
		
		service.getPurchaseInformation(notifyIds);
	}
	
	static void processErrorMessage(long requestId, int result)
	{
		if (!serviceIsActive()) return;

		// Sent to every registered authorisation; only the one holding requestId reacts.
		for (String skuPrefix : authorisations.keySet()) {
			BaseAuthorisation auth = authorisations.get(skuPrefix);
			auth.processErrorMessage(requestId, result);
		}
	}
	
	
	/**
	 * Dictionary from SKU to String[3] {signature, signedData, subscription SKU or null}. It is
	 * written to GoogleBilling/dictionary under the caches directory after every grant or revoke,
	 * and each method initialises it lazily if the path isn't set yet.
	 */
	private static class ProductCache {
		
		Dictionary cache;
		String cacheFilename;
		
		void initialise() {
			// Loads only once. A missing or unreadable file gives an empty cache, and listeners
			// are told the cache changed.
			if (cache != null) return;
			
			cacheFilename = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "GoogleBilling");
			FileManager.createDirectoryAtPath(cacheFilename, true);
			cacheFilename += "/dictionary";
			
			cache = Dictionary.withContentsOfFile(cacheFilename);
			if (cache == null) cache = new Dictionary();
			
			NotificationCenter.postNotification("KGAuthChangeNotification", this);
		}
		
		boolean hasEntitlement(String sku) {
			if (cacheFilename == null) initialise();
			
			return (cache.objectForKey(sku) != null);
		}
		
		boolean hasSubscription(String subsSku, String sku) {
			if (cacheFilename == null) initialise();

			// Looks for the subscription SKU itself among the keys. When found, its receipt is
			// copied to sku with subsSku recorded, so validateAccess later sends the subscription
			// SKU to the endpoint.
			for (Object kSku : cache.allKeys()) {
				if (subsSku.equals(kSku)) {
					String receipts[] = receiptForSku(subsSku);
					grant(sku, receipts[0], receipts[1], subsSku);
					return true;
				}
			}
			
			return false;
		}
		
		void grant(String sku, String signature, String signedData, String subsSku) {
			if (cacheFilename == null) initialise();

			log("Grant: " + sku + " due to " + (subsSku != null ? (subsSku + " subscription") : "in-app purchase"));
			
			// Overwrites any receipt already cached for sku.
			cache.setObject(new String[] { signature, signedData, subsSku }, sku);
			cache.writeToFile(cacheFilename);
		}
		
		void revoke(String sku) {
			if (cacheFilename == null) initialise();

			log("Revoke: " + sku);

			cache.removeObjectForKey(sku);
			cache.writeToFile(cacheFilename);
		}
		
		String[] receiptForSku(String sku) {
			if (cacheFilename == null) initialise();

			return (String[])cache.objectForKey(sku);
		}
	}
			
	static void log(String message) {
		if (debugLogging)
			Log.d(TAG, message);
	}
	
	/**
	 * While this is false, log writes nothing.
	 */
	private final static Boolean debugLogging = false;
	public final static String TAG = "altero.google.billing";

	public static void stopService()
	{
		// Does nothing if billing never connected, since service is set only on connection.
		if (service != null)
			service.stopSelf();
	}
}
