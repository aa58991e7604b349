package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;

/**
 * Recharge tab: the balance fragment with the payment methods, each a fragment of its own, in the
 * section of the main purchasable currency. They go into the activity's fragment manager, where
 * BalanceActivity finds CoinsViaSmsFragment by its class name for the SMS permission result.
 */
public class RechargeFragment extends BalanceFragment {

    public RechargeFragment() {
    }

    @Override
    protected void addPlugins() {
        // The balance configuration is loaded before the balance screen creates its tabs.
        BalanceConfig config = IliApplication.getInstance().getBalanceConfig();
        // Methods go under coins when the app has coins, else under credits. onViewCreated hides
        // the section without them.
        int methodsContainer = config.hasCoins() ? R.id.coins_methods : R.id.credits_methods;

        // Google Play billing is off when the app has no public key; its list would stay empty.
        if (IliApplication.getInstance().getBillingManager().billingEnabled()) {
            addMethod(methodsContainer, new InappPurchasesFragment());
        }
        // The SMS methods are added whether or not billing is on.
        addMethod(methodsContainer, new CoinsViaSmsFragment());
        addMethod(methodsContainer, new ReverseCoinsViaSmsFragment());
    }

    /**
     * The transaction runs after this fragment's view is in place; a method already restored by
     * the fragment manager is not added twice.
     */
    private void addMethod(int containerId, Fragment method) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The simple class name is the tag, so at most one fragment of each method class is added.
        String tag = method.getClass().getSimpleName();
        // After recreation the restored fragment is kept, and the new instance is dropped.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            fragmentManager.beginTransaction().add(containerId, method, tag).commit();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BalanceConfig config = IliApplication.getInstance().getBalanceConfig();
        if (!config.hasCoins()) {
            hideCoins();
        }
        if (!config.hasCredits()) {
            hideCredits();
        }
    }
}
