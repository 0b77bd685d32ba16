package com.velnenor.entrance.sdk.internal.entranceserver;

import com.velnenor.entrance.sdk.internal.model.ServerList;

/**
 * Receives the result of an asynchronous list download: exactly one of the two methods is called.
 */
public interface ListDownloadHandler {
    void handleList(ServerList list);

    void handleError(Exception e);
}
