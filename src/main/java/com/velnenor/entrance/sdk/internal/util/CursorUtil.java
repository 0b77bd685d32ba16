package com.velnenor.entrance.sdk.internal.util;

import android.database.Cursor;

/**
 * Null-safe reading and closing of cursors.
 */
public class CursorUtil {

    public static void closeSilently(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (RuntimeException e) {
                // Nothing more can be done with it.
            }
        }
    }

    /**
     * @return the column's value in the current row, or the default when the column is missing or
     *     null.
     */
    public static String getString(Cursor cursor, String column, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return defaultValue;
        }
        return cursor.getString(index);
    }

    /**
     * @return the column's value in the current row, or the default when the column is missing or
     *     null.
     */
    public static long getLong(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return defaultValue;
        }
        return cursor.getLong(index);
    }

    /**
     * @return true for a null cursor or one without rows.
     */
    public static boolean isEmpty(Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }
}
