/*
 * Shows the user's balance screen. The base activity first builds the pager and tabs, and this
 * class then asks the application for the balance configuration. When the configuration arrives in
 * onConfigReady, it builds the currency rows and the Recharge and History pages, then fetches the
 * user's coin stats to fill in the amounts. The currencies list is shared by updateConfig,
 * inflateCurrenciesView and updateStats, so amounts can only be written after the rows are
 * inflated. The id of the queued stats request is kept so onDestroy can cancel it.
 */
package com.zalsatix.eventbrowser.balance;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class BalanceActivity extends BaseBalanceActivity implements BalanceConfigUser {

    private static final String TAG = BalanceActivity.class.getName();
    /**
     * Id of the queued user-stats request, set in onRequestAddedToQueue; while it is still null,
     * onDestroy has nothing to cancel.
     */
    private Integer currentRequestId;
    /**
     * Currencies to display, in display order; filled in updateConfig from the config flags.
     */
    private ArrayList<CurrencyType> currencies;

    /**
     * Registers the pages in the order Recharge then History; typesList feeds the adapter, so this
     * must run before updateConfig builds the adapter.
     */
    public void addBalanceTypes() {
        addOneBalanceType(BalanceType.RECHARGE);
        addOneBalanceType(BalanceType.HISTORY);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IliApplication.getInstance().getDispatcher().getProfileDataRequired().loginRequired(this, true);
        // Created before the configuration is requested, since onConfigReady adds entries to it.
        currencies = new ArrayList<>();

        String value = IliApplication.getInstance().getPreferencesManager().getBannerColor();
        // A null or empty banner color keeps the layout's default background; Color.parseColor
        // throws IllegalArgumentException on a string it cannot parse.
        if (value != null && !value.isEmpty()) {
            linearLayout_balanceView.setBackgroundColor(Color.parseColor(value));
        }
        // Passes this activity as the BalanceConfigUser; the result comes back through
        // onConfigReady.
        IliApplication.getInstance().loadBalanceConfiguration(this);
    }

    @Override
    public void onConfigReady(BalanceConfig config) {
        // With no configuration there are no currencies or pages to build, so the screen gets a
        // plain title, the loading dialog is closed and the connection error is shown.
        if (config == null) {
            setTitle(R.string.balance);
            onRequestFailed();
            return;
        }
        updateConfig(config);

        // Stats are requested only after updateConfig, because updateStats writes into the amount
        // TextViews that inflateCurrenciesView binds.
        IliApplication.getInstance().getIliRequester().getUserStats(new NetworkResponseHandler<CoinsStats>() {
            @Override
            public void onSuccess(CoinsStats coinsStats) {
                updateStats(coinsStats);
                toggleDialog(false);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                // Keeps the handler's default server-failure behaviour and adds a log line with
                // the localized message.
                super.onServerFailed(error);
                String errorMsg = error.getMessage(BalanceActivity.this);
                Log.e("Stats", errorMsg + " / server error getting coin stats");
            }

            @Override
            public void handleCommonErrorBehaviour() {
                onRequestFailed();
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                // Saved so onDestroy can cancel the request if the activity is destroyed before
                // the request finishes.
                currentRequestId = requestId;
            }
        });
    }

    /**
     * Shared failure path: closes the loading dialog and, when the top bar exists to anchor it,
     * shows a short connection-error snackbar.
     */
    private void onRequestFailed() {
        toggleDialog(false);

        if (topBar != null)
            Snackbar.make(topBar, getResources().getString(R.string.errorConnectingToServer), Snackbar.LENGTH_SHORT).show();
    }


    private void updateConfig(BalanceConfig config) {
        // The toolbar title is the main purchasable currency's capitalized name; for example, a
        // configured name "coins" is shown as "Coins".
        String mainPurchasableCurrency = config.getMainPurchasableCurrency().getName();
        setSupportActionBar(my_toolbar);
        setToolbar(my_toolbar, mainPurchasableCurrency);

        // Uses the same rule as BalanceConfig.getMainPurchasableCurrency. Example: separate=false
        // with coins and credits both enabled gives [COMBINED]. With separate=true and both
        // enabled it gives [COINS, CREDITS], coins first. If neither is enabled, the list stays
        // empty.
        if (config.isSeparate() || !config.hasCoins() || !config.hasCredits()) {
            if (config.hasCoins()) {
                currencies.add(CurrencyType.COINS);
            }
            if (config.hasCredits()) {
                currencies.add(CurrencyType.CREDITS);
            }
        } else {
            currencies.add(CurrencyType.COMBINED);
        }

        addBalanceTypes();

        // For right-to-left layouts the page order is reversed and the pager starts on the last
        // page, so Recharge is still the page shown first; e.g. [RECHARGE, HISTORY] becomes
        // [HISTORY, RECHARGE] and the current item is 1.
        boolean isRTL = IliApplication.getInstance().getPreferencesManager().isRightToLeft();
        if (isRTL) {
            Collections.reverse(this.typesList);
        }

        // The adapter gets this same list instance, so the reversal above has to happen before the
        // adapter is built.
        adapter = new BalanceAdapter(getSupportFragmentManager(), this.typesList, this);

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(isRTL ? typesList.size() - 1 : 0);

        inflateCurrenciesView(config);
    }

    /**
     * Inflates one currency row per entry into currencyView. Each row's amount TextView is stored
     * on its CurrencyType for updateStats, and the row's name and optional icon come from the
     * config.
     */
    public void inflateCurrenciesView(BalanceConfig config) {
        LayoutInflater inflater = LayoutInflater.from(this);
        Iterator it = currencies.iterator();
        while (it.hasNext()) {
            CurrencyType type = (CurrencyType) it.next();
            View balanceView = inflater.inflate(R.layout.currency, currencyView, false);
            currencyView.addView(balanceView);
            type.setAmountView((TextView) balanceView.findViewById(R.id.currency_amount));
            TextView balanceName = (TextView) balanceView.findViewById(R.id.currency_name);
            if (type.equals(CurrencyType.COINS)) {
                balanceName.setText(config.getCoins().getName());
            } else if (type.equals(CurrencyType.CREDITS)) {
                balanceName.setText(config.getCredits().getName());
            } else if (type.equals(CurrencyType.COMBINED)) {
                balanceName.setText(config.getCombined().getName());
            }
            ImageView balanceIcon = (ImageView) balanceView.findViewById(R.id.currency_icon);
            // With no icon resource, the layout's default image is kept.
            if (type.getIconRes() != null) {
                balanceIcon.setImageResource(type.getIconRes());
            }
        }
    }

    /**
     * Writes each displayed currency's amount as decimal text into the view bound by
     * inflateCurrenciesView; currencies not in the list are skipped.
     */
    public void updateStats(CoinsStats stats) {
        for (CurrencyType currencyType : currencies) {
            if (currencyType.equals(CurrencyType.COINS)) {
                currencyType.getAmountView().setText(stats.getCoins() + "");
            } else if (currencyType.equals(CurrencyType.CREDITS)) {
                currencyType.getAmountView().setText(stats.getCredits() + "");
            } else if (currencyType.equals(CurrencyType.COMBINED)) {
                currencyType.getAmountView().setText(stats.getCombined() + "");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the stats request only if one was queued.
        if (currentRequestId != null) {
            IliApplication.getInstance().getIliRequester().cancelRequest(currentRequestId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the SMS permission request code is handled; for any other code, only the super call
        // runs.
        switch (requestCode) {
            // SMS permission request
            case CoinsViaSmsFragment.MY_SEND_SMS_REQUEST_CODE:
                // An empty grantResults array, which Android reports when the request is
                // cancelled, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The SMS fragment is found by using its simple class name as the tag; if it
                    // is not attached, the grant is only logged.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(CoinsViaSmsFragment.class.getSimpleName());

                    if (fragment != null && fragment instanceof CoinsViaSmsFragment) {
                        ((CoinsViaSmsFragment) fragment).onItemClickWithSuccessPermission();
                    }
                    Log.d(TAG, "onRequestPerm. accepted permission");
                } else {
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(CoinsViaSmsFragment.class.getSimpleName());

                    if (fragment != null && fragment instanceof CoinsViaSmsFragment) {
                        CoinsViaSmsFragment coinsViaSmsFragment = (CoinsViaSmsFragment) fragment;
                        final String reason = getResources().getString(R.string.smsTransactionFailed);
                        // Reports the failure to the fragment with an empty reason, then explains
                        // in a dialog why the permission is needed.
                        coinsViaSmsFragment.onFailure("");

                        new AlertDialog.Builder(this, R.style.AppSpecializedDialogs)
                                .setTitle(R.string.actionRequired)
                                .setMessage(getResources().getString(R.string.buySmsPermissionRequired))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }

                    Log.d(TAG, "onRequestPerm. rejected permission");
                }
                break;
        }
    }

    /**
     * Collects the adapter's pages that are RechargeFragments by calling getItem for every
     * position.
     */
    private ArrayList<RechargeFragment> getRechargeFragments() {
        ArrayList<RechargeFragment> result = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); i++) {
            Fragment fragment = adapter.getItem(i);
            if (fragment != null && fragment instanceof RechargeFragment) {
                result.add((RechargeFragment) fragment);
            }
        }

        return result;
    }
}
