/*
 * Reads the installed app's version name and counts whole days between two millisecond times.
 */
package com.meltevia.layagame.modulebase.Utils;

import android.content.Context;

import java.util.concurrent.TimeUnit;

public class WindowHelper {
    /**
     * The app's versionName, such as 1.0.1, or null when the package lookup fails.
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The whole days from one epoch-millisecond time to another.
     */
    public static long getDaysDifference(long from, long to) {
        // Truncates toward zero: 47 hours gives 1, and a to 25 hours before from gives -1.
        return TimeUnit.MILLISECONDS.toDays(to - from);
    }
}
