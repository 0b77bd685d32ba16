/*
 * Stand-in for com.google.android.gms.tagmanager.DataLayer (play-services-tagmanager, not
 * served). Logs pushes when verbose logging is on; nothing is kept or sent anywhere.
 */
package com.google.android.gms.tagmanager;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    private final TagManager mTagManager;

    DataLayer(TagManager tagManager) {
        mTagManager = tagManager;
    }

    /**
     * @param keysAndValues key, value, key, value...
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Odd number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        if (mTagManager.isVerboseLoggingEnabled()) {
            Log.v(TagManager.TAG, "push " + update);
        }
    }
}
