/*
 * Creates and opens the SQLite database of stored log entries through SQLiteOpenHelper. The helper
 * calls onCreate for a new file and onUpgrade when the stored version is older than
 * DATABASE_VERSION.
 */
package com.velnenor.entrance.logging.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the log entry database, holding the one table LogEntryTable.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "logentries.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row holds one entry as text. AUTOINCREMENT keeps ids rising, so reading in id order
        // gives the entries in the order they were stored.
        db.execSQL("CREATE TABLE " + LogEntryTable.NAME + " ("
                + LogEntryTable.Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LogEntryTable.Columns.DATA + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored entries are not worth migrating; start over
        db.execSQL("DROP TABLE IF EXISTS " + LogEntryTable.NAME);
        onCreate(db);
    }
}
