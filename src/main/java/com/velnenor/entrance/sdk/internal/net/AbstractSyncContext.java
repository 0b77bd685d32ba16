package com.velnenor.entrance.sdk.internal.net;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the named values (client, device and server supplied) that requests take their headers
 * and parameters from.
 */
public abstract class AbstractSyncContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A HashMap, so the whole context can travel as a Serializable intent extra.
     */
    protected final HashMap<String, String> mValues = new HashMap<>();

    protected AbstractSyncContext() {
    }

    protected AbstractSyncContext(Map<String, String> values) {
        if (values != null) {
            mValues.putAll(values);
        }
    }

    /**
     * @return the value stored for the key, or null if there is none.
     */
    public String get(String key) {
        return mValues.get(key);
    }
}
