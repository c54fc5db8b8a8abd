/*
 * Hosts one purchase for the plugin: onCreate, only when UnityPlugin.sendRequest is set, clears
 * the flag and has UnityPlugin's helper launch the purchase from this activity. It uses the launch
 * intent's sku, inapp and developerPayload extras, and the result goes back through
 * onActivityResult to UnityPlugin.
 */
package com.velbeza.googleplayplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.velbeza.googleplayplugin.util.IabHelper;

// Runs one purchase flow with no layout; closes on ACTION_FINISH.
public class PluginActivity extends Activity
{
	private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			finish();
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		registerReceiver(mFinishReceiver, new IntentFilter("com.velbeza.googleplayplugin.ACTION_FINISH"));
		// The flag is cleared before launching, so a later onCreate, such as after re-creation,
		// starts no second purchase.
		if( UnityPlugin.sendRequest )
		{
			UnityPlugin.sendRequest = false;
			Intent i = getIntent();
			UnityPlugin.Instance().getHelper().launchPurchaseFlow(this, i.getStringExtra("sku"), i.getBooleanExtra("inapp", true) ? IabHelper.ITEM_TYPE_INAPP : IabHelper.ITEM_TYPE_SUBS, UnityPlugin.RC_REQUEST, UnityPlugin.Instance().mPurchaseFinishedListener, i.getStringExtra("developerPayload"));
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		UnityPlugin.Instance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with the registration in onCreate, which would otherwise stay behind after the
		// activity is gone.
		unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}
}
