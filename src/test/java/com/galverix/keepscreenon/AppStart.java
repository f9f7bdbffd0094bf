/*
 * Builds SettingActivity through create, start and resume with native graphics, so its views
 * really draw. It then walks the settings fragment's preference tree recursively, printing each
 * title and summary with two more spaces of indent per nested group. It reports the first activity
 * the screen started and draws the decor view into an ARGB bitmap, which it saves as a PNG.
 */
package com.galverix.keepscreenon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;

import com.galverix.keepscreenon.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: launches the launcher activity in the host, prints what its screen
 * shows and writes a picture of it to target/settings-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        System.out.println("Screen: " + activity.getTitle());
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_fragment);
        print(fragment.getPreferenceScreen(), "");
        // Takes the first intent the activity started during setup, for example the setup screen
        // on a first start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("Opened on first start: " + (next == null ? "nothing" : next.getComponent().getClassName()));

        View screen = activity.getWindow().getDecorView();
        // Uses the size laid out during setup; createBitmap throws if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist relative to the working directory, because
        // FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/settings-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/settings-screen.png");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            CharSequence summary = preference.getSummary();
            System.out.println(indent + "- " + preference.getTitle() + (summary == null ? "" : ": " + summary));
            // A group such as a category prints its own line first and then its children one level
            // deeper.
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
