/*
 * Lists installed apps in a RecyclerView and lets the user pick a sleep time for each app through
 * a dialog. Tapping a row opens a dialog around a SleepTimeView with the radio button preselected
 * whose resource entry name was stored for that package. Dismissing the dialog saves the new
 * choice to SettingsStore and updates that row's sleep-time label. The search box and the
 * system-apps checkbox both rebuild the list through loadApps, and showing system apps needs a
 * purchase checked by verifyPurchase.
 */
package com.galverix.keepscreenon.activity;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.galverix.keepscreenon.R;
import com.galverix.keepscreenon.apps.AppListProvider;
import com.galverix.keepscreenon.apps.SleepTimeView;
import com.galverix.keepscreenon.provider.SettingsStore;
import com.galverix.keepscreenon.util.Constants;
import com.galverix.keepscreenon.util.Logger;
import com.galverix.keepscreenon.util.SystemSettings;

public class ListAppsActivity extends BillingActivity {
	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Created once in initContent and handed to every adapter, including the ones loadApps builds
	 * later.
	 */
	private AppListAdapter.OnItemClickListener itemClickListener;
	
	/**
	 * Queries the packages again on each call and builds a new adapter; the old adapter is
	 * detached before the new one is attached.
	 */
	private void loadApps(boolean isShowSystemApp, String filter) {
		adapter = new AppListAdapter(this, new AppListProvider(this).listPackages(isShowSystemApp, filter), "", itemClickListener);
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
	}
	
	@Override
	public void initContent(Bundle savedInstanceState) {
		try {
			setContentView(R.layout.view_list_apps);
	        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
	        layoutManager = new LinearLayoutManager(this);
	        recyclerView.setLayoutManager(layoutManager);
	        
	        // Lets RecyclerView skip re-measuring itself when only item content changes.
	        recyclerView.setHasFixedSize(true);
	        
	        
	        // Item Click Listener
	        itemClickListener = new AppListAdapter.OnItemClickListener() {
				@Override public void onItemClick(final View item, final String packageName) {
					
					final SleepTimeView sleepTimeView = new SleepTimeView(ListAppsActivity.this, packageName);
					// Holds the entry name of the radio button saved for this package; a package
					// with no saved entry gets "sleep_time_system".
					String defaultSleepTimePref = SettingsStore.getSetting(getApplicationContext(), packageName+"_SETTING", "sleep_time_system");
					final ImageView currentImageView = (ImageView)item.findViewById(R.id.app_icon);
					final TextView currentTxtView=(TextView)item.findViewById(R.id.app_name);
					Drawable imageIcon = currentImageView.getDrawable();
					// This default survives only if the lookup below throws; otherwise the
					// lookup's result replaces it.
					int selectedId = R.id.sleep_time_system;
					try {						
						// -1 when no stored entry matches
						int foundId = -1;
						// Matches entry names ignoring case, so a stored "sleep_time_15" selects
						// the id named sleep_time_15. With no match, selectedId becomes -1, not
						// the system default.
						for (int id=0; id<Constants.sleepTimeViewIds.length; id++) {
							if(getResources().getResourceEntryName(Constants.sleepTimeViewIds[id]).equalsIgnoreCase(defaultSleepTimePref) ) {
								foundId = Constants.sleepTimeViewIds[id];
								break;
							}
						}
						selectedId = foundId;
					} catch (Exception ex) {
						
					}
					sleepTimeView.setSelected(selectedId);	
					
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ListAppsActivity.this);
	
		            dialogBuilder.setIcon(imageIcon);
		            dialogBuilder.a(currentTxtView.getText());
		            
		            dialogBuilder.b(sleepTimeView);
		            dialogBuilder.b(
		            	R.string.close, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
			                }
			            }
		            );
		            // Fires on any dismissal, including the close button, so the current choice is
		            // saved every time the dialog closes.
		            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							try {
								// Update view!
								RadioGroup rg = (RadioGroup)sleepTimeView.findViewById(R.id.listSleepTime);
								int selectedId = rg.getCheckedRadioButtonId();
								RadioButton rb = (RadioButton)sleepTimeView.findViewById(selectedId);
								// The entry name goes under packageName + "_SETTING" so the dialog can
								// reselect it. The value itself goes under packageName: "-1" for never,
								// "system", or milliseconds.
								String resourceName = getResources().getResourceEntryName(rb.getId());
								SettingsStore.saveSetting(getApplicationContext(), packageName + "_SETTING", resourceName);
								// get the sleep time!
								String textContent = "";
								if (rb.getId() == R.id.sleep_time_never) {
									Logger.logDebug("sleep_time_never");
									SettingsStore.saveSetting(getApplicationContext(), packageName, "-1");
									textContent = getResources().getString(R.string.sleep_time_never);
								} else if (rb.getId() == R.id.sleep_time_system) {
									Logger.logDebug("sleep_time_system");
									SettingsStore.saveSetting(getApplicationContext(), packageName, "system");
									textContent = getResources().getString(R.string.system_timeout);
								} else if (rb.getId() == R.id.sleep_time_custom) {
									// Only the _SETTING key changes here. The value under packageName is
									// left as it was, and the row label is set to the empty
									// textContent.
									Logger.logDebug("sleep_time_custom");
								} else {
									// name = sleep_time_15
									String secondsStr = resourceName.substring(11);
									Logger.logDebug("Selected: " + secondsStr);
									SettingsStore.saveSetting(getApplicationContext(), packageName, String.valueOf(Integer.parseInt(secondsStr) * 1000));
									
									textContent = SystemSettings.formatSeconds(getApplicationContext(), Integer.parseInt(secondsStr));
								}
								// Only the tapped row's label changes; the list is not reloaded.
								TextView txtSleepTime=(TextView)item.findViewById(R.id.sleep_time);						
								txtSleepTime.setText(textContent);
							} catch (Exception ex) {
								// Failures are only logged, and anything saved before the failure
								// stays saved.
								Logger.logError(ex.getMessage());
							}
						}
					});
	
		            dialogBuilder.b();
		            dialogBuilder.c();
				}
	        };
	        
	        // The first list hides system apps and has no filter, matching the unchecked box and
	        // the empty search.
	        adapter = new AppListAdapter(this, new AppListProvider(this).listPackages(false, ""), "", itemClickListener);
	        
	        final SearchView searchBox = (SearchView) findViewById(R.id.box_search);
	        final CheckBox systemAppCheck = (CheckBox) findViewById(R.id.chkSystemApp);
	        systemAppCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checking the box without a purchase starts the purchase flow and unchecks
					// it. The uncheck fires this listener again with isChecked false, which
					// reloads the list without system apps.
					if(isChecked && !verifyPurchase("com.galverix.keepscreenon.unlock_system_app")) {
						launchPurchase("com.galverix.keepscreenon.unlock_system_app");
						systemAppCheck.setChecked(false);
					} else {
						// Reloading keeps the current search text.
						loadApps(isChecked, searchBox.getQuery().toString());
					}
					
				}
			});
	        
	        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
	        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                // Returning false leaves submit handling to the SearchView.
                @Override public boolean onQueryTextSubmit(String query) {return false;}
                @Override public boolean onQueryTextChange(String query) {
                	// Every text change queries the packages again, using the current checkbox
                	// state.
                	loadApps(systemAppCheck.isChecked(), query);
                	return false;
                }
	        });
	        
	        recyclerView.requestFocus();
	        // The adapter is attached after all listeners are wired.
	        recyclerView.setAdapter(adapter);
	        
		} catch (Exception ex) {
			// Any setup exception is only logged, and the remaining setup steps are skipped.
			Logger.logError(ex.getMessage());
		}
	}
}
