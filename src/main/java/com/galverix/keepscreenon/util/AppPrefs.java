/*
 * Reads settings from SettingsStore and writes them both to a private SharedPreferences file and
 * to SettingsStore, copying each value read or synced into a static map shared by every instance.
 * The getters never read SharedPreferences or the map; they pass the default to SettingsStore as a
 * string and convert the answer. The save methods always write to both stores and refresh the map.
 * The put methods always commit to SharedPreferences but reach SettingsStore and the map only when
 * removePrevious is true.
 */
package com.galverix.keepscreenon.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galverix.keepscreenon.provider.SettingsStore;

import java.util.HashMap;
import java.util.HashSet;

public class AppPrefs {
	public SharedPreferences preferences;
	private Context context;
	
	/**
	 * Static, so all AppPrefs instances share it; values are Integer, Boolean, String or HashSet
	 * depending on which method stored the key.
	 */
	public static HashMap<String, Object> cache = new HashMap<String, Object>();
	
	/**
	 * If getSharedPreferences throws, the exception is logged and swallowed, and preferences stays
	 * null.
	 */
	public AppPrefs(Context context, String prefsName) {
		try{
			this.context = context;
			preferences = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		} catch(Exception ex){
			ex.printStackTrace();
			Logger.logError(ex.getMessage());
		}
	}
	
	public int getInt(String key, int defaultValue){
		String value = String.valueOf(defaultValue);
		// parseInt throws NumberFormatException when the stored string is not a plain integer, for
		// example after another type was saved under the same key.
		int intValue = Integer.parseInt(SettingsStore.getSetting(this.context, key, value));
		cache.put(key, intValue);
		return intValue;
	}
	
	public Boolean getBoolean(String key, boolean defaultValue){
		String value = String.valueOf(defaultValue);
		// Only the exact lowercase string "true" gives true; "TRUE", "1" or any other text gives
		// false.
		boolean boolValue = SettingsStore.getSetting(this.context, key, value).equals("true");
		cache.put(key, boolValue);
		Logger.logDebug("set cached: "+key+"="+boolValue+"----" + cache.size());
		return boolValue;
	}
	
	public String getString(String key, String defaultValue){
		String value = SettingsStore.getSetting(this.context, key, defaultValue);
		Logger.logDebug("set cached: "+key+"="+value);
		cache.put(key, value);
		return value;
	}
	
	/**
	 * commit() writes synchronously before the optional SettingsStore and map update, so with
	 * removePrevious false a later getInt still returns the old SettingsStore value.
	 */
	public void putInt(String key, int value, boolean removePrevious){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(key, value);
		edit.commit();
		if (removePrevious) {
			SettingsStore.saveSetting(context, key, String.valueOf(value));
			cache.remove(key);
			cache.put(key, value);
		}
	}
	
	public void putString(String key, String value, boolean removePrevious){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
		edit.commit();
		if (removePrevious) {
			SettingsStore.saveSetting(context, key, value);
			cache.remove(key);
			cache.put(key, value);
		}
	}
	
	public void putStringSet(String key, HashSet<String> value, boolean removePrevious){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putStringSet(key, value);
		edit.commit();
		if (removePrevious) {
			// SettingsStore gets the set's toString() form, such as "[on_ac, on_usb]", and an
			// empty set gives "[]", the form that PowerState.shouldKeepScreenOn compares and
			// searches.
			SettingsStore.saveSetting(context, key, value.toString());
			cache.remove(key);
			cache.put(key, value);
		}
	}
	
	public void putBoolean(String key, boolean value, boolean removePrevious){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(key, value);
		edit.commit();
		if (removePrevious) {
			SettingsStore.saveSetting(context, key, String.valueOf(value));
			cache.remove(key);
			cache.put(key, value);
		}
	}
	
	/**
	 * Behaves like putInt with removePrevious true.
	 */
	public void saveInt(String key, int value){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putInt(key, value);
		edit.commit();
		
		SettingsStore.saveSetting(context, key, String.valueOf(value));
		cache.remove(key);
		cache.put(key, value);
		
	}
	
	public void saveString(String key, String value){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(key, value);
		edit.commit();
		
		SettingsStore.saveSetting(context, key, value);
		cache.remove(key);
		cache.put(key, value);
	}
	
	public void saveBoolean(String key, boolean value){
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(key, value);
		edit.commit();
		
		SettingsStore.saveSetting(context, key, String.valueOf(value));
		cache.remove(key);
		cache.put(key, value);
	}
}
