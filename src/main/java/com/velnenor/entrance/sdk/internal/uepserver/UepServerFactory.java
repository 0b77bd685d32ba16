/*
 * Builds a UepServer whose requests take their values from the sync context values held in local
 * storage, wrapping that map in a private concrete subclass of the abstract context and using the
 * shared Gson instance.
 */
package com.velnenor.entrance.sdk.internal.uepserver;

import android.content.Context;

import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.net.AbstractSyncContext;
import com.velnenor.entrance.sdk.internal.net.EntranceRequestFactory;
import com.velnenor.entrance.sdk.util.GsonUtil;

import java.util.Map;

/**
 * Creates UEP servers that send the values stored by the last successful sync.
 */
public class UepServerFactory {

    /**
     * Needed only because AbstractSyncContext is abstract; it adds no behaviour and exposes no way
     * to change its values.
     */
    private static class StoredSyncContext extends AbstractSyncContext {
        private static final long serialVersionUID = 1L;

        StoredSyncContext(Map<String, String> values) {
            super(values);
        }
    }

    public static UepServer createUepServer(Context context) {
        Map<String, String> values = DataSources.localStorage(context).getSyncContextValues();
        return new UepServer(new EntranceRequestFactory(new StoredSyncContext(values)),
                GsonUtil.getGson());
    }
}
