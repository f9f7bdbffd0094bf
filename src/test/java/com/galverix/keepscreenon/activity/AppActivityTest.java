/*
 * Drives AppActivity, the per-package settings screen opened with a title extra and a package key
 * extra. It checks that its values are stored under keys that start with the package name and a
 * dash: the keep-screen-on box, the sleep time list and the custom time dialog. start builds a new
 * activity for each call and returns its fragment, so reopening com.video at the end shows that
 * the first value was persisted rather than kept in memory.
 */
package com.galverix.keepscreenon.activity;

import static com.galverix.keepscreenon.TestSupport.*;
import static org.junit.Assert.*;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.control.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private static PreferenceFragment start(String title, String packageName) {
        Intent intent = new Intent(app(), AppActivity.class).putExtra("title", title).putExtra("key", packageName);
        Activity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        assertEquals(title, activity.getTitle());
        // A set DISPLAY_HOME_AS_UP bit means the action bar shows an up arrow.
        assertNotEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.app_setting_fragment);
    }

    @Test
    public void eachPackageKeepsItsOwnSettings() {
        installApp("com.video", "Video", false);
        // Only com.video is installed and given an icon; com.mail never is, so the screen must
        // also open for a package the package manager does not know.
        org.robolectric.Shadows.shadowOf(app().getPackageManager()).setApplicationIcon("com.video", new android.graphics.drawable.ColorDrawable());
        PreferenceFragment video = start("Video", "com.video");
        CheckBoxPreference keepOn = (CheckBoxPreference) video.findPreference("keep_screen_on");
        keepOn.performClick(video.getPreferenceScreen());
        assertEquals("true", setting("com.video-keep_screen_on"));
        // Keeping the screen on disables the sleep time choice for that package.
        assertFalse(video.findPreference("sleep_time").isEnabled());

        PreferenceFragment mail = start("Mail", "com.mail");
        assertFalse(((CheckBoxPreference) mail.findPreference("keep_screen_on")).isChecked());
        ListPreference sleepTime = (ListPreference) mail.findPreference("sleep_time");
        assertTrue(sleepTime.isEnabled());
        // Calls the change listener directly, as a list selection would; the value is in
        // milliseconds.
        sleepTime.getOnPreferenceChangeListener().onPreferenceChange(sleepTime, "15000");
        assertEquals("15000", setting("com.mail-APP_TIMEOUT"));

        // The "custom" value opens a time dialog instead of storing a duration right away.
        sleepTime.getOnPreferenceChangeListener().onPreferenceChange(sleepTime, "custom");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) dialog.findViewById(R.id.timePicker)).setCurrentMinute(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("custom", setting("com.mail-sleep_time"));
        assertEquals("2", setting("com.mail-KEY_TIME_CUSTOM_MINUTES"));
        // Only the minute was set, so the 30 seconds come from the dialog's starting value.
        assertEquals("Time: 00:02:30", sleepTime.getSummary().toString());
        // A fresh screen for com.video still reads the box as checked from the store.
        assertTrue(((CheckBoxPreference) start("Video", "com.video").findPreference("keep_screen_on")).isChecked());
    }
}
