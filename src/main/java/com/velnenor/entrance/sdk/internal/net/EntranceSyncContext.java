package com.velnenor.entrance.sdk.internal.net;

import java.util.HashMap;
import java.util.Map;

/**
 * A sync context that can be changed while syncing and that knows the root URL to sync from.
 */
public abstract class EntranceSyncContext extends AbstractSyncContext {
    private static final long serialVersionUID = 1L;

    public EntranceSyncContext() {
        super();
    }

    public EntranceSyncContext(Map<String, String> values) {
        super(values);
    }

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    /**
     * @return a copy of all values in this context.
     */
    public Map<String, String> getValues() {
        return new HashMap<>(mValues);
    }

    /**
     * @return the URL of the root document to sync from.
     */
    public abstract String getRootUrl();
}
