/*
 * Wraps the Play Store billing service at API version 3. startSetup binds to it and reports
 * whether in-app billing is supported, and the service is then held in mService until dispose or a
 * disconnect clears it. A purchase takes two calls on the same helper: launchPurchaseFlow records
 * the request code, item type and listener and starts the store's screen, and the caller must pass
 * the activity result to handleActivityResult, which verifies the signature and calls that
 * listener. Queries and consumes are posted to the main looper and answer there, and every result
 * goes through logDebug.
 */
package com.velbeza.googleplayplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class IabHelper
{
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished( IabResult result );
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished( IabResult result, Inventory inventory );
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished( IabResult result, Purchase purchase );
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished( Purchase purchase, IabResult result );
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished( List<Purchase> purchases, List<IabResult> results );
	}

	private final Context mContext;
	private final String mBase64Key;
	private final String mPackage;
	/**
	 * Tied to the main looper, so work the async methods post, service calls and listener
	 * callbacks included, runs on the main thread once that looper reaches it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * Null until onServiceConnected and again after dispose or a disconnect; while it is null,
	 * purchase, query and consume calls fall into their catch blocks and report 6.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper( Context ctx, String base64PublicKey )
	{
		mContext = ctx.getApplicationContext();
		mBase64Key = base64PublicKey;
		mPackage = ctx.getPackageName();
	}

	public void enableDebugLogging( boolean enable )
	{
		mDebugLog = enable;
	}

	public void startSetup( final OnIabSetupFinishedListener listener )
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected( ComponentName name, IBinder service )
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				// 6 stands if the service call throws; otherwise the service's own code is passed
				// on, and IabResult counts only 0 as success.
				IabResult result = new IabResult(6, "Setup failed");
				try
				{
					result = new IabResult(mService.isBillingSupported(3, mPackage, ITEM_TYPE_INAPP), "Setup");
				}
				catch( Exception e )
				{
				}
				listener.onIabSetupFinished(logDebug(result));
			}

			public void onServiceDisconnected( ComponentName name )
			{
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// On a failed bind the connection is dropped, so dispose won't try to unbind it, and the
		// listener hears 3 at once, inside startSetup, not later from the connection.
		if( !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE) )
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	public void dispose()
	{
		if( mServiceConn != null )
		{
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
	}

	public void launchPurchaseFlow( Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData )
	{
		try
		{
			Bundle buyIntent = mService.getBuyIntent(3, mPackage, sku, itemType, extraData);
			int response = buyIntent.getInt("RESPONSE_CODE");
			// A refused buy intent goes straight to the listener with a null purchase and leaves
			// the stored request state alone; PlayStoreService, for one, answers 4 for an SKU
			// outside its catalogue.
			if( response != 0 )
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			mRequestCode = requestCode;
			mPurchasingItemType = itemType;
			mPurchaseListener = listener;
			// The result arrives in act's onActivityResult, which must pass it to
			// handleActivityResult; the fields stored just above are what that call matches
			// against.
			act.startIntentSenderForResult(((PendingIntent) buyIntent.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch( Exception e )
		{
			listener.onIabPurchaseFinished(new IabResult(6, e.toString()), null);
		}
	}

	public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode != mRequestCode )
		{
			return false;
		}
		// No data counts as 1 and a missing RESPONSE_CODE as 0. Example: a screen that cancels
		// with code 1 makes the listener get 1, 'Purchase failed' and a null purchase.
		int response = data == null ? 1 : data.getIntExtra("RESPONSE_CODE", 0);
		IabResult result = new IabResult(response, "Purchase failed");
		Purchase purchase = null;
		if( resultCode == Activity.RESULT_OK && response == 0 )
		{
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try
			{
				purchase = new Purchase(mPurchasingItemType, json, signature);
			}
			catch( JSONException e )
			{
			}
			// The code rests on the signature alone: 0 if it verifies, else 6, both with the
			// message 'Purchase verified'; unparseable JSON only leaves the purchase null.
			result = new IabResult(verify(json, signature) ? 0 : 6, "Purchase verified");
		}
		mPurchaseListener.onIabPurchaseFinished(logDebug(result), purchase);
		return true;
	}

	public void queryInventoryAsync( QueryInventoryFinishedListener listener )
	{
		queryInventoryAsync(null, listener);
	}

	public void queryInventoryAsync( final List<String> moreSkus, final QueryInventoryFinishedListener listener )
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Runs later on the main thread, so the call returns first; the listener always
				// gets the Inventory, holding whatever was added before any failure.
				Inventory inv = new Inventory();
				IabResult result = new IabResult(0, "Inventory");
				try
				{
					for( String itemType : new String[] { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS } )
					{
						Bundle owned = mService.getPurchases(3, mPackage, itemType, null);
						int response = owned.getInt("RESPONSE_CODE");
						// Details are asked for only after getPurchases answered 0 and SKUs were
						// given; their response then replaces the purchases response in the check
						// below.
						if( response == 0 && moreSkus != null )
						{
							Bundle query = new Bundle();
							query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
							Bundle details = mService.getSkuDetails(3, mPackage, itemType, query);
							response = details.getInt("RESPONSE_CODE");
							for( String json : details.getStringArrayList("DETAILS_LIST") )
							{
								SkuDetails d = new SkuDetails(json);
								inv.mSkuMap.put(d.getSku(), d);
							}
						}
						// Example: getPurchases answers 6 for in-app, so no details are asked for,
						// the result becomes 6 with an empty inventory, and subscriptions are
						// never queried.
						if( response != 0 )
						{
							result = new IabResult(response, "Inventory");
							break;
						}
						List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are walked in step by index; a purchase failing verify is
						// left out without failing the query, and a later purchase for the same
						// SKU replaces the earlier one.
						for( int i = 0; i < data.size(); i++ )
						{
							if( verify(data.get(i), signatures.get(i)) )
							{
								Purchase p = new Purchase(itemType, data.get(i), signatures.get(i));
								inv.mPurchaseMap.put(p.getSku(), p);
							}
						}
					}
				}
				catch( Exception e )
				{
					result = new IabResult(6, e.toString());
				}
				listener.onQueryInventoryFinished(logDebug(result), inv);
			}
		});
	}

	public void consumeAsync( Purchase purchase, final OnConsumeFinishedListener listener )
	{
		consumeAsync(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener()
		{
			public void onConsumeMultiFinished( List<Purchase> purchases, List<IabResult> results )
			{
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	public void consumeAsync( final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener )
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed in order, one call each; a call that throws records 6 and
				// the loop goes on, so results line up one for one with purchases.
				for( Purchase p : purchases )
				{
					IabResult result = new IabResult(6, "Consume failed");
					try
					{
						result = new IabResult(mService.consumePurchase(3, mPackage, p.getToken()), "Consume " + p.getSku());
					}
					catch( Exception e )
					{
					}
					results.add(logDebug(result));
				}
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	// The store signs the purchase JSON with SHA1withRSA; the key is Base64 X.509.
	boolean verify( String json, String signature )
	{
		try
		{
			// The key and Signature are built anew on each call; any failure, such as a null or
			// non-Base64 signature, an unusable key or a mismatch, gives false instead of an
			// exception.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64Key, Base64.DEFAULT))));
			sig.update(json.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch( Exception e )
		{
			return false;
		}
	}

	IabResult logDebug( IabResult result )
	{
		if( mDebugLog )
		{
			Log.d("IabHelper", result.getMessage() + ": " + result.getResponse());
		}
		return result;
	}
}
