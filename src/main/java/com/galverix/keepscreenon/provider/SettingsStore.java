/*
 * Reads and writes string settings through the THProvider content URI, with every row tagged by
 * the module value so this store only sees its own rows. Writes go through the provider's insert,
 * which updates an existing module and key pair instead of adding a duplicate. Failures are logged
 * and swallowed, leaving callers with null, a partial map or the default.
 */
package com.galverix.keepscreenon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galverix.keepscreenon.util.Logger;

import java.util.HashMap;

public class SettingsStore {
    public static String module = "KEEPSCREENON";

    /**
     * Returns null when the query yields no cursor or no rows, an empty map if the query itself
     * throws, and otherwise a key to value map; if several rows share a key, the last one read
     * wins.
     */
    public static HashMap<String, String> loadSettings(Context context) {
        HashMap<String, String> lstSetting = new HashMap<>();

        Cursor cur = null;
        try {
            String[] selectionArgs = { module};
            String[] projection = {THProvider.ID, THProvider.KEY,
                    THProvider.VALUE};
            cur = context.getContentResolver().query(THProvider.contentUri,
                    projection, THProvider.MODULE + " = ?", selectionArgs, null, null);
            if (cur != null && cur.getCount() >= 1) {
                while (cur.moveToNext()) {
                    try {
                        lstSetting.put(cur.getString(cur
                                .getColumnIndex(THProvider.KEY)), cur.getString(cur
                                .getColumnIndex(THProvider.VALUE)));
                    } catch (Exception e) {
                        Logger.logError("Error when fetch setting: " + e.getMessage());
                        // A failing row ends the scan early and returns what was collected so far;
                        // the finally block still closes the cursor.
                        return lstSetting;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.logError("Error when get all setting: " + e.getMessage());
        } finally {
            if (cur != null)
                cur.close();
        }
        return lstSetting;
    }

    public static String getSetting(Context context, String key, String defaultValue) {
        String value = defaultValue;

        Cursor cur = null;
        try {
            String[] selectionArgs = {module,key};
            String[] projection = {THProvider.ID, THProvider.KEY,
                    THProvider.VALUE};
            cur = context.getContentResolver().query(THProvider.contentUri,
                    projection, THProvider.MODULE + " = ? AND " + THProvider.KEY + " = ?", selectionArgs, null, null);
            if (cur != null && cur.getCount() >= 1) {
                while (cur.moveToNext()) {
                    String v = cur.getString(cur
                            .getColumnIndex(THProvider.VALUE));
                    // A null or empty stored value counts as missing, so the next row is tried and
                    // the default is kept if none qualifies.
                    if(v!=null && !v.equals("")){
                        value = v;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logError("Error when get setting: " + key + "= " + e.getMessage());
        } finally {
            if (cur != null)
                cur.close();
        }
        return value;
    }

    public static void saveSetting(Context context, String key, String value) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(THProvider.KEY, key);
            cv.put(THProvider.MODULE, SettingsStore.module);
            cv.put(THProvider.VALUE, value);
            context.getContentResolver().insert(THProvider.contentUri, cv);
        } catch (Exception e) {
            Logger.logError("setPreference exception: " + e.getMessage());
        }
    }
}
