package com.zalsatix.eventbrowser.balance;

import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;

/**
 * What a purchase list fragment is told by its plugin and its adapter.
 */
public interface BalanceCallbacks<T> {

    void onPrepare(String message);

    void onFailure(String reason);

    void onDataFetched(ArrayList<T> result);

    /**
     * The adapter passes the item's value text as the title.
     */
    void onItemClicked(String id, String title, AnalyticsTracker.PurchaseMetadata metadata);

    void onSuccess(CoinsStats coinsStats, String message, AnalyticsTracker.PurchaseMetadata metadata);

    /**
     * The list adapter under the name its fragments use, BalanceMethodBaseFragment.PurchaseItemsAdapter.
     */
    abstract class PurchaseItemsAdapter<T> extends com.zalsatix.eventbrowser.balance.PurchaseItemsAdapter<T> {
        /**
         * Adds nothing; it only forwards the callbacks.
         */
        public PurchaseItemsAdapter(BalanceCallbacks<T> callbacks) {
            super(callbacks);
        }
    }
}
