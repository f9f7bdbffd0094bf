/*
 * Pairs a launcher ResolveInfo with its application's label, lowercased once here so filtering and
 * sorting compare lowercase text; an activity without ApplicationInfo gets an empty label.
 */
package com.galverix.keepscreenon.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public class AppEntry {
	private ResolveInfo resolveInfo;
	private String label;
	
	public AppEntry(PackageManager pm, ResolveInfo resolveInfo){
		this.resolveInfo = resolveInfo;
		this.label = loadLabel(pm, resolveInfo.activityInfo.applicationInfo).toLowerCase();
	}
	
	private String loadLabel(PackageManager pm, ApplicationInfo ai) {
		return ai != null ? pm.getApplicationLabel(ai).toString() : "";
	}

	public ResolveInfo getResolveInfo() {
		return resolveInfo;
	}

	public String getLabel() {
		return label;
	}
}
