/*
 * Sells coin bundles paid for by SMS, in one of two flows chosen by the type string given at
 * construction. On each resume it loads all SMS bundles from the requester, keeps those whose type
 * matches, and hands them to the balance fragment. For "sms" a purchase fetches the messages from
 * the server and sends them from the device. For "reverse_sms" the server completes the purchase
 * and returns the new coin stats. Results go back through the fragment's onPrepare, onDataFetched,
 * onSuccess and onFailure, and every queued request ID is recorded so onStop can cancel them.
 */
package com.zalsatix.plugins.balance;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceMethodBaseFragment;
import com.zalsatix.eventbrowser.balance.SmsBundle;
import com.zalsatix.eventbrowser.balance.SmsContent;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkConnectionResponseError;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.utils.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin that handles sms for a BalanceFragment. The class responsible for the details of
 * loading sms bundles and executing transactions. Currently sms is used both for normal and
 * reverse sms, with type being pointing out which sms type is loaded, and handled.
 */
public class CoinsViaSmsPlugin extends BalanceBasePlugin {
    /**
     * IDs of every request this plugin queues: bundle loads and both purchase kinds. onStop
     * cancels them.
     */
    private List<Integer> requestIdsList = new ArrayList<>();
    /**
     * Selects both which bundles are listed and which purchase flow buyItem runs.
     */
    private String type;

    /**
     * Constructor for this plugin.
     * @param balanceMethodFragment The parent fragment being plugged.
     * @param type The type of sms being handled, whether normal or reverse.
     */
    public CoinsViaSmsPlugin(BalanceMethodBaseFragment balanceMethodFragment, String type) {
        super(balanceMethodFragment);
        this.type = type;
    }

    @Override
    public void onResume(IliFragment fragment) {
        // The bundle list is fetched again on every resume, not cached between visits.
        getBundleList();
    }

    private void getBundleList() {
        BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment != null) {
            balanceMethodBaseFragment.onPrepare(balanceMethodBaseFragment.getString(R.string.loadingData));
        }

        IliApplication.getInstance().getIliRequester().getSmsBundles(new NetworkResponseHandler<ArrayList<SmsBundle>>() {

            @Override
            public void onSuccess(ArrayList<SmsBundle> data) {
                ArrayList<SmsBundle> filteredData = new ArrayList<>();

                // The match is exact and case-sensitive. With type "sms", a bundle of type "sms"
                // is kept, while "reverse_sms" and "SMS" are dropped.
                for (SmsBundle s : data) {
                    if (type.equals(s.getType())) {
                        filteredData.add(s);
                    }
                }

                // The fragment is looked up again when the callback runs rather than reused from
                // before the request.
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

                if (balanceMethodBaseFragment != null) {
                    balanceMethodBaseFragment.onDataFetched(filteredData);
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                requestIdsList.add(requestId);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error err) {
                super.onServerFailed(err);
                handleFetchingListError(err.getMessage());
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError err) {
                super.onConnectionFailed(err);
                // An empty string, not null, is passed so the fragment still gets onFailure, just
                // with no message text.
                handleFetchingListError("");
            }
        });
    }

    /**
     * A null message reports nothing. Any other message, including an empty one, is passed to the
     * fragment's onFailure.
     */
    private void handleFetchingListError(String errorMessage) {
        BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment != null && errorMessage != null) {
            balanceMethodBaseFragment.onFailure(errorMessage);
        }
    }



    @Override
    public void buyItem(String item, AnalyticsTracker.PurchaseMetadata purchaseMetadata) {
        BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment == null) {
            return;
        }

        // Unlike the bundle filter, this dispatch ignores case. A type that is neither value makes
        // the purchase a no-op.
        if (type.equalsIgnoreCase("sms")) {
            performBuySmsBundle(item, purchaseMetadata);
        } else if(type.equalsIgnoreCase("reverse_sms")) {
                performBuyReverseSmsBundle(item, purchaseMetadata);

        }
    }

    /**
     * The server answers with the SMS messages that pay for the bundle. This device then sends
     * them itself.
     */
    private void performBuySmsBundle(final String bundleId, final AnalyticsTracker.PurchaseMetadata purchaseMetadata) {
        final BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment != null) {
            balanceMethodBaseFragment.onPrepare(balanceMethodBaseFragment.getString(R.string.performingTransaction));
        }

        IliApplication.getInstance().getIliRequester().buySmsBundle(bundleId, new NetworkResponseHandler<ArrayList<SmsContent>>() {

            @Override
            public void onSuccess(ArrayList<SmsContent> data) {
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

                // A null message list or a missing fragment ends the flow silently, with neither
                // success nor failure reported.
                if (data == null || balanceMethodBaseFragment == null) {
                    return;
                }

                // From API 23 on, SEND_SMS is a runtime permission and must be checked before
                // sending. Older versions grant it at install time, so they send directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(balanceMethodBaseFragment.getActivity(),
                            Manifest.permission.SEND_SMS)
                            == PackageManager.PERMISSION_GRANTED) {
                        sendSms(data, balanceMethodBaseFragment, purchaseMetadata);
                    } else {
                        // Null selects the default SMS-failure text, so nothing is sent when the
                        // permission is missing.
                        handleBuySmsError(null);
                    }
                } else {
                    sendSms(data, balanceMethodBaseFragment, purchaseMetadata);
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                requestIdsList.add(requestId);
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError err) {
                super.onConnectionFailed(err);
                handleBuySmsError(null);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error err) {
                super.onServerFailed(err);

                // This uses the fragment captured when the purchase started, to get a localized
                // message. Without it, the plain message is used.
                if (balanceMethodBaseFragment != null) {
                    handleBuySmsError(err.getMessage(balanceMethodBaseFragment.getContext()));
                } else {
                    handleBuySmsError(err.getMessage());
                }
            }
        });
    }

    /**
     * The server carries out the whole purchase and returns the updated CoinsStats. No SMS is sent
     * from the device.
     */
    private void performBuyReverseSmsBundle(final String bundleId, final AnalyticsTracker.PurchaseMetadata purchaseMetadata) {
        final BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment != null) {
            balanceMethodBaseFragment.onPrepare(balanceMethodBaseFragment.getString(R.string.performingTransaction));
        }

        IliApplication.getInstance().getIliRequester().buyReverseSmsBundle(bundleId, new NetworkResponseHandler<CoinsStats>() {

            @Override
            public void onSuccess(CoinsStats coinsStats) {
                BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

                if (balanceMethodBaseFragment == null) {
                    return;
                }

                // A null CoinsStats is treated as a failed purchase and shown with the default
                // failure text.
                if (coinsStats != null) {
                    balanceMethodBaseFragment.onSuccess(coinsStats, balanceMethodBaseFragment.getContext().getResources().getString(R.string.successfullPurchase), purchaseMetadata);
                } else {
                    handleBuySmsError(null);
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
                requestIdsList.add(requestId);
            }

            @Override
            public void onServerFailed(GeneralResponse.Error err) {
                super.onServerFailed(err);

                if (balanceMethodBaseFragment != null) {
                    handleBuySmsError(err.getMessage(balanceMethodBaseFragment.getContext()));
                } else {
                    handleBuySmsError(err.getMessage());
                }

            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError err) {
                super.onConnectionFailed(err);
                handleBuySmsError(null);
            }
        });
    }

    /**
     * Null falls back to the smsTransactionFailed string. For example, a connection failure passes
     * null and shows that default text.
     */
    private void handleBuySmsError(String errorMessage) {
        BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment != null) {
            balanceMethodBaseFragment.onFailure(errorMessage == null ? balanceMethodBaseFragment.getContext().getResources().getString(R.string.smsTransactionFailed) : errorMessage);
        }
    }

    @Override
    public void onStop(IliFragment fragment) {
        // This cancels every recorded request, so no callback from an in-flight load or purchase
        // reaches the fragment afterwards through the requester.
        if (requestIdsList != null) {
            for (int id : requestIdsList) {
                IliApplication.getInstance().getIliRequester().cancelRequest(id);
            }
        }

        BalanceMethodBaseFragment balanceMethodBaseFragment = getBalanceFragment();

        if (balanceMethodBaseFragment != null) {
            // After cancelling, the fragment receives onFailure with an empty message.
            balanceMethodBaseFragment.onFailure("");
        }
    }

    /**
     * Sends every message in order and reports one overall result: success only if none of the
     * sends threw.
     */
    private void sendSms(ArrayList<SmsContent> smsContents, BalanceMethodBaseFragment balanceMethodBaseFragment, AnalyticsTracker.PurchaseMetadata purchaseMetadata) {
        boolean allSmsSucceeded = true;

        for (SmsContent sms : smsContents) {
            try {
                // Each text goes out as a single message with no sent or delivery intents. Success
                // here means only that the call returned without an exception.
                SmsManager.getDefault().sendTextMessage(sms.getToPhoneNumber(), null, sms.getText(), null, null);
            } catch (Exception e) {
                e.printStackTrace();
                // One failed send does not stop the rest. The loop still tries every remaining
                // message.
                allSmsSucceeded = false;
            }
        }

        if (allSmsSucceeded) {
            // No coin stats come back on this path, so onSuccess receives null.
            balanceMethodBaseFragment.onSuccess(null, balanceMethodBaseFragment.getContext().getResources().getString(R.string.successfullPurchase), purchaseMetadata);
        } else {
            balanceMethodBaseFragment.onFailure(balanceMethodBaseFragment.getContext().getResources().getString(R.string.smsTransactionFailed));
        }
    }
}
