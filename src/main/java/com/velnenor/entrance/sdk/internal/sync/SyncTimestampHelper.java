package com.velnenor.entrance.sdk.internal.sync;

import com.velnenor.entrance.sdk.internal.model.ServerList;
import com.velnenor.entrance.sdk.internal.storage.LocalStorageListProvider;

import java.util.List;

/**
 * Checks the time stamps stored by earlier syncs.
 */
public class SyncTimestampHelper {

    /**
     * Time stamps are invalid when one of them lies in the future, which happens when the clock
     * has been turned back since the sync. Stored validity times can then not be trusted.
     *
     * @return false when the last sync or a stored list was made after the current time.
     */
    public static boolean areSyncTimestampsValid(LocalStorageListProvider localStorage) {
        long now = System.currentTimeMillis();
        long lastSync = localStorage.getLastSyncTimestamp();
        if (lastSync != Long.MIN_VALUE && lastSync > now) {
            return false;
        }
        for (ServerList list : localStorage.getMetadataForSyncedLists()) {
            if (list.getCreated() > now) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the earliest time a stored list stops being valid, or null when no list is stored.
     */
    public static Long getEarliestValidUntilTimestampForLists(
            LocalStorageListProvider localStorage) {
        Long earliest = null;
        List<ServerList> lists = localStorage.getMetadataForSyncedLists();
        for (ServerList list : lists) {
            if (earliest == null || list.getValidUntil() < earliest) {
                earliest = list.getValidUntil();
            }
        }
        return earliest;
    }
}
