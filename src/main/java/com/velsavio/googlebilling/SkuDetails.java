package com.velsavio.googlebilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them, with its price formatted for the user's
 * locale, in micros (1,000,000 micros to one unit) and its ISO 4217 currency code.
 */
public class SkuDetails
{
	private String mItemType;
	private String mSku;
	private String mType;
	private String mPrice;
	private long mPriceAmountMicros;
	private String mPriceCurrencyCode;
	private String mJson;

	/**
	 * @param itemType the type queried, kept when the details carry none
	 * @throws JSONException when the details are not a JSON object
	 */
	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException
	{
		mItemType = itemType;
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(mJson);
		mSku = o.optString("productId");
		mType = o.optString("type", itemType);
		mPrice = o.optString("price");
		mPriceAmountMicros = o.optLong("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getType()
	{
		return mType;
	}

	public String getPrice()
	{
		return mPrice;
	}

	public long getPriceAmountMicros()
	{
		return mPriceAmountMicros;
	}

	public String getPriceCurrencyCode()
	{
		return mPriceCurrencyCode;
	}

	public String toString()
	{
		return "SkuDetails(type:" + mItemType + "):" + mJson;
	}
}
