/*
 * Lets the user buy coins by SMS. It registers a CoinsViaSmsPlugin tagged "sms" with the shared
 * balance-method base and lists SmsBundle items through an adapter. Each click opens a
 * confirmation dialog before anything is bought. On confirm, from Android 6.0 (M) on, the SEND_SMS
 * permission is checked: if it is granted, the click goes to the base class's onItemClicked; if
 * not, the permission is requested with code 93. In that case the purchase resumes only when
 * onItemClickWithSuccessPermission replays the click stored in the three saved fields.
 */
package com.zalsatix.eventbrowser.balance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.text.BidiFormatter;
import androidx.core.text.TextDirectionHeuristicsCompat;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.plugins.balance.CoinsViaSmsPlugin;
import com.zalsatix.utils.AnalyticsTracker;

public class CoinsViaSmsFragment extends BalanceMethodBaseFragment {

    /**
     * Identifies this fragment's SEND_SMS permission request so the result callback can tell it
     * apart from other requests.
     */
    public static final int MY_SEND_SMS_REQUEST_CODE = 93;

    /**
     * The last clicked item, stored before the dialog opens so it outlives the permission round
     * trip; onItemClickWithSuccessPermission replays it only when all three are non-null.
     */
    private String itemIdNew;
    private String itemTitleNew;
    private AnalyticsTracker.PurchaseMetadata purchaseMetadataAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plugin must be set before addPlugin(getPlugin()) reads it back, and onCreateEnd runs
        // only after registration.
        setPlugin(new CoinsViaSmsPlugin(this, "sms"));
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
        return new BalanceMethodBaseFragment.PurchaseItemsAdapter<SmsBundle>(this) {
            @Override
            public String getValue(SmsBundle item) {
                // String concatenation turns the bundle value into text whatever its numeric type.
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
        // just save it
        itemIdNew = itemId;
        itemTitleNew = itemTitle;
        purchaseMetadataAmount = amount;

        String clickedTitle;
        // In a right-to-left locale the title is wrapped in directional marks chosen by its first
        // strong character, so a title in the other direction does not reorder the surrounding
        // confirmation text.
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
                // Below M, SEND_SMS is granted at install time, so there is no runtime check and
                // the purchase proceeds directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.SEND_SMS)
                            != PackageManager.PERMISSION_GRANTED) {
                        //try to request permissions and initiate the purchase inside the on permission granted callback
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.SEND_SMS},
                                MY_SEND_SMS_REQUEST_CODE);
                    } else {
                        // The qualified super call reaches the base implementation rather than
                        // this override, so the dialog is not shown again.
                        CoinsViaSmsFragment.super.onItemClicked(itemId, itemTitle,amount);
                    }
                } else {
                    CoinsViaSmsFragment.super.onItemClicked(itemId, itemTitle,amount);
                }
            }
        });

        // Cancel only dismisses the dialog; the saved item fields stay set.
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /* in each request done by this fragment, after successful permission granted, this method
    * should be called. */
    public void onItemClickWithSuccessPermission() {
        // The fields are not cleared after the replay, so each later call replays the same last
        // item.
        if(itemIdNew != null && itemTitleNew != null && purchaseMetadataAmount != null) {
            super.onItemClicked(itemIdNew, itemTitleNew, purchaseMetadataAmount);
        }
    }
}
