package com.zalsatix.billing.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, parsed from the store's INAPP_PURCHASE_DATA; the original JSON and its signature
 * are kept so the server can verify them again.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	String getItemType() { return mItemType; }
	String getSku() { return mSku; }
	String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
