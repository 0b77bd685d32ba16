/*
 * Stands in for the update center's content provider (another program on the device, authority
 * com.sonyericsson.updatecenter.provider): the tables applicationUpdate, genericUpdate, settings and
 * apiversion with the columns the app reads. It holds the rows a test or the start command inserts
 * and answers queries from them; a path's last segment picks a row by _id, or by package name
 * (genericUpdate/WhatsNew is the whole table).
 */
package com.velnenor.entrance.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class UpdateCenterProvider extends ContentProvider {

    private static final String UPDATE_COLUMNS = "_id INTEGER PRIMARY KEY, name TEXT, package TEXT,"
            + " version TEXT, state INTEGER DEFAULT 0, sum_current_size INTEGER DEFAULT 0,"
            + " sum_size INTEGER DEFAULT 0, total_permissions TEXT, allowed_network_types INTEGER,"
            + " extended_meta_data TEXT, update_type INTEGER DEFAULT 0,"
            + " target_sdk_version INTEGER DEFAULT 1, min_sdk_version INTEGER DEFAULT 1,"
            + " uep_id TEXT, is_auto_installable INTEGER";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE applicationUpdate (" + UPDATE_COLUMNS + ")");
        mDb.execSQL("CREATE TABLE genericUpdate (" + UPDATE_COLUMNS + ")");
        mDb.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY,"
                + " auto_update_setting_for_applications INTEGER)");
        mDb.execSQL("CREATE TABLE apiversion (_id INTEGER PRIMARY KEY, api_version INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mDb.query(table(uri), projection, selection(uri, selection),
                selectionArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDb.delete(table(uri), selection(uri, selection),
                selectionArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    /** The caller's selection, joined with the row the path's second segment names. */
    private static String selection(Uri uri, String selection) {
        String row = row(uri);
        return row == null ? selection : DatabaseUtils.concatenateWhere(selection,
                (row.matches("\\d+") ? "_id" : "package") + " = ?");
    }

    private static String[] selectionArgs(Uri uri, String[] selectionArgs) {
        String row = row(uri);
        return row == null ? selectionArgs
                : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {row});
    }

    private static String row(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String row = segments.size() > 1 ? segments.get(1) : null;
        return "WhatsNew".equals(row) ? null : row;
    }
}
