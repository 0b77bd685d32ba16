package com.velnenor.entrance.sdk.internal.sync;

/**
 * Outcome of one sync session. SyncResultSender maps each value to an integer result code.
 */
public enum SyncResult {
    /**
     * No lists had been updated
     */
    NO_CHANGE,
    /**
     * Lists had been updated, and there were no failures during sync
     */
    SUCCESS,
    /**
     * Lists had been updated, and all failed
     */
    FAILURE,
    /**
     * Lists had been updated, but not all of them
     */
    PARTIAL_FAILURE,
    /**
     * Lists had been updated, and there is new content
     */
    NEW_CONTENT
}
