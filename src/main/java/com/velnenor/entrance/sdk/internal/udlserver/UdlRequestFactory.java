package com.velnenor.entrance.sdk.internal.udlserver;

import com.velnenor.entrance.sdk.internal.net.EntranceRequestFactory;
import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;

/**
 * Builds the requests to the UDL server from the values of the running sync, so the posted
 * personal data state and the request agree.
 */
public class UdlRequestFactory extends EntranceRequestFactory {

    public UdlRequestFactory(EntranceSyncContext syncContext) {
        super(syncContext);
    }
}
