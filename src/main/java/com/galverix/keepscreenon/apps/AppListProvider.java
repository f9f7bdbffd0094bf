/*
 * Asks the package manager for launcher activities and turns them into package names sorted by
 * lowercased label. It can drop system apps and keep only labels that contain a filter, ignoring
 * case, with AppEntry holding each label and ApplicationLabelComparator ordering them. It also
 * looks up a single package's icon or label, falling back to the default app icon or an empty
 * string.
 */
package com.galverix.keepscreenon.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListProvider {
	
	private Context context;
	
	public AppListProvider(Context context){
		this.context = context;
	}
	
	/**
	 * An unknown package name gets the platform's default app icon instead of an exception.
	 */
	public Drawable loadIcon(final String packageName) {
		Drawable drawable;
		try {

			drawable = context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			drawable = ContextCompat.getDrawable(context,
					android.R.drawable.sym_def_app_icon);
		}
		return drawable;
	}
	
	public List<String> listPackages(boolean showSystemApps, String filter){
		List<String> retval = new ArrayList<String>();
		List<AppEntry> appEntries = new ArrayList<AppEntry>();
		
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(mainIntent, 0);
		PackageManager pm = context.getPackageManager();
		// A null or blank filter disables filtering; otherwise it is trimmed and lowercased to
		// match AppEntry labels, e.g. " Cam " matches "camera".
		boolean showAll = filter == null || filter.trim().isEmpty();
		if(!showAll){
			filter = filter.trim().toLowerCase();
		}
		
		for(ResolveInfo resInfo : list){
			// The system-app test runs before the AppEntry is built, so skipped apps cost no label
			// lookup.
			if(!showSystemApps && isSystemApp(resInfo)) continue;
			
			AppEntry entry = new AppEntry(pm, resInfo);
			if (!showAll && !entry.getLabel().contains(filter)) {
                continue;
            }
			
			appEntries.add(entry);
		}
		
		Collections.sort(appEntries, new ApplicationLabelComparator());
	
		// One name is added per launcher activity, so a package with two launcher activities
		// appears twice.
		for(AppEntry entry : appEntries){
			retval.add(entry.getResolveInfo().activityInfo.applicationInfo.packageName);
		}
		
		return retval;
	}
	
	public boolean isSystemApp(ResolveInfo resInfo){
		return (resInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}


	/**
	 * Returns an empty string when the package is not installed, after printing the stack trace.
	 */
	public  String getAppLabel(String packageName){
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if(applicationInfo != null){
				return packageManager.getApplicationLabel(applicationInfo).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}
}
