/*
 * Shows per-app screen settings for the package passed in the launching intent's "key" extra,
 * storing them in the "KEEP_SCREEN_ON" preferences file under keys made of that package name, a
 * dash and a suffix. The activity writes the package to CURRENT_PACKAGE and then inflates a layout
 * whose preference fragment reads it back into the shared static currentPackage. The fragment
 * links a keep-screen-on checkbox to a sleep-time list and disables the list while the checkbox is
 * on. Picking the "custom" sleep time opens a time dialog, which saves hours, minutes and seconds
 * as three ints and shows them in the list summary.
 */
package com.galverix.keepscreenon.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.c;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.control.TimeDialog;
import com.galverix.keepscreenon.control.TimePicker;
import com.galverix.keepscreenon.util.AppPrefs;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.SystemSettings;

public class AppActivity extends c {
	/**
	 * Shared by the activity and its nested fragment. Both write it, and every package-prefixed
	 * preference key in the fragment is built from it.
	 */
	static String currentPackage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment of the layout reads the package from CURRENT_PACKAGE as it is created.
		new AppPrefs(this, "KEEP_SCREEN_ON").saveString("CURRENT_PACKAGE", getIntent().getStringExtra("key"));
		// Saving first means the package is already stored when this call builds the fragment.
		setContentView(R.layout.app_setting);
		try {			
			Bundle b = getIntent().getExtras();
			String menuTitle = b.getString("title"); 
			setTitle(menuTitle);
			currentPackage = b.getString("key"); // value for click item
			PackageManager manager = getApplicationContext().getPackageManager();
			g().a(true);
			g().b(true);
			// getApplicationIcon throws NameNotFoundException for a package that is not installed.
			// That is caught below, and the title set above stays.
			g().a(manager.getApplicationIcon(currentPackage));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public static class AppPrefsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
		/**
		 * Static, so each fragment's onCreate replaces it, and the change listener and the time
		 * dialog callback read it.
		 */
		private static AppPrefs prefsStore;

		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			try {
				super.onCreate(savedInstanceState);
				// Set the preferences
				prefsStore = new AppPrefs(getActivity(), "KEEP_SCREEN_ON");
				// Must come before addPreferencesFromResource so the inflated preferences persist
				// into the same file as prefsStore, under their plain keys beside the
				// package-prefixed ones.
				getPreferenceManager().setSharedPreferencesName("KEEP_SCREEN_ON");
				addPreferencesFromResource(R.xml.app_setting);
				
				final CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference("keep_screen_on");
				// Overwrites the outer static with the stored package, falling back to empty when
				// nothing is stored.
				currentPackage = prefsStore.getString("CURRENT_PACKAGE", "");
				// The checkbox shows the package-prefixed value rather than its own persisted key,
				// so each package shows its own state.
				boolean isKeepScreenOn = prefsStore.getBoolean(currentPackage + "-keep_screen_on", false);
				checkboxPref.setChecked(isKeepScreenOn);
				
				checkboxPref.setOnPreferenceChangeListener(this);

				final ListPreference sleepTimeListPref = (ListPreference) findPreference("sleep_time");
				// The list stays disabled while keep-screen-on is checked, and onPreferenceChange
				// keeps this in step.
				if (isKeepScreenOn) {
					sleepTimeListPref.setEnabled(false);
				} else {
					sleepTimeListPref.setEnabled(true);
				}
				
				sleepTimeListPref.setOnPreferenceChangeListener(this);
				// init summary for sleep time
				String sleep_time = prefsStore.getString(currentPackage + "-sleep_time", "system");
				sleepTimeListPref.setValue(sleep_time);
				if(sleep_time.equals("custom")) {
					
					// These give the defaults when no custom time is stored. For example, 90000 ms
					// gives 90 s, so seconds is 30 and minutes is 1. Minutes are not wrapped at
					// 60, so 3600000 ms gives minutes 60 and hours 0.
					int systemSettingTimeOut = SystemSettings.getSystemTimeout(getActivity()); // exactly in ms
					systemSettingTimeOut = systemSettingTimeOut / 1000; // now in seconds
					int seconds = systemSettingTimeOut % 60;
					int minutes = systemSettingTimeOut / 60;
					int hours = 0;

					int timeOutHours = prefsStore.getInt(currentPackage + "-KEY_TIME_CUSTOM_HOURS", hours);
					int timeOutMinutes = prefsStore.getInt(currentPackage + "-KEY_TIME_CUSTOM_MINUTES", minutes);
					int timeOutSeconds = prefsStore.getInt(currentPackage + "-KEY_TIME_CUSTOM_SECONDS", seconds);
					
					// Pads each field to two digits: hours 0, minutes 1 and seconds 30 show as
					// 00:01:30 after the R.string.time text.
					sleepTimeListPref.setSummary(
							  getString(R.string.time)
							  + String.format("%02d", timeOutHours) + ":"
							  + String.format("%02d", timeOutMinutes) + ":"
							  + String.format("%02d", timeOutSeconds)
					);
					
				}
	
			} catch (Exception ex) {
				// Any exception during setup is only logged, and the screen stays as far as setup
				// got.
				Logger.logError(ex.getMessage());
			}
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			return true;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// check which one has been clicked:
			String prefKey = preference.getKey();
			// Returning true accepts the new value, so the framework also persists and shows it.
			if ("keep_screen_on".equals(prefKey)) {
				// save key
				prefsStore.saveBoolean(currentPackage + "-keep_screen_on", (Boolean)newValue);
				
				final ListPreference listPref = (ListPreference) findPreference("sleep_time");
				if ((Boolean) newValue) {
					listPref.setEnabled(false);
				} else {
					listPref.setEnabled(true);
				}
				return true;
			} else if ("sleep_time".equals(prefKey)) {
				// save key
				prefsStore.saveString(currentPackage + "-sleep_time", newValue.toString());
				// mode: Custom time?
				if(newValue.toString().equals("custom")) {
					
					final ListPreference listPref = (ListPreference) findPreference("sleep_time");
					
					// Dialog defaults are derived the same way as in onCreate.
					int systemSettingTimeOut = SystemSettings.getSystemTimeout(getActivity()); // exactly in ms
					systemSettingTimeOut = systemSettingTimeOut / 1000; // now in seconds
					int seconds = systemSettingTimeOut % 60;
					int minutes = systemSettingTimeOut / 60;
					int hours = 0;

					int timeOutHours = prefsStore.getInt(currentPackage + "-KEY_TIME_CUSTOM_HOURS", hours);
					int timeOutMinutes = prefsStore.getInt(currentPackage + "-KEY_TIME_CUSTOM_MINUTES", minutes);
					int timeOutSeconds = prefsStore.getInt(currentPackage + "-KEY_TIME_CUSTOM_SECONDS", seconds);
					
					// The three ints are saved only when the dialog reports a time. The "custom"
					// choice itself is already saved above either way.
					TimeDialog timeDialog = new TimeDialog(getActivity(), new TimeDialog.OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute, int second) {							
							
							prefsStore.saveInt(currentPackage + "-KEY_TIME_CUSTOM_HOURS", hourOfDay);
							prefsStore.saveInt(currentPackage + "-KEY_TIME_CUSTOM_MINUTES", minute);
							prefsStore.saveInt(currentPackage + "-KEY_TIME_CUSTOM_SECONDS", second);
							
							listPref.setSummary(
									  getString(R.string.time)
									  + SystemSettings.formatDuration(getActivity(), hourOfDay, minute, second)
							);
						}
					}, timeOutHours, timeOutMinutes, timeOutSeconds, true);
					timeDialog.show();
					return true;
				} else {				
					// Only a non-custom choice is also stored under the -APP_TIMEOUT key.
					prefsStore.saveString(currentPackage + "-APP_TIMEOUT", newValue.toString());
					
				}
			}
			return true;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
            
		}
		
		@Override
		public void onResume() {
			try {
				super.onResume();

				Activity activity = getActivity();
				// Runs on every resume, so the caller gets RESULT_CANCELED unless a result is set
				// later.
				activity.setResult(Activity.RESULT_CANCELED);
			} catch (Exception ex) {
				Logger.logError(ex.getMessage());
			}
		}
	}
}
