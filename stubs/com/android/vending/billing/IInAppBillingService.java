// Stand-in for Google Play's in-app billing service interface, API version 3: the members IabHelper calls.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported( int apiVersion, String packageName, String type );

	Bundle getSkuDetails( int apiVersion, String packageName, String type, Bundle skusBundle );

	Bundle getBuyIntent( int apiVersion, String packageName, String sku, String type, String developerPayload );

	Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken );

	int consumePurchase( int apiVersion, String packageName, String purchaseToken );

	abstract class Stub extends Binder implements IInAppBillingService
	{
		public static IInAppBillingService asInterface( IBinder binder )
		{
			// Casts directly, unlike generated AIDL code, which wraps a remote binder in a proxy.
			return (IInAppBillingService) binder;
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
