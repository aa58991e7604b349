package com.zalsatix.eventbrowser.balance;

import com.zalsatix.eventbrowser.R;

/**
 * Tabs of the balance screens, each with the string resource of its title.
 */
public enum BalanceType {

    /**
     * Each screen adds only the tabs it shows through addOneBalanceType, in its own order.
     */
    RECHARGE(R.string.balanceTabRecharge),
    HISTORY(R.string.balanceTabHistory),
    SUBSCRIBE_INAPP(R.string.balanceTabSubscribeStore),
    SUBSCRIBE_PHONE(R.string.balanceTabSubscribePhone);

    private int titleResource;

    private BalanceType(int titleResource) {
        this.titleResource = titleResource;
    }

    public int getTitleResource() {
        return titleResource;
    }
}
