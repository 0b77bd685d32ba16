/*
 * Exposes the log entry table through a content provider that answers only the exact LOG_URI.
 * Every other URI gets -1 or null, and getType and update throw. One writable database, opened in
 * onCreate, serves every call. Each successful write posts a change notification on its own URI:
 * the new row's URI for insert, LOGS_URI for bulkInsert and LOG_DELETE_URI for delete. A full disk
 * during an insert empties the whole table.
 */
package com.velnenor.entrance.logging.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.util.Log;

import com.velnenor.entrance.logging.dispatch.DispatchConfig;

/**
 * ContentProvider giving access to the stored LogEntrys.
 */
public class LogEntryProvider extends ContentProvider {
    public static final String AUTHORITY = "com.velnenor.entrance.logger";

    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri LOG_URI = Uri.parse(BASE_URI + "/logEntry");
    public static final Uri LOGS_URI = Uri.parse(BASE_URI + "/logEntry/entries");
    public static final Uri LOG_DELETE_URI = Uri.parse(BASE_URI + "/delete/logEntry");

    /**
     * Opened once in onCreate and kept for the provider's lifetime; every operation below uses it
     * without reopening.
     */
    private SQLiteDatabase mDb;
    private DatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        mDb = mHelper.getWritableDatabase();

        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int rowsDeleted = -1;
        // Uri.equals compares the full string, so a URI with an appended row id or another path is
        // not handled and yields -1, the same value as a database error.
        if (LOG_URI.equals(uri)) {

            try {
                rowsDeleted = mDb.delete(LogEntryTable.NAME,
                        selection, selectionArgs);

                // Listeners are told only when rows were actually removed, so deleting from an
                // empty table stays silent.
                if (rowsDeleted > 0) {
                    getContext().getContentResolver().notifyChange(LOG_DELETE_URI, null, false);
                }
            } catch (SQLiteException e) {
                if (DispatchConfig.DEBUG) {
                    Log.w(DispatchConfig.LOG_TAG, "SQLiteException: " + e.getMessage(), e);
                }
            }
        }

        return rowsDeleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            if (LOG_URI.equals(uri)) {
                // insertOrThrow raises on failure instead of returning -1, which is what routes a
                // full disk into the SQLiteFullException branch.
                long id = mDb.insertOrThrow(LogEntryTable.NAME, null, values);

                if (id > 0) {
                    Uri newUri = ContentUris.withAppendedId(uri, id);
                    getContext().getContentResolver().notifyChange(newUri, null, false);
                    return newUri;
                }
            }
        } catch (SQLiteFullException e) {
            if (DispatchConfig.DEBUG) {
                Log.d(DispatchConfig.LOG_TAG, "SQLiteFullException, dropping all LogEntries.");
            }
            // The entry being inserted is lost along with all stored ones, and null is returned.
            // SQLiteFullException is a subclass of SQLiteException, so this catch must stay ahead
            // of the general one.
            mDb.delete(LogEntryTable.NAME, null, null);
        } catch (SQLiteException e) {
            if (DispatchConfig.DEBUG) {
                Log.w(DispatchConfig.LOG_TAG, "SQLiteException: " + e.getMessage(), e);
            }
        }

        return null;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        try {
            if (LOG_URI.equals(uri)) {
                int rowsAdded = 0;

                // Rows go in one at a time outside a transaction, so a failure part way keeps the
                // rows already written but returns -1 instead of the partial count.
                for (ContentValues v : values) {
                    long id = mDb.insertOrThrow(LogEntryTable.NAME, null, v);
                    if (id > 0) {
                        rowsAdded++;
                    }
                }
                if (rowsAdded > 0) {
                    getContext().getContentResolver().notifyChange(LOGS_URI, null, false);
                }

                return rowsAdded;
            }
        } catch (SQLiteFullException e) {
            if (DispatchConfig.DEBUG) {
                Log.d(DispatchConfig.LOG_TAG, "SQLiteFullException, dropping all LogEntries.");
            }
            mDb.delete(LogEntryTable.NAME, null, null);
        } catch (SQLiteException e) {
            if (DispatchConfig.DEBUG) {
                Log.w(DispatchConfig.LOG_TAG, "SQLiteException: " + e.getMessage(), e);
            }
        }

        return -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            if (LOG_URI.equals(uri)) {
                return mDb.query(LogEntryTable.NAME, projection, selection, selectionArgs, null,
                        null, sortOrder);
            }
        } catch (SQLiteException e) {
            if (DispatchConfig.DEBUG) {
                Log.w(DispatchConfig.LOG_TAG, "SQLiteException: " + e.getMessage(), e);
            }
        }

        // A null cursor, from a non-matching URI or a failed query, is read by
        // LogEntryHelper.getCount as a count of -1.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
