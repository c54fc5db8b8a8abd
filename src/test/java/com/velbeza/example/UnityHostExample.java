/*
 * Drives both plugins end to end from -D system properties on a Robolectric phone. It sets the
 * phone's device id, SIM serial and ANDROID_ID, prints the id DeviceIdGenerator makes, and stops
 * there unless -Dproducts is given. With products, it binds a PlayStoreService selling that
 * catalogue, initialises UnityPlugin, and buys -Dbuy and subscribes -Dsubscribe when they are
 * given. It then prints the currency code and destroys the plugin; purchase and idle are shared
 * with UnityPluginTest.
 */
package com.velbeza.example;

import static java.lang.System.getProperty;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayStoreService;
import com.unity3d.player.UnityPlayer;
import com.velbeza.googleplayplugin.PluginActivity;
import com.velbeza.googleplayplugin.UnityPlugin;
import com.velbeza.unitydeviceidplugin.DeviceIdGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// The start: does Unity's and the phone's part, under Robolectric, from the -D values it is given.
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId(getProperty("deviceId"));
		shadowOf(tm).setSimSerialNumber(getProperty("simSerial"));
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, getProperty("androidId"));
		DeviceIdGenerator.instance().init(1);
		System.out.println("getDeviceId: " + DeviceIdGenerator.instance().getDeviceId());

		String products = getProperty("products");
		if( products == null )
		{
			return;
		}
		// Robolectric answers every bindService call with this service, whatever the intent, so
		// the helper's bind reaches it.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), new PlayStoreService(activity, products));
		UnityPlugin plugin = UnityPlugin.Instance();
		// A missing -Dskus gives "".split(","), which is one empty string rather than an empty
		// array; a missing -Dkey gives an empty key.
		plugin.initWithOptions(getProperty("key", ""), true, getProperty("skus", "").split(","));
		idle();
		if( getProperty("buy") != null )
		{
			plugin.PurchaseItem(getProperty("buy"), "payload");
			purchase(activity);
		}
		if( getProperty("subscribe") != null )
		{
			plugin.SubscriptionItem(getProperty("subscribe"), "payload");
			purchase(activity);
		}
		System.out.println("GetCurrencyCode: " + plugin.GetCurrencyCode());
		plugin.onDestroy();
	}

	// Android's part: Unity's activity starts PluginActivity, which starts the store's screen for a result.
	public static PluginActivity purchase( Activity unity )
	{
		idle();
		PluginActivity plugin = Robolectric.buildActivity(PluginActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
		// Null when PluginActivity launched nothing, as when getBuyIntent refused the SKU; then no
		// result is delivered.
		ShadowActivity.IntentForResult buy = shadowOf(plugin).getNextStartedActivityForResult();
		if( buy != null )
		{
			Activity screen = Robolectric.buildActivity(PlayStoreService.PurchaseScreen.class, buy.intent).setup().get();
			shadowOf(plugin).receiveResult(buy.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
		// Lets work posted while the result was handled run before isFinishing is read.
		idle();
		System.out.println("PluginActivity finished: " + plugin.isFinishing());
		return plugin;
	}

	public static void idle()
	{
		// Runs every task that is due on the main looper, such as the helper's posted queries and
		// consumes.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
