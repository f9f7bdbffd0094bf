package com.galverix.keepscreenon.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Decides from the current battery broadcast whether the user's charge-source setting allows
 * keeping the screen on.
 */
public class PowerState {
    
    // Returns the plug type while charging or full, otherwise 3
    public static int getChargePlugType(Context context) {
    	
    	// Passing a null receiver only returns the last sticky battery intent and registers
    	// nothing.
    	Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
    	
    	// 3 matches none of the three plug constants tested below, so it can never satisfy a plug
    	// check in shouldKeepScreenOn.
    	int plugged = 3;
    	if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL){
    		plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    		if (plugged!= BatteryManager.BATTERY_PLUGGED_AC && plugged != BatteryManager.BATTERY_PLUGGED_USB 
    				&& plugged != BatteryManager.BATTERY_PLUGGED_WIRELESS){
    			plugged = 3;
    		} 
    	} 
    	
    	return plugged;
    }
    
    
    public static boolean shouldKeepScreenOn(Context context){
    	AppPrefs appPrefs = new AppPrefs(context, "KEEP_SCREEN_ON");
    	int chargePlugType = PowerState.getChargePlugType(context);
    	String onlyOnChargeSetting = appPrefs.getString("only_on_charge", "[]");
    	
    	// "[]" means no charge source was chosen, which allows keeping the screen on at all times.
    	// Otherwise the plug type must match and its name must appear in the stored text. For
    	// example, "[on_usb]" on USB gives true, but on AC or on battery it gives false.
    	if (onlyOnChargeSetting.equals("[]") || 
    			((chargePlugType == BatteryManager.BATTERY_PLUGGED_AC) && onlyOnChargeSetting.contains("on_ac"))
    			|| ((chargePlugType == BatteryManager.BATTERY_PLUGGED_USB) && onlyOnChargeSetting.contains("on_usb"))
    			|| (chargePlugType == BatteryManager.BATTERY_PLUGGED_WIRELESS) && onlyOnChargeSetting.contains("on_wireless")){
    		return true;
    	}
    	
    	return false;
    }
}
