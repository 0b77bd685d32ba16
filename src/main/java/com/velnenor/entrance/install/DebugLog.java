package com.velnenor.entrance.install;

import android.util.Log;

/**
 * Class for managing logging messages.
 */
public abstract class DebugLog {

    /** Log all verbose information */
    public static final boolean DEBUG_VERBOSE_ENABLED = true;

    /** Default tag used for logging */
    public static final String TAG = "Entrance/Install";

    /**
     * Send an info log message.
     *
     * @param tag Log identifier.
     * @param msg Log message.
     */
    public static void i(String tag, String msg) {
        // Messages are always written under the shared TAG, and loggability is checked against
        // that tag. The caller's tag only appears as a prefix in the text.
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, addMessage(tag, msg));
        }
    }

    /**
     * Send a debug log message.
     *
     * @param tag Log identifier.
     * @param msg Log message.
     */
    public static void d(String tag, String msg) {
        // Unlike the other levels, debug output is not gated by isLoggable, so it is always
        // emitted.
        Log.d(TAG, addMessage(tag, msg));
    }

    /**
     * Send a warning log message.
     *
     * @param tag Log identifier.
     * @param msg Log message.
     */
    public static void w(String tag, String msg) {
        if (Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, addMessage(tag, msg));
        }
    }

    /**
     * Send an error log message.
     *
     * @param tag Log identifier.
     * @param msg Log message.
     */
    public static void e(String tag, String msg) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, addMessage(tag, msg));
        }
    }

    /**
     * Send an error log message and log the exception.
     *
     * @param tag Log identifier.
     * @param msg Log message.
     * @param tr Exception to log.
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, addMessage(tag, msg), tr);
        }
    }

    /**
     * Send a verbose log message.
     *
     * @param tag Log identifier.
     * @param msg Log message.
     */
    public static void v(String tag, String msg) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, addMessage(tag, msg));
        }
    }

    private static String addMessage(String tag, String message) {
        // Tag "Foo" and message "bar" give "[Foo] bar".
        return "[" + tag + "] " + message;
    }

    /**
     * Print ingoing Stack trace for the calling thread.
     *
     * @param tag Tag to use.
     */
    public static void printStackTrace(String tag) {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        StringBuilder logMessage = new StringBuilder();
        logMessage.append("\n========== Stack trace begin ==========\n");
        // The first two elements are skipped because they lie inside the stack capture rather than
        // in the calling code.
        for (int i = 2; i < traceElements.length; i++) {
            logMessage.append(" ");
            logMessage.append(traceElements[i].toString());
            logMessage.append('\n');
        }
        logMessage.append("========== Stack trace end ==========");
        // Goes through d(), so the trace is logged regardless of the loggable level.
        d(tag, logMessage.toString());
    }
}
