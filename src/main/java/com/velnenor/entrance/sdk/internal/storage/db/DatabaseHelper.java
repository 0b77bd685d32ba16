/*
 * Defines the SDK's local database as four SQL create statements and hands them to the platform's
 * SQLiteOpenHelper, which calls onCreate when the file is first opened and onUpgrade when the
 * stored version is below DATABASE_VERSION. No migration is kept: onUpgrade and reset both drop
 * every table named in TABLES and run onCreate again, so all stored lists, key-value pairs, search
 * services and seen items are lost.
 */
package com.velnenor.entrance.sdk.internal.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnenor.entrance.sdk.internal.storage.db.DbContract.KeyValueTable;
import com.velnenor.entrance.sdk.internal.storage.db.DbContract.ListTable;
import com.velnenor.entrance.sdk.internal.storage.db.DbContract.SearchServiceTable;
import com.velnenor.entrance.sdk.internal.storage.db.DbContract.SeenItemTable;

/**
 * Creates the SDK's database of synced lists, key-value pairs, search services and seen items.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "entrance_sdk.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * wipes all data rather than migrating it.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A list is stored once per service and list id, so a new download replaces the old row.
     */
    private static final String CREATE_LIST_TABLE = "CREATE TABLE " + ListTable.NAME + " ("
            + ListTable.Column.CREATED + " INTEGER, "
            + ListTable.Column.SERVICE_ID + " TEXT, "
            + ListTable.Column.TYPE + " TEXT, "
            + ListTable.Column.LIST_ID + " TEXT, "
            + ListTable.Column.VALID_UNTIL + " INTEGER, "
            + ListTable.Column.URL + " TEXT, "
            + ListTable.Column.JSON + " TEXT, "
            + "UNIQUE (" + ListTable.Column.SERVICE_ID + ", " + ListTable.Column.LIST_ID + "))";

    /**
     * KEY is the primary key, so each key has at most one row.
     */
    private static final String CREATE_KEY_VALUE_TABLE = "CREATE TABLE " + KeyValueTable.NAME
            + " (" + KeyValueTable.Column.KEY + " TEXT PRIMARY KEY, "
            + KeyValueTable.Column.VALUE + " TEXT)";

    /**
     * SERVICE_ID is UNIQUE, so each service has at most one stored search link; SQLite still
     * allows several rows whose id is null.
     */
    private static final String CREATE_SEARCH_SERVICE_TABLE = "CREATE TABLE "
            + SearchServiceTable.NAME + " ("
            + SearchServiceTable.Column.SERVICE_ID + " TEXT UNIQUE, "
            + SearchServiceTable.Column.JSON_SEARCH_LINK + " TEXT)";

    /**
     * An item is seen once per service; a second insert of the same item is refused.
     */
    private static final String CREATE_SEEN_ITEM_TABLE = "CREATE TABLE " + SeenItemTable.NAME
            + " (" + SeenItemTable.Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + SeenItemTable.Column.SERVICE_ID + " TEXT, "
            + SeenItemTable.Column.ITEM_ID + " TEXT, "
            + "UNIQUE (" + SeenItemTable.Column.SERVICE_ID + ", "
            + SeenItemTable.Column.ITEM_ID + "))";

    /**
     * Must name every table that onCreate makes; a table left out would survive reset, and the
     * CREATE TABLE that follows would then fail because the table already exists.
     */
    private static final String[] TABLES = {
            ListTable.NAME, KeyValueTable.NAME, SearchServiceTable.NAME, SeenItemTable.NAME };

    /**
     * A null cursor factory gives the default cursor type; the file is only opened or created on
     * the first getReadableDatabase or getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_LIST_TABLE);
        db.execSQL(CREATE_KEY_VALUE_TABLE);
        db.execSQL(CREATE_SEARCH_SERVICE_TABLE);
        db.execSQL(CREATE_SEEN_ITEM_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored, so any upgrade is a full wipe.
        reset(db);
    }

    /**
     * Drops all tables and creates them again empty.
     */
    public void reset(SQLiteDatabase db) {
        // IF EXISTS keeps this working on a database where some of the tables were never made.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
