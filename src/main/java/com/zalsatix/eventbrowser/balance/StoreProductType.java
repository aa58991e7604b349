package com.zalsatix.eventbrowser.balance;

/**
 * Kinds of store products; toString gives the store's item type, "inapp" or "subs".
 */
public enum StoreProductType {

    /**
     * The strings must match the store's item type names exactly.
     */
    IN_APP("inapp"),
    SUBSCRIBE("subs");

    private String itemType;

    private StoreProductType(String itemType) {
        this.itemType = itemType;
    }

    public String toString() {
        return itemType;
    }
}
