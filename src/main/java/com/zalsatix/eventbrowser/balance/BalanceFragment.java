/*
 * Balance page with separate coin and credit sections. It inflates the layout, keeps each
 * section's amount display and methods container, and fetches the user's stats to fill in both
 * amounts. Subclasses hook in through addPlugins, which onCreate calls before any view exists.
 * They can fill the method containers through the getters or hide a section. Lifecycle callbacks
 * run the framework call first, then IliFragment's matching End hook.
 */
package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

public class BalanceFragment extends IliFragment {

    /**
     * Root view set in onCreateView; null before that.
     */
    protected View view;
    private LinearLayout creditsMethods;
    private LinearLayout coinsMethods;
    private TextView coinsDisplay;
    private TextView creditsDisplay;
    private View coinsLayout;
    private View creditsLayout;

    public BalanceFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so overrides cannot use the view fields here.
        addPlugins();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.balance_fragment, container, false);

        // Views specific to this fragment
        coinsLayout = view.findViewById(R.id.coinsLayout);
        creditsLayout = view.findViewById(R.id.creditsLayout);

        coinsDisplay = (TextView) view.findViewById(R.id.coins_display);
        coinsMethods = (LinearLayout) view.findViewById(R.id.coins_methods);

        creditsDisplay = (TextView) view.findViewById(R.id.credits_display);
        creditsMethods = (LinearLayout) view.findViewById(R.id.credits_methods);

        // Stats are fetched on every view creation; the callback writes directly into the display
        // views bound just above.
        IliApplication.getInstance().getIliRequester().getUserStats(new NetworkResponseHandler<CoinsStats>() {
            @Override
            public void onSuccess(CoinsStats coinsStats) {
                updateStates(coinsStats);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                // Logs the raw message field, or a fixed text when it is null.
                String errorMsg = error.message;
                Log.e("Stats", (errorMsg!=null)? errorMsg : "error getting user stats" );
            }

            // Left empty, so a failed request leaves the displays as the layout defines them.
            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }
        });

        super.onCreateViewEnd(inflater, view, savedInstanceState);
        return view;
    }

    public void onResume() {
        super.onResume();
        super.onResumeEnd();
    }

    public void onPause() {
        super.onPause();
        super.onPauseEnd();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // creditsDisplay was bound in onCreateView, which the framework runs before this method.
        creditsDisplay.requestFocus();
        super.onViewCreatedEnd(view, savedInstanceState);
    }

    protected void addPlugins() {
        // To be overriden by subclasses
    }

    public LinearLayout getCoinsMethods() {
        return coinsMethods;
    }

    public LinearLayout getCreditsMethods() {
        return creditsMethods;
    }

    /**
     * Both amounts are written as plain decimal text, even when a section is hidden.
     */
    public void updateStates(CoinsStats stats) {
        coinsDisplay.setText(stats.getCoins() + "");
        creditsDisplay.setText(stats.getCredits() + "");
    }

    /**
     * GONE also removes the section from the layout, unlike INVISIBLE; onCreateView must have run
     * first.
     */
    protected void hideCoins() {
        coinsLayout.setVisibility(View.GONE);
    }

    protected void hideCredits()  {
        creditsLayout.setVisibility(View.GONE);
    }
}
