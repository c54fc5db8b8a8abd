// Stand-in for the Play Store's billing service: sells the catalogue it is given, and nobody pays.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class PlayStoreService extends IInAppBillingService.Stub
{
	private final Context mContext;
	private final String[] mCatalogue;

	// catalogue: "sku:type:price:currency,..."
	public PlayStoreService( Context context, String catalogue )
	{
		mContext = context;
		mCatalogue = catalogue.split(",");
	}

	public int isBillingSupported( int apiVersion, String packageName, String type )
	{
		// Always 0; the real service answers 3 where billing is unavailable.
		return 0;
	}

	public Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle )
	{
		ArrayList<String> details = new ArrayList<String>();
		for( String entry : mCatalogue )
		{
			String[] item = entry.split(":");
			if( item[1].equals(type) && skusBundle.getStringArrayList("ITEM_ID_LIST").contains(item[0]) )
			{
				details.add("{\"productId\":\"" + item[0] + "\",\"price\":\"" + item[2] + "\",\"price_currency_code\":\"" + item[3] + "\"}");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload )
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 4);
		for( String entry : mCatalogue )
		{
			if( entry.startsWith(sku + ":") )
			{
				bundle.putInt("RESPONSE_CODE", 0);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent(mContext, PurchaseScreen.class), PendingIntent.FLAG_IMMUTABLE));
			}
		}
		return bundle;
	}

	public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		// Always empty; the real service lists what the user owns.
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	public int consumePurchase( int apiVersion, String packageName, String purchaseToken )
	{
		// Always 8; the real service consumes an owned item and answers 0.
		return 8;
	}

	// The purchase screen: nobody pays, so it closes as canceled by the user.
	public static class PurchaseScreen extends Activity
	{
		@Override
		protected void onCreate( Bundle savedInstanceState )
		{
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			finish();
		}
	}
}
