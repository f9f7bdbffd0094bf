/*
 * Drives SetupActivity through Robolectric from its first page to finish. Buttons are found by
 * their visible text and clicked, and results are fed back for the settings screens the activity
 * launches. The first test starts after denyWriteSettings() and checks that the value of p() moves
 * on only once each permission is really in place. The second starts with the service enabled and
 * checks that the wizard moves on without launching any screen. Both tests rely on find, a
 * depth-first search of the view tree.
 */
package com.galverix.keepscreenon.activity;

import static com.galverix.keepscreenon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galverix.keepscreenon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * Returns the first TextView, in child order, whose text equals the given string, or null if
     * none in the tree matches. A matching view is returned before its children are searched.
     * Button extends TextView, so buttons are found by their label.
     */
    private static TextView find(View view, CharSequence text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * If no view carries the label, find returns null and performClick throws
     * NullPointerException, failing the test. A matching TextView that is not a Button fails the
     * cast.
     */
    private static void clickButton(Activity activity, int label) {
        ((Button) find(activity.getWindow().getDecorView(), activity.getString(label))).performClick();
    }

    @Test
    public void wizardAsksForEachPermissionAndFinishes() {
        // This runs before the activity is built, so the wizard's setup already sees write access
        // refused.
        denyWriteSettings();
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertNotNull(find(activity.getWindow().getDecorView(), activity.getString(R.string.get_start_first_summary)));
        clickButton(activity, R.string.get_start);
        assertEquals(1, activity.p());

        activity.k();
        // After k(), p() still reads 1, which the message ties to the service being off. The
        // accessibility settings screen launched with request code 101 is checked next.
        assertEquals("blocked until the service is on", 1, activity.p());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, request.intent.getAction());
        assertEquals(101, request.requestCode);
        // The service is enabled before the result arrives, so the result handling sees it on and
        // p() reaches 2.
        enableService();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(2, activity.p());

        clickButton(activity, R.string.grant_permission);
        request = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(100, request.requestCode);
        // RESULT_OK alone leaves p() at 2. The write-settings app-op must be set to MODE_ALLOWED
        // for this package's uid, and the same result delivered again, before p() becomes 3.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("still without write access", 2, activity.p());
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                app().getApplicationInfo().uid, app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(3, activity.p());
        // A fresh view built from g(2) must now show the granted text.
        assertNotNull(find(activity.g(2).createView(activity), activity.getString(R.string.permission_granted)));

        clickButton(activity, R.string.finish_setup_button);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsLetTheWizardMoveStraightOn() {
        enableService();
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        activity.k();
        clickButton(activity, R.string.permission_granted);
        assertEquals(2, activity.p());
        clickButton(activity, R.string.permission_granted);
        assertEquals(3, activity.p());
        // No activity was started, so with both permissions already granted the granted buttons
        // only move the wizard on.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
