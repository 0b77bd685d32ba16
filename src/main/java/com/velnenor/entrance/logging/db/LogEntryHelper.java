package com.velnenor.entrance.logging.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.velnenor.entrance.sdk.internal.util.CursorUtil;

/**
 * Util class for handling LogEntrys DB
 *
 */
public class LogEntryHelper {

    /**
     * Returns the amount of entries in the DB.
     */
    public static int getCount(Context context) {
        // -1 marks a failed query or a null cursor, so callers can tell an error from an empty
        // table.
        int ret = -1;

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(LogEntryProvider.LOG_URI, null, null, null, null);
            if (cursor != null) {
                ret = cursor.getCount();
            }
        } catch (SQLiteException e) {
            // query failed, keep default count value (-1)
        } finally {
            CursorUtil.closeSilently(cursor);
        }

        return ret;
    }

    /**
     * Returns true if the DB has no entries, false otherwise.
     */
    public static boolean isEmpty(Context context) {
        // A failed query gives -1, so this is false both when entries exist and when the count
        // could not be read.
        return (getCount(context) == 0);
    }

    /**
     * Returns a cursor iterating over all LogEntrys in database
     *
     * @param context
     * @return Cursor iterating over all LogEntrys in database
     * @throws SQLiteException
     */
    public static Cursor getAllLogEntries(Context context) throws SQLiteException {
        ContentResolver cr = context.getContentResolver();
        // The caller owns the returned cursor and must close it. It may be null, because the
        // provider returns null for a failed query.
        return cr.query(LogEntryProvider.LOG_URI, null, null, null, null);
    }

    /**
     * Extract the data from a LogEntry cursor. To be used in conjunction with
     * {@link #getAllLogEntries(android.content.Context)}
     *
     * @param cursor
     * @return the stored data as a String or null if the data could not be found in the cursor
     */
    public static String getDataFromCursor(Cursor cursor) {
        String ret = null;

        if (!CursorUtil.isEmpty(cursor)) {

            final int dataColumnIndex = cursor.getColumnIndex(LogEntryTable.Columns.DATA);
            // Reads only when the cursor is on a row. Before the first row or after the last it
            // gives null instead of throwing.
            if (!(cursor.isAfterLast() || cursor.isBeforeFirst())) {
                ret = cursor.getString(dataColumnIndex);
            }

        }

        return ret;
    }

    /**
     * Deletes all LogEntrys in DB
     *
     * @param context
     * @return the number of rows that were deleted
     */
    public static int deleteAllLogEntries(Context context) {
        int entriesDeleted = 0;
        try {
            final ContentResolver cr = context.getContentResolver();
            // With no selection the provider deletes every row. A -1 from the provider on failure
            // is passed through unchanged.
            entriesDeleted = cr.delete(LogEntryProvider.LOG_URI, null, null);
        } catch (SQLiteException e) {
        }

        return entriesDeleted;
    }

    /**
     * Deletes the LogEntrys whose id is at most the given one
     *
     * @param context
     * @param lastId the id of the last entry to delete
     * @return the number of rows that were deleted
     */
    public static int deleteLogEntriesUpTo(Context context, long lastId) {
        int entriesDeleted = 0;
        try {
            entriesDeleted = context.getContentResolver().delete(LogEntryProvider.LOG_URI,
                    LogEntryTable.Columns.ID + " <= ?", new String[] {Long.toString(lastId)});
        } catch (SQLiteException e) {
        }

        return entriesDeleted;
    }

    /**
     * Adds a LogEntry to DB
     *
     * @param context
     * @param logEntryData
     * @return the new row's id or -1 if some error occurred
     */
    public static long addLogEntry(Context context, String logEntryData) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(LogEntryTable.Columns.DATA, logEntryData);

        long newId = -1L;

        try {
            Uri newUri = cr.insert(LogEntryProvider.LOG_URI, values);
            // The provider returns null when the insert fails or yields no positive id, which
            // leaves -1.
            if (newUri != null) {
                newId = ContentUris.parseId(newUri);
            }
        } catch (SQLiteException e) {
        }

        return newId;
    }

}
