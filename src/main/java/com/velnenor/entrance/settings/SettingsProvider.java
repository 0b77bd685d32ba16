/*
 * Serves two settings flags from the app's default shared preferences as a read-only key/value
 * cursor at one fixed content URI. Each query rereads the preferences, so the provider holds no
 * state of its own. Update writes nothing and only notifies observers of that URI so they query
 * again. Insert, delete and getType throw.
 */
package com.velnenor.entrance.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.velnenor.entrance.R;

public class SettingsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.velnenor.entrance.settings";
    public static final Uri SETTINGS_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Column for the key in settings provider.
     */
    public static final String KEY_COLUMN_NAME = "key";

    /**
     * Column for the value in settings provider.
     */
    public static final String VALUE_COLUMN_NAME = "value";

    /**
     * Key for personal data settings value.
     */
    public static final String USE_PERSONAL_DATA_VALUE = "use_personal_data";

    /**
     * Key for UDL settings value.
     */
    public static final String USE_UDL_DATA_VALUE = "use_udl";

    @Override
    public boolean onCreate() {
        // No setup is needed here, because the preferences are fetched on every query through
        // getContext().
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = null;
        // Only an exact match of the bare authority URI is served; any other URI, including one
        // with a path, gets a null cursor.
        if (SETTINGS_URI.equals(uri)) {

            String[] columnNames = {
                    KEY_COLUMN_NAME,
                    VALUE_COLUMN_NAME
            };
            cursor = new MatrixCursor(columnNames);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences
                    (getContext());
            String key = getContext().getResources().getString(R.string.personal_data);
            // The preference keys come from string resources and are separate from the row keys
            // written into the cursor; a missing preference reads as false.
            boolean personalDataValue = sharedPreferences.getBoolean(key, false);
            cursor.newRow().add(USE_PERSONAL_DATA_VALUE).add(personalDataValue ? 1 : 0);
            key = getContext().getResources().getString(R.string.use_udl);
            // When the UDL preference is unset it defaults to the personal data flag, and the row
            // value ORs both flags. With personal data on and UDL stored false, the UDL row is 1.
            // With personal data off and UDL unset, the UDL row is 0.
            boolean udlDataValue = sharedPreferences.getBoolean(key, personalDataValue);
            cursor.newRow().add(USE_UDL_DATA_VALUE).add((udlDataValue || personalDataValue) ? 1 : 0);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int numberOfRows = 0;
        if (SETTINGS_URI.equals(uri)) {
            // Notify observers of the settings uri.
            getContext().getContentResolver().notifyChange(uri, null);
            // One row is reported for the settings URI without applying any of the given values.
            numberOfRows = 1;
        }
        return numberOfRows;
    }
}
