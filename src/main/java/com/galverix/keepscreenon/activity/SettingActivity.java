/*
 * Hosts the main settings screen: an action-bar switch mirrors whether
 * WindowChangeDetectingService1 is enabled as an accessibility service, and PrefsFragment edits
 * the feature preferences. The switch is resynced in onCreateOptionsMenu, onResume and
 * onActivityResult. The updatingSwitch flag keeps those programmatic updates from reaching the
 * switch's listener, which sends the user to the write-settings screen (request code 100) or the
 * accessibility settings (101). Preference changes are stored in the KEEP_SCREEN_ON preferences
 * and, while the service is enabled, announced as com.galverix.keepalive broadcasts;
 * com.galverix.keepalive.ui broadcasts flow back into the keep_screen_on_all switch. THApp's sync
 * calls run before the layout is built, on restart and on pause.
 */
package com.galverix.keepscreenon.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.THApp;
import com.galverix.keepscreenon.control.TimeDialog;
import com.galverix.keepscreenon.control.TimePicker;
import com.galverix.keepscreenon.provider.SettingsStore;
import com.galverix.keepscreenon.services.WindowChangeDetectingService1;
import com.galverix.keepscreenon.util.AppPrefs;
import com.galverix.keepscreenon.util.Constants;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.SystemSettings;
import com.galverix.keepscreenon.system.OverlayPermission;

@SuppressLint({"InflateParams", "InlinedApi"})
public class SettingActivity extends BillingActivity {
    // Assigned in onCreateOptionsMenu and null until then, so a setSwitchChecked call made earlier
    // throws inside its try and is only logged.
    private Switch actionBarSwitch;
    // Recomputed on each switch toggle and on request code 100: first from the WRITE_SETTINGS
    // permission check, then replaced by Settings.System.canWrite on API 23 and up.
    private boolean writeSettingsGranted = false;
    // True while setSwitchChecked runs, so the listener set in onCreateOptionsMenu only acts on the
    // user's own toggles.
    private boolean updatingSwitch = false;

    // Shows the service state on the switch without opening any settings screen.
    private void setSwitchChecked(boolean isChecked) {
        // setChecked fires the change listener synchronously, so the listener sees true and
        // returns at once; the flag is still cleared after a throw, because the catch does not
        // rethrow.
        this.updatingSwitch = true;
        try {
            if (isChecked) {
                this.actionBarSwitch.setChecked(true);
            } else {
                this.actionBarSwitch.setChecked(false);
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        this.updatingSwitch = false;
    }

    // Asks for WRITE_SETTINGS and does nothing when checkSelfPermission already returns
    // PERMISSION_GRANTED. Below API 23, or when canWrite already holds, it stops after
    // requestPermissions. Otherwise it opens the write-settings screen for this package with request
    // code 100, which onActivityResult handles.
    @SuppressLint({"NewApi"})
    private void requestWriteSettingsPermission() {
        String permission = Manifest.permission.WRITE_SETTINGS;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale would be shown, only a debug line is written and nothing is
            // requested or opened.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Logger.logDebug("write setting permission granted");
            } else {
                Logger.logDebug("request write setting permission");
                ActivityCompat.requestPermissions(this, new String[]{permission}, 100);
                // canWrite exists only from API 23, so the SDK check must come first; e.g. on API
                // 26 with canWrite false the code falls through to the settings screen.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
                    return;
                }
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), 100);
            }
        }
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // Before the layout, so the settings fragment shows the provider's values.
        ((THApp) getApplication()).syncProviderSettings();
        setContentView(R.layout.settings);
        View donate = findViewById(R.id.donate);
        donate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingActivity.this.showDonateDialog();
            }
        });
        // Hides the donate view as soon as any one SKU in Constants.donateSkus verifies; with an
        // empty array the view stays visible.
        for (int i = 0; i < Constants.donateSkus.length; i++) {
            if (verifyPurchase(Constants.donateSkus[i])) {
                donate.setVisibility(View.GONE);
                break;
            }
        }
        scheduleInterstitial();
        // Run the setup flow on first launch or while the write-settings permission is missing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)
                || SettingsStore.getSetting(getApplicationContext(), "KEY_FIRST_INSTALL", "true").equalsIgnoreCase("true")) {
            startActivity(new Intent(this, SetupActivity.class));
            // Saved right after starting setup, so later launches open SetupActivity only while
            // write access is still missing, even if setup was left unfinished.
            SettingsStore.saveSetting(getApplicationContext(), "KEY_FIRST_INSTALL", "false");
            requestInterstitial();
        }
        showRatingDialog();
    }

    private void requestInterstitial() {
    }

    @Override
    @SuppressLint({"NewApi"})
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            boolean resultGranted = false;
            // 101 comes back from the accessibility settings opened by the switch listener, 100
            // from the write-settings screen; any other code returns without touching the switch.
            if (requestCode == 101) {
                resultGranted = SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class);
            } else if (requestCode != 100) {
                return;
            } else {
                // Same two-step check as the switch listener: the permission result first,
                // replaced by canWrite on API 23 and up.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                    resultGranted = true;
                }
                this.writeSettingsGranted = resultGranted;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.writeSettingsGranted = Settings.System.canWrite(this);
                }
                // Even after a write-settings result, the switch shows the accessibility service
                // state, not the write permission.
                resultGranted = SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class);
            }
            setSwitchChecked(resultGranted);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.settings_menu, menu);
            // The switch lives inside the action view of the myswitch menu item, so it exists only
            // after the menu is inflated.
            this.actionBarSwitch = (Switch) MenuItemCompat.getActionView(menu.findItem(R.id.myswitch)).findViewById(R.id.switchForActionBar);
            // The initial state goes through setSwitchChecked before the listener is attached.
            setSwitchChecked(SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class));
            this.actionBarSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                @SuppressLint({"NewApi"})
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Updates made by setSwitchChecked stop here, so only the user's own toggles
                    // go on.
                    if (SettingActivity.this.updatingSwitch) {
                        return;
                    }
                    boolean granted = false;
                    if (ContextCompat.checkSelfPermission(SettingActivity.this.getApplicationContext(), Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    }
                    SettingActivity.this.writeSettingsGranted = granted;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        SettingActivity.this.writeSettingsGranted = Settings.System.canWrite(SettingActivity.this.getApplicationContext());
                    }
                    // With write access, the condition below reduces to !isChecked || service
                    // disabled: switching off always opens the accessibility settings, while
                    // switching on opens them only when the service is not yet enabled. Code 101
                    // leads back to onActivityResult, which resyncs the switch.
                    if (SettingActivity.this.writeSettingsGranted) {
                        if (!isChecked || (isChecked && !SystemSettings.isAccessibilityServiceEnabled(SettingActivity.this.getApplicationContext(), WindowChangeDetectingService1.class))) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            SettingActivity.this.startActivityForResult(intent, 101);
                            Toast.makeText(SettingActivity.this.getApplicationContext(), R.string.turn_off_on, 5).show();
                            return;
                        }
                        // Switching on while the service is already enabled does nothing.
                        return;
                    } else if (isChecked) {
                        SettingActivity.this.requestWriteSettingsPermission();
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        // Returning true shows the menu even when finding the switch failed and was logged.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Every item, listed or not, also reaches the superclass call below.
            switch (item.getItemId()) {
                case R.id.contactus:
                    showFeedbackDialog();
                    break;
                case R.id.disableads:
                    launchPurchase("com.galverix.keepscreenon.noads");
                    break;
                case R.id.menu_donate:
                    showDonateDialog();
                    break;
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        try {
            Logger.logDebug("On resume activity");
            // Resyncs the switch each time the user comes back, for example from the accessibility
            // settings.
            setSwitchChecked(SystemSettings.isAccessibilityServiceEnabled(getApplicationContext(), WindowChangeDetectingService1.class));
            super.onResume();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    // The settings fragment saves only to the shared preferences: copy them to the provider, which
    // AppPrefs and the service read.
    @Override
    public void onPause() {
        ((THApp) getApplication()).syncSharedPrefs();
        super.onPause();
    }

    // Other screens write per-app settings to the provider alone while this one is stopped; take
    // them in, so onPause does not copy older values back.
    @Override
    public void onRestart() {
        super.onRestart();
        ((THApp) getApplication()).syncProviderSettings();
    }

    // The preferences live in the shared preferences file KEEP_SCREEN_ON. Changes go out as
    // com.galverix.keepalive broadcasts carrying an action extra. Incoming com.galverix.keepalive.ui
    // broadcasts update the keep_screen_on_all switch.
    public static class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        private SwitchPreference keepScreenOnPreference;
        /**
         * setChecked on a SwitchPreference does not call onPreferenceChange, so a state received
         * here is not broadcast back. The switch changes only when it differs from the requested
         * state, and a missing action extra becomes an empty command that matches nothing.
         */
        private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (PrefsFragment.this.keepScreenOnPreference != null && "com.galverix.keepalive.ui".equalsIgnoreCase(action)) {
                        String command = intent.getExtras().get("action") == null ? "" : intent.getExtras().get("action").toString();
                        if ("enable_keep_scr_on_feature".equalsIgnoreCase(command)) {
                            if (!PrefsFragment.this.keepScreenOnPreference.isChecked()) {
                                PrefsFragment.this.keepScreenOnPreference.setChecked(true);
                            }
                        } else if ("disable_keep_scr_on_feature".equalsIgnoreCase(command) && PrefsFragment.this.keepScreenOnPreference.isChecked()) {
                            PrefsFragment.this.keepScreenOnPreference.setChecked(false);
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        };

        @Override
        @SuppressLint({"NewApi"})
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                // 103 is the overlay settings screen opened from onPreferenceChange, which refused
                // the change; if permission was granted there, the switch is turned on here and
                // the enable broadcast sent, without checking the accessibility service again.
                if (requestCode == 103 && OverlayPermission.canDrawOverlays(getActivity())) {
                    ((SwitchPreference) findPreference("show_chathead")).setChecked(true);
                    Intent intent = new Intent("com.galverix.keepalive");
                    intent.putExtra("action", "enable_chat_head_feature");
                    getActivity().sendBroadcast(intent);
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                super.onCreate(savedInstanceState);
                AppPrefs appPrefs = new AppPrefs(getActivity(), "KEEP_SCREEN_ON");
                // Must come before addPreferencesFromResource, so the inflated preferences read
                // and write KEEP_SCREEN_ON instead of the default file.
                getPreferenceManager().setSharedPreferencesName("KEEP_SCREEN_ON");
                addPreferencesFromResource(R.xml.settings);
                Preference appsSettingPreference = findPreference("apps_setting");
                appsSettingPreference.setOnPreferenceClickListener(this);
                Preference sysTimeoutPref = findPreference("key_system_timeout");
                sysTimeoutPref.setOnPreferenceClickListener(this);
                // The system value is in milliseconds; e.g. 30000 becomes 30 seconds for the
                // summary.
                int timeout = SystemSettings.getSystemTimeout(getActivity()) / 1000;
                Logger.logDebug("System timeout: " + timeout);
                sysTimeoutPref.setSummary(SystemSettings.formatSeconds(getActivity(), timeout));
                this.keepScreenOnPreference = (SwitchPreference) findPreference("keep_screen_on_all");
                this.keepScreenOnPreference.setOnPreferenceChangeListener(this);
                Logger.logError("jdoe: " + appPrefs.getBoolean("keep_screen_on_all", false));
                // Taken from KEEP_SCREEN_ON through AppPrefs, default false; setChecked here calls
                // no change listener, so no broadcast goes out.
                this.keepScreenOnPreference.setChecked(appPrefs.getBoolean("keep_screen_on_all", false));
                ((SwitchPreference) findPreference("inpocket_feature")).setOnPreferenceChangeListener(this);
                ((SwitchPreference) findPreference("show_chathead")).setOnPreferenceChangeListener(this);
                // The per-app list is usable only while keep-on-for-all is off; onPreferenceChange
                // keeps this in step.
                appsSettingPreference.setEnabled(!this.keepScreenOnPreference.isChecked());
                findPreference("edge_launcher").setOnPreferenceClickListener(this);
                findPreference("glance").setOnPreferenceClickListener(this);
                findPreference("rounded_corner").setOnPreferenceClickListener(this);
                PreferenceCategory category = (PreferenceCategory) findPreference("add_features");
                SwitchPreference qsPreference = (SwitchPreference) findPreference("show_quick_setting");
                // The quick setting option is only offered on API 20 to 23
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    category.removePreference(qsPreference);
                } else {
                    qsPreference.setOnPreferenceChangeListener(this);
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }

        /**
         * Returns true, so the new value is stored, even after a caught exception. The one
         * exception is enabling the chat head without overlay permission. RESULT_OK marks a change,
         * and onResume resets the result to RESULT_CANCELED. Broadcasts go out only while the
         * accessibility service is enabled.
         */
        @Override
        @SuppressLint({"NewApi"})
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Intent intent;
            String command;
            try {
                AppPrefs appPrefs = new AppPrefs(getActivity(), "KEEP_SCREEN_ON");
                getActivity().setResult(Activity.RESULT_OK);
                boolean value;
                // Saved through AppPrefs as well as by the framework itself once true is returned.
                if ("keep_screen_on_all".equals(preference.getKey())) {
                    value = (Boolean) newValue;
                    appPrefs.saveBoolean("keep_screen_on_all", value);
                    findPreference("apps_setting").setEnabled(!value);
                    if (SystemSettings.isAccessibilityServiceEnabled(getActivity(), WindowChangeDetectingService1.class)) {
                        intent = new Intent("com.galverix.keepalive");
                        if (value) {
                            command = "enable_keep_scr_on_feature";
                        } else {
                            command = "disable_keep_scr_on_feature";
                        }
                        intent.putExtra("action", command);
                        getActivity().sendBroadcast(intent);
                    }
                } else if ("inpocket_feature".equals(preference.getKey())) {
                    if (SystemSettings.isAccessibilityServiceEnabled(getActivity(), WindowChangeDetectingService1.class)) {
                        intent = new Intent("com.galverix.keepalive");
                        if ((Boolean) newValue) {
                            command = "enable_inpocket_feature";
                        } else {
                            command = "disable_inpocket_feature";
                        }
                        intent.putExtra("action", command);
                        getActivity().sendBroadcast(intent);
                    }
                } else if ("show_chathead".equals(preference.getKey())) {
                    // With the service disabled, the chat head value is stored without any overlay
                    // check.
                    if (SystemSettings.isAccessibilityServiceEnabled(getActivity(), WindowChangeDetectingService1.class)) {
                        boolean isOverlayPermissionGranted = true;
                        intent = new Intent("com.galverix.keepalive");
                        if ((Boolean) newValue) {
                            command = "enable_chat_head_feature";
                            // On API 23+ without overlay permission, the overlay settings open
                            // with code 103, the switch is turned off and false is returned, so
                            // the new value is not stored; PrefsFragment.onActivityResult
                            // completes the enable if permission is then granted.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !OverlayPermission.canDrawOverlays(getActivity())) {
                                Toast.makeText(getActivity(), R.string.draw_over_others_alert, 5).show();
                                startActivityForResult(OverlayPermission.getSettingsIntent(getActivity(), getActivity().getPackageName()), 103);
                                ((SwitchPreference) findPreference("show_chathead")).setChecked(false);
                                ((SwitchPreference) preference).setChecked(false);
                                isOverlayPermissionGranted = false;
                            }
                        } else {
                            command = "disable_chat_head_feature";
                            isOverlayPermissionGranted = true;
                        }
                        if (isOverlayPermissionGranted) {
                            intent.putExtra("action", command);
                            getActivity().sendBroadcast(intent);
                        } else {
                            return false;
                        }
                    }
                } else if ("show_quick_setting".equals(preference.getKey())) {
                    value = (Boolean) newValue;
                    appPrefs.saveBoolean("show_quick_setting", value);
                    if (value) {
                        SystemSettings.sendKeepAliveAction(getActivity(), "event_show_quick_setting");
                    } else {
                        ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    }
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // apps_setting is matched case-sensitively; the other keys ignore case.
            if ("apps_setting".equals(preference.getKey())) {
                startActivity(new Intent(getActivity(), ListAppsActivity.class));
            } else if ("beatwave".equalsIgnoreCase(preference.getKey())) {
                SystemSettings.openMarketPage(getActivity(), "com.galverix.beatwave");
            } else if ("glance".equalsIgnoreCase(preference.getKey())) {
                SystemSettings.openMarketPage(getActivity(), "com.galverix.glance");
            } else if ("rounded_corner".equalsIgnoreCase(preference.getKey())) {
                SystemSettings.openMarketPage(getActivity(), "com.galverix.rounded.corner");
            } else if ("edge_launcher".equalsIgnoreCase(preference.getKey())) {
                SystemSettings.openMarketPage(getActivity(), "com.galverix.shortcut.htc");
            } else if ("feedback".equalsIgnoreCase(preference.getKey())) {
                ((SettingActivity) getActivity()).showFeedbackDialog();
            } else if ("donate".equalsIgnoreCase(preference.getKey())) {
                ((SettingActivity) getActivity()).showDonateDialog();
            } else if ("key_system_timeout".equalsIgnoreCase(preference.getKey())) {
                // Splits whole seconds into the dialog's fields; e.g. 3725 s gives hour 3725/3600
                // = 1, minute (3725 - 3600)/60 = 2, second 3725 - 3720 = 5.
                int timeout = SystemSettings.getSystemTimeout(getActivity()) / 1000;
                Logger.logDebug("System timeout: " + timeout);
                int hour = timeout / 3600;
                int minute = (timeout - ((hour * 60) * 60)) / 60;
                int second = timeout - (((hour * 60) * 60) + (minute * 60));
                Logger.logDebug("System timeout hour: " + hour);
                Logger.logDebug("System timeout minute: " + minute);
                Logger.logDebug("System timeout second: " + second);
                new TimeDialog(getActivity(), new TimeDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute, int second) {
                        // Read before writing, so it can be put back if the new value is refused.
                        int previousTimeout = SystemSettings.getSystemTimeout(PrefsFragment.this.getActivity());
                        // Back to milliseconds; e.g. 0 h 2 min 5 s is 125 s, written as 125000.
                        int timeout = (((hour * 60) * 60) + (minute * 60)) + second;
                        timeout *= 1000;
                        Logger.logDebug("set system timeout: " + timeout);
                        // The user's own timeout, written as the timeout tile writes it: saved as
                        // the value that rollback restores, with no rollback pending.
                        AppPrefs appPrefs = new AppPrefs(PrefsFragment.this.getActivity(), "KEEP_SCREEN_ON");
                        Settings.System.putInt(PrefsFragment.this.getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
                        appPrefs.saveInt("SYSTEM_TIMEOUT", timeout);
                        appPrefs.saveBoolean("NEED_ROLLBACK_SYSTEM_TIMEOUT_SETTING", false);
                        // The check below uses the value read back from system settings, not the
                        // computed timeout.
                        int currentTimeout = SystemSettings.getSystemTimeout(PrefsFragment.this.getActivity());
                        Logger.logDebug("currentTimeout <> timeout: " + currentTimeout + "/" + timeout);
                        // Restore the previous value when the resulting timeout is below 7 seconds
                        if (currentTimeout < 7000) {
                            // E.g. 0 h 0 min 5 s writes 5000, which is below 7000, so
                            // previousTimeout is written back and saved as SYSTEM_TIMEOUT; the
                            // rollback flag stays false.
                            Settings.System.putInt(PrefsFragment.this.getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, previousTimeout);
                            appPrefs.saveInt("SYSTEM_TIMEOUT", previousTimeout);
                            Toast.makeText(PrefsFragment.this.getActivity(), PrefsFragment.this.getResources().getString(R.string.min_timeout) + "7" + PrefsFragment.this.getResources().getString(R.string.seconds), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The summary shows the requested seconds, e.g. 125000 / 1000 = 125.
                        preference.setSummary(SystemSettings.formatSeconds(PrefsFragment.this.getActivity(), timeout / 1000));
                    }
                }, hour, minute, second, true).show();
            }
            return true;
        }

        /**
         * The receiver is registered on each resume and unregistered in onStop. RESULT_CANCELED
         * holds until a preference changes.
         */
        @Override
        public void onResume() {
            try {
                IntentFilter statusIntentFilter = new IntentFilter();
                statusIntentFilter.addAction("com.galverix.keepalive.ui");
                getActivity().registerReceiver(this.statusReceiver, statusIntentFilter);
                getActivity().setResult(Activity.RESULT_CANCELED);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
            super.onResume();
        }

        @Override
        public void onStop() {
            try {
                // If the receiver is not registered, unregisterReceiver throws
                // IllegalArgumentException, which is caught and logged.
                getActivity().unregisterReceiver(this.statusReceiver);
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
            super.onStop();
        }
    }
}
