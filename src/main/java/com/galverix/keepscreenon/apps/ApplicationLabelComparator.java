package com.galverix.keepscreenon.apps;

import java.util.Comparator;

public class ApplicationLabelComparator implements Comparator {
	/**
	 * Plain String order on labels that are already lowercased, so the ordering ignores case.
	 */
	public int compareLabels(AppEntry c1, AppEntry c2) {
		return c1.getLabel().compareTo(c2.getLabel());
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareLabels((AppEntry) lhs, (AppEntry) rhs);
	}
}
