/*
 * Tests the two quick settings tiles while connected to the accessibility service.
 * CustomTileService steps the system sleep time through a fixed list on each click, saves it to
 * SYSTEM_TIMEOUT and relabels the tile, wrapping from the last entry to the first.
 * EnableTileService toggles keep-screen-on and reflects it in the tile state. It stays unavailable
 * until connectService() has run.
 */
package com.galverix.keepscreenon.services;

import static com.galverix.keepscreenon.TestSupport.*;
import static org.junit.Assert.*;

import android.os.BatteryManager;
import android.service.quicksettings.Tile;

import com.galverix.keepscreenon.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileServicesTest {

    @Test
    public void timeoutTileCyclesTheSleepTimesAndTurnsKeepScreenOnOff() {
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        connectService();
        sendAction("enable_keep_scr_on_feature");
        AppPrefs prefs = new AppPrefs(app(), "KEEP_SCREEN_ON");
        prefs.saveInt("SYSTEM_TIMEOUT", 30000);
        CustomTileService tile = Robolectric.buildService(CustomTileService.class).create().get();
        tile.onStartListening();
        // The label comes from the saved SYSTEM_TIMEOUT of 30000 ms.
        assertEquals("30 seconds", tile.getQsTile().getLabel());

        tile.onClick();
        // idle() runs the queued main-looper work so the click's effects are applied before the
        // checks.
        idle();
        assertEquals(60000, systemTimeout());
        assertEquals(60000, prefs.getInt("SYSTEM_TIMEOUT", 0));
        assertEquals("60 seconds", tile.getQsTile().getLabel());
        // Picking a sleep time also records keep_screen_on_all as false.
        assertEquals("false", setting("keep_screen_on_all"));

        prefs.saveInt("SYSTEM_TIMEOUT", 1800000);
        tile.onClick();
        // 1800000 sits at the end of the list, so the next click wraps to 15000.
        assertEquals("wraps to the first", 15000, systemTimeout());
    }

    @Test
    public void enableTileTogglesKeepScreenOnAndIsUnavailableWithoutTheService() {
        EnableTileService tile = Robolectric.buildService(EnableTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, tile.getQsTile().getState());

        battery(BatteryManager.BATTERY_PLUGGED_AC);
        connectService();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        idle();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // Keep-screen-on shows up as a system timeout of Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, systemTimeout());
        tile.onClick();
        idle();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("false", setting("keep_screen_on_all"));
    }
}
