/*
 * Wraps the Amazon in-app purchasing SDK in one shared instance whose per-user entitlements,
 * prices and request bookkeeping live in static state. Whenever the app enters the foreground or
 * becomes active, it registers an SDK observer and asks for the user id. The observer's responses
 * switch the per-user file cache, pull purchase updates from the stored offset, and record grants
 * and revocations. Purchase and update responses are then forwarded to every registered listener
 * and announced with an auth-change notification, so listeners see the cache already updated.
 * Purchases started through purchase or subscribe record which identifier their request id belongs
 * to.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Maintains state of products and purchased entitlements
 */

public class AmazonManager {
	
	// Shared manager for access to product information
	private static AmazonManager instance;
    /**
     * Prices shared by all users of the manager, refreshed lazily from getPrice.
     */
    private static PriceCache priceCache = new PriceCache();
    private static ProductCache productCache = new ProductCache();
    /**
     * Maps a purchase request id to the identifier to grant; subscribe stores the parent
     * identifier here. Entries are removed when the purchase response arrives.
     */
    private static Map<String,String> requestIds = new HashMap<String,String>();
    /**
     * Listeners are only ever added, and every one receives every purchase and update response.
     */
    private static ArrayList<AmazonEventListener> listeners = new ArrayList<AmazonEventListener>();
	
	private AmazonManager() {
        // initialise is named as the handler for both notifications, so the SDK link and user-id
        // lookup are redone on each return to the foreground rather than in the constructor.
        NotificationCenter.addObserver(this, "initialise", Application.WillEnterForegroundNotification, null);
        NotificationCenter.addObserver(this, "initialise", Application.DidBecomeActiveNotification, null);
	}
    
    /**
     * Registers a fresh observer and requests the user id; the answer arrives in
     * onGetUserIdResponse.
     */
    private void initialise() {
        PurchasingManager.registerObserver(new AmazonObserver(Application.context(), this));
        PurchasingManager.initiateGetUserIdRequest();
    }
	
	/*
	 * Implementation specific methods
	 */
	
	static AmazonManager registerInstance() {
		if (instance==null) {
			instance = new AmazonManager();
        }

		return instance;
	}
    
    /**
     * Adds the listener even if it is already present, so a listener registered twice receives
     * each response twice.
     */
    static AmazonManager registerInstance(AmazonEventListener listener) {
        if (instance==null) {
            instance = new AmazonManager();
        }
        listeners.add(listener);
        return instance;
    }

    String activeUserId() {
        return productCache.activeUserId;
    }
    
    /**
     * Logged in means a non-empty user id has been received from the SDK.
     */
    boolean isLoggedIn() {
        return productCache.activeUserId!=null && productCache.activeUserId.length()>0;
    }

    String price(String identifier) {
        return priceCache.getPrice(identifier);
    }

    boolean hasPurchased(String identifier) {
        return productCache.hasEntitlement(identifier);
    }
    
    /**
     * Returns the SDK request id, which the caller matches against later purchase responses.
     */
    String purchase(String identifier) {
        String requestId = PurchasingManager.initiatePurchaseRequest(identifier);
        requestIds.put(requestId, identifier);
        return requestId;
    }

    /**
     * Buys the child SKU but records the parent identifier, so a SUBSCRIPTION receipt grants the
     * parent.
     */
    String subscribe(String childIdentifier, String parentIdentifier) {
        String requestId = PurchasingManager.initiatePurchaseRequest(childIdentifier);
        requestIds.put(requestId, parentIdentifier);
        return requestId;
    }

    String tokenForSku(String sku) {
        return productCache.tokenForSku(sku);
    }

    /*
	 * Observer for messages from the Amazon SDK
	 */
    
	private static class AmazonObserver extends BasePurchasingObserver {
		/**
		 * Held weakly so the observer does not keep the manager alive; the callbacks shown use
		 * only static state.
		 */
		WeakReference<AmazonManager> owner = null;
		
		public AmazonObserver(Context context, AmazonManager owner) {
			super(context);
            this.owner = new WeakReference<AmazonManager>(owner);
		}
		
		@Override
		public void onSdkAvailable(boolean isSandboxMode) {
			super.onSdkAvailable(isSandboxMode);
			Helper.Log("Amazon in-app purchasing in %s mode", new Object[]{isSandboxMode?"sandbox":"production"});
		}
		
        @Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            super.onGetUserIdResponse(getUserIdResponse);
            if (getUserIdResponse.getUserIdRequestStatus()==GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                // A new user loads that user's cache file and triggers an auth change; in every
                // successful case, updates are then requested from that user's stored offset.
                if (!productCache.isActiveUser(getUserIdResponse.getUserId())) {
                    productCache.setUser(getUserIdResponse.getUserId());
                    NotificationCenter.postNotification("KGAuthChangeNotification", this);
                }
                PurchasingManager.initiatePurchaseUpdatesRequest(productCache.offset());
            }
        }
        
        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            super.onItemDataResponse(itemDataResponse);
            // Each item in a successful response updates its SKU's cached price; failed responses
            // leave the cache unchanged.
            if (itemDataResponse.getItemDataRequestStatus()==ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL) {
                Map<String,Item> items = itemDataResponse.getItemData();
                for (String key : items.keySet()) {
                    Item i = items.get(key);
                    priceCache.setPrice(i.getSku(), i.getPrice());
                }
            }
        }

		@Override
		public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
			super.onPurchaseResponse(purchaseResponse);
            
            boolean requestUpdate = false;
            String sku = null;
            
            // A response for a different user switches the cache and forces an updates request
            // afterwards.
            if (!productCache.isActiveUser(purchaseResponse.getUserId())) {
                productCache.setUser(purchaseResponse.getUserId());
                requestUpdate = true;
            }

			switch (purchaseResponse.getPurchaseRequestStatus()) {
			case SUCCESSFUL:
                Receipt receipt = purchaseResponse.getReceipt();
                sku = receipt.getSku();
                // ENTITLED receipts grant the receipt SKU; SUBSCRIPTION receipts grant the
                // identifier recorded for the request, the parent from subscribe, falling back to
                // the receipt SKU.
                switch (receipt.getItemType()) {
                case ENTITLED:
                    productCache.grant(sku, receipt.getPurchaseToken());
                    break;
                case SUBSCRIPTION:
                    sku = requestIds.get(purchaseResponse.getRequestId());
                    if (sku==null) {
                        sku = receipt.getSku();
                    }
                    productCache.grant(sku, receipt.getPurchaseToken());
                    break;
                }
				break;
			case ALREADY_ENTITLED:
				// The purchase is already owned; if the cache lacks the recorded identifier,
				// updates are fetched so the entitlement can be restored.
				sku = requestIds.get(purchaseResponse.getRequestId());
                if (sku!=null && !productCache.hasEntitlement(sku)) {
                    requestUpdate = true;
                }
				break;
			default:
				break;
			}
            
            // The bookkeeping for this request is dropped whatever the status.
            requestIds.remove(purchaseResponse.getRequestId());

            String updateRequestId = null;
            if (requestUpdate) {
                // updateRequestId stays null unless an update was started, which lets listeners
                // match the later updates response.
                updateRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(productCache.offset());
            }

            // Listeners run after the cache changes above, so hasPurchased already reflects this
            // purchase.
            for (AmazonEventListener l : listeners) {
                l.processPurchaseResponse(sku, purchaseResponse, updateRequestId);
            }
            NotificationCenter.postNotification("KGAuthChangeNotification", this);
		}
		
		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
			super.onPurchaseUpdatesResponse(purchaseUpdatesResponse);

            // Responses for another user are not applied to the cache but still reach the
            // listeners below.
            if (productCache.isActiveUser(purchaseUpdatesResponse.getUserId())) {
                for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
                    productCache.revoke(sku);
                }

                if (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()==PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                    // Keeps one receipt per subscription SKU, the one with the latest start date;
                    // on an equal start date, a receipt with an end date replaces the current one.
                    // With two receipts starting the same day, first open and then ended, the
                    // ended one is kept and the SKU is revoked.
                    Map<String,Receipt> activeSubscriptionReceipts = new HashMap<String,Receipt>();

                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        switch (receipt.getItemType()) {
                        case ENTITLED:
                            productCache.grant(receipt.getSku(), receipt.getPurchaseToken());
                            break;
                        case SUBSCRIPTION:
                            Receipt activeReceipt = activeSubscriptionReceipts.get(receipt.getSku());
                            if (activeReceipt==null) {
                                activeReceipt = receipt;
                            }
                            else {
                                Date currentDate = activeReceipt.getSubscriptionPeriod().getStartDate();
                                Date startDate = receipt.getSubscriptionPeriod().getStartDate();
                                if (startDate.after(currentDate)) {
                                    activeReceipt = receipt;
                                }
                                else if (startDate.equals(currentDate) && receipt.getSubscriptionPeriod().getEndDate()!=null) {
                                    activeReceipt = receipt;
                                }
                            }
                            activeSubscriptionReceipts.put(receipt.getSku(), activeReceipt);
                            break;
                        default:
                            // ignore
                        }
                    }

                    for (String sku : activeSubscriptionReceipts.keySet()) {
                        Receipt receipt = activeSubscriptionReceipts.get(sku);
                        // A subscription with no end date is still running and is granted; one
                        // with an end date is revoked.
                        if (receipt.getSubscriptionPeriod().getEndDate()==null) {
                            productCache.grant(sku, receipt.getPurchaseToken());
                        }
                        else {
                            productCache.revoke(sku);
                        }
                    }

                    // Saves the offset so the next request resumes after these receipts, and when
                    // isMore is set the next page is fetched at once.
                    productCache.setOffset(purchaseUpdatesResponse.getOffset());

                    if (purchaseUpdatesResponse.isMore()) {
                        PurchasingManager.initiatePurchaseUpdatesRequest(productCache.offset());
                    }
                }

                NotificationCenter.postNotification("KGAuthChangeNotification", this);
            }

            for (AmazonEventListener l : listeners) {
                l.processPurchaseUpdateResponse(purchaseUpdatesResponse);
            }
		}
	}
    
    /*
     * Caches for validity
     */

    // Price cache with periodic updating
    private static class PriceCache {
        long lastUpdated = 0;
        Dictionary cache = new Dictionary();
        
        /**
         * Returns the cached price, or "" when none is cached. When the price is missing or the
         * last update is over five minutes old, it requests data for every cached SKU plus this
         * one; the answer arrives later via onItemDataResponse, so the first call for a SKU
         * returns "".
         */
        String getPrice(String sku) {
            String price = (String)cache.objectForKey(sku);
            
            // If price has not been set up or needs refreshing initiate a new request
            if (price==null || System.currentTimeMillis()-lastUpdated>5*60*1000) {
                // Get a set of the useful skus
                Set<String> skus = new HashSet<String>(cache.allKeys());
                skus.add(sku);
                
                // Send the request
                PurchasingManager.initiateItemDataRequest(skus);
            }
            
            // Return result - blank if undefined
            return price==null ? "" : price;
        }
        
        void setPrice(String sku, String price) {
            cache.setObject(price, sku);
            // Any single price update resets the five-minute timer for all prices.
            lastUpdated = System.currentTimeMillis();
        }
    }
    
    // Purchased product cache storing in a file
    private static class ProductCache {
        /**
         * Per-user map from SKU to purchase token, plus an "Offset" key holding the updates
         * offset; it is persisted to a file named after the user id.
         */
        Dictionary cache = new Dictionary();
        String activeUserId;
        String cacheFilename;
        
        /**
         * A user switch points the cache at AmazonIAP/<userId> under the caches directory and
         * loads it, starting empty when no file exists.
         */
        void setUser(String userId) {
            if (!isActiveUser(userId)) {
                activeUserId = userId;
                
                // Create the cache directory as necessary
                cacheFilename = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "AmazonIAP");
                FileManager.createDirectoryAtPath(cacheFilename, true);

                // Look for a cache for this user
                cacheFilename = cacheFilename + "/" + activeUserId;
                cache = Dictionary.withContentsOfFile(cacheFilename);
                if (cache==null) {
                    cache = new Dictionary();
                }
                
                NotificationCenter.postNotification("KGAuthChangeNotification", this);
             }
        }
        
        boolean isActiveUser(String userId) {
            return activeUserId!=null && activeUserId.equals(userId);
        }

        boolean hasEntitlement(String sku) {
            return cache.objectForKey(sku)!=null;
        }
        
        /**
         * Every change is written to disk at once; with no active user, nothing is recorded.
         */
        void grant(String sku, String purchaseToken) {
            if (activeUserId!=null) {
                cache.setObject(purchaseToken, sku);
                cache.writeToFile(cacheFilename);
            }
        }
        
        void revoke(String sku) {
            if (activeUserId!=null) {
                cache.removeObjectForKey(sku);
                cache.writeToFile(cacheFilename);
            }
        }
        
        String tokenForSku(String sku) {
            String token = (String)cache.objectForKey(sku);
            return token;
        }
        
        Offset offset() {
            String offset = (String)cache.objectForKey("Offset");
            // With no stored offset, updates start from the beginning.
            return offset==null ? Offset.BEGINNING : Offset.fromString(offset);
        }
        
        void setOffset(Offset offset) {
            // Only a changed offset is written, which avoids a file write for every page.
            if (activeUserId!=null && !offset.equals(offset())) {
                cache.setObject(offset.toString(), "Offset");
                cache.writeToFile(cacheFilename);
            }
        }
    }
    
    /**
     * Interface for classes that respond to specific Amazon tasks
     */
    
    public interface AmazonEventListener {
        
        /**
         * sku is null when the response gave no usable identifier; updateRequestId is non-null
         * only when an updates request was started.
         */
        public void processPurchaseResponse(String sku, PurchaseResponse purchaseResponse, String updateRequestId);
        
        /**
         * Called for every updates response, including responses for another user.
         */
        public void processPurchaseUpdateResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
    }
}
