/*
 * Part of the stand-in for the Amazon in-app purchasing SDK; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/**
 * An item for sale, and the kinds of item there are.
 */
public class Item {
    /**
     * The real SDK's ItemType also has CONSUMABLE, which this stub lacks.
     */
    public enum ItemType {ENTITLED, SUBSCRIPTION}

    private final String sku;
    private final String price;

    Item(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
