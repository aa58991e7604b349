/*
 * Turns a store SkuDetails into analytics purchase metadata: it keeps the currency code and SKU
 * id, converts the price from micros, and tags the type with "_googleplay".
 */
package com.zalsatix.eventbrowser.balance;

import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.utils.AnalyticsTracker;

public class InAppBillingMetaData implements AnalyticsTracker.PurchaseMetadata {
    double price;
    String currencyCode;
    String id;
    String type;

    public InAppBillingMetaData(SkuDetails skuDetails) {
        currencyCode = skuDetails.getPriceCurrencyCode();
        // Price is stored in micros, for example 1990000 / 1,000,000 = 1.99.
        price = ((double) skuDetails.getPriceAmountMicros()) / 1_000_000;
        id = skuDetails.getSku();
        type = skuDetails.getType() + "_googleplay";
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public String getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }
}
