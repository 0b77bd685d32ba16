/*
 * Stand-in for com.velnenor.udl.UploadService, the usage-data upload library (not available).
 * Only the member the app calls: initLogging(boolean, Context). It keeps whether the user allows
 * usage data to be logged, in the library's own preferences.
 */
package com.velnenor.udl;

import android.content.Context;
import android.content.SharedPreferences;

public class UploadService {

    private static final String PREFS_NAME = "udl";
    private static final String KEY_LOGGING_ALLOWED = "logging_allowed";

    /**
     * Turns usage-data logging on or off for this app.
     */
    public static void initLogging(boolean allowed, Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_LOGGING_ALLOWED, allowed).apply();
    }
}
