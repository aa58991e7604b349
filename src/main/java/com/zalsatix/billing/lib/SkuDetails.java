package com.zalsatix.billing.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product as the store describes it, parsed from one entry of its DETAILS_LIST.
 */
public class SkuDetails {
	private final String mItemType;
	private final String mSku;
	private final String mPrice;
	private final long mPriceAmountMicros;
	private final String mPriceCurrencyCode;
	private final String mTitle;
	private final String mDescription;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mItemType = itemType;
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() { return mSku; }
	/** "inapp" or "subs". */
	public String getType() { return mItemType; }
	public String getPrice() { return mPrice; }
	public long getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
