/*
 * Holds app-wide constants: a default duration, donation product IDs and the screen-timeout
 * choices offered in the UI.
 */
package com.galverix.keepscreenon.util;

import com.galverix.keepscreenon.R;

public class Constants {
    public static int defaultDuration = 180;
    
    public static final String[] donateSkus = new String[] { "com.galverix.keepscreenon.donate.fifty_dolar",  "com.galverix.keepscreenon.donate.twenty_dolar",  "com.galverix.keepscreenon.donate.ten_dolar",  "com.galverix.keepscreenon.donate.five_dolar" };
    
    /**
     * Holds the same four IDs as donateSkus plus one more at the end.
     */
    public static final String[] allDonateSkus = new String[] { "com.galverix.keepscreenon.donate.fifty_dolar",  "com.galverix.keepscreenon.donate.twenty_dolar",  "com.galverix.keepscreenon.donate.ten_dolar",  "com.galverix.keepscreenon.donate.five_dolar", "com.galverix.keepscreenon.donate.two_dolar" };
    
    public static final int[] sleepTimeValues = { 15000,  30000,  60000,  120000,  300000,  600000,  1800000 };
    /**
     * There are ten view IDs but only seven values: the system, never and custom entries have no
     * value, so an index into one array does not point to the same choice in the other.
     */
    public static final int[] sleepTimeViewIds = { R.id.sleep_time_system, R.id.sleep_time_15, R.id.sleep_time_30, R.id.sleep_time_60, R.id.sleep_time_120, R.id.sleep_time_300, R.id.sleep_time_600, R.id.sleep_time_1800, R.id.sleep_time_never, R.id.sleep_time_custom };
}
