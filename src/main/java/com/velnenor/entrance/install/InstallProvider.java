/*
 * Stores install records in one SQLite table, install, inside installs.db, and exposes it as a
 * content provider. The URI matcher gives code 1 for the whole table and code 2 for one row, whose
 * _id is the last path segment. Each method turns other codes away in its own way. Insert, update
 * and delete each run in a transaction on the writable database, commit on a usable result and
 * notify observers. Query cursors register for those notifications. Any DATABASE_VERSION change
 * drops and recreates the table.
 */
package com.velnenor.entrance.install;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

/**
 * Provider for storing install information in a database.
 */
public class InstallProvider extends ContentProvider {
    private static final String TAG = "Entrance/Install";
    private static final String DATABASE_NAME = "installs.db";
    private static final int DATABASE_VERSION = 11;
    private static final String CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS ";
    private static final String EQUALS = "=";

    private static final String VARCHAR_COMMA = " VARCHAR, ";
    private static final String INTEGER_COMMA = " INTEGER, ";

    /**
     * Column names must match the keys InstallElement records, because ChangeUpdater hands those
     * ContentValues to insert unchanged. modifiedTime has no declared type, so SQLite gives it no
     * affinity and stores values as given.
     */
    private static final String SQL_CREATE_INSTALL_TABLE = Stringifier.createString(
            CREATE_TABLE_IF_NOT_EXISTS,
            "install",
            " (",
            "_id", " INTEGER PRIMARY KEY AUTOINCREMENT, ",
            "itemId", VARCHAR_COMMA,
            "itemPath", VARCHAR_COMMA,
            "name", VARCHAR_COMMA,
            "detailsUrl", VARCHAR_COMMA,
            "package", VARCHAR_COMMA,
            "versionName", VARCHAR_COMMA,
            "versionCode", INTEGER_COMMA,
            "modifiedTime",
            ")");

    private static UriMatcher sUriMatcher = new ProviderUriMatcher();
    /**
     * Maps each column name to itself. With a null projection, SQLiteQueryBuilder selects every
     * column in this map.
     */
    private static HashMap<String, String> sInstallProjectionMap;
    static {
        sInstallProjectionMap = new HashMap<String, String>();
        sInstallProjectionMap.put("_id", "_id");
        sInstallProjectionMap.put("itemId", "itemId");
        sInstallProjectionMap.put("itemPath", "itemPath");
        sInstallProjectionMap.put("name", "name");
        sInstallProjectionMap.put("package", "package");
        sInstallProjectionMap.put("detailsUrl", "detailsUrl");
        sInstallProjectionMap.put("versionName", "versionName");
        sInstallProjectionMap.put("versionCode", "versionCode");
        sInstallProjectionMap.put("modifiedTime", "modifiedTime");
    }

    private DatabaseHelper mDbHelper;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database. The file is opened or created on the
        // first getReadableDatabase or getWritableDatabase call.
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        mDbHelper.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returned as -1 only when the writable database cannot be opened.
        int deletedEntries = -1;

        SQLiteDatabase db;
        try {
            db = mDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return deletedEntries;
        }
        final int match = sUriMatcher.match(uri);
        db.beginTransaction();
        try {
            switch (match) {
                case 1: // all install items
                    deletedEntries = db.delete("install",
                            selection, selectionArgs);
                    break;
                case 2: // single install item by id
                    // Example: for a URI ending in /7 with selection "package=?", the where clause
                    // becomes "_id=7 AND package=?". selectionArgs still bind to the caller's
                    // placeholders.
                    String id = "_id" + EQUALS + uri.getLastPathSegment();
                    if (selection != null) {
                        id = id + " AND " + selection;
                    }
                    deletedEntries = db.delete("install",
                            id, selectionArgs);
                    break;
                default:
                    DebugLog.e(TAG, "Uri " + uri + " is not valid for deletion.");
                    // The finally block still runs, so the transaction ends without being marked
                    // successful.
                    return 0;
            }

            // SQLiteDatabase.delete returns a count of zero or more, so every matched delete
            // commits and notifies, even when no row was removed.
            if (deletedEntries >= 0) {
                db.setTransactionSuccessful();
                notify(match, uri);
            }
        } finally {
            db.endTransaction();
        }

        return deletedEntries;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        String type;
        switch (sUriMatcher.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/install";
                break;
            case 2:
                type = "vnd.android.cursor.item/install";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }

        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result = null;

        int match = sUriMatcher.match(uri);
        // Only the table URI accepts inserts. Any other URI returns null without touching the
        // database.
        switch (match) {
            case 1: {
                result = insert(uri, initialValues, "install");
                if (result != null) {
                    // Observers get the new row's URI. Cursors on the table URI still see it,
                    // because setNotificationUri watches descendant URIs too.
                    notify(match, result);
                }
                break;
            }
            default: {
                break;
            }
        }

        return result;
    }

    private void notify(int match, Uri uri) {
        // Notify observers of the change
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(uri, null);
    }

    private Uri insert(Uri uri, ContentValues initialValues, String tableName) {
        Uri resultUri = null;

        SQLiteDatabase db;
        try {
            db = mDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return resultUri;
        }
        db.beginTransaction();

        try {
            long itemRowId = db.insert(tableName, null, initialValues);
            // SQLiteDatabase.insert returns -1 on failure, so only a real row id commits. Example:
            // row id 12 appends /12 to the table URI, and ChangeUpdater.insert parses that segment
            // back into its provider id.
            if (itemRowId > -1) {
                db.setTransactionSuccessful();
                resultUri = ContentUris.withAppendedId(uri, itemRowId);
            }
        } finally {
            db.endTransaction();
        }
        return resultUri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor result = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        boolean fakeQuery = false;
        MatrixCursor matrixCursor = null;

        switch (sUriMatcher.match(uri)) {
            case 1:
                qb.setTables("install");
                qb.setProjectionMap(sInstallProjectionMap);
                break;
            case 2:
                qb.setTables("install");
                qb.setProjectionMap(sInstallProjectionMap);
                // The id filter goes into the builder's own where clause, and the builder ANDs it
                // with any caller selection. A selection can therefore only narrow the result
                // within that row.
                qb.appendWhere("_id" + EQUALS + uri.getLastPathSegment());
                break;
            default:
                DebugLog.e(TAG, "Uri " + uri + " is not valid for query.");
                return result;
        }

        if (fakeQuery) {
            result = matrixCursor;
        } else {
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            result = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            if (result != null) {
                // Lets observers of this cursor refresh when insert, update or delete notify this
                // URI or a row beneath it.
                result.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returned as -1 only if the writable database cannot be opened. ChangeUpdater.update
        // treats any count not above zero as failure.
        int updateEntries = -1;

        SQLiteDatabase db;
        try {
            db = mDbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return updateEntries;
        }
        int match = sUriMatcher.match(uri);
        db.beginTransaction();
        try {
            switch (match) {
                case 1:
                    updateEntries = db.update("install",
                            values, selection, selectionArgs);
                    break;
                case 2:
                    String id = "_id" + EQUALS + uri.getLastPathSegment();
                    if (selection != null) {
                        id = id + " AND " + selection;
                    }

                    updateEntries = db.update("install", values, id,
                            selectionArgs);

                    break;
                default:
                    // Unknown URIs report zero rows. Zero passes the check below, so the empty
                    // transaction commits and observers of that URI are still notified.
                    updateEntries = 0;

            }

            if (updateEntries >= 0) {
                db.setTransactionSuccessful();
                notify(match, uri);
            }
        } finally {
            db.endTransaction();
        }

        return updateEntries;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet.
            db.execSQL(SQL_CREATE_INSTALL_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version change discards all install rows and rebuilds the current schema. No
            // data is migrated.
            dropAllTables(db);

            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // Handled like an upgrade, so a downgraded install opens the database instead of
            // hitting SQLiteOpenHelper's default downgrade exception.
            dropAllTables(db);

            onCreate(db);
        }

        private void dropAllTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS "
                    + "install");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
        }
    }
}
