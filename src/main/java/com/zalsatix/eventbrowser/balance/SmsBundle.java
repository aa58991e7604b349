package com.zalsatix.eventbrowser.balance;

/**
 * A bundle of currency sold by SMS, with fields named after the keys they are filled from; type is
 * "sms" or "reverse_sms".
 */
public class SmsBundle {
    private int value;
    private String description;
    /**
     * Display text with number and currency, split by SmsPurchaseMetadata.
     */
    private String price;
    private String bundleId;
    /**
     * Also sent as the analytics type of the purchase.
     */
    private String type;

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getType() {
        return type;
    }
}
