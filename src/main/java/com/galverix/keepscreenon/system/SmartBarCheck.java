/*
 * Detects a smart-bar device by reflection: it returns true only when Build declares a public
 * hasSmartBar method, and any lookup failure, such as NoSuchMethodException, gives false.
 */
package com.galverix.keepscreenon.system;

import android.os.Build;

import java.lang.reflect.Method;

public class SmartBarCheck {

	// Devices with a smart bar expose Build.hasSmartBar()
	public static boolean isSmartBarDevice() {
		try {
			Method mtd_smartbar = Build.class.getMethod("hasSmartBar");
			if(mtd_smartbar == null){
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
