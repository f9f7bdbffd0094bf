package com.galverix.keepscreenon.system;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.lang.reflect.Method;

/**
 * Overlay permission on ROMs that, below API 23, keep it in their own permission manager instead
 * of granting it at install: MIUI and EMUI, told apart by their build properties.
 */
public class CustomRomUtils {
    static final String MIUI_VERSION = "ro.miui.ui.version.name";
    static final String EMUI_VERSION = "ro.build.version.emui";
    // AppOpsManager.OP_SYSTEM_ALERT_WINDOW, hidden in the SDK.
    private static final int OP_SYSTEM_ALERT_WINDOW = 24;

    private static String getProperty(String key) {
        try {
            return BuildProp.create().get(key);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isMiui() {
        return getProperty(MIUI_VERSION) != null;
    }

    public static boolean isCustomRom() {
        return isMiui() || getProperty(EMUI_VERSION) != null;
    }

    /**
     * These ROMs record the grant as an app op, from API 19. Older ones grant it at install.
     */
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (Integer) checkOp.invoke(manager, OP_SYSTEM_ALERT_WINDOW, Process.myUid(), context.getPackageName());
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * MIUI's permission editor for the package, or else the package's details screen, where the
     * other ROMs list the permission.
     */
    public static Intent getPermissionIntent(Context context, String packageName) {
        if (isMiui()) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", packageName);
            return intent;
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
    }
}
