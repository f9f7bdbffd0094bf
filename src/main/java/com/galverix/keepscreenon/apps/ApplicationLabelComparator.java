/*
 * Orders AppEntry objects by their lowercased labels with String.compareTo, so a sort with it
 * ignores case and otherwise follows char values.
 */
package com.galverix.keepscreenon.apps;

import java.util.Comparator;

public class ApplicationLabelComparator implements Comparator<AppEntry> {
	public int compareLabels(AppEntry c1, AppEntry c2) {
		return c1.getLabel().compareTo(c2.getLabel());
	}

	@Override
	public int compare(AppEntry lhs, AppEntry rhs) {
		return compareLabels(lhs, rhs);
	}
}
