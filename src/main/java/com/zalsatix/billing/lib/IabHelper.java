/*
 * Talks to the store's billing service through IInAppBillingService. startSetup binds to it and
 * records in-app and subscription support; the query, purchase and consume calls then work until
 * dispose. A purchase runs in two halves: launchPurchaseFlow stores the request code, item type
 * and listener in fields and starts the store's screen. handleActivityResult later reads those
 * fields back, verifies the signed purchase and tells the listener. mAsyncInProgress, guarded by
 * mAsyncInProgressLock, allows one purchase flow or consume at a time and blocks dispose
 * meanwhile.
 */
package com.zalsatix.billing.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play store's In-app Billing v3 service: binds to it, queries products and owned
 * items, launches the store's buy screen and consumes items. Every purchase the store returns is
 * checked against the app's base64 RSA public key before it is handed on.
 *
 * Only one async operation (purchase flow or consume) may run at a time; the others throw
 * IabAsyncInProgressException.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * Billing API version sent with every store call; setup fails unless the store supports it for
	 * in-app items.
	 */
	private static final int API_VERSION = 3;

	// Store response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also reported by startSetup itself when no service handles the bind intent or binding fails.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// Codes of the helper's own errors
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

	// Item types
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// Keys of the store's bundles and intents
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Key of the string list of JSON sku details; querySkuDetails treats a reply without it as an
	 * error reply.
	 */
	private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Key of the token for the next page of owned items; an empty or absent value ends the paging
	 * loop in queryPurchases.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	// The store answers at most 20 skus per details query
	private static final int SKU_DETAILS_CHUNK = 20;

	private boolean mDebugLog = false;
	/**
	 * Set only after the service connects and reports v3 in-app support; every operation except
	 * startSetup checks it.
	 */
	private boolean mSetupDone = false;
	/**
	 * Once true, the helper stays unusable, and a service connection arriving later is ignored.
	 */
	private boolean mDisposed = false;
	/**
	 * Decides whether subscription purchase flows are allowed and whether queryInventory also
	 * fetches subscriptions.
	 */
	private boolean mSubscriptionsSupported = false;

	/**
	 * Guards both async fields, because consumeAsync clears them from its worker thread.
	 */
	private final Object mAsyncInProgressLock = new Object();
	private boolean mAsyncInProgress = false;
	/**
	 * Names the running async operation; it appears only in log and exception messages.
	 */
	private String mAsyncOperation = "";

	private Context mContext;
	/**
	 * Null until the service connects, and null again after a disconnect or dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * Request code of the last launched purchase flow; handleActivityResult returns false for
	 * results carrying any other code.
	 */
	private int mRequestCode;
	/**
	 * Item type of the purchase in flight, stamped on the Purchase built from the store's answer.
	 */
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	private String mSignatureBase64;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Only the application context is kept, so the service binding does not hold on to a
		// short-lived Activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	/**
	 * Binds to the store's billing service and checks that it supports v3 for in-app items. The
	 * listener is told the outcome; it may be called before this method returns.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

		logDebug("Starting in-app billing setup.");
		// The callbacks arrive on the main thread once bindService has succeeded; the listener's
		// result comes from here unless the unavailable branch below reports first.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after dispose is dropped without telling the listener.
				if (mDisposed) return;
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					// In-app support at API 3 is required; any other code fails setup with that
					// code and leaves mSetupDone false.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						if (listener != null) listener.onIabSetupFinished(new IabResult(response,
								"Error checking for billing v3 support."));
						mSubscriptionsSupported = false;
						return;
					}
					// Subscription support is optional: a failure here only disables subscriptions
					// and does not fail setup.
					response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS);
					mSubscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
					logDebug("Subscriptions supported: " + mSubscriptionsSupported);
					// Set before the success callback, so the listener may start queries or
					// purchases straight away.
					mSetupDone = true;
				} catch (RemoteException e) {
					if (listener != null) {
						listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
								"RemoteException while setting up in-app billing."));
					}
					Log.e(TAG, "RemoteException while setting up in-app billing", e);
					return;
				}
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the store's package makes the intent explicit, which bindService requires on
		// current Android versions.
		serviceIntent.setPackage("com.android.vending");
		// queryIntentServices is checked first, so a device without the store reports
		// BILLING_UNAVAILABLE synchronously; a false return from bindService reaches the same
		// branch.
		if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				&& mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			return;
		}
		// no service available to handle that Intent
		if (listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds from the store. The helper cannot be used again afterwards.
	 */
	public void dispose() throws IabAsyncInProgressException {
		// Refuses while a purchase or consume runs, because that operation's later steps use the
		// context and service cleared below.
		synchronized (mAsyncInProgressLock) {
			if (mAsyncInProgress) {
				throw new IabAsyncInProgressException("Can't dispose because an async operation ("
						+ mAsyncOperation + ") is in progress.");
			}
		}
		logDebug("Disposing.");
		mSetupDone = false;
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		// From here on, checkNotDisposed makes every public operation throw IllegalStateException.
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
								   OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
											   OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Opens the store's buy screen for the sku. The result arrives in the activity's
	 * onActivityResult, which must pass it to handleActivityResult; extraData comes back as the
	 * purchase's developer payload.
	 */
	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
									OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		checkNotDisposed();
		checkSetupDone("launchPurchaseFlow");
		// Claimed before the remaining checks, so every early exit below calls flagEndAsync; on
		// success the flag stays set until handleActivityResult clears it.
		flagStartAsync("launchPurchaseFlow");

		// Subscription support was recorded during setup; without it the listener is told and no
		// store call is made.
		if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
			flagEndAsync();
			if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
					"Subscriptions are not available."), null);
			return;
		}

		try {
			logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			// A reply without RESPONSE_CODE counts as OK; see responseCode.
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				Log.e(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));
				flagEndAsync();
				if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// Stored before the screen starts, because handleActivityResult reads these fields
			// back when the result arrives.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The request code comes back in the activity's onActivityResult; the empty Intent and
			// zero flags add nothing to the store's intent.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku, e);
			flagEndAsync();
			if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED,
					"Failed to send intent."), null);
		} catch (RemoteException e) {
			Log.e(TAG, "RemoteException while launching purchase flow for sku " + sku, e);
			flagEndAsync();
			if (listener != null) listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Takes the store's answer to the buy screen. Returns false when the request code is not the
	 * one the purchase flow was launched with, so the caller can handle the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Checked first, so results for other requests return false without any disposed or setup
		// checks.
		if (requestCode != mRequestCode) return false;

		checkNotDisposed();
		checkSetupDone("handleActivityResult");

		// The flow is over whatever the outcome, so the flag is cleared before any listener runs,
		// and a listener may launch a new flow.
		flagEndAsync();

		if (data == null) {
			Log.e(TAG, "Null data in IAB activity result.");
			if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
					"Null data in IAB result"), null);
			return true;
		}

		// With RESULT_OK and RESPONSE_CODE 7, the second branch reports 7 (Item Already Owned).
		// RESULT_CANCELED always reports -1005, whatever the store code.
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			logDebug("Successful resultcode from purchase activity.");
			if (purchaseData == null || dataSignature == null) {
				Log.e(TAG, "BUG: either purchaseData or dataSignature is null.");
				if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
						"IAB returned null purchaseData or dataSignature"), null);
				return true;
			}

			Purchase purchase;
			try {
				// Parsing comes before verification, so a failed signature can still be reported
				// with the parsed Purchase and its sku.
				purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
				if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
					Log.e(TAG, "Purchase signature verification FAILED for sku " + purchase.getSku());
					if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
							"Signature verification failed for sku " + purchase.getSku()), purchase);
					return true;
				}
				logDebug("Purchase signature successfully verified.");
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse purchase data.", e);
				if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
						"Failed to parse purchase data."), null);
				return true;
			}

			if (mPurchaseListener != null) {
				mPurchaseListener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			// result code was OK, but in-app billing response was not OK.
			logDebug("Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
			if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(responseCode,
					"Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Purchase canceled - Response: " + getResponseDesc(responseCode));
			if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED,
					"User canceled."), null);
		} else {
			Log.e(TAG, "Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Queries the owned in-app items and, where the store supports them, subscriptions. Blocks on
	 * the store, so it should not run on the UI thread.
	 */
	public Inventory queryInventory() throws IabException {
		checkNotDisposed();
		checkSetupDone("queryInventory");
		try {
			Inventory inv = new Inventory();
			// In-app items are fetched first, and any failing step throws, so callers never
			// receive a partly filled Inventory.
			int r = queryPurchases(inv, ITEM_TYPE_INAPP);
			if (r != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(r, "Error refreshing inventory (querying owned items).");
			}
			if (mSubscriptionsSupported) {
				r = queryPurchases(inv, ITEM_TYPE_SUBS);
				if (r != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
				}
			}
			return inv;
		} catch (RemoteException e) {
			// Binder and JSON failures are wrapped in IabException with the helper codes -1001 and
			// -1002.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	/**
	 * Adds the store's details of the given skus to inv. Returns BILLING_RESPONSE_RESULT_OK, or the
	 * error code of the first failed query.
	 */
	public int querySkuDetails(String itemType, Inventory inv, List<String> skus)
			throws RemoteException, JSONException {
		checkNotDisposed();
		checkSetupDone("querySkuDetails");
		logDebug("Querying SKU details.");
		if (skus == null || skus.isEmpty()) {
			logDebug("queryPrices: nothing to do because there are no SKUs.");
			return BILLING_RESPONSE_RESULT_OK;
		}

		// 45 skus are sent as three queries of 20, 20 and 5. The first failing query ends the
		// method, and details already added to inv stay there.
		for (int start = 0; start < skus.size(); start += SKU_DETAILS_CHUNK) {
			// The subList is copied into an ArrayList because putStringArrayList takes an
			// ArrayList.
			ArrayList<String> chunk = new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_CHUNK, skus.size())));
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, chunk);
			Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);

			// A detail list counts as success even without a response code. Otherwise the code
			// decides, and a reply carrying neither is a bad response.
			if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
				int response = getResponseCodeFromBundle(skuDetails);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					logDebug("getSkuDetails() failed: " + getResponseDesc(response));
					return response;
				}
				Log.e(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
				return IABHELPER_BAD_RESPONSE;
			}

			ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
			for (String thisResponse : responseList) {
				// SkuDetails parses the JSON string, and a JSONException propagates to the caller.
				SkuDetails d = new SkuDetails(itemType, thisResponse);
				logDebug("Got sku details: " + d.getSku());
				inv.addSkuDetails(d);
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Consumes the purchase on a background thread; the listener is called on the thread that
	 * called this method. Subscriptions cannot be consumed.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		checkNotDisposed();
		checkSetupDone("consume");
		flagStartAsync("consume");
		// Created on the calling thread, so results are posted to that thread's Looper; a thread
		// without a Looper cannot call this method.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The blocking binder call runs on the worker thread, away from the caller.
					consume(purchase);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (IabException ex) {
					result = ex.getResult();
				}

				// Cleared on the worker before the callback is posted, so the listener may start
				// another async operation.
				flagEndAsync();
				final IabResult consumeResult = result;
				// A helper disposed meanwhile gets no callback; the check reflects the state at
				// posting time, not when the Runnable runs.
				if (!mDisposed && listener != null) {
					handler.post(new Runnable() {
						public void run() {
							listener.onConsumeFinished(purchase, consumeResult);
						}
					});
				}
			}
		}).start();
	}

	private void consume(Purchase itemInfo) throws IabException {
		// Subscriptions fail here with -1010 before any store call is made.
		if (!itemInfo.getItemType().equals(ITEM_TYPE_INAPP)) {
			throw new IabException(IABHELPER_INVALID_CONSUMPTION,
					"Items of type '" + itemInfo.getItemType() + "' can't be consumed.");
		}
		try {
			String token = itemInfo.getToken();
			String sku = itemInfo.getSku();
			// The store identifies the item to consume only by its purchase token, so a missing
			// one fails locally with -1007.
			if (token == null || token.equals("")) {
				Log.e(TAG, "Can't consume " + sku + ". No token.");
				throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
			}

			logDebug("Consuming sku: " + sku);
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("Error consuming sku " + sku + ". " + getResponseDesc(response));
				throw new IabException(response, "Error consuming sku " + sku);
			}
			logDebug("Successfully consumed sku: " + sku);
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + itemInfo.getSku(), e);
		}
	}

	/**
	 * Collects every owned item of the type, page by page; items whose signature does not verify
	 * are left out and reported as IABHELPER_VERIFICATION_FAILED.
	 */
	private int queryPurchases(Inventory inv, String itemType) throws JSONException, RemoteException {
		logDebug("Querying owned items, item type: " + itemType);
		boolean verificationFailed = false;
		// A null token asks the store for the first page.
		String continueToken = null;

		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);

			// The code is checked before the lists, so an error reply without lists reports the
			// store's code rather than -1002.
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logDebug("getPurchases() failed: " + getResponseDesc(response));
				return response;
			}
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				Log.e(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
				return IABHELPER_BAD_RESPONSE;
			}

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

			// Purchase data and signatures are paired by index.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// An unverified item is left out while the loop continues; the method still
				// returns -1003 at the end, which queryInventory turns into an IabException.
				if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					inv.addPurchase(new Purchase(itemType, purchaseData, signature));
				} else {
					Log.w(TAG, "Purchase signature verification **FAILED**. Not adding item.");
					verificationFailed = true;
				}
			}

			// getString yields null for an absent key, and TextUtils.isEmpty treats null and empty
			// alike, so either one ends the loop.
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the app's
	 * public key. Anything missing or malformed fails.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// A null or empty key, data or signature fails at once, before any key parsing.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			// The key must be a base64 X.509 SubjectPublicKeyInfo encoding, as X509EncodedKeySpec
			// requires.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact JSON string the store sent, so the data is verified
			// as received, not after re-serialising.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed.", e);
			return false;
		}
	}

	/** Clears the async flag, so a new purchase flow can start after one that never returned. */
	public void flagEndAsync() {
		// Calling this when nothing runs only resets the fields; consumeAsync calls it from its
		// worker thread.
		synchronized (mAsyncInProgressLock) {
			logDebug("Ending async operation: " + mAsyncOperation);
			mAsyncOperation = "";
			mAsyncInProgress = false;
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		synchronized (mAsyncInProgressLock) {
			if (mAsyncInProgress) {
				throw new IabAsyncInProgressException("Can't start async operation (" + operation
						+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
			}
			mAsyncOperation = operation;
			mAsyncInProgress = true;
			logDebug("Starting async operation: " + operation);
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			Log.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	// The store sends the response code as an Integer, some versions as a Long; none means OK.
	private int getResponseCodeFromBundle(Bundle b) {
		return responseCode(b.get(RESPONSE_CODE));
	}

	private int getResponseCodeFromIntent(Intent i) {
		return responseCode(i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE));
	}

	/**
	 * Integer 7 gives 7, Long 7L gives 7 by narrowing, and null gives 0. Any other type throws a
	 * RuntimeException, which propagates out of the calling operation.
	 */
	private int responseCode(Object o) {
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		Log.e(TAG, "Unexpected type for response code: " + o.getClass().getName());
		throw new RuntimeException("Unexpected type for response code: " + o.getClass().getName());
	}

	/** Names a store or helper response code, e.g. 1 as "1:User Canceled". */
	public static String getResponseDesc(int code) {
		// Each entry's position in its table must match the code it names.
		String[] storeMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
				+ "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

		// Helper codes map by their distance from -1000: -1003 gives index 3, "-1003:Purchase
		// signature verification failed". A code such as -1011 falls past the table and reads
		// "-1011:Unknown IAB Helper Error".
		if (code <= -1000) {
			int index = -1000 - code;
			if (index >= 0 && index < helperMsgs.length) return helperMsgs[index];
			return String.valueOf(code) + ":Unknown IAB Helper Error";
		} else if (code < 0 || code >= storeMsgs.length) {
			return String.valueOf(code) + ":Unknown";
		}
		return storeMsgs[code];
	}

	private void logDebug(String msg) {
		// Errors are logged unconditionally elsewhere; only these progress messages depend on
		// enableDebugLogging.
		if (mDebugLog) Log.d(TAG, msg);
	}
}
