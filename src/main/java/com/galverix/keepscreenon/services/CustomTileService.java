/*
 * Runs a Quick Settings tile that steps the system screen-off timeout through the fixed list in
 * Constants.sleepTimeValues. The last chosen timeout, in milliseconds, is stored under
 * "SYSTEM_TIMEOUT" in the "KEEP_SCREEN_ON" preferences, and both callbacks read it.
 * onStartListening only shows that value as the label. onClick moves it to the next list entry,
 * writes it to the system setting, saves it, and sends the disable action through SystemSettings.
 * Any exception is logged and the tile is left as it was.
 */
package com.galverix.keepscreenon.services;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.util.Constants;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.AppPrefs;
import com.galverix.keepscreenon.util.SystemSettings;

@TargetApi(24)
public class CustomTileService extends TileService {

    @Override
    public void onStartListening() {
        try{
            Tile tile = this.getQsTile();

            AppPrefs prefs = new AppPrefs(getApplicationContext(), "KEEP_SCREEN_ON");

            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_brightness_4_white_24dp));
            tile.setLabel(getString(R.string.sleep));

            // Falls back to 30000 ms when no timeout has been saved yet.
            long timeoutLong = prefs.getInt("SYSTEM_TIMEOUT", 30000);

            // Integer division turns milliseconds into whole seconds, so 30000 becomes 30 and any
            // remainder below a second is dropped.
            int timeout = (int)timeoutLong/1000;
            String timeoutText = String.valueOf(timeout) + " seconds";
            // Only values strictly above 60 seconds are shown in whole minutes: 120 seconds gives
            // "2 minutes", 90 seconds gives "1 minutes", and 60 stays "60 seconds".
            if(timeout>60) {
                timeoutText = String.valueOf(timeout/60) + " minutes";
            }
            tile.setLabel(timeoutText);
            tile.setState(Tile.STATE_ACTIVE);
            tile.updateTile();
        }
        catch(Exception e){
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
    }

    @Override
    public void onClick() {
        try{
            Tile tile = this.getQsTile();

            AppPrefs prefs = new AppPrefs(getApplicationContext(), "KEEP_SCREEN_ON");
            int currentTimeout = prefs.getInt("SYSTEM_TIMEOUT", 30000);
            int newTimeout = currentTimeout;

            // Advance to the next timeout value, wrapping around to the first one
            for(int i=0; i < Constants.sleepTimeValues.length; i++){
                if(currentTimeout == Constants.sleepTimeValues[i]) {
                    int valueToSet;
                    // The last index wraps to index 0. If the saved value is not in the list, the
                    // loop never matches and the same timeout is written again.
                    if(i == Constants.sleepTimeValues.length-1){
                        valueToSet = 0;
                    }
                    else {
                        valueToSet = i + 1;
                    }
                    newTimeout = Constants.sleepTimeValues[valueToSet];
                    break;
                }
            }

            // Writing Settings.System needs the write-settings permission. Without it the platform
            // throws, the catch logs it, and the preference below is left unchanged.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, newTimeout);

            // This is saved only after the system write succeeds, so the stored value follows the
            // real setting.
            prefs.saveInt("SYSTEM_TIMEOUT", newTimeout);

            // Uses the same seconds-to-minutes rule as onStartListening, but with the localized
            // unit strings.
            String timeoutText = String.valueOf(newTimeout/1000)+ getString(R.string.seconds);
            if(newTimeout/1000>60) {
                timeoutText = String.valueOf(newTimeout/1000/60)+getString(R.string.minutes);
            }

            tile.setLabel(timeoutText);

            // Reset to false after every successful change made from the tile.
            prefs.saveBoolean("NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING", false);

            SystemSettings.sendKeepAliveAction(getApplicationContext(), "disable_keep_scr_on_feature");

            tile.setState(Tile.STATE_ACTIVE);

            tile.updateTile();
        }
        catch(Exception e){
            Logger.logError(e.getMessage());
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
