package com.velsavio.googlebilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its signed JSON data and the signature.
 */
public class Purchase
{
	private String mItemType;
	private String mOrderId;
	private String mSku;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;

	/**
	 * @param itemType "inapp" or "subs"
	 * @throws JSONException when the data is not a JSON object
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		// 0 purchased, 1 canceled, 2 refunded
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getItemType()
	{
		return mItemType;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public String toString()
	{
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
