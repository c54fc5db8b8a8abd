/*
 * Keeps one purchase's item type, raw JSON and signature exactly as given, and parses the JSON
 * once in the constructor, which throws JSONException if the JSON is malformed. The getters read
 * fields by name with opt calls, so an absent field gives an empty string, or 0 for purchaseState,
 * rather than an exception.
 */
package com.velbeza.googleplayplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final JSONObject mJson;

	public Purchase( String itemType, String jsonPurchaseInfo, String signature ) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getItemType()
	{
		return mItemType;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public String getSku()
	{
		return mJson.optString("productId");
	}

	public int getPurchaseState()
	{
		return mJson.optInt("purchaseState");
	}

	public String getDeveloperPayload()
	{
		return mJson.optString("developerPayload");
	}

	public String getToken()
	{
		return mJson.optString("purchaseToken");
	}
}
