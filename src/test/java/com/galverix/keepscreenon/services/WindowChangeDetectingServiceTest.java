/*
 * Drives WindowChangeDetectingService1 through accessibility events, broadcasts, sensor events and
 * touches, and checks the system screen timeout and stored settings it leaves behind. Each test
 * starts on AC power with a 60000 ms system timeout, and each must connect the service before
 * calling foreground. Settings are written through SettingsStore, and sendAction, or a broadcast
 * followed by idle(), delivers the triggers. The tests cover per-app times, the all-apps switch,
 * the charge and battery rules, the proximity listener and the chat head view, including what
 * onDestroy releases.
 */
package com.galverix.keepscreenon.services;

import static com.galverix.keepscreenon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.galverix.keepscreenon.provider.SettingsStore;
import com.galverix.keepscreenon.util.AppPrefs;
import com.galverix.keepscreenon.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WindowChangeDetectingServiceTest {
    /**
     * Assigned by each test from connectService(). foreground dereferences it, so it must be set
     * first.
     */
    private WindowChangeDetectingService1 service;

    @Before
    public void setUp() {
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        setSystemTimeout(60000);
    }

    /**
     * Registers a launchable activity for the package, then delivers a window-state-changed event
     * naming that package and class.
     */
    private void foreground(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(main.getClassName());
        service.onAccessibilityEvent(event);
    }

    @Test
    public void perAppSleepTimeFollowsTheForegroundApp() {
        service = connectService();
        // Per-app values: "-1" gives Integer.MAX_VALUE, "15000" is used as is, and "system"
        // restores the user's timeout of 60000.
        SettingsStore.saveSetting(app(), "com.reader", "-1");
        SettingsStore.saveSetting(app(), "com.video", "15000");
        SettingsStore.saveSetting(app(), "com.mail", "system");

        foreground("com.reader");
        assertEquals(Integer.MAX_VALUE, systemTimeout());
        foreground("com.video");
        assertEquals(15000, systemTimeout());
        foreground("com.mail");
        assertEquals("rolled back to the user's timeout", 60000, systemTimeout());
        // The first event comes before the timeout changes to 45000. The second leaves 45000 in
        // place, so this package neither applies nor restores a value.
        foreground("com.galverix.glance.app");
        setSystemTimeout(45000);
        foreground("com.galverix.glance.app");
        assertEquals("Glance packages are skipped", 45000, systemTimeout());
    }

    @Test
    public void keepScreenOnForAllAppsWinsOverThePerAppTime() {
        service = connectService();
        SettingsStore.saveSetting(app(), "com.video", "15000");
        sendAction("enable_keep_scr_on_feature");
        assertEquals(Integer.MAX_VALUE, systemTimeout());
        assertEquals("true", setting("keep_screen_on_all"));
        foreground("com.video");
        // With the all-apps switch on, com.video's 15000 is ignored.
        assertEquals(Integer.MAX_VALUE, systemTimeout());

        sendAction("disable_keep_scr_on_feature");
        // Turning the switch off restores the 60000 set in setUp.
        assertEquals(60000, systemTimeout());
        assertEquals("false", setting("keep_screen_on_all"));
    }

    @Test
    public void chargeAndLowBatteryRulesLeaveTheSystemTimeoutAlone() {
        service = connectService();
        SettingsStore.saveSetting(app(), "only_on_charge", "[on_usb]");
        sendAction("enable_keep_scr_on_feature");
        // Only on_usb is allowed, so on AC the enable action changes nothing. On USB the same
        // action gives MAX_VALUE, and unplugging brings back 60000.
        assertEquals("AC is not an allowed source", 60000, systemTimeout());
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        sendAction("enable_keep_scr_on_feature");
        assertEquals(Integer.MAX_VALUE, systemTimeout());
        app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        assertEquals(60000, systemTimeout());

        SettingsStore.saveSetting(app(), "only_on_charge", "[]");
        // The empty list removes the charge rule, so only low battery can block the enable action,
        // and it succeeds again after BATTERY_OKAY.
        SettingsStore.saveSetting(app(), "battery_low", "true");
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        idle();
        sendAction("enable_keep_scr_on_feature");
        assertEquals("low battery", 60000, systemTimeout());
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        idle();
        sendAction("enable_keep_scr_on_feature");
        assertEquals(Integer.MAX_VALUE, systemTimeout());
    }

    @Test
    public void broadcastActionsDoTheirWork() {
        service = connectService();
        sendAction("enable_keep_scr_on_feature");
        // With offscreen_handle true, a screen-off broadcast restores 60000 and records
        // keep_screen_on_all as false.
        SettingsStore.saveSetting(app(), "offscreen_handle", "true");
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(60000, systemTimeout());
        assertEquals("false", setting("keep_screen_on_all"));

        sendAction("turn_off_screen");
        // turn_off_screen sets the timeout to 5000 ms.
        assertEquals(5000, systemTimeout());

        app().sendBroadcast(new Intent("com.galverix.keepscreenon.app.keep"));
        idle();
        assertEquals("true", setting("keep_screen_on_all"));

        sendAction("disable_keep_scr_on_feature");
        setSystemTimeout(30000);
        new AppPrefs(app(), "KEEP_SCREEN_ON").saveInt("SYSTEM_TIMEOUT", 30000);
        app().sendBroadcast(new Intent("com.galverix.keepscreenon.app.default"));
        idle();
        // With SYSTEM_TIMEOUT saved as 30000, the default broadcast applies the next sleep time,
        // 60000.
        assertEquals("next sleep time", 60000, systemTimeout());

        AppPrefs.cache.put("x", 1);
        sendAction("com.galverix.keepscreenon.CLEAR_CACHE");
        assertTrue(AppPrefs.cache.isEmpty());

        // The static debug flag is reset afterwards so its value does not carry into later tests.
        app().sendBroadcast(new Intent("com.galverix.keepalive").putExtra("action", "logging").putExtra("log", false));
        idle();
        assertTrue(Logger.debugEnabled);
        Logger.debugEnabled = false;

        sendAction("com.galverix.keepscreenon.add.notify");
        // The notify action is carried out as the notifications global action.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void quickSettingNotificationIsNeverShownOnThisSdk() {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        service = connectService();
        // A notification is posted first, and the count of 0 shows it is gone afterwards and none
        // was added.
        notifications.notify(7, new android.app.Notification());
        sendAction("event_show_quick_setting");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void inPocketForTheSetTimeTurnsTheScreenOff() throws Exception {
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 with a reading of 0 is the in-pocket case this test drives.
        shadowOf(proximity).setMaximumRange(5);
        SensorManager sensors = app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        SettingsStore.saveSetting(app(), "inpocket_feature", "true");
        // An inpocket_time of 1 keeps the wait short. The loop below polls real time for up to 5
        // seconds and runs the looper every 100 ms, because the 5000 ms timeout is not applied at
        // once.
        SettingsStore.saveSetting(app(), "inpocket_time", "1");
        service = connectService();
        sendAction("enable_keep_scr_on_feature");
        assertTrue(shadowOf(sensors).hasListener(service.proximityListener));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] {0f}).build());
        long end = System.currentTimeMillis() + 5000;
        while (systemTimeout() != 5000 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(5000, systemTimeout());

        sendAction("disable_inpocket_feature");
        assertFalse(shadowOf(sensors).hasListener(service.proximityListener));
        sendAction("enable_inpocket_feature");
        // The feature is re-enabled before onDestroy, so the listener has to be released by
        // onDestroy itself.
        service.onDestroy();
        assertFalse("released when the service is disabled", shadowOf(sensors).hasListener(service.proximityListener));
    }

    @Test
    public void chatHeadTapTogglesKeepScreenOnAndSticksToTheNearestEdge() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsStore.saveSetting(app(), "show_chathead", "true");
        service = connectService();
        WindowManager windowManager = service.getSystemService(WindowManager.class);
        // Lists the views added to the window manager through its Robolectric shadow. Exactly one
        // appears once show_chathead is true and overlays are allowed.
        List<View> views = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windowManager)).getViews();
        assertEquals(1, views.size());
        View chatHead = views.get(0);
        assertEquals(View.VISIBLE, chatHead.getVisibility());

        long now = SystemClock.uptimeMillis();
        // The down at x 0 and up at x 300, 50 ms apart, turn keep-screen-on on. The view then sits
        // at the right edge, with x equal to screen width minus 5 minus the view width.
        chatHead.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 100, 0));
        chatHead.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300, 100, 0));
        assertEquals(Integer.MAX_VALUE, systemTimeout());
        assertEquals("true", setting("keep_screen_on_all"));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) chatHead.getLayoutParams();
        assertEquals(app().getResources().getDisplayMetrics().widthPixels - 5 - chatHead.getWidth(), params.x);

        sendAction("disable_chat_head_feature");
        // Disabling the feature hides the view with INVISIBLE rather than removing it.
        assertEquals(View.INVISIBLE, chatHead.getVisibility());

        service.onDestroy();
        assertTrue(((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windowManager)).getViews().isEmpty());
        sendAction("disable_keep_scr_on_feature");
        // After onDestroy the view is removed and the disable action has no effect, so the timeout
        // stays at MAX_VALUE.
        assertEquals("the receiver is gone with the service", Integer.MAX_VALUE, systemTimeout());
    }
}
