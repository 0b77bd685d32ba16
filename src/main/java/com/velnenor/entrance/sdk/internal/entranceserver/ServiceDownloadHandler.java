package com.velnenor.entrance.sdk.internal.entranceserver;

import com.velnenor.entrance.sdk.internal.model.Service;

/**
 * Receives the result of an asynchronous service download: exactly one of the two methods is
 * called. The error may be null when the server gave no service.
 */
public interface ServiceDownloadHandler {
    void handleService(Service service);

    void handleError(Exception e);
}
