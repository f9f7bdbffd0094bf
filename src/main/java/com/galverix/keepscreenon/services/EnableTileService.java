/*
 * Runs a Quick Settings tile that switches the "keep_screen_on_all" feature on or off. When it
 * becomes visible, the tile mirrors that preference, but only if the WindowChangeDetectingService1
 * accessibility service is enabled. Otherwise it is marked unavailable. A tap does not write the
 * preference itself. It sends the opposite enable or disable action through SystemSettings, so
 * whatever handles that action is responsible for storing the new value.
 */
package com.galverix.keepscreenon.services;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.util.AppPrefs;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.SystemSettings;

@TargetApi(24)
public class EnableTileService extends TileService {

    @Override
    public void onStartListening() {
        try {
            Tile tile = this.getQsTile();
            AppPrefs prefs = new AppPrefs(getApplicationContext(), "KEEP_SCREEN_ON");

            tile.setIcon(Icon.createWithResource(this, R.drawable.service_off));
            tile.setLabel(getString(R.string.quick_always));

            // The preference is ignored while the accessibility service is off, because the
            // feature depends on it.
            boolean isServiceEnabled = SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class);
            if (isServiceEnabled) {
                boolean isEnabled = prefs.getBoolean("keep_screen_on_all", false);
                tile.setState(isEnabled ? Tile.STATE_ACTIVE: Tile.STATE_INACTIVE);
            }
            else {
                tile.setState(Tile.STATE_UNAVAILABLE);
            }
            tile.updateTile();
        } catch(Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onClick() {
        try {
            AppPrefs prefs = new AppPrefs(getApplicationContext(), "KEEP_SCREEN_ON");
            boolean isEnabled = prefs.getBoolean("keep_screen_on_all", false);
            Tile tile = this.getQsTile();
            // The action is chosen from the value read above: false sends
            // "enable_keep_scr_on_feature", and true sends "disable_keep_scr_on_feature".
            SystemSettings.sendKeepAliveAction(getApplicationContext(), !isEnabled ? "enable_keep_scr_on_feature" : "disable_keep_scr_on_feature");
            // Shows the expected new state right away instead of reading the preference again, so
            // the tile does not depend on when the action is handled.
            tile.setState(!isEnabled ? Tile.STATE_ACTIVE: Tile.STATE_INACTIVE);
            tile.updateTile();
        } catch(Exception ex) {
            Logger.logError(ex.getMessage());
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
