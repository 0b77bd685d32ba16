package com.velnenor.entrance.logging.db;

import android.provider.BaseColumns;

/**
 * Defines table and column names for the LogEntry DB.
 *
 */
public class LogEntryTable {

    /**
     * The provider passes this name to every query, insert and delete it runs.
     */
    public static final String NAME = "LogEntryTable";

    /*
     * Columns
     */
    public static final class Columns {
        /*
         * The Id for the entry. Primary key.
         */
        public static final String ID = BaseColumns._ID;

        /*
         * The raw LogEntry.
         */
        public static final String DATA = "data";
    }

}
