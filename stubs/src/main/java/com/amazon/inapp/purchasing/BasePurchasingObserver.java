/*
 * Part of the stand-in for the Amazon in-app purchasing SDK; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the store's answers. Each method does nothing; subclasses override those they need.
 */
public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    /** Called once the observer is registered. */
    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    }

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    }
}
