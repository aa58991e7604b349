/*
 * Lists the balance currencies, each with the display name returned by toString and an optional
 * drawable; COMBINED has none, so getIconRes returns null for it.
 */
package com.zalsatix.eventbrowser.balance;

import android.widget.TextView;

import com.zalsatix.eventbrowser.R;

public enum CurrencyType {

    COINS("COINS", R.drawable.coin),
    CREDITS("CREDITS", R.drawable.credits),
    COMBINED("COMBINED", null);

    private String name;
    /**
     * Enum constants are single instances, so this view is shared app-wide, and the last
     * setAmountView call wins.
     */
    private TextView amountView;
    private Integer iconRes;

    private CurrencyType(String name, Integer iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }


    public String toString() {
        return name;
    }

    public TextView getAmountView() {
        return amountView;
    }

    public void setAmountView(TextView amountView) {
        this.amountView = amountView;
    }

    public Integer getIconRes() {
        return iconRes;
    }


}
