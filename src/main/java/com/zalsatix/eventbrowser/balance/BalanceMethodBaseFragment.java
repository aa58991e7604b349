/*
 * Base class for a list of purchasable items of one product type. It shows a titled list backed by
 * the subclass's adapter and reacts to BalanceCallbacks from a purchase flow. A purchase runs
 * onItemClicked, then onPrepare, which locks the list and shows progress, then plugin.buyItem, and
 * ends in onSuccess or onFailure, both of which unlock. lockUI, the adapter and snackbars need the
 * views set in onCreateView, and setPlugin must be called before any item is clicked.
 */
package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.plugins.balance.BalanceBasePlugin;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;

public abstract class BalanceMethodBaseFragment<T> extends IliFragment implements BalanceCallbacks<T> {

    /**
     * Set through initializeTag; null until then.
     */
    private StoreProductType storeProductType;

    private ListView inappList;
    private PurchaseItemsAdapter<T> adapter;
    private LinearLayout root;
    private TextView sectionTitle;
    private ProgressBar progress;
    /**
     * Performs purchases; must be set through setPlugin before onItemClicked runs.
     */
    private BalanceBasePlugin plugin;

    public void initializeTag(StoreProductType productTag) {
        this.storeProductType = productTag;
    }

    public StoreProductType getProductType() {
        return storeProductType;
    }

    public void onResume() {
        super.onResume();
        super.onResumeEnd();
    }

    public void onStop() {
        super.onStop();
        super.onStopEnd();
    }

    public void onDestroy() {
        super.onDestroy();
        super.onDestroyEnd();
    }

    /***** Callbacks for inapp purchase *****/
    @Override
    public void onPrepare(String message) {
        // Locks through the adapter and shows the progress bar before the message appears.
        lockUI(true);
        showSnackBarMessage(message);
    }

    @Override
    public void onFailure(String reason) {
        showSnackBarMessage(reason);
        lockUI(false);
    }

    @Override
    public void onDataFetched(ArrayList<T> result) {
        // A null result keeps the previous adapter data. Null and empty results both hide the list
        // and show the no-bundles message, and in every case the UI is unlocked.
        if (result != null) {
            adapter.updateData(result);
        }

        if (result == null || result.size() == 0) {
            inappList.setVisibility(View.INVISIBLE);
            showSnackBarMessage(getString(R.string.noBundlesAvailable));
        } else {
            inappList.setVisibility(View.VISIBLE);
        }

        lockUI(false);
    }

    @Override
    public void onItemClicked(String id, String marketProductId, AnalyticsTracker.PurchaseMetadata metadata) {
        // Locks the list and shows the "performing transaction" message before the purchase
        // starts.
        onPrepare(getResources().getString(R.string.performingTransaction));
        plugin.buyItem(id, metadata);
    }

    @Override
    public void onSuccess(CoinsStats coinsStats, String message, AnalyticsTracker.PurchaseMetadata metadata) {
        lockUI(false);
        showSnackBarMessage(message);

        // Null stats skip the balance refresh; otherwise the host activity must be a
        // BaseBalanceActivity, or the cast throws ClassCastException.
        if (coinsStats != null) {
            ((BaseBalanceActivity) getActivity()).updateStats(coinsStats);
        }

        // The purchase is tracked even when no stats came back.
        IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackInAppPurchase(getContext(), metadata);
    }

    /***** [Methods to be overriden] *****/
    public abstract PurchaseItemsAdapter getAdapter();

    /***** [Views] *****/
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = (LinearLayout) inflater.inflate(R.layout.balance_section_title, container, false);

        this.sectionTitle = (TextView) root.findViewById(R.id.billing_section_title);
        this.inappList = (ListView) root.findViewById(R.id.balance_list_view);
        this.progress = (ProgressBar) root.findViewById(R.id.balance_coins_loading_wheel);

        // getAdapter is called once per view creation; lockUI and onDataFetched use the stored
        // result.
        this.adapter = getAdapter();
        this.inappList.setAdapter(adapter);

        return root;
    }

    /***** [Utils] *****/
    public void setTitle(String title) {
        this.sectionTitle.setText(title);
    }

    /**
     * Example: lockUI(true) locks the adapter and shows the spinner; lockUI(false) unlocks it and
     * sets the spinner to GONE.
     */
    public void lockUI(boolean isLockOn) {
        adapter.setLock(isLockOn);
        this.progress.setVisibility((isLockOn) ? View.VISIBLE : View.GONE);
    }

    public BalanceBasePlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(BalanceBasePlugin plugin) {
        this.plugin = plugin;
    }

    private void showSnackBarMessage(String message) {
        // Null or empty messages are ignored, so callbacks can pass an empty reason to show
        // nothing.
        if (message != null && !message.isEmpty()) {
            Snackbar.make(root, message, Snackbar.LENGTH_SHORT).show();
        }
    }

}
