/*
 * Passes every broadcast it gets to its one listener and ignores the intent, so the caller must
 * register it for ACTION and supply a non-null listener.
 */
package com.velbeza.googleplayplugin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hears the store's broadcast that the purchases have changed.
public class IabBroadcastReceiver extends BroadcastReceiver
{
	public interface IabBroadcastListener
	{
		void receivedBroadcast();
	}

	public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver( IabBroadcastListener listener )
	{
		mListener = listener;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		mListener.receivedBroadcast();
	}
}
