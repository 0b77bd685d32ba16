/*
 * Forwards debug and warning messages to the Android log under one tag, dropping them while
 * logging is disabled.
 */
package com.velnenor.gagtmhelper;

import android.util.Log;

/**
 * Log of the GA/Tag Manager helper; silent unless enabled.
 */
public final class GaGtmLog {

    private static final String TAG = "GaGtm";

    /**
     * Volatile so a change made on one thread is seen by the others.
     */
    private static volatile boolean sEnabled;

    private GaGtmLog() {
    }

    public static void enable(boolean enabled) {
        sEnabled = enabled;
    }

    static void d(String message) {
        if (sEnabled) {
            Log.d(TAG, message);
        }
    }

    static void w(String message) {
        if (sEnabled) {
            Log.w(TAG, message);
        }
    }
}
