/*
 * Buys coins through the "reverse_sms" variant of CoinsViaSmsPlugin. It uses the same SmsBundle
 * adapter, title and confirmation dialog as the SMS fragment. On confirm, however, the click goes
 * straight to the base class's onItemClicked: there is no SEND_SMS permission check, and no item
 * is saved for replay.
 */
package com.zalsatix.eventbrowser.balance;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.plugins.balance.CoinsViaSmsPlugin;
import com.zalsatix.utils.AnalyticsTracker;

public class ReverseCoinsViaSmsFragment extends BalanceMethodBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plugin tag "reverse_sms" is the only difference from the "sms" fragment's setup; it
        // must be set before addPlugin(getPlugin()) reads it back.
        setPlugin(new CoinsViaSmsPlugin(this, "reverse_sms"));
        addPlugin(getPlugin());
        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // set title
        setTitle(getResources().getString(R.string.smsPurchasesTitle));
    }

    @Override
    public PurchaseItemsAdapter getAdapter() {
        // Identical mapping to the SMS fragment: the bundle value as text, its description and
        // price, the bundle id, and SmsPurchaseMetadata for analytics.
        return new BalanceMethodBaseFragment.PurchaseItemsAdapter<SmsBundle>(this) {
            @Override
            public String getValue(SmsBundle item) {
                return "" + item.getValue();
            }

            @Override
            public String getDescription(SmsBundle item) {
                return item.getDescription();
            }

            @Override
            public String getPrice(SmsBundle item) {
                return item.getPrice();
            }

            @Override
            public String getId(SmsBundle item) {
                return item.getBundleId();
            }

            @Override
            public AnalyticsTracker.PurchaseMetadata getPurchaseMetadata(SmsBundle item) {
                return new SmsPurchaseMetadata(item);
            }
        };
    }

    @Override
    public void onItemClicked(final String itemId, final String itemTitle, final AnalyticsTracker.PurchaseMetadata amount) {
        String clickedTitle;
        // In a right-to-left locale the title is wrapped with directional marks chosen by its
        // first strong character, so the title keeps its own direction inside the confirmation
        // message.
        if(BidiFormatter.getInstance().isRtlContext()) {
            // wrap the string to be "read-able" in alertDialog.
            clickedTitle = BidiFormatter.getInstance().unicodeWrap(itemTitle,
                    TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL);
        } else {
            clickedTitle = itemTitle;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppSpecializedDialogs)
                .setTitle(R.string.actionRequired).setMessage(
                        getResources().getString(R.string.buySmsConfirmation,
                                clickedTitle));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The qualified super call runs the base purchase flow directly; calling
                // onItemClicked here would open this dialog again.
                ReverseCoinsViaSmsFragment.super.onItemClicked(itemId, itemTitle,amount);
            }
        });

        // Cancel only dismisses the dialog, and nothing is purchased.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
