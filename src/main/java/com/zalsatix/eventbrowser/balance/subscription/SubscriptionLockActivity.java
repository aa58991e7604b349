package com.zalsatix.eventbrowser.balance.subscription;

import android.os.Bundle;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceAdapter;
import com.zalsatix.eventbrowser.balance.BalanceType;
import com.zalsatix.eventbrowser.balance.BaseBalanceActivity;
import com.zalsatix.model.coins.CoinsStats;

import java.util.Collections;

/**
 * Shown by the splash when the user's subscription was cancelled: the only ways on are
 * subscribing through the store or by phone, and both restart the splash when they succeed.
 */
public class SubscriptionLockActivity extends BaseBalanceActivity {

    public void addBalanceTypes() {
        // Google Play billing is off when the app has no public key; its tab would stay empty.
        if (IliApplication.getInstance().getBillingManager().billingEnabled()) {
            // Tabs appear in the order they are added, before the right-to-left reversal.
            addOneBalanceType(BalanceType.SUBSCRIBE_INAPP);
        }
        addOneBalanceType(BalanceType.SUBSCRIBE_PHONE);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.subscriptionRequired);

        addBalanceTypes();

        // Same tab order rule as BalanceActivity.
        boolean isRTL = IliApplication.getInstance().getPreferencesManager().isRightToLeft();
        if (isRTL) {
            // Reversed in place before the adapter is built, so the adapter and the pager see the
            // same order.
            Collections.reverse(this.typesList);
        }

        adapter = new BalanceAdapter(getSupportFragmentManager(), this.typesList, this);
        viewPager.setAdapter(adapter);
        // After reversing, the first tab sits at the last index, so right-to-left screens open
        // there.
        viewPager.setCurrentItem(isRTL ? typesList.size() - 1 : 0);

        // Nothing is loaded before the tabs show.
        toggleDialog(false);
    }

    /**
     * This screen shows no balance rows, so there are no amounts to update.
     */
    public void updateStats(CoinsStats coinsStats) {
    }
}
