/*
 * Exercises settings storage end to end. It covers SettingsStore writing through THProvider's
 * content URI, raw ContentResolver calls on the provider, AppPrefs mirroring into
 * SharedPreferences, THApp's two sync methods and the backup agent. Rows are identified by module
 * plus key, so one key may hold one row per module, and SettingsStore writes under its own module
 * value. The sync test checks that values stored as strings come back out of SharedPreferences
 * with their types restored, and that copying back skips some keys.
 */
package com.galverix.keepscreenon.provider;

import static com.galverix.keepscreenon.TestSupport.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.galverix.keepscreenon.MyBackupAgent;
import com.galverix.keepscreenon.THApp;
import com.galverix.keepscreenon.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {

    /**
     * Counts the provider rows that match the selection. Try-with-resources closes each cursor, so
     * repeated counts leave none open.
     */
    private static int count(String selection, String... args) {
        try (Cursor cursor = resolver().query(THProvider.contentUri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void providerUpsertsByModuleAndKeyAndServesTheWholeTable() {
        // Saving the same key twice under one module updates the single row, so the count is 1 and
        // "2" wins.
        SettingsStore.saveSetting(app(), "k", "1");
        SettingsStore.saveSetting(app(), "k", "2");
        assertEquals(1, count(THProvider.KEY + " = ?", "k"));
        assertEquals("2", SettingsStore.getSetting(app(), "k", "d"));

        ContentValues other = new ContentValues();
        other.put(THProvider.KEY, "k");
        other.put(THProvider.MODULE, "OTHER");
        other.put(THProvider.VALUE, "3");
        // The same key under another module is a separate row, giving 2 rows. Insert returns the
        // base content URI, not a per-row URI.
        assertEquals(THProvider.contentUri, resolver().insert(THProvider.contentUri, other));
        assertEquals(2, count(THProvider.KEY + " = ?", "k"));

        ContentValues value = new ContentValues();
        value.put(THProvider.VALUE, "");
        // The key travels as the last path segment and the module in the selection, and exactly
        // one row changes.
        assertEquals(1, resolver().update(Uri.withAppendedPath(THProvider.contentUri, "k"), value,
                THProvider.MODULE + " = ?", new String[] {SettingsStore.module}));
        assertEquals("an empty value reads as the default", "d", SettingsStore.getSetting(app(), "k", "d"));

        assertEquals("vnd.android.cursor.dir/cte", resolver().getType(THProvider.contentUri));
        // A null selection deletes both rows. loadSettings then returns null rather than an empty
        // map.
        assertEquals(2, resolver().delete(THProvider.contentUri, null, null));
        assertNull("no rows", SettingsStore.loadSettings(app()));
        try {
            // A path other than the table's own is rejected with IllegalArgumentException, so
            // reaching fail() means the URI was accepted.
            resolver().query(Uri.parse("content://" + THProvider.PROVIDER_NAME + "/other"), null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void appPrefsReadTheProviderAndSaveToBothStores() {
        AppPrefs prefs = new AppPrefs(app(), "KEEP_SCREEN_ON");
        prefs.saveInt("n", 7);
        // With the last argument false, getBoolean still returns false, as the message says.
        // Passing true makes it return true and also puts the value in the static cache.
        prefs.putBoolean("b", true, false);
        assertEquals(7, prefs.getInt("n", 0));
        assertEquals(7, prefs.preferences.getInt("n", 0));
        assertFalse("put without removePrevious leaves the provider", prefs.getBoolean("b", false));
        prefs.putBoolean("b", true, true);
        assertTrue(prefs.getBoolean("b", false));
        assertEquals(Boolean.TRUE, AppPrefs.cache.get("b"));
    }

    @Test
    public void syncsCopySettingsBothWaysWithTheirTypes() {
        SettingsStore.saveSetting(app(), "flag", "true");
        SettingsStore.saveSetting(app(), "count", "12");
        // Set values are stored in bracketed list form and must come back as a string set after
        // syncing.
        SettingsStore.saveSetting(app(), "only_on_charge", "[on_ac, on_usb]");
        SettingsStore.saveSetting(app(), "inpocket_time", "5");
        SettingsStore.saveSetting(app(), "name", "x");
        HashMap<String, String> all = SettingsStore.loadSettings(app());
        assertEquals("12", all.get("count"));
        // All five keys come back, each value still a string, for example "12" for count.
        assertEquals(5, all.size());

        THApp thApp = (THApp) app();
        // Provider strings become typed preferences: "true" a boolean, "12" an int, and the
        // bracketed list a set. inpocket_time stays the string "5" although it looks numeric.
        thApp.syncProviderSettings();
        SharedPreferences shared = app().getSharedPreferences("KEEP_SCREEN_ON", 0);
        assertTrue(shared.getBoolean("flag", false));
        assertEquals(12, shared.getInt("count", 0));
        assertEquals(Set.of("on_ac", "on_usb"), shared.getStringSet("only_on_charge", null));
        assertEquals("5", shared.getString("inpocket_time", null));
        assertEquals("x", shared.getString("name", null));

        shared.edit().putString("name", "y").putInt("SYSTEM_TIMEOUT", 1).commit();
        // Copying back carries the changed name "y" into the provider but leaves SYSTEM_TIMEOUT
        // out.
        thApp.syncSharedPrefs();
        assertEquals("y", setting("name"));
        assertNull("ignored key", setting("SYSTEM_TIMEOUT"));
    }

    @Test
    public void backupAgentBacksUpTheSettingsDatabase() throws Exception {
        SettingsStore.saveSetting(app(), "k", "v");
        MyBackupAgent agent = new MyBackupAgent();
        agent.attach(app());
        agent.onCreate();
        // The database file keepscreenondb must exist under the agent's files directory once
        // onCreate has run.
        assertTrue(new File(agent.getFilesDir(), "keepscreenondb").isFile());
    }
}
