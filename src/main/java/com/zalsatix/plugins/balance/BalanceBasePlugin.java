package com.zalsatix.plugins.balance;

import com.zalsatix.eventbrowser.balance.BalanceMethodBaseFragment;
import com.zalsatix.plugins.BaseFragmentPlugin;
import com.zalsatix.utils.AnalyticsTracker;

import java.lang.ref.WeakReference;

/**
 * Base of the plugins that load and buy the items of a BalanceMethodBaseFragment. The fragment is
 * held weakly, so getBalanceFragment returns null once it is gone.
 */
public abstract class BalanceBasePlugin extends BaseFragmentPlugin {

    /**
     * Held weakly so the plugin does not keep a closed fragment alive; callers check
     * getBalanceFragment for null.
     */
    private WeakReference<BalanceMethodBaseFragment> balanceFragment;

    public BalanceBasePlugin(BalanceMethodBaseFragment balanceFragment) {
        this.balanceFragment = new WeakReference<>(balanceFragment);
    }

    protected BalanceMethodBaseFragment getBalanceFragment() {
        return balanceFragment.get();
    }

    /**
     * id names the item to buy; purchaseMetadata carries its price, currency and type.
     */
    public abstract void buyItem(String id, AnalyticsTracker.PurchaseMetadata purchaseMetadata);
}
