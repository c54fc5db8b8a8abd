/*
 * Walks one DeviceIdGenerator through its fallbacks by changing the Robolectric phone between
 * calls. Before init it should give null, and with a device id a UUID made from the hash codes of
 * ANDROID_ID and the device id. Without a device id it should use ANDROID_ID and the SIM serial,
 * and with neither, the Installation id, the same on a repeat call.
 */
package com.velbeza.unitydeviceidplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdGeneratorTest
{
	@Test
	public void deviceIdFallsBackFromDeviceIdToSimSerialToInstallationId()
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		DeviceIdGenerator generator = DeviceIdGenerator.instance();
		assertNull(generator.getDeviceId());
		generator.init(1);

		TelephonyManager tm = activity.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("35000");
		shadowOf(tm).setSimSerialNumber("89001");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		// The cast applies before the shift, so the device id's hash fills the high 32 bits and
		// the low 32 are zero.
		assertEquals(new UUID("a1b2".hashCode(), (long) "35000".hashCode() << 32).toString(), generator.getDeviceId());

		shadowOf(tm).setDeviceId(null);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals(new UUID("9774d56d682e549c".hashCode(), "89001".hashCode()).toString(), generator.getDeviceId());

		shadowOf(tm).setSimSerialNumber(null);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		String id = generator.getDeviceId();
		assertEquals(Installation.id(activity), id);
		assertEquals(id, generator.getDeviceId());
	}
}
