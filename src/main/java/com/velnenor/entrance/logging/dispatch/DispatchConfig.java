package com.velnenor.entrance.logging.dispatch;

/**
 * Contains configuration constants
 */
public class DispatchConfig {
    /**
     * Tag used in logs.
     */
    public static final String LOG_TAG = "LogEntry";

    /**
     * Set to true to enable debug logging.
     */
    public static final Boolean DEBUG = false;


}
