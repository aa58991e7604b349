/*
 * Sells coins or subscriptions through the app store's billing for the balance fragment. Each
 * resume binds the shared billing manager, and only after a successful bind does it ask the server
 * for the product IDs of the fragment's product type. Those IDs are resolved to SKU details
 * through the billing manager and then shown. A purchase goes through the billing manager, and its
 * outcome is turned into the fragment's onSuccess or onFailure. The billing manager is unbound
 * when the plugin is destroyed.
 */
package com.zalsatix.plugins.balance;

import android.util.Log;

import com.zalsatix.billing.IliBillingManager;
import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceMethodBaseFragment;
import com.zalsatix.eventbrowser.balance.StoreProductType;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin that handles in app purchases for a BalanceFragment, with the class responsible for
 * the details of loading skus, and executing transactions.
 */
public class InappTransactionsPlugin extends BalanceBasePlugin {
    private static final String TAG = InappTransactionsPlugin.class.getName();
    /**
     * The application-wide billing manager. It is bound in onResume and unbound in onDestroy.
     */
    private IliBillingManager billingManager;
    private StoreProductType storeProductType;

    /**
     * The constructor for this plugin.
     * @param parentFragment The fragment being plugged.
     */
    public InappTransactionsPlugin(BalanceMethodBaseFragment parentFragment) {
        super(parentFragment);
        billingManager = IliApplication.getInstance().getBillingManager();

        // IN_APP for products, SUBSCRIBE for subscriptions: what is listed, queried and bought.
        storeProductType = parentFragment.getProductType();
    }

    @Override
    public void onResume(IliFragment fragment) {
        // The SKU list depends on a successful bind, so it is requested from the bind callback
        // rather than directly.
        billingManager.bind(new IliBillingManager.BindListener() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "BillingManager bind success");
                getSkuList();
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "Billing Manager Bind Failure");
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();
                if (balanceMethodBaseFragment == null) return;
                // A failed bind is shown with the store error string, and no product list is
                // requested.
                balanceMethodBaseFragment.onFailure(balanceMethodBaseFragment.getResources().getString(R.string.error_playstore));
            }
        });
    }

    private void getSkuList() {
        BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment != null) {
            balanceMethodBaseFragment.onPrepare(balanceMethodBaseFragment.getString(R.string.loadingData));
        }
        // The server supplies only product ID strings for this product type. Prices and titles
        // come from the billing manager.
        IliApplication.getInstance().getIliRequester().getStoreProducts(storeProductType,  new NetworkResponseHandler<List<String>>() {

            @Override
            public void onSuccess(List<String> data) {
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

                // The product type's string form tells the billing manager which kind of SKU to
                // query. A null result reports nothing to the fragment.
                ArrayList<SkuDetails> skuDetailsList = billingManager.getSkuDetails(storeProductType.toString(), data);
                if (skuDetailsList != null && balanceMethodBaseFragment != null) {
                    balanceMethodBaseFragment.onDataFetched(skuDetailsList);
                }
            }

            // Any common network error is shown as the store error. It is skipped when the
            // fragment is gone or has no context.
            @Override
            public void handleCommonErrorBehaviour() {
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

                if (balanceMethodBaseFragment == null  || balanceMethodBaseFragment.getContext() == null) {
                    return;
                }

                balanceMethodBaseFragment.onFailure(balanceMethodBaseFragment.getContext().getString(R.string.error_playstore));
            }

            // Queued request IDs are not kept, so onStop cancels none of this plugin's requests.
            @Override
            public void onRequestAddedToQueue(int requestId) {

            }
        });
    }

    @Override
    public void onDestroy(IliFragment fragment) {
        IliApplication.getInstance().getIliLogger().log("onDestroy of plugin, unbinding billing manager.");
        // This pairs with the bind in onResume.
        billingManager.unbind();
    }

    @Override
    public void buyItem(String sku, final AnalyticsTracker.PurchaseMetadata purchaseMetadata) {
        BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment == null) {
            return;
        }

        // The cast requires the hosting activity to be an IliActivity, or a ClassCastException is
        // thrown.
        final IliActivity activity = (IliActivity)balanceMethodBaseFragment.getActivity();
        billingManager.buySku(storeProductType.toString(), activity, sku, new IliBillingManager.PurchaseListener() {
            @Override
            public void onSuccess(CoinsStats coinsStats) {
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

                if (balanceMethodBaseFragment == null) {
                    return;
                }

                balanceMethodBaseFragment.onSuccess(coinsStats, balanceMethodBaseFragment.getContext().getResources().getString(R.string.successfullPurchase), purchaseMetadata);
            }

            @Override
            public void onFailure(String message) {
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

                if (balanceMethodBaseFragment == null) {
                    return;
                }

                balanceMethodBaseFragment.onFailure(balanceMethodBaseFragment.getContext().getString(R.string.storeTransactionFailed));
            }

            @Override
            public void onBadDeveloperPayload() {
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

                if (balanceMethodBaseFragment == null) {
                    return;
                }

                // A payload mismatch is reported with this fixed literal text rather than a string
                // resource.
                balanceMethodBaseFragment.onFailure("Are you trying to hack me?");
            }
        });
    }
}
