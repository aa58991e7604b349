/*
 * Wraps an IabHelper to bind to in-app billing, list product details, launch purchases, and send
 * finished purchases to a server before consuming them. The helper is created lazily and dropped
 * when a bound manager unbinds or when setup fails. isBound and isBindInProgress are guarded by
 * the manager's monitor, and they let several bind calls share one setup whose result fans out to
 * every queued BindListener. Each purchase carries a JSON payload with the app id and login id,
 * and that payload is checked against the current preferences when the purchase completes. Callers
 * must bind before getSkuDetails or buySku, and must pass activity results to
 * billingOnActivityResult.
 */
package com.zalsatix.billing;

import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.billing.lib.IabException;
import com.zalsatix.billing.lib.IabHelper;
import com.zalsatix.billing.lib.IabResult;
import com.zalsatix.billing.lib.Inventory;
import com.zalsatix.billing.lib.Purchase;
import com.zalsatix.billing.lib.SkuDetails;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.StoreProductType;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkConnectionResponseError;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IliBillingManager {
    private final static String TAG = IliBillingManager.class.getSimpleName();

    // Enable verbose logging
    public static final boolean ENABLE_DEBUGGING = true;

    /**
     * This is the application, used for preferences and error messages. buySku's activity
     * parameter shadows it, which is why that method writes this.context.
     */
    private IliApplication context;
    private IabHelper mHelper;
    /**
     * A null key disables billing: bind and consumeAll return at once, and getSkuDetails and
     * buySku throw IllegalStateException.
     */
    private String publicKey;
    /**
     * A single setup listener lives as long as the manager and collects the BindListeners waiting
     * on the current setup.
     */
    private InternalOnIabSetupFinishedListener mInternalSetupListener;
    /**
     * Handler() ties to the constructing thread's Looper, so the manager must be built on a thread
     * that has one.
     */
    private Handler mHandler;
    /**
     * This is true only between a successful setup and the next unbind.
     */
    private boolean isBound;
    /**
     * This stops a second startSetup while one is still pending.
     */
    private boolean isBindInProgress;

    /**
     * Request code given to both purchase flows. The hosting activity's result must be routed back
     * through billingOnActivityResult.
     */
    public final static int BILLING_ACTIVITY_RESULT_CODE = 5;

    /**
     * The same keys are written in buySku and read in verifyDeveloperPayload, so changing one
     * breaks payload checks for purchases already made.
     */
    private final static String DEVELOPER_PAYLOAD_APPID_KEY = "appId";
    private final static String DEVELOPER_PAYLOAD_USERID_KEY = "userId";

    public IliBillingManager(IliApplication context, String publicKey) {
        this.context = context;
        this.publicKey = publicKey;
        mHelper = null;
        mHandler = new Handler();
        mInternalSetupListener = new InternalOnIabSetupFinishedListener();
    }

    /**
     * After unbind or a failed setup has nulled mHelper, the next call builds a fresh helper with
     * debug logging on.
     */
    private IabHelper getHelper() {
        if (mHelper == null) {
            mHelper = new IabHelper(context, publicKey);
            mHelper.enableDebugLogging(ENABLE_DEBUGGING);
        }
        return mHelper;
    }

    public boolean billingEnabled() {
        return publicKey != null;
    }

    /**
     * isBound() needs both a helper and the flag, because a failed setup nulls the helper.
     */
    public boolean isBound() {
        synchronized (this) {
            return mHelper != null && isBound;
        }
    }

    public void bind(final BindListener listener) {
        Log.e(TAG, "BIND");
        if (!billingEnabled()) return;
        synchronized (this) {
            // When already bound, the callback is posted to the handler rather than called inside
            // bind, so it runs after bind returns.
            if (isBound()) {
                Log.d(TAG, "Already bound");
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });
                }
            } else {
                // isBound() can be false only because mHelper is null, so the flag is reset to
                // keep both in step before a new setup.
                isBound = false;
                mInternalSetupListener.addListener(listener);
                // Only the first caller starts setup; later callers just queue and are notified by
                // onIabSetupFinished.
                if (!isBindInProgress) {
                    Log.d(TAG, "Requesting a bind...");
                    isBindInProgress = true;
                    getHelper().startSetup(mInternalSetupListener);
                } else {
                    Log.d(TAG, "Bind already in progress");
                }
            }
        }
    }

    /**
     * Returns false only when dispose throws IabAsyncInProgressException, and then the helper is
     * kept. Queued BindListeners are cleared even when not bound, so callers waiting on a setup in
     * flight get no callback.
     */
    public boolean unbind() {
        Log.e(TAG, "UNBIND");
        IliApplication.getInstance().getIliLogger().log("Unbinding billing manager");
        try {
            synchronized (this) {
                if (billingEnabled() && isBound) {
                    isBound = false;
                    if (mHelper != null) {
                        IliApplication.getInstance().getIliLogger().log("Setting helper to null becz of unbinding");
                        mHelper.dispose();
                        mHelper = null;
                    }
                }
                mInternalSetupListener.clearListeners();
                return true;
            }
        } catch (IabHelper.IabAsyncInProgressException e) {
            return false;
        }
    }

    /**
     * Returns the found details in productIdList order: for ids [a, b, c] where only a and c are
     * known, the result is [a, c]. The list is empty when the query returns a non-zero code, and
     * null is returned on any exception or when not bound.
     */
    public ArrayList<SkuDetails> getSkuDetails(String itemType, List<String> productIdList) {
        if (!billingEnabled()) throw new IllegalStateException("Billing is not supported for this app");
        synchronized (this) {
            if (isBound()) {
                ArrayList<SkuDetails> skuDetails = new ArrayList<>();
                try {
                    Inventory querySkuDetails = new Inventory();
                    if (getHelper().querySkuDetails(itemType, querySkuDetails, productIdList) == 0) {
                        SkuDetails sDetails;
                        for (String skuId : productIdList) {
                            sDetails = querySkuDetails.getSkuDetails(skuId);
                            if (sDetails == null) {
                                Log.w(TAG, "Skipping skuId=" + skuId + "; not found");
                                continue;
                            }
                            skuDetails.add(sDetails);
                        }
                    }
                    return skuDetails;
                } catch (JSONException e) {
                    Log.e(TAG, "Weird JSON Error", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote Exception", e);
                } catch (Exception e) {
                    Log.e(TAG, "Unknown Exception", e);
                }
                return null;
            } else {
                // When not bound, this method logs a nonfatal and returns null, whereas buySku
                // throws in the same state.
                boolean helperIsNull = mHelper == null;
                IliApplication.getInstance().getIliLogger().log("Billing Manager did not bind to the activity, nonfatal crash on the way" +
                        "mHelper is null? " + helperIsNull);
                IliApplication.getInstance().getIliLogger().log(new IllegalStateException("Billing Manager did not bind to the activity"));
            }
        }
        return null;
    }

    public void buySku(String itemType, final IliActivity context, String productId, PurchaseListener listener) {
        if (!billingEnabled()) throw new IllegalStateException("Billing is not supported for this app");
        synchronized (this) {
            if (isBound()) {
                try {
                    getHelper().flagEndAsync();

                    // append the devpayload
                    JSONObject devPayload = new JSONObject();
                    // The payload looks like {"appId": ..., "userId": ...} taken from current
                    // preferences. If the login changes before the flow completes,
                    // verifyDeveloperPayload rejects the purchase.
                    devPayload.put(DEVELOPER_PAYLOAD_APPID_KEY, this.context.getPreferencesManager().getAppId());
                    devPayload.put(DEVELOPER_PAYLOAD_USERID_KEY, this.context.getPreferencesManager().getLoginId());

                    // itemType is matched against the enum's toString. Any other value launches no
                    // flow, and the listener is never called.
                    if (StoreProductType.IN_APP.toString().equals(itemType)) {
                        getHelper().launchPurchaseFlow(context, productId, BILLING_ACTIVITY_RESULT_CODE, new InternalOnIabPurchaseFinishedListener(listener), devPayload.toString());
                    } else if (StoreProductType.SUBSCRIBE.toString().equals(itemType)) {
                        getHelper().launchSubscriptionPurchaseFlow(context, productId, BILLING_ACTIVITY_RESULT_CODE, new InternalOnIabPurchaseFinishedListener(listener), devPayload.toString());
                    }
                } catch (JSONException | IabHelper.IabAsyncInProgressException | IllegalStateException e) {
                    Log.e(TAG, "Purchase exception", e);
                    // Launch errors are only shown as a toast on the given activity; the
                    // PurchaseListener is not told.
                    Toast.makeText(context, context.getString(R.string.googleplay_error), Toast.LENGTH_LONG).show();
                }
            } else {
                throw new IllegalStateException("Billing Manager did not bind to the activity");
            }
        }
    }

    public boolean billingOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingEnabled() && isBound()) {
            // The field is copied to a local so that mHelper being nulled after the isBound check
            // cannot be dereferenced.
            IabHelper helper = mHelper;
            if (helper != null) {
                if (!helper.handleActivityResult(requestCode, resultCode, data)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Binds, then sends every purchase in the inventory to the server with a no-op listener. Each
     * server success then triggers a consume. Unlike the purchase flow, no payload check is made
     * here.
     */
    public void consumeAll() {
        if (!billingEnabled()) return;
        bind(new BindListener() {
            @Override
            public void onSuccess() {
                PurchaseListener listener = new PurchaseListener() {
                    @Override
                    public void onSuccess(CoinsStats coinsStats) {
                        // nothing really
                    }

                    @Override
                    public void onFailure(String data) {
                    }

                    @Override
                    public void onBadDeveloperPayload() {
                    }
                };
                try {
                    // queryInventory runs synchronously on the thread that delivers the bind
                    // success.
                    Inventory inv = getHelper().queryInventory();
                    if (inv != null) {
                        for (Purchase purchase : inv.getAllPurchases()) {
                            savePurchaseSku(purchase, listener);
                        }
                    }
                    Log.e(TAG, "Consumed all");
                } catch (IabException | IllegalStateException e) {
                    Log.e(TAG, "Consume all exception", e);
                }
            }

            @Override
            public void onFailure() {
                Log.e(TAG, "CONSUME ALL FAIL BIND");
            }
        });
    }

    /**
     * Any parse error, missing key or mismatch gives false. For example,
     * {"appId":"A","userId":"U"} passes only when preferences return A and U.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        Log.e(TAG, "DEVELOPER PAYLOAD: " + p.getDeveloperPayload());
        try {
            JSONObject payload = new JSONObject(p.getDeveloperPayload());
            String appId = payload.getString(DEVELOPER_PAYLOAD_APPID_KEY);
            String userId = payload.getString(DEVELOPER_PAYLOAD_USERID_KEY);
            IliPreferencesManager preferencesManager = this.context.getPreferencesManager();
            boolean allGood = preferencesManager.getAppId().equals(appId) && preferencesManager.getLoginId().equals(userId);
            return allGood;
        } catch (Exception e) {
            Log.e(TAG, "DEVELOPER PAYLOAD Exception", e);
        }
        return false;
    }

    /**
     * The listener hears of a server success before consumption starts. A failed save leaves the
     * purchase unconsumed, so a later consumeAll can send it again.
     */
    private void savePurchaseSku(final Purchase purchase, final PurchaseListener listener) {
        IliApplication.getInstance().getIliRequester().savePurchaseSku(purchase, new NetworkResponseHandler<CoinsStats>() {
            @Override
            public void handleCommonErrorBehaviour() {
            }

            @Override
            public void onSuccess(CoinsStats coinsStats) {
                try {
                    listener.onSuccess(coinsStats);
                    try {
                        getHelper().consumeAsync(purchase, new InternalOnConsumeFinishedListener());
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        Log.e(TAG, "SAVE PURCHASE CONSUME Exception", e);
                    }
                } finally {
                    if (listener == null) {
                        unbind();
                    }
                }
            }

            @Override
            public void onConnectionFailed(NetworkConnectionResponseError e) {
                super.onConnectionFailed(e);
                // On connection or server failure the purchase is not consumed.
                listener.onFailure("Failed to connect.");
            }

            @Override
            public void onServerFailed(GeneralResponse.Error error) {
                super.onServerFailed(error);
                listener.onFailure(error.getMessage(context));
            }

            @Override
            public void onRequestAddedToQueue(int priority) {
                // not using the queue
            }
        });
    }

    /**
     * After a bind, at most one of these is called per listener, from the setup callback or, if
     * already bound, via the handler.
     */
    public interface BindListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * After a completed purchase flow, exactly one of these is reached per purchase on the failure
     * or bad-payload paths. On the server path, onSuccess carries the server's CoinsStats and
     * onFailure carries a message for display.
     */
    public interface PurchaseListener {
        void onSuccess(CoinsStats coinsStats);

        void onFailure(String data);

        void onBadDeveloperPayload();
    }

    /**
     * Locks are taken in the order manager then listener list, matching bind, which calls
     * addListener while holding the manager.
     */
    private class InternalOnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {
        private final List<BindListener> listeners = new ArrayList<>();

        void addListener(BindListener bindListener) {
            synchronized (listeners) {
                listeners.add(bindListener);
            }
        }

        void clearListeners() {
            synchronized (listeners) {
                listeners.clear();
            }
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            // Holding the manager's monitor makes the isBound and mHelper update atomic with
            // respect to the check in bind.
            synchronized (IliBillingManager.this) {
                if (result.isSuccess()) {

                    boolean helperIsNull = mHelper == null;
                    IliApplication.getInstance().getIliLogger().log("onIabSetupFinished: mHelper is null? " + helperIsNull);

                    isBound = true;
                } else {
                    IliApplication.getInstance().getIliLogger().log("onIabSetupFinished: failed, setting helper to null");

                    isBound = false;
                    // The helper is dropped so that the next bind builds a new one instead of
                    // reusing a failed setup.
                    mHelper = null;
                }
                // This is cleared before the callbacks run, so a later bind can start a new setup.
                isBindInProgress = false;
                synchronized (listeners) {
                    if (isBound) {
                        for (BindListener listener : listeners) {
                            listener.onSuccess();
                        }
                    } else {
                        for (BindListener listener : listeners) {
                            listener.onFailure();
                        }
                    }
                    // Clearing the list means each queued listener is notified once, for one
                    // setup.
                    listeners.clear();
                }
            }
        }
    }

    /**
     * A null PurchaseListener is replaced by a no-op, so the callbacks below never need null
     * checks.
     */
    private class InternalOnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        private PurchaseListener listener;

        public InternalOnIabPurchaseFinishedListener(PurchaseListener listener) {
            this.listener = listener;
            if (listener == null) {
                this.listener = new PurchaseListener() {
                    @Override
                    public void onSuccess(CoinsStats coinsStats) {
                        // nothing really
                    }

                    @Override
                    public void onFailure(String data) {
                    }

                    @Override
                    public void onBadDeveloperPayload() {
                    }
                };
            }
        }

        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            // Checks run in order: flow failure, then payload mismatch, and only a verified
            // purchase is saved to the server.
            if (result.isFailure()) {
                Log.e(TAG, "PURCHASE FAIL: " + result.getMessage());
                listener.onFailure(result.getMessage());
            } else if (!verifyDeveloperPayload(purchase)) {
                Log.e(TAG, "PURCHASE DEVELOPER PAYLOAD: " + purchase.getDeveloperPayload());
                listener.onBadDeveloperPayload();
            } else {
                savePurchaseSku(purchase, listener);
            }
        }
    }

    /**
     * The consume result is only logged; nobody is notified.
     */
    private class InternalOnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                Log.e(TAG, "CONSUMED");
            } else {
                Log.e(TAG, "CONSUMED FAIL: " + result.getMessage());
            }
        }
    }


}
