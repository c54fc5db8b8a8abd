/*
 * Looks up SKU details and owned purchases by SKU, giving null for an unknown one; IabHelper fills
 * the package-private maps directly.
 */
package com.velbeza.googleplayplugin.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails( String sku )
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase( String sku )
	{
		return mPurchaseMap.get(sku);
	}
}
