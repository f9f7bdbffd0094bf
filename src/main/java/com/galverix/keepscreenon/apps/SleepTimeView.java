/*
 * Shows the sleep-time radio choices for one package and lets the user set a custom screen
 * timeout. Clicking the custom button reads the package's stored timeout in milliseconds, or the
 * device timeout when the stored value is "system". It splits that value into hours, minutes and
 * seconds for a TimeDialog and saves the picked duration back in milliseconds through
 * SettingsStore. setSelected checks a button and, for the custom one, labels it with the stored
 * duration.
 */
package com.galverix.keepscreenon.apps;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.control.TimeDialog;
import com.galverix.keepscreenon.control.TimePicker;
import com.galverix.keepscreenon.provider.SettingsStore;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.SystemSettings;

public class SleepTimeView extends RelativeLayout {
	
	/**
	 * The key under which this view's timeout is read and saved in SettingsStore.
	 */
	String packageName;

	public SleepTimeView(final Context context, String packageName) {
		super(context);
		this.packageName = packageName;
		inflate(context, R.layout.sleep_time_view, this);
		final RadioButton customButton = (RadioButton) findViewById(R.id.sleep_time_custom) ;
		customButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String tout = String.valueOf(SystemSettings.getSystemTimeout(getContext()));
				// The system timeout string is passed to getSetting as the default value, so both
				// branches below parse a millisecond count.
				String currentTimeout = SettingsStore.getSetting(getContext(), SleepTimeView.this.packageName, tout);
				Logger.logDebug("currentTimeout: " + currentTimeout);
				int timeout = currentTimeout.equalsIgnoreCase("system") ? Integer.parseInt(tout) : Integer.parseInt(currentTimeout);
				
				// Milliseconds become whole seconds and then h/m/s, e.g. 3725000 ms gives 3725 s,
				// hour 1, minute (3725-3600)/60 = 2, second 3725-3600-120 = 5.
				timeout /= 1000;
				int hour = timeout / 3600;
				int minute = (timeout - (hour * 60*60)) / 60;
				int second = timeout - ((hour * 60*60) + minute*60) ;
				
				Logger.logDebug("System timeout hour: " + hour);
				Logger.logDebug("System timeout minute: " + minute);
				Logger.logDebug("System timeout second: " + second);

				
				TimeDialog timeDialog = new TimeDialog(context, new TimeDialog.OnTimeSetListener(){

					@Override
					public void onTimeSet(TimePicker view, int hour, int minute,
							int second) {

						// The dialog's hours, minutes and seconds are turned back into a total of
						// seconds.
						int timeout = hour*3600 + minute*60 + second;
						Logger.logDebug("set timeout: " + timeout);

						// Durations under 7 seconds are rejected with a toast and nothing is
						// saved.
						if(timeout < 7){
							Toast.makeText(getContext(), getResources().getString(R.string.min_timeout) + "7" + getResources().getString(R.string.seconds), Toast.LENGTH_LONG).show();
						} else {
							// The value is stored as a millisecond string, e.g. 90 s is saved as
							// "90000", and the button label shows the seconds formatted.
							SettingsStore.saveSetting(getContext(), SleepTimeView.this.packageName, String.valueOf(timeout * 1000));
							customButton.setText(getResources().getString(R.string.sleep_time_custom) + ": " + SystemSettings.formatSeconds(getContext(), timeout));

						}

					}

				} , hour, minute, second, true);
				timeDialog.show();

			}
		});
	}
	
	/**
	 * Checks the radio button with this view id. For the custom button it also shows the saved
	 * duration. Any exception, such as an unknown id, is swallowed.
	 */
	public void setSelected(int buttonId) {
		try {
			RadioButton btn = (RadioButton) findViewById(buttonId);
			btn.setChecked(true);

			// For the custom button the label is rebuilt from the stored value; chosenTimeout is
			// in milliseconds, so it is divided by 1000 before formatSeconds.
			if(buttonId == R.id.sleep_time_custom) {
				RadioButton customBtn = (RadioButton) findViewById(R.id.sleep_time_custom) ;
				String tout = String.valueOf(SystemSettings.getSystemTimeout(getContext()));
				String currentTimeout = SettingsStore.getSetting(getContext(), packageName, tout);
				Logger.logDebug("currentTimeout: " + currentTimeout);
				int chosenTimeout = currentTimeout.equalsIgnoreCase("system") ? Integer.parseInt(tout) : Integer.parseInt(currentTimeout);
				if(customBtn.isChecked()){
					Logger.logDebug("custom selected");
					customBtn.setText(getResources().getString(R.string.sleep_time_custom) + ": " + SystemSettings.formatSeconds(getContext(), chosenTimeout / 1000));
				} else {
					Logger.logDebug("custom not selected");
				}
			}

		} catch (Exception e ) {
			
		}
		
	}


	
	
}
