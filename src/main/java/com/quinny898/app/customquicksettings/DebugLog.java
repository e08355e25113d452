package com.quinny898.app.customquicksettings;

import android.util.Log;

/**
 * App-wide switches read from the default preferences by CQSApp: "debug" turns logging on, and
 * analytics stay on unless "disableAnalytics" is set.
 */
public class DebugLog {
    public static boolean debug = false;
    public static boolean analyticsEnabled = true;

    public static void log(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
