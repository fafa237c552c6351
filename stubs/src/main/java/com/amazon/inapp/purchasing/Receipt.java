/*
 * Part of the stand-in for the Amazon in-app purchasing SDK; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

import java.util.Date;

/**
 * The record of a purchase. A subscription's period has no end date while it runs.
 */
public class Receipt {
    private final String sku;
    private final Item.ItemType itemType;
    private final String purchaseToken;
    private final SubscriptionPeriod subscriptionPeriod;

    Receipt(String sku, Item.ItemType itemType, String purchaseToken, Date startDate) {
        this.sku = sku;
        this.itemType = itemType;
        this.purchaseToken = purchaseToken;
        // Every receipt, entitled ones too, gets an open period starting at purchase, so nothing
        // here ever ends, whereas the real store sets an end date once a subscription lapses.
        this.subscriptionPeriod = new SubscriptionPeriod(startDate, null);
    }

    public String getSku() {
        return sku;
    }

    public Item.ItemType getItemType() {
        return itemType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public SubscriptionPeriod getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    /**
     * The time a subscription runs from and, once it has ended, until.
     */
    public static class SubscriptionPeriod {
        private final Date startDate;
        private final Date endDate;

        SubscriptionPeriod(Date startDate, Date endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }
    }
}
