package com.velnenor.entrance.landingpage.cards;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Reads the application cache that the web views keep in the cache directory (see
 * {@link com.velnenor.entrance.webview.WebViewFactory#create}), to tell whether a url is stored
 * there and can be shown without a blank page.
 */
public class WebViewAppCache {

    private static final String DB_NAME = "ApplicationCache.db";
    private final File mDbFile;

    public WebViewAppCache(Context context) {
        mDbFile = new File(context.getCacheDir(), DB_NAME);
    }

    /**
     * @return true if the web view application cache holds a resource for the url.
     */
    public boolean urlIsCached(String url) {
        if (url == null || !mDbFile.exists()) {
            return false;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(mDbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery("SELECT 1 FROM CacheResources WHERE url = ? LIMIT 1", new String[]{url});
            return cursor.moveToFirst();
        } catch (SQLiteException e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }
}
