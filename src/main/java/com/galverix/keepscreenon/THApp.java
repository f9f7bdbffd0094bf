/*
 * Copies settings in both directions between the KEEP_SCREEN_ON preferences and SettingsStore.
 * syncProviderSettings reads the store's string values and writes each one into preferences, with
 * a type guessed from its text. syncSharedPrefs writes each preference's toString form back into
 * the store, except keys listed in the static ignoredKeys, which onCreate fills. Both methods lock
 * on the application object, so the two copies never overlap on one instance.
 */
package com.galverix.keepscreenon;

import android.app.Application;

import com.galverix.keepscreenon.provider.SettingsStore;
import com.galverix.keepscreenon.util.AppPrefs;
import com.galverix.keepscreenon.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class THApp extends Application {

    public static List<String> ignoredKeys = new ArrayList<String>();

    private AppPrefs prefs;

    /**
     * Accepts only what Integer.parseInt accepts: "12" passes, while "12.5", " 12" and
     * out-of-range values such as "3000000000" fail and end up stored as strings.
     */
    private boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Type checks run in a fixed order (boolean text, then int, then bracketed list, then plain
     * string), so "true" becomes a boolean, "5" an int and "abc" a string.
     */
    public void syncProviderSettings() {
        synchronized (THApp.this) {
            try {
                Logger.logError("syncProvider begin");
                HashMap<String, String> allSettings = SettingsStore.loadSettings(this.getApplicationContext());
                AppPrefs prefs = new AppPrefs(this.getApplicationContext(), "KEEP_SCREEN_ON");

                if (allSettings != null) {
                    for (String key : allSettings.keySet()) {
                        String s = allSettings.get(key);
                        Logger.logError("syncProvider: " + key + "-" + s);
                        // A failure on one key is logged, and the loop goes on with the next key.
                        try {
                            // The list preferences sleep_time and inpocket_time are always stored
                            // as strings, even when they are numeric.
                            if (key.equals("sleep_time") || key.equals("inpocket_time")) {
                                prefs.putString(key, s, false);
                            } else {
                                if (s != null && (s.equals("true") || s.equals("false"))) {
                                    prefs.putBoolean(key, Boolean.parseBoolean(s), false);
                                } else if (s != null && isInteger(s)) {
                                    prefs.putInt(key, Integer.parseInt(s), false);
                                } else if (s != null && s.trim().startsWith("[") && s.endsWith("]")) {
                                    if (s.trim().length() > 2) {
                                        HashSet<String> set = new HashSet<String>();
                                        String[] items = s.trim().substring(1, s.trim().length() - 1).split(",");
                                        for (int i = 0; i < items.length; i++) {
                                            set.add(items[i].trim());
                                        }
                                        prefs.putStringSet(key, set, false);
                                    }
                                    continue;
                                } else {
                                    prefs.putString(key, s, false);
                                }
                            }
                        } catch (Exception e) {
                            Logger.logError("syncProvider inner exception: " + e.getMessage());
                        }
                    }
                } else {
                    Logger.logError("syncProvider:can not get all setting");
                }
            } catch (Exception e2) {
                Logger.logError("syncProvider exception: " + e2.getMessage());
            }
        }
    }

    /**
     * Booleans turn into "true"/"false" and string sets print as "[a, b]", the forms
     * syncProviderSettings parses back. Each call also replaces the prefs field with a new
     * AppPrefs.
     */
    public void syncSharedPrefs() {
        synchronized (this) {
            try {
                prefs = new AppPrefs(this.getApplicationContext(), "KEEP_SCREEN_ON");
                for (Map.Entry<String, ?> prefEntry : prefs.preferences.getAll().entrySet()) {
                    // Ignored keys stay in local preferences only and are never sent to the store.
                    if (!ignoredKeys.contains(prefEntry.getKey().toString()))
                        SettingsStore.saveSetting(this.getApplicationContext(), prefEntry.getKey().toString(), prefEntry.getValue().toString());
                }
            } catch (Exception e3) {
                Logger.logError("syncSharedPref: " + e3.getMessage());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new AppPrefs(this.getApplicationContext(), "KEEP_SCREEN_ON");
        // Keeps both system timeout entries out of the store during syncSharedPrefs.
        ignoredKeys.add("NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING");
        ignoredKeys.add("SYSTEM_TIMEOUT");
    }
}
