/*
 * Wraps system screen-timeout access and small helpers for formatting and package checks.
 * setSystemTimeout and rollbackSystemTimeout form a pair linked by the
 * NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING flag and the SYSTEM_TIMEOUT value in AppPrefs. The first
 * call records the user's timeout before overwriting it, and rollback restores it and clears the
 * flag. On Android M and later, both do nothing without the write-settings permission.
 * formatSeconds splits a total into hours, minutes and seconds, and formatDuration then turns
 * those into text.
 */
package com.galverix.keepscreenon.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.galverix.keepscreenon.R;

public class SystemSettings {
	public static int getSystemTimeout(Context context){
		// Returns 30000 when the setting is absent.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
	}
	
	/**
	 * Exactly one nonzero unit gives a number plus a localized unit word. Mixed units give
	 * zero-padded HH:MM:SS: for example, 1 h 30 min 0 s gives "01:30:00". All zeros give an empty
	 * string after trim.
	 */
	public static String formatDuration(Context context, int hours, int minutes, int seconds){
		String label = " ";
		if (minutes == 0 && seconds == 0) {
			if (hours == 1)
				label = hours  + context.getResources().getString(R.string.hour);
			else if (hours > 1)
				label = hours  + context.getResources().getString(R.string.hours);
		} else {
			if (hours == 0 && seconds == 0){
				if (minutes == 1)
					label = " "+ minutes  + context.getResources().getString(R.string.minute);
				else if (minutes > 1)
					label = " "+minutes  + context.getResources().getString(R.string.minutes);
			} else if (hours == 0 && minutes == 0){
				if (seconds == 1)
					label = " "+ seconds  + context.getResources().getString(R.string.second);
				else if (seconds > 1)
					label = " "+seconds  + context.getResources().getString(R.string.seconds);
			} else {
				label = String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
			}
		}
		
		return label.trim();
	}
	
	@SuppressLint("NewApi")
	public static void setSystemTimeout(Context context, int wantedTimeout) {
		try{
			AppPrefs appPrefs = new AppPrefs(context, "KEEP_SCREEN_ON");
			boolean canSetTimeout = true;
			
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
				canSetTimeout = Settings.System.canWrite(context);
			
			if (canSetTimeout) {
				boolean needRollbackSystemTimeoutSetting = appPrefs.getBoolean("NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING", false);
				boolean onBatteryLowSetting = appPrefs.getBoolean("KEY_ON_BATTERY_LOW", false);
				boolean batteryLower = appPrefs.getBoolean("battery_low", false);
				boolean shouldKeepScreenOn = PowerState.shouldKeepScreenOn(context);
				
				// Nothing changes when the low-battery option and the low-battery flag are both
				// set, or when the charge-source setting does not allow keeping the screen on.
				if ((onBatteryLowSetting && batteryLower) || !shouldKeepScreenOn) 
					return;
				
				// The current timeout is saved only when no rollback is pending. Repeated calls
				// therefore keep the user's first value instead of recording this class's own
				// timeout.
				if (!needRollbackSystemTimeoutSetting){
					// If the setting is missing, the wanted value is saved as the value to
					// restore.
					int currentTimeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, wantedTimeout);
					appPrefs.saveInt("SYSTEM_TIMEOUT", currentTimeout);
					Logger.logDebug("Current system timeout: " +currentTimeout);
				}
				
				Logger.logDebug("set system timeout to: "+wantedTimeout);
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, wantedTimeout);
			
				// The flag is set only after putInt succeeds; if the write throws, the catch skips
				// this step.
				appPrefs.saveBoolean("NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING", true);
				
				Logger.logDebug("set : NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING to true");
			} 
		} catch (Exception e){
			Logger.logError("setSystemTimeout exception: " + e.getMessage());
		}
 	}
	
	public static void sendKeepAliveAction(Context context, String action){
		Intent intent = new Intent("com.galverix.keepalive");
		intent.putExtra("action", action);
		context.sendBroadcast(intent);
	}
	
	public static boolean isAccessibilityServiceEnabled(Context context, Class<?> accessibilityService) {
	    // Builds the package/canonical-class form that is compared, case-insensitively, against
	    // each colon-separated entry below.
	    String expectedComponentName = context.getApplicationContext().getPackageName() + "/" + accessibilityService.getCanonicalName();

	    int accessibilityEnabled = 0;
		try {
			// Without a default, getInt throws when the setting is absent, and the catch leaves 0,
			// meaning disabled.
			accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Exception e) {
			// Treated as disabled
		}

	    TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

	    if (accessibilityEnabled == 1) {
	        String enabledServicesSetting = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
	        if (enabledServicesSetting != null) {
	        	colonSplitter.setString(enabledServicesSetting);

	        	while (colonSplitter.hasNext()) {
	        		String componentNameString = colonSplitter.next();
	        		if (componentNameString.equalsIgnoreCase(expectedComponentName)) {
	        			return true;
	        		}
	        	}
	        }
	    }

	    return false;
	}
	
	public static boolean isNotGlancePackage(String packageName){
		// The prefix test ignores case; a null name throws NullPointerException.
		return !packageName.toLowerCase().startsWith("com.galverix.glance");
	}
	
	public static String formatSeconds(Context context, int seconds) {
		// Worked example: 3725 gives 1 hour, 2 minutes and 5 seconds, so the result is "01:02:05";
		// 120 gives only 2 minutes, so the result is a single number and unit.
		int hours = seconds / 3600;
		int minutes = (seconds - hours * 3600) / 60;
		int secs = seconds - hours * 3600 - minutes * 60;

		return formatDuration(context, hours, minutes, secs);
	}
	
	@SuppressLint("NewApi")
	public static void rollbackSystemTimeout(Context context){
		try{
			AppPrefs appPrefs = new AppPrefs(context, "KEEP_SCREEN_ON");
			boolean canSetTimeout = true;
			
			if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M )
				canSetTimeout = Settings.System.canWrite(context);
			
			if (canSetTimeout) {
				boolean needRollbackSystemTimeoutSetting = appPrefs.getBoolean("NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING", false);

				// Without the flag, the stored value is never applied, so the user's timeout is
				// not overwritten by a stale or default value.
				if (needRollbackSystemTimeoutSetting){
					// Falls back to 30000, the same default getSystemTimeout uses, if no timeout
					// was ever saved.
					int systemTimeOut = appPrefs.getInt("SYSTEM_TIMEOUT", 30000);
					
					Logger.logDebug("rollback system timeout to: "+systemTimeOut);
					Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, systemTimeOut);
					Logger.logDebug("set : NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING to false");
					// The flag is cleared only after the restore succeeds, so a write that throws
					// leaves the rollback pending for the next call.
					appPrefs.saveBoolean("NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING", false);
				}
			} 
		} catch (Exception e){
			Logger.logError("setSystemTimeout exception: " + e.getMessage());
		}
	}
	
	public static void openMarketPage(Context context, String packageName){
		try {
			// If no app handles the market: URI, startActivity throws, and the catch only logs it.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName)));
		} catch (Exception e) {
			Logger.logError(e.getMessage());
		}
	}
}
