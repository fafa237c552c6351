/*
 * Part of the stand-in for the Amazon in-app purchasing SDK; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * The answer to PurchasingManager.initiateItemDataRequest: the items for sale by sku.
 */
public class ItemDataResponse {
    /**
     * The real SDK also has SUCCESSFUL_WITH_UNAVAILABLE_SKUS, reported with getUnavailableSkus;
     * this stub has neither.
     */
    public enum ItemDataRequestStatus {SUCCESSFUL, FAILED}

    private final ItemDataRequestStatus status;
    private final Map<String,Item> itemData;

    ItemDataResponse(ItemDataRequestStatus status, Map<String,Item> itemData) {
        this.status = status;
        this.itemData = itemData;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return status;
    }

    public Map<String,Item> getItemData() {
        return itemData;
    }
}
