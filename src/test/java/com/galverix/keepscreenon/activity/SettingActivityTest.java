/*
 * Tests SettingActivity together with the accessibility service built through TestSupport. It
 * covers first-start routing to setup, the keep-screen-on preference and the action bar switch,
 * the system timeout dialog, purchases and menus, the rating prompt, market links and the chat
 * head overlay permission. The helpers find the settings fragment, click a preference and idle,
 * and describe the next started intent in one string: its component class, or else its action,
 * data and purchase item joined by spaces. Purchases made with PlayBilling.setOwned are undone in
 * tearDown, so every test starts with nothing owned.
 */
package com.galverix.keepscreenon.activity;

import static com.galverix.keepscreenon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.Switch;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.control.TimePicker;
import com.galverix.keepscreenon.provider.SettingsStore;
import com.galverix.keepscreenon.services.WindowChangeDetectingService1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Set;

import billing.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @After
    public void tearDown() {
        // These are the only items the tests mark as owned, and both are cleared after every test.
        for (String item : new String[] {"com.galverix.keepscreenon.noads", "com.galverix.keepscreenon.donate.five_dolar"}) {
            PlayBilling.setOwned(item, false);
        }
    }

    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private static Preference click(Activity activity, String key) {
        Preference preference = fragment(activity).findPreference(key);
        preference.performClick(fragment(activity).getPreferenceScreen());
        idle();
        return preference;
    }

    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() + " " + intent.getDataString() + " " + intent.getStringExtra(PlayBilling.EXTRA_ITEM);
    }

    @Test
    public void firstStartShowsTheProviderSettingsAndOpensSetup() {
        // Written to the provider before the screen starts, so the switch has to take its state
        // from SettingsStore.
        SettingsStore.saveSetting(app(), "inpocket_feature", "true");
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((SwitchPreference) fragment(activity).findPreference("inpocket_feature")).isChecked());
        // The test sets no timeout, so the summary shows the host's default, formatted as 30
        // seconds.
        assertEquals("30 seconds", fragment(activity).findPreference("key_system_timeout").getSummary().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.donate).getVisibility());
        // The setup screen opens on the first start.
        assertEquals(SetupActivity.class.getName(), nextStarted(activity));

        Activity second = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The activity resolves to .activity.SettingActivity under the app package, and a second
        // start opens nothing.
        assertEquals(ComponentName.createRelative(app(), ".activity.SettingActivity").getClassName(),
                second.getComponentName().getClassName());
        assertNull(nextStarted(second));
        // Losing write-settings access sends a later start back to setup, even after the first
        // run.
        denyWriteSettings();
        Activity withoutWriteAccess = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(SetupActivity.class.getName(), nextStarted(withoutWriteAccess));
    }

    @Test
    public void keepScreenOnSwitchDrivesTheServiceAndFollowsIt() {
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        setSystemTimeout(60000);
        connectService();
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The action bar switch shows the service as enabled.
        assertTrue(((Switch) activity.getWindow().getDecorView().findViewById(R.id.switchForActionBar)).isChecked());
        SwitchPreference keepOn = (SwitchPreference) click(activity, "keep_screen_on_all");
        assertTrue(keepOn.isChecked());
        // While keep-on applies to every app, the per-app settings entry is disabled.
        assertFalse(fragment(activity).findPreference("apps_setting").isEnabled());
        // With AC power and the service connected, turning keep-on on raises the system timeout to
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, systemTimeout());

        // The service's disable broadcast unchecks the preference and restores the earlier 60000.
        sendAction("disable_keep_scr_on_feature");
        assertFalse("follows the service's ui broadcast", keepOn.isChecked());
        assertEquals(60000, systemTimeout());
    }

    @Test
    public void settingsChangedOnTheScreenReachTheService() {
        // Starts on battery, so the on_ac charge restriction at first blocks the app's own
        // timeout.
        battery(0);
        setSystemTimeout(60000);
        WindowChangeDetectingService1 service = connectService();
        SettingsStore.saveSetting(app(), "com.video", "15000");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        ((MultiSelectListPreference) fragment(controller.get()).findPreference("only_on_charge")).setValues(Set.of("on_ac"));
        // The test expects the new only_on_charge value to reach the service once the screen has
        // paused and stopped.
        controller.pause().stop();

        // Gives com.video a Main activity, so the window event names an activity that exists.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("com.video", "com.video.Main"));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.video");
        event.setClassName("com.video.Main");
        service.onAccessibilityEvent(event);
        // On battery the on_ac restriction keeps 60000 instead of the app's 15000.
        assertEquals("on battery", 60000, systemTimeout());
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        // A window from this app comes between the two com.video events, so the second one follows
        // a switch away rather than repeating the same window.
        event.setPackageName("com.galverix.keepscreenon");
        event.setClassName(SettingActivity.class.getName());
        service.onAccessibilityEvent(event);
        event.setPackageName("com.video");
        event.setClassName("com.video.Main");
        service.onAccessibilityEvent(event);
        // Now on AC, so the app's 15000 milliseconds is applied.
        assertEquals(15000, systemTimeout());

        SettingsStore.saveSetting(app(), "com.video", "-1");
        // Restarts, resumes and pauses again; the -1 written straight to the provider must survive
        // the save the screen makes when it pauses.
        controller.restart().resume().pause();
        assertEquals("a provider value is not overwritten by an older copy", "-1", setting("com.video"));
    }

    @Test
    public void systemTimeoutIsSetThroughTheTimeDialog() {
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        setSystemTimeout(60000);
        WindowChangeDetectingService1 service = connectService();
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The dialog opens on the current 60000 milliseconds, which shows as 0 hours, 1 minute and
        // 0 seconds.
        Preference timeout = click(activity, "key_system_timeout");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        assertEquals(1, picker.getCurrentMinute());
        picker.setCurrentMinute(2);
        picker.setCurrentSecond(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // 2 minutes and 30 seconds is 150 seconds, or 150000 milliseconds in the system setting,
        // and the summary reads as hh:mm:ss.
        assertEquals(150000, systemTimeout());
        assertEquals("00:02:30", timeout.getSummary().toString());
        installApp("com.reader", "Reader", false);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.reader");
        event.setClassName("com.reader.Main");
        service.onAccessibilityEvent(event);
        // Reader has no timeout of its own, so switching to it keeps the timeout the user just
        // set.
        assertEquals("the user's timeout is kept at an app switch", 150000, systemTimeout());

        click(activity, "key_system_timeout");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        picker = dialog.findViewById(R.id.timePicker);
        picker.setCurrentMinute(0);
        picker.setCurrentSecond(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A 5-second choice is rejected: the timeout and the summary stay as they were, and a
        // toast explains why.
        assertEquals(150000, systemTimeout());
        assertEquals("The shortest timeout is 7 seconds", ShadowToast.getTextOfLatestToast());
        assertEquals("00:02:30", timeout.getSummary().toString());
    }

    @Test
    public void actionBarSwitchOpensAccessibilityOrWriteSettings() {
        enableService();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        Activity activity = controller.get();
        // Takes the intent from the first start, so later checks see only what the switch opens.
        shadowOf(activity).getNextStartedActivity();
        Switch serviceSwitch = activity.getWindow().getDecorView().findViewById(R.id.switchForActionBar);
        assertTrue(serviceSwitch.isChecked());
        // Disables the service outside the screen; pausing and resuming makes the switch read the
        // state again.
        Settings.Secure.putString(resolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        controller.pause().resume();
        assertFalse("follows the service disabled elsewhere", serviceSwitch.isChecked());
        assertNull("and opens nothing by itself", shadowOf(activity).getNextStartedActivity());
        serviceSwitch.setChecked(true);
        // Turning the switch on while the service is off asks for the accessibility settings with
        // a result request.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        serviceSwitch.setChecked(false);
        shadowOf(activity).getNextStartedActivity();
        denyWriteSettings();
        serviceSwitch.setChecked(true);
        // With both the service and write access missing, write-settings access is requested
        // first.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void menuAndDonateViewOpenTheirDialogsAndPurchases() {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).clickMenuItem(R.id.disableads);
        // Purchase intents carry no data, hence the null in the middle.
        assertEquals(PlayBilling.ACTION_PURCHASE + " null com.galverix.keepscreenon.noads", nextStarted(activity));

        shadowOf(activity).clickMenuItem(R.id.contactus);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("works well");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent, whose text is what was typed into the feedback view.
        assertEquals("works well", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_donate);
        AlertDialog donate = ShadowAlertDialog.getLatestAlertDialog();
        // The button id is the item id with dots turned into underscores.
        donate.findViewById(R.id.com_galverix_keepscreenon_donate_five_dolar).performClick();
        assertFalse(donate.isShowing());
        assertEquals(PlayBilling.ACTION_PURCHASE + " null com.galverix.keepscreenon.donate.five_dolar", nextStarted(activity));

        activity.findViewById(R.id.donate).performClick();
        // Tapping the donate view on the screen opens another donate dialog.
        assertNotSame(donate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void purchasesHideTheDonateViewAndTheAds() {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity();
        // Advancing the clock 30 seconds runs the delayed interstitial, which starts an activity
        // with the ad's show action.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("ads.action.SHOW_INTERSTITIAL null null", nextStarted(activity));

        PlayBilling.setOwned("com.galverix.keepscreenon.noads", true);
        PlayBilling.setOwned("com.galverix.keepscreenon.donate.five_dolar", true);
        // A new activity, so onCreate asks the store again and sees both purchases.
        activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.donate).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // With no-ads owned, no ad appears after 30 seconds.
        assertNull(nextStarted(activity));
        shadowOf(activity).clickMenuItem(R.id.menu_donate);
        AlertDialog donate = ShadowAlertDialog.getLatestAlertDialog();
        // An owned donate item is hidden in the donate dialog, while the others stay visible.
        assertEquals(View.GONE, donate.findViewById(R.id.com_galverix_keepscreenon_donate_five_dolar).getVisibility());
        assertEquals(View.VISIBLE, donate.findViewById(R.id.com_galverix_keepscreenon_donate_two_dolar).getVisibility());
    }

    @Test
    public void ratingDialogComesEveryFifthStartAndOpensTheMarket() {
        // With 3 starts already counted, the next start is the fourth and shows nothing, and the
        // fifth shows the rating dialog.
        SettingsStore.saveSetting(app(), "RATING_START_COUNT", "3");
        Robolectric.buildActivity(SettingActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Choosing to rate opens the market details page for this package.
        assertEquals("android.intent.action.VIEW market://details?id=com.galverix.keepscreenon null", nextStarted(activity));
    }

    @Test
    public void otherAppsOpenTheirMarketPages() {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity();
        // Each of these entries opens the market page of another package.
        click(activity, "edge_launcher");
        assertEquals("android.intent.action.VIEW market://details?id=com.galverix.shortcut.htc null", nextStarted(activity));
        click(activity, "glance");
        assertEquals("android.intent.action.VIEW market://details?id=com.galverix.glance null", nextStarted(activity));
        click(activity, "rounded_corner");
        assertEquals("android.intent.action.VIEW market://details?id=com.galverix.rounded.corner null", nextStarted(activity));
        // apps_setting opens the per-app list.
        click(activity, "apps_setting");
        assertEquals(ListAppsActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void chatHeadSwitchAsksForOverlayPermissionFirst() {
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        WindowChangeDetectingService1 service = connectService();
        // Overlays are not allowed, so the chat head switch must stay off and ask for permission.
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity();
        SwitchPreference chatHead = (SwitchPreference) click(activity, "show_chathead");
        assertFalse(chatHead.isChecked());
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // Request code 103 marks the overlay request when its result comes back.
        assertEquals(103, request.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // Once overlays are granted, delivering the result turns the switch on and makes the
        // service add a visible view to its window manager.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(chatHead.isChecked());
        assertEquals(View.VISIBLE, ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(service.getSystemService(android.view.WindowManager.class))).getViews().get(0).getVisibility());
    }
}
