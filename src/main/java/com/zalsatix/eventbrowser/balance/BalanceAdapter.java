/*
 * Supplies the balance ViewPager with one fragment per BalanceType in the shared typesList, using
 * each type's title resource as the tab title. Recharge and subscription pages come from the
 * dispatcher. The History page is created here and remembered, so updateHistory can refresh it
 * when its tab is selected.
 */
package com.zalsatix.eventbrowser.balance;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliDispatcher;

import java.util.ArrayList;

public class BalanceAdapter extends FragmentPagerAdapter {

    /**
     * Same list instance that the activity fills and may reverse, so position i here is tab i.
     */
    private ArrayList<BalanceType> typesList;
    private Context context;
    /**
     * Last HistoryFragment returned by getItem; null until the History page is first requested.
     */
    private HistoryFragment history;

    public BalanceAdapter(FragmentManager fm, ArrayList<BalanceType> typesList, Context context) {
        super(fm);
        this.typesList = typesList;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        IliDispatcher dispatcher = IliApplication.getInstance().getDispatcher();
        BalanceType type = typesList.get(position);

        if (type.equals(BalanceType.RECHARGE)) {
            return dispatcher.getRechargeFragmentInstance();
        }
        else if(type.equals(BalanceType.HISTORY)){
            history = new HistoryFragment();
            return history;
        }
        else if(type.equals(BalanceType.SUBSCRIBE_INAPP)){
            return dispatcher.getSubscriptionFragmentInstance();
        }
        else if(type.equals(BalanceType.SUBSCRIBE_PHONE)){
            return dispatcher.getPhoneSubscriptionFragment();
        }

        // A type without a case above yields no fragment.
        return null;
    }

    @Override
    public int getCount() {
         return typesList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(typesList.get(position).getTitleResource());
    }

    /**
     * Does nothing until the History page has been created.
     */
    public void updateHistory(){
        if(history != null) {
            history.updateList();
        }
    }
}
