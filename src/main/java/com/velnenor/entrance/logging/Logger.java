package com.velnenor.entrance.logging;

import android.content.Context;

/**
 * Creates log entries. Entries built before init are dropped on submit.
 */
public class Logger {

    private Context mContext;

    /**
     * Keeps the application context; submitted entries are handed to LoggingService with it.
     */
    public synchronized void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Starts a new entry for the given event name.
     */
    public synchronized LogEntry.Builder log(String event) {
        return new LogEntry.Builder(mContext, event);
    }
}
