/*
 * Builds a device identifier string for a Unity Android player from the telephony device id, the
 * SIM serial and the secure Android ID. A lazily created singleton must get init once, which
 * captures the current Unity activity and debug flag; getDeviceId returns null before that.
 */
package com.velbeza.unitydeviceidplugin;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

public class DeviceIdGenerator {

	static final String TAG = "DeviceIdGenerator";
	
	private static DeviceIdGenerator _instance;
	
	private Activity _unityPlayerActivity;
	
	private boolean _isInited;
	
	private boolean _debugMode;
	
	private DeviceIdGenerator() {}
	
	public static DeviceIdGenerator instance()
	{
		if( _instance == null )
		{
			synchronized( DeviceIdGenerator.class )
			{
				if( _instance == null )
				{
					_instance = new DeviceIdGenerator();
				}  
	        }
		}
		
		return _instance;
	}
	
	public void init( int debugModeInt ) 
	{
		if( !_isInited )
		{
			// Only the first call sets state; later calls keep the first activity and debug flag
			// but still log.
			_isInited = true;
			
			_unityPlayerActivity = UnityPlayer.currentActivity;
			
			_debugMode = ( debugModeInt == 1 );
		}
		
		logMsg("init: " + debugModeInt);
	}
	
	public String getDeviceId() 
	{
		if( !_isInited )
		{
			return null;
		}
		
		logMsg("---getDeviceId---");

		final TelephonyManager tm = (TelephonyManager) _unityPlayerActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
  
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the text "null", which the check below
		// relies on.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
	
		androidId = "" + android.provider.Settings.Secure.getString(_unityPlayerActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		logMsg( tmDevice + " " + tmSerial + " " + androidId);
		 
		UUID deviceUuid;
		
		// No device id and an unusable Android ID: use the SIM serial, else a per-installation id
		if( tm.getDeviceId() == null && ("".equals(androidId) || "null".equals(androidId) || "9774d56d682e549c".equals(androidId) ) )
		{
	        if( tm.getSimSerialNumber() != null )
	        {
	            deviceUuid = new UUID(androidId.hashCode(), tmSerial.hashCode());
	        }
	        else
	        {
	        	return Installation.id(_unityPlayerActivity.getBaseContext() );
	        }
		}
		else
		{
			// The device id hash fills the upper 32 bits of the low half, so a hash of 1 gives
			// 0x0000000100000000.
			deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32 ));
		}
		
		return deviceUuid.toString();
	}
	
	void logMsg( String msg )
	{
		if( _debugMode )
		{
			Log.i(TAG, msg );
		}
	}
}
