/*
 * Runs the first-run setup as a sequence of builder-made slides: an intro, the accessibility
 * service, write settings on API 23 and up only, and a finish slide. Each permission slide's
 * button, and the listener registered at the end of onCreate, sends the user to the matching
 * system settings screen with request code 100 or 101. When a grant is detected in
 * onActivityResult, or in onResume for the accessibility slide, the stored builder gets a(true)
 * and the permission_granted label, is rebuilt, and the result is passed to a(p(), ...) before k()
 * is called. The builders and slides are static, so every instance and its anonymous listeners
 * share whatever was assigned last.
 */
package com.galverix.keepscreenon.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.heinrichreimersoftware.materialintro.c.c;
import com.heinrichreimersoftware.materialintro.c.e;
import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.services.WindowChangeDetectingService1;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.SystemSettings;

public class SetupActivity extends com.heinrichreimersoftware.materialintro.a.a {
    static c.a writeSettingBuilder;
    static c writeSettingSlide;
    static c.a accessibilityBuilder;
    static c accessibilitySlide;

    private void requestWriteSettings() {
        // Below API 23 nothing happens, matching onCreate, which adds no write-setting slide
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = Settings.System.canWrite(this);
            Logger.logDebug("hasSelfPermission " + granted);
            if (granted) {
                k();
            } else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), 100);
            }
        }
    }

    private void requestAccessibilityService() {
        // Opens the accessibility settings with code 101 only when the service is off; when it is
        // already on, k() is called at once, as requestWriteSettings does when access is already
        // granted.
        if (!SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(intent, 101);
            return;
        }
        k();
    }

    @Override
    @SuppressLint({"NewApi"})
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 100) {
                // Still no write access: the slide stays as it is and k() is not called.
                if (!Settings.System.canWrite(this)) {
                    return;
                }
                writeSettingBuilder.a(true);
                writeSettingBuilder.e(R.string.permission_granted);
                writeSettingSlide = writeSettingBuilder.a();
                a(p(), writeSettingSlide);
            } else if (requestCode != 101 || !SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class)) {
                return;
            } else {
                accessibilityBuilder.a(true);
                accessibilityBuilder.e(R.string.permission_granted);
                accessibilitySlide = accessibilityBuilder.a();
                a(p(), accessibilitySlide);
            }
            // Reached only after one of the two grants has been applied.
            k();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        c(false);
        d(true);
        b(true);
        e(2);
        f(2);
        a(new c.a().c(R.string.app_name).d(R.string.get_start_first_summary).a(R.color.colorPrimary).b(R.color.colorPrimaryDark).b(false).e(R.string.get_start).a(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetupActivity.this.k();
            }
        }).a());
        boolean isGranted = SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class);
        // a(isGranted) receives the state at build time; the e(grant_permission) in the chain is
        // replaced just below by the label for that state.
        accessibilityBuilder = new c.a().c(R.string.title_permission_accessibility).d(R.string.description_permission_accessibility).a(R.color.material_dark_secondary_text).b(R.color.material_dark_primary_text).a(isGranted).b(true).e(R.string.grant_permission).a(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetupActivity.this.requestAccessibilityService();
            }
        });
        if (isGranted) {
            accessibilityBuilder.e(R.string.permission_granted);
        } else {
            accessibilityBuilder.e(R.string.grant_permission);
        }
        accessibilitySlide = accessibilityBuilder.a();
        a(accessibilitySlide);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean writeSettingGranted = Settings.System.canWrite(this);
            // Built only on API 23+, with the same state-dependent label as the accessibility
            // slide.
            writeSettingBuilder = new c.a().c(R.string.title_permission_write_setting).d(R.string.description_permission_write_setting).a(R.color.material_dark_secondary_text).b(R.color.material_dark_primary_text).a(writeSettingGranted).b(true).e(R.string.grant_permission).a(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SetupActivity.this.requestWriteSettings();
                }
            });
            if (writeSettingGranted) {
                writeSettingBuilder.e(R.string.permission_granted);
            } else {
                writeSettingBuilder.e(R.string.grant_permission);
            }
            writeSettingSlide = writeSettingBuilder.a();
            a(writeSettingSlide);
        } else {
            // Kept null below API 23, so the listener's comparison with writeSettingSlide never
            // matches an added slide.
            writeSettingSlide = null;
        }
        a(new c.a().c(R.string.finish_setup).d(R.string.finish_setup_desc).a(R.color.colorPrimary).b(R.color.colorPrimaryDark).b(true).e(R.string.finish_setup_button).a(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetupActivity.this.k();
            }
        }).a());
        // When navigation is blocked on a permission slide, ask for that permission
        a(new com.heinrichreimersoftware.materialintro.a.c() {
            @Override
            public void a(int position, int direction) {
                try {
                    // Slides are compared by reference, so after a rebuild the static field must
                    // hold the rebuilt object for this check to match it.
                    if (SetupActivity.this.findViewById(android.R.id.content) != null) {
                        e slide = SetupActivity.this.g(position);
                        if (slide == SetupActivity.writeSettingSlide) {
                            SetupActivity.this.requestWriteSettings();
                            return;
                        } else if (slide == SetupActivity.accessibilitySlide) {
                            SetupActivity.this.requestAccessibilityService();
                            return;
                        } else {
                            return;
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume when p() is 1, applying the same update as onActivityResult does
        // for code 101.
        if (p() == 1 && SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class)) {
            accessibilityBuilder.a(true);
            accessibilityBuilder.e(R.string.permission_granted);
            accessibilitySlide = accessibilityBuilder.a();
            a(p(), accessibilitySlide);
            k();
        }
    }
}
