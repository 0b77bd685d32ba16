/*
 * Stores the last dialog id and the last sync time. Both are boxed so either can be null, which
 * the no-arg constructor leaves them as.
 */
package com.velnenor.entrance.sdk.internal.model;

public class StartupDialogMetaData {

    private Integer lastId;
    private Long lastSyncTime;

    public StartupDialogMetaData() {
    }

    public StartupDialogMetaData(Integer lastId, Long lastSyncTime) {
        this.lastId = lastId;
        this.lastSyncTime = lastSyncTime;
    }

    public Integer getLastId() {
        return lastId;
    }

    public Long getLastSyncTime() {
        return lastSyncTime;
    }

    @Override
    public String toString() {
        return "StartupDialogMetaData{"
                + "lastId=" + lastId
                + ", lastSyncTime=" + lastSyncTime
                + '}';
    }
}
