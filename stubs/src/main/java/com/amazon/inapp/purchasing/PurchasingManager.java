/*
 * Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), which can't be had
 * here. It has only the members that pugpig-auth calls and answers as an unpaid store would: a
 * signed-in user who holds no receipts, purchases that are not granted and no items for sale. Only
 * a test's own call to grantPurchasesForTesting makes it grant purchases.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Sends requests to the store. Each request returns its id at once; the answer reaches the
 * registered observer later, on the main looper.
 */
public final class PurchasingManager {
    /** The user the stand-in store is signed in as. */
    private static final String USER_ID = "local-user";

    private static BasePurchasingObserver observer;
    private static Item.ItemType grantedItemType;
    private static final ArrayList<Receipt> receipts = new ArrayList<Receipt>();

    /**
     * Sets the observer that receives the answers, and tells it that the store is available.
     */
    public static void registerObserver(BasePurchasingObserver newObserver) {
        observer = newObserver;
        answer(new Runnable() {
            public void run() {observer.onSdkAvailable(true);}
        });
    }

    /**
     * Asks for the signed-in user's id.
     */
    public static String initiateGetUserIdRequest() {
        final String requestId = UUID.randomUUID().toString();
        answer(new Runnable() {
            public void run() {observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));}
        });
        return requestId;
    }

    /**
     * Asks for the prices of the given skus. The stand-in store sells no items.
     */
    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = UUID.randomUUID().toString();
        answer(new Runnable() {
            // Always an empty map, so no sku gets a price, where the real store answers with the
            // items it sells.
            public void run() {observer.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, new HashMap<String,Item>()));}
        });
        return requestId;
    }

    /**
     * Asks to buy a sku. A sku already bought answers ALREADY_ENTITLED; otherwise the purchase
     * fails unless a test has called {@link #grantPurchasesForTesting}.
     */
    public static String initiatePurchaseRequest(String sku) {
        final String requestId = UUID.randomUUID().toString();
        PurchaseResponse.PurchaseRequestStatus status = PurchaseResponse.PurchaseRequestStatus.FAILED;
        Receipt receipt = null;
        for (Receipt r : receipts) {
            if (r.getSku().equals(sku)) {
                status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
            }
        }
        // Never INVALID_SKU: once grantedItemType is set, any sku is granted, where the real store
        // shows its own purchase screen and checks the sku.
        if (status==PurchaseResponse.PurchaseRequestStatus.FAILED && grantedItemType!=null) {
            receipt = new Receipt(sku, grantedItemType, UUID.randomUUID().toString(), new Date());
            receipts.add(receipt);
            status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, USER_ID, status, receipt);
        answer(new Runnable() {
            public void run() {observer.onPurchaseResponse(response);}
        });
        return requestId;
    }

    /**
     * Asks for the receipts made since the given offset.
     */
    public static String initiatePurchaseUpdatesRequest(Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        int start = Math.min(offset.position(), receipts.size());
        // Revoked skus are always empty and more is always false. The offset is the receipt count,
        // so asking again from it returns only later purchases: offset 2 with 3 receipts gives
        // just the third.
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, USER_ID,
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                new HashSet<Receipt>(receipts.subList(start, receipts.size())), Collections.<String>emptySet(),
                new Offset(receipts.size()), false);
        answer(new Runnable() {
            public void run() {observer.onPurchaseUpdatesResponse(response);}
        });
        return requestId;
    }

    /**
     * For tests only: from now on purchases succeed and give receipts of the given type; null
     * makes the store refuse them again.
     */
    public static void grantPurchasesForTesting(Item.ItemType itemType) {
        grantedItemType = itemType;
    }

    private static void answer(final Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (observer!=null) {
                    delivery.run();
                }
            }
        });
    }
}
