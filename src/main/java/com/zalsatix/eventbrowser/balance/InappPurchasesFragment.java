/*
 * Offers in-app store products as a balance method. onCreate tags the fragment as IN_APP and
 * registers an InappTransactionsPlugin. The adapter maps each SkuDetails to row text and to
 * InAppBillingMetaData for analytics. Unlike the SMS fragments, there is no confirmation dialog
 * here; clicks are left to the base class's handling.
 */
package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.view.View;

import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.plugins.balance.InappTransactionsPlugin;
import com.zalsatix.utils.AnalyticsTracker;

public class InappPurchasesFragment extends BalanceMethodBaseFragment<SkuDetails> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is initialized before the plugin is created and registered.
        initializeTag(StoreProductType.IN_APP);
        setPlugin(new InappTransactionsPlugin(this));
        addPlugin(getPlugin());
        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set title
        setTitle(getResources().getString(R.string.inappPurchasesTitle));
    }

    @Override
    public PurchaseItemsAdapter getAdapter() {
        return new PurchaseItemsAdapter<SkuDetails>(this) {
            @Override
            public String getValue(final SkuDetails skuDetails) {
                // The value column shows the product title here, where the SMS adapters show a
                // number.
                return skuDetails.getTitle();
            }

            @Override
            public String getDescription(SkuDetails item) {
                return item.getDescription();
            }

            @Override
            public String getPrice(SkuDetails skuDetails) {
                return skuDetails.getPrice();
            }

            @Override
            public String getId(final SkuDetails skuDetails) {
                return skuDetails.getSku();
            }

            @Override
            public AnalyticsTracker.PurchaseMetadata getPurchaseMetadata(SkuDetails item) {
                return new InAppBillingMetaData(item);
            }
        };
    }
}
