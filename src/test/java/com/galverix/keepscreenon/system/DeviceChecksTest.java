/*
 * Robolectric tests that write a build.prop into a temporary folder and point Android's system
 * root at it, then check what BuildProp, CustomRomUtils and SmartBarCheck report for those
 * properties. The app-op and overlay checks use Robolectric shadows instead of the file. buildProp
 * swaps a static field, so tearDown must put the captured root back after each test.
 */
package com.galverix.keepscreenon.system;

import static com.galverix.keepscreenon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    /**
     * JUnit creates a fresh instance for each test, so this captures the real root before any
     * buildProp call has changed it.
     */
    private final File systemRoot = Environment.getRootDirectory();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // DIR_ANDROID_ROOT is static and outlives the test instance, so the original root is
        // written back here.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", systemRoot);
    }

    private void buildProp(String text) throws IOException {
        // writeString replaces the whole file, so each call drops the earlier properties: at the
        // MIUI step the file holds only the MIUI line, not the EMUI one.
        Files.writeString(new File(folder.getRoot(), "build.prop").toPath(), text);
        // Environment.getRootDirectory returns this field, so from here on the root is the folder
        // holding the file just written.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", folder.getRoot());
    }

    @Test
    public void buildPropReadsTheRomsProperties() throws IOException {
        buildProp("ro.product.brand=acme\n");
        BuildProp prop = BuildProp.create();
        assertEquals("acme", prop.get("ro.product.brand"));
        assertNull(prop.get("ro.missing"));
        assertEquals("x", prop.getOrDefault("ro.missing", "x"));
        assertFalse(SmartBarCheck.isSmartBarDevice());
    }

    @Test
    public void customRomsAreToldByTheirPropertiesAndGetTheirPermissionScreen() throws IOException {
        // This runs before any buildProp call, so the root is still Robolectric's own.
        assertFalse("no build.prop", CustomRomUtils.isCustomRom());
        buildProp("ro.product.brand=acme\n");
        assertFalse(CustomRomUtils.isCustomRom());
        // A build.prop with only a brand counts as no custom ROM, so the generic app-details
        // screen is expected.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, CustomRomUtils.getPermissionIntent(app(), "p").getAction());

        buildProp("ro.build.version.emui=EmotionUI_3.1\n");
        assertTrue(CustomRomUtils.isCustomRom());
        assertEquals("package:p", CustomRomUtils.getPermissionIntent(app(), "p").getDataString());

        buildProp("ro.miui.ui.version.name=V6\n");
        assertTrue(CustomRomUtils.isCustomRom());
        Intent intent = CustomRomUtils.getPermissionIntent(app(), "p");
        assertEquals("miui.intent.action.APP_PERM_EDITOR", intent.getAction());
        assertEquals("p", intent.getStringExtra("extra_pkgname"));
    }

    @Test
    public void overlayPermissionFollowsTheAppOp() {
        // No mode has been set yet, so the default for this uid and package must count as granted;
        // MODE_IGNORED below must flip it.
        assertTrue(CustomRomUtils.hasOverlayPermission(app()));
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                android.os.Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(CustomRomUtils.hasOverlayPermission(app()));

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(OverlayPermission.canDrawOverlays(app()));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, OverlayPermission.getSettingsIntent(app(), "p").getAction());
    }
}
