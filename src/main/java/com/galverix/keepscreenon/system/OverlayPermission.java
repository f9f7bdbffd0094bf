/*
 * Chooses, once at class load, a helper that says whether the app may draw overlays and builds the
 * settings intent for granting that permission. API 23 and up use Settings.canDrawOverlays and the
 * manage-overlay screen. Smart-bar devices check SYSTEM_ALERT_WINDOW and open the app-details
 * screen, and custom ROMs hand both questions to CustomRomUtils. Other devices check the
 * permission and get a null intent, so callers of getSettingsIntent must handle null. The
 * API-level test comes first, so newer devices never reach device detection.
 */
package com.galverix.keepscreenon.system;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

public final class OverlayPermission {

    /**
     * Set in the static initializer, so the choice is fixed for the life of the process.
     */
    static final OverlayHelper helper;

    // Picks the overlay permission strategy for the current device
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            helper = new MarshmallowOverlayHelper();
        } else if (SmartBarCheck.isSmartBarDevice()) {
            helper = new SmartBarOverlayHelper();
        } else if (CustomRomUtils.isCustomRom()) {
            helper = new CustomRomOverlayHelper();
        } else {
            helper = new DefaultOverlayHelper();
        }
    }

    public static Intent getSettingsIntent(Context context, String packageName) {
        return helper.buildIntent(context, packageName);
    }

    public static boolean canDrawOverlays(Context context) {
        return helper.isGranted(context);
    }

    interface OverlayHelper {
        boolean isGranted(Context context);

        Intent buildIntent(Context context, String packageName);
    }

    static class DefaultOverlayHelper implements OverlayHelper {
        /**
         * Opens this app's system details page through a "package:" URI; the smart-bar helper uses
         * it.
         */
        public Intent buildDetailsIntent(Context context, String packageName) {
            Uri uri = Uri.parse("package:" + packageName);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            return intent;
        }

        @Override
        public boolean isGranted(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public Intent buildIntent(Context context, String packageName) {
            // Null means no grant screen is known for this device type.
            return null;
        }


    }

    /**
     * Settings.canDrawOverlays exists only from API 23; the static initializer creates this helper
     * only on such devices.
     */
    @TargetApi(23)
    static class MarshmallowOverlayHelper extends DefaultOverlayHelper {

        @Override
        public boolean isGranted(Context context) {
            return Settings.canDrawOverlays(context);
        }

        @Override
        public Intent buildIntent(Context context, String packageName) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName));
            return intent;
        }
    }

    /**
     * Adds nothing and keeps the default permission check and null intent unless a subclass
     * overrides them.
     */
    static class BaseOverlayHelper  extends DefaultOverlayHelper {
    }


    static class CustomRomOverlayHelper extends BaseOverlayHelper {
        @Override
        public boolean isGranted(Context context) {
            return CustomRomUtils.hasOverlayPermission(context);
        }

        @Override
        public Intent buildIntent(Context context, String packageName) {
            return CustomRomUtils.getPermissionIntent(context, packageName);
        }
    }

    /**
     * Keeps the inherited SYSTEM_ALERT_WINDOW check and only replaces the null intent with the
     * app-details page.
     */
    static class SmartBarOverlayHelper extends BaseOverlayHelper {
        @Override
        public Intent buildIntent(Context context, String packageName) {
            return buildDetailsIntent(context, packageName);
        }
    }
}
