/*
 * Sends messages to the Android log under one fixed tag, but only while debugEnabled is true. All
 * the public wrappers end in log and choose the priority by a single letter. They ignore their tag
 * and args parameters, so callers must format the message themselves.
 */
package com.galverix.keepscreenon.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	/**
	 * Starts false, so nothing is logged until other code sets it.
	 */
	public static boolean debugEnabled;
	/**
	 * Set once when the class loads; true only on eng or userdebug platform builds.
	 */
	public static final boolean isDebugBuild = "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);

	@SuppressLint("SimpleDateFormat")
	public static void log(String message, String level) {
		if (debugEnabled) {
			Date now = new Date();
			String pattern = "HH:mm:ss:SSS";
			SimpleDateFormat sd = new SimpleDateFormat(pattern);
			sd.format(now);
			if (message == null)
				message = "null";

			// A level other than the five letters logs nothing, and a null level throws
			// NullPointerException.
			if (level.equals("e")) {
				Log.e("Keep screen on", message);
			} else if (level.equals("d")) {
				Log.d("Keep screen on", message);
			} else if (level.equals("i")) {
				Log.i("Keep screen on", message);
			} else if (level.equals("w")) {
				Log.w("Keep screen on", message);
			} else if (level.equals("v")) {
				Log.v("Keep screen on", message);
			}
		}
	}

	/**
	 * The tag and args are discarded, so the message goes out unformatted under the fixed tag.
	 */
	public static void logInfoMessage(String tag, String message, Object... args) {
		log(message, "i");
	}

	public static void logDebug(String msg, Object... args) {
		log(msg, "d");
	}
	
	public static void logWarnMessage(String tag, String message, Object... args) {
		log(message, "w");
	}
	
	public static void logInfo(String msg, Object... args) {
		log(msg, "i");
	}

	public static void logWarn(String msg, Object... args) {
		log(msg, "w");
	}

	public static void logError(String msg, Object... args) {
		log(msg, "e");
	}
}
