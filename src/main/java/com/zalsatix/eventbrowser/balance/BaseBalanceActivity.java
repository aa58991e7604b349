/*
 * Shared shell for balance screens. onCreate sets the layout, binds the toolbar, tab strip, pager
 * and currency container into public fields, opens a loading dialog and links the tabs to the
 * pager. Subclasses add their pages through addBalanceTypes and addOneBalanceType, then create the
 * adapter. A page listener refreshes the History page whenever it is selected, and toggleDialog
 * keeps at most one progress dialog open.
 */
package com.zalsatix.eventbrowser.balance;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.coins.CoinsStats;

import java.util.ArrayList;

public abstract class BaseBalanceActivity extends IliActivity {
    private static final String TAG = BaseBalanceActivity.class.getName();

    /**
     * Ordered page types; the adapter is given this same list.
     */
    public ArrayList<BalanceType> typesList;
    public Toolbar my_toolbar;
    /**
     * Created by subclasses after onCreate; the page listener reads it, so it must exist before
     * any page is selected.
     */
    public BalanceAdapter adapter;
    public LinearLayout topBar;
    public LinearLayout linearLayout_balanceView;
    public LinearLayout currencyView;
    public ProgressDialog dialog;
    public TabLayout tabLayout;
    public ViewPager viewPager;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activateSearchFeature(false);
        // The cast selects the Node overload of initNode.
        initNode((Node) null);
        IliApplication.getInstance().getDispatcher().getProfileDataRequired().loginRequired(this, true);
        setContentView(R.layout.balance_activity);
        // The dialog opens before the views are bound and stays open until a subclass calls
        // toggleDialog(false).
        toggleDialog(true);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        topBar = (LinearLayout) findViewById(R.id.balance_activity_top_bar);
        viewPager = (ViewPager) findViewById(R.id.balance_view_pager);
        tabLayout = (TabLayout) findViewById(R.id.balance_tab_layout);
        currencyView = (LinearLayout) findViewById(R.id.currencies_view);
        linearLayout_balanceView = (LinearLayout) findViewById(R.id.linearLayout_balanceView);
        // Starts empty; subclasses add types before building the adapter.
        typesList = new ArrayList<>();

        setSupportActionBar(my_toolbar);
        setToolbar(my_toolbar);
        super.styleActionBar();

        // Once the pager has an adapter, the tabs take their titles from its getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Looking up typesList by position matches the adapter because both use the same
                // list.
                if (typesList.get(position).equals(BalanceType.HISTORY)) {
                    adapter.updateHistory();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public abstract void addBalanceTypes();

    public abstract void updateStats(CoinsStats coinsStats);

    protected void addOneBalanceType(BalanceType type) {
        this.typesList.add(type);
    }

    /**
     * Showing creates a dialog only if none is open, and hiding dismisses only an existing one, so
     * repeated calls do nothing; e.g. true, true, false opens one dialog and then closes it.
     */
    public void toggleDialog(boolean show) {
        if (show && this.dialog == null) {
            this.dialog = new ProgressDialog(this, R.style.AppSpecializedDialogs);
            this.dialog.setMessage(getResources().getString(R.string.loadingData));
            this.dialog.show();
        } else if (!show && this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }
}
