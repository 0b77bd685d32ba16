package com.velnenor.entrance.logging.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps the random id that identifies this install in the sent logs. Clearing the usage data
 * replaces it, so entries sent before and after cannot be tied together.
 */
public class SharedPreferencesUtil {

    private static final String PREFS_NAME = "logging";
    private static final String KEY_RANDOM_ID = "random-id";

    /**
     * Returns the random id, creating one on first use.
     */
    public static synchronized String getRandomId(Context context) {
        String id = getPrefs(context).getString(KEY_RANDOM_ID, null);
        if (id == null) {
            id = refreshRandomId(context);
        }
        return id;
    }

    /**
     * Replaces the random id with a new one and returns it.
     */
    public static synchronized String refreshRandomId(Context context) {
        String id = UUID.randomUUID().toString();
        getPrefs(context).edit().putString(KEY_RANDOM_ID, id).commit();
        return id;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
