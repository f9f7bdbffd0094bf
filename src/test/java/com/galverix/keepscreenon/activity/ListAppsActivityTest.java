/*
 * Runs ListAppsActivity on AC power against three installed packages and the app itself. It checks
 * the listing, the search, the paid system-app filter and the per-package sleep time dialog. rows
 * lays the list out in a 480 by 2000 area so that every row view exists to be read. choose clicks
 * a row and then an option in the dialog that opens, and close confirms and idles. The unlock
 * purchase made in one test is reset in tearDown so it does not carry into the next test.
 */
package com.galverix.keepscreenon.activity;

import static com.galverix.keepscreenon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.control.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import billing.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class ListAppsActivityTest {
    private ListAppsActivity activity;

    @Before
    public void setUp() {
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        installApp("com.beta", "Beta", false);
        // The label is lowercase on purpose, so the order shows that sorting ignores case.
        installApp("com.alpha", "alpha", false);
        installApp("com.android.settings", "Settings", true);
        activity = Robolectric.buildActivity(ListAppsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        PlayBilling.setOwned("com.galverix.keepscreenon.unlock_system_app", false);
    }

    private List<View> rows() {
        idle();
        // The view with id recyclerView is a container whose first child is a ListView.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(R.id.recyclerView)).getChildAt(0);
        // ListView creates child rows only during layout, and 2000 pixels is tall enough for the
        // few rows here, so getChildCount equals the number of listed apps.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(text(row, R.id.app_name));
        }
        return names;
    }

    private AlertDialog choose(View row, int sleepTimeId) {
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(sleepTimeId).performClick();
        return dialog;
    }

    private void close(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsLauncherAppsInLabelOrderAndFilters() {
        // Sorted by label ignoring case, and the app itself is listed because it has a launcher
        // activity.
        assertEquals(List.of("alpha", "Beta", "Keep Screen On"), names());
        ((SearchView) activity.findViewById(R.id.box_search)).setQuery("BET", false);
        // Matching ignores case, so the query BET finds Beta.
        assertEquals(List.of("Beta"), names());
        SpannableString styled = new SpannableString("Gamma");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Installed after the activity started, with a bold label; the next query still finds it,
        // so a label with spans matches on its plain text.
        installApp("com.gamma", styled, false);
        ((SearchView) activity.findViewById(R.id.box_search)).setQuery("GAM", false);
        assertEquals("a styled label", List.of("Gamma"), names());
        ((SearchView) activity.findViewById(R.id.box_search)).setQuery("", false);

        CheckBox systemApps = activity.findViewById(R.id.chkSystemApp);
        systemApps.setChecked(true);
        // Without the unlock purchase, the box springs back and a purchase screen for the unlock
        // item opens.
        assertFalse("needs the unlock purchase", systemApps.isChecked());
        assertEquals("com.galverix.keepscreenon.unlock_system_app",
                shadowOf(activity).getNextStartedActivity().getStringExtra(PlayBilling.EXTRA_ITEM));
        // Once the item is owned, checking the box again adds system packages such as Settings.
        PlayBilling.setOwned("com.galverix.keepscreenon.unlock_system_app", true);
        systemApps.setChecked(true);
        assertTrue(names().contains("Settings"));
    }

    @Test
    public void chosenSleepTimeIsSavedUnderThePackageAndShownOnItsRow() {
        View alpha = rows().get(0);
        assertEquals("System timeout", text(alpha, R.id.sleep_time));
        close(choose(alpha, R.id.sleep_time_15));
        // The value is saved in milliseconds under the bare package name, and the chosen option's
        // id name is saved under the package plus _SETTING, so the dialog can reopen on that
        // option.
        assertEquals("15000", setting("com.alpha"));
        assertEquals("sleep_time_15", setting("com.alpha_SETTING"));
        // The same row view already shows the new value after the dialog closes.
        assertEquals("15 seconds", text(alpha, R.id.sleep_time));

        AlertDialog dialog = choose(alpha, R.id.sleep_time_never);
        assertTrue("reopens on the saved choice", ((android.widget.RadioButton) dialog.findViewById(R.id.sleep_time_never)).isChecked());
        close(dialog);
        assertEquals("-1", setting("com.alpha"));
        assertEquals("Never", text(rows().get(0), R.id.sleep_time));
        // "system" is stored as a literal string, the same value the adapter assumes for unset
        // packages.
        close(choose(alpha, R.id.sleep_time_system));
        assertEquals("system", setting("com.alpha"));
    }

    @Test
    public void customSleepTimeGoesThroughTheTimeDialogWithASevenSecondMinimum() {
        View beta = rows().get(1);
        // Choosing custom opens a second dialog on top of the sleep time list.
        AlertDialog sleepTimes = choose(beta, R.id.sleep_time_custom);
        AlertDialog timeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(sleepTimes, timeDialog);
        TimePicker picker = timeDialog.findViewById(R.id.timePicker);
        picker.setCurrentMinute(0);
        picker.setCurrentSecond(5);
        timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Five seconds is below the seven-second minimum, so a toast appears and nothing is saved,
        // leaving the key absent.
        assertEquals("The shortest timeout is 7 seconds", ShadowToast.getTextOfLatestToast());
        assertNull(setting("com.beta"));

        // The list dialog is still open, so custom can be chosen again.
        sleepTimes.findViewById(R.id.sleep_time_custom).performClick();
        timeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) timeDialog.findViewById(R.id.timePicker)).setCurrentSecond(20);
        // Hours and minutes start at 0 in the new dialog, so 20 seconds times 1000 gives the 20000
        // milliseconds checked next.
        timeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("20000", setting("com.beta"));
        // The custom option's label is rewritten to show the chosen duration.
        assertEquals("Custom: 20 seconds", ((TextView) sleepTimes.findViewById(R.id.sleep_time_custom)).getText().toString());
    }
}
