/*
 * Exposes the SDK's SQLite tables through a content provider, mapping each of four fixed URIs to
 * one table. onCreate opens one writable database, and every later query, insert, bulkInsert and
 * delete uses it. A call with the clear method resets that database through the helper. SQL
 * failures are swallowed rather than thrown: query and insert return null, and delete returns -1
 * for an unknown URI or an SQLiteException. Seen items are the only table whose bulk inserts run
 * in a transaction and whose single inserts return a row URI.
 */
package com.velnenor.entrance.sdk.internal.storage.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.entrance.sdk.internal.storage.db.DatabaseHelper;
import com.velnenor.entrance.sdk.internal.storage.db.DbContract.KeyValueTable;
import com.velnenor.entrance.sdk.internal.storage.db.DbContract.ListTable;
import com.velnenor.entrance.sdk.internal.storage.db.DbContract.SearchServiceTable;
import com.velnenor.entrance.sdk.internal.storage.db.DbContract.SeenItemTable;
import com.velnenor.entrance.sdk.internal.storage.provider.ProviderContract.CallMethod;

/**
 * The content provider for Entrance.
 *
 */
public class EntranceProvider extends ContentProvider {
    public static final String AUTHORITY = "com.velnenor.entrance.sdkprovider";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri LISTS_URI = Uri.parse(BASE_URI + "/" + ListTable.NAME);
    public static final Uri KEY_VALUE_URI = Uri.parse(BASE_URI + "/" + KeyValueTable.NAME);
    public static final Uri SEARCH_SERVICES_URI = Uri.parse(BASE_URI + "/searchservices");
    public static final Uri SEEN_ITEMS_URI = Uri.parse(BASE_URI + "/" + SeenItemTable.NAME);

    private DatabaseHelper mHelper;
    /**
     * Opened once in onCreate and kept for the provider's lifetime; every data method uses it
     * directly.
     */
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        mDb = mHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Only the clear method has an effect; any other method name falls through, and the result
        // is always null.
        if (CallMethod.CLEAR.equals(method)) {
            mHelper.reset(mDb);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            if (LISTS_URI.equals(uri)) {
                // Grouping, having and sortOrder are not passed to SQLite, so rows come back in
                // SQLite's own order whatever the caller asks for.
                return mDb.query(ListTable.NAME, projection, selection, selectionArgs, null, null, null);
            } else if (KEY_VALUE_URI.equals(uri)) {
                return mDb.query(KeyValueTable.NAME, projection, selection, selectionArgs, null, null, null);
            } else if (SEARCH_SERVICES_URI.equals(uri)) {
                return mDb.query(SearchServiceTable.NAME, projection, selection, selectionArgs, null, null, null);
            } else if (SEEN_ITEMS_URI.equals(uri)) {
                return mDb.query(SeenItemTable.NAME, projection, selection, selectionArgs, null, null, null);
            }
        } catch (SQLException e) {
            // We couldn't read it, so no search for database was done
        }

        // Reached for an unrecognised URI or after an SQLException, so callers must handle a null
        // cursor.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;

        try {
            if (LISTS_URI.equals(uri)) {
                // With CONFLICT_REPLACE, a row that breaks a unique or primary key constraint of
                // the table replaces the stored row instead of failing; these branches leave
                // result null.
                mDb.insertWithOnConflict(ListTable.NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } else if (KEY_VALUE_URI.equals(uri)) {
                mDb.insertWithOnConflict(KeyValueTable.NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } else if (SEARCH_SERVICES_URI.equals(uri)) {
                mDb.insertWithOnConflict(SearchServiceTable.NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            } else if (SEEN_ITEMS_URI.equals(uri)) {
                // SQLiteDatabase.insert reports failure as -1, so a URI carrying the new row id is
                // returned only on success, e.g. row 12 gives .../seenitems/12.
                long id = mDb.insert(SeenItemTable.NAME, null, values);
                if (id != -1) {
                    result = ContentUris.withAppendedId(SEEN_ITEMS_URI, id);
                }
            }
        } catch (SQLiteException e) {
            // Either already stored or unable to write - do nothing
        }

        return result;
    }

    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        int numInserted = 0;
        // URIs other than seen items go through ContentProvider's default bulkInsert, which calls
        // insert once per value, so those rows get the replace-on-conflict inserts above.
        if (SEEN_ITEMS_URI.equals(url)) {
            // All seen-item inserts share one transaction; rows whose insert returns -1 are
            // skipped and not counted, and the rest are committed together after the loop.
            mDb.beginTransaction();
            try {
                for (ContentValues value : values) {
                    long id = mDb.insert(SeenItemTable.NAME, null, value);
                    if (id >= 0) {
                        numInserted++;
                    }
                }
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        } else {
            //fallback to the default implementation that uses insert
            numInserted = super.bulkInsert(url, values);
        }
        return numInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            if (LISTS_URI.equals(uri)) {
                return mDb.delete(ListTable.NAME, selection, selectionArgs);
            } else if (SEARCH_SERVICES_URI.equals(uri)) {
                return mDb.delete(SearchServiceTable.NAME, selection, selectionArgs);
            } else if (SEEN_ITEMS_URI.equals(uri)) {
                return mDb.delete(SeenItemTable.NAME, selection, selectionArgs);
            }
        } catch (SQLiteException e) {
            // We couldn't read it, so no updating was done.
        }

        // -1 signals an unrecognised URI or a failed delete, as distinct from 0 rows matched.
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

}
