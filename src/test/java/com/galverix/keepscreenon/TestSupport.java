/*
 * Static helpers that the Robolectric tests call to arrange state before they build activities or
 * services. They set secure and system settings through the application's content resolver, send a
 * sticky battery broadcast, read the app's SettingsStore, set an app op, and add packages to the
 * shadow package manager. idle runs the main-looper work that is queued; callers need it after
 * clicks and broadcasts whose handlers have not run yet.
 */
package com.galverix.keepscreenon;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.galverix.keepscreenon.provider.SettingsStore;
import com.galverix.keepscreenon.services.WindowChangeDetectingService1;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Puts the host in the states the screens and services start from. */
public final class TestSupport {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static ContentResolver resolver() {
        return app().getContentResolver();
    }

    public static void idle() {
        // Runs everything currently queued on the main looper, so posted work is finished before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void enableService() {
        // Both keys are written: the general accessibility flag and the enabled-services entry in
        // the form package/fully.qualified.Class.
        Settings.Secure.putInt(resolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.galverix.keepscreenon/" + WindowChangeDetectingService1.class.getName());
    }

    public static WindowChangeDetectingService1 connectService() {
        enableService();
        // Building the service only runs onCreate, so onServiceConnected is called directly to
        // reach the connected state.
        WindowChangeDetectingService1 service = Robolectric.buildService(WindowChangeDetectingService1.class).create().get();
        service.onServiceConnected();
        return service;
    }

    /** The sticky battery broadcast; plugged 0 runs on battery. */
    public static void battery(int plugged) {
        // Sticky, so later registerReceiver lookups for battery state get it:
        // battery(BATTERY_PLUGGED_AC) sends status charging with plugged AC, and battery(0) sends
        // discharging with plugged 0.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0
                        ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    public static int systemTimeout() {
        // Returns -1 when the system setting has never been written.
        return Settings.System.getInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    public static void setSystemTimeout(int timeout) {
        Settings.System.putInt(resolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
    }

    public static String setting(String key) {
        // Returns null when the key is absent, which tests use to check that nothing was saved.
        return SettingsStore.getSetting(app(), key, null);
    }

    public static void sendAction(String action) {
        // The action travels as the "action" extra of a com.galverix.keepalive broadcast, and
        // idling lets the receivers run before the caller asserts.
        app().sendBroadcast(new Intent("com.galverix.keepalive").putExtra("action", action));
        idle();
    }

    public static void denyWriteSettings() {
        // MODE_ERRORED on the write-settings op makes the app look as though it is not allowed to
        // modify system settings.
        shadowOf((AppOpsManager) app().getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, app().getApplicationInfo().uid, app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
    }

    /** Installs a package with one launcher activity. */
    public static void installApp(String packageName, CharSequence label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is returned without a resource lookup, so a label carrying spans
        // reaches the app as given.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        // Adding a Main activity with a MAIN/LAUNCHER filter makes the package show up in
        // launcher-intent queries, which the app list depends on.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }
}
