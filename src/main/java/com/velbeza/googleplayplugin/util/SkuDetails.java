/*
 * Parses SKU-details JSON once and throws JSONException if it is malformed; each getter reads one
 * named field and gives an empty string when that field is absent.
 */
package com.velbeza.googleplayplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	private final JSONObject mJson;

	public SkuDetails( String json ) throws JSONException
	{
		mJson = new JSONObject(json);
	}

	public String getSku()
	{
		return mJson.optString("productId");
	}

	public String getPrice()
	{
		return mJson.optString("price");
	}

	public String getPriceCurrencyCode()
	{
		return mJson.optString("price_currency_code");
	}
}
