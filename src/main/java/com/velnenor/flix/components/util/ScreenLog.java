package com.velnenor.flix.components.util;

import android.util.Log;

import java.util.ArrayList;

/**
 * A debug log of short-lived text, such as the scheduler's task list each frame. It keeps the
 * latest lines and writes each line to the system log.
 */
public final class ScreenLog {

    private static final String TAG = "ScreenLog";
    private static final int MAX_LINES = 40;

    private static final ArrayList<String> sLines = new ArrayList<>();

    private ScreenLog() {
    }

    /**
     * Adds text to the log. Multi-line text becomes several lines; the oldest lines drop out.
     */
    public static synchronized void log(String text) {
        Log.d(TAG, text);
        for (String line : text.split("\n")) {
            sLines.add(line);
        }
        while (sLines.size() > MAX_LINES) {
            sLines.remove(0);
        }
    }

    /**
     * Clears the log.
     */
    public static synchronized void destroy() {
        sLines.clear();
    }
}
