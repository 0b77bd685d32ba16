/*
 * Holds the per-sync state shared by the local-storage scan, DownloadDirector and the final
 * storage update. For each list id, one ListInfo tracks whether the local copy is still valid,
 * whether the server still offers the list, and any newly downloaded data. The root configuration
 * supplies the filter that decides which services and lists are wanted. Local statuses are added
 * first, and setRootConfiguration must run before the download decisions. getDeletedLists and
 * getNewAndUpdatedLists then read the combined result at the end.
 */
package com.velnenor.entrance.sdk.internal.sync;

import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.internal.model.FilterConfig;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.model.RootConfiguration;
import com.velnenor.entrance.sdk.internal.model.ServerList;
import com.velnenor.entrance.sdk.internal.model.StartupDialogConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncInfo {

    /**
     * Keyed by list id; entries are made on first use by getOrCreateListInfo, so one id never has
     * two entries.
     */
    private Map<ListId, ListInfo> mListInfos;
    private RootConfiguration mRootConfig;
    private FilterConfig mFilterConfig;
    private List<ActionDialogData> mActionDialogs;
    private FeatureConfig mFeatureConfig;
    /**
     * Ids of services whose download failed during this sync.
     */
    private Set<String> mFailedServices;

    public SyncInfo() {
        mListInfos = new HashMap<ListId, ListInfo>();
        mFailedServices = new HashSet<String>();
    }

    public void addLocalListStatus(ListId id, boolean upToDate) {
        ListInfo info = getOrCreateListInfo(id);
        info.setUpToDate(upToDate);
    }

    /**
     * With no local lists at all a sync is needed; otherwise one entry that is not up to date is
     * enough, e.g. three lists with one expired gives true.
     */
    public boolean needsSync() {
        boolean needed = true;
        if (mListInfos.isEmpty()) {
            needed = true;
        } else {
            needed = false;
            for (ListInfo info : mListInfos.values()) {
                if (!info.isUpToDate()) {
                    needed = true;
                    break;
                }
            }
        }
        return needed;
    }

    public void setRootConfiguration(RootConfiguration rootConfig) {
        // rootConfig must not be null, since its filter config is read at once.
        mRootConfig = rootConfig;
        mFilterConfig = mRootConfig.getFilterConfig();
    }

    public boolean shouldServiceBeDownloaded(String id) {
        // With no filter config, no service is downloaded.
        return mFilterConfig != null && mFilterConfig.containsService(id);
    }

    public boolean shouldListBeDownloaded(ListId id) {
        // An id with no local entry counts as not up to date, so a list new to this device is
        // downloaded if the filter holds it.
        boolean listInfoUpToDate = false;
        ListInfo listInfo = mListInfos.get(id);
        if (listInfo != null) {
            listInfoUpToDate = listInfo.isUpToDate();
        }
        return !listInfoUpToDate && mFilterConfig != null && mFilterConfig.containsList(id);
    }

    /**
     * Marks a service as failed, which means any local lists in the service should not be
     * considered for deletion.
     *
     * @param serviceId the id of the service that failed to download
     */
    public void markServiceAsFailed(String serviceId) {
        mFailedServices.add(serviceId);
    }

    public void markListAsFoundOnServer(ListId id) {
        // Lists outside the filter get no entry here, so the server offering them creates no local
        // state.
        if (mFilterConfig.containsList(id)) {
            ListInfo info = getOrCreateListInfo(id);
            info.setFoundOnServer(true);
        }
    }

    public void addNewListContent(ListId id, ServerList listData) {
        ListInfo info = getOrCreateListInfo(id);
        info.setNewData(listData);
    }

    public FilterConfig getFilterConfig() {
        return mFilterConfig;
    }

    public Link getUdlLink() {
        return mRootConfig == null ? null : mRootConfig.getUdlLink();
    }

    public StartupDialogConfig getStartupDialogConfig() {
        return mRootConfig == null ? null : mRootConfig.getStartupDialogConfig();
    }

    /**
     * Without a filter config nothing is deleted. Otherwise a list is deleted if the filter no
     * longer holds it, or if the server did not offer it and its service did not fail; e.g. an
     * unseen local list of a failed service is kept.
     */
    public List<ListId> getDeletedLists() {
        List<ListId> idsToDelete;
        if (mFilterConfig == null) {
            idsToDelete = Collections.emptyList();
        } else {
            idsToDelete = new ArrayList<ListId>();
            for (ListInfo info : mListInfos.values()) {
                if (!mFilterConfig.containsList(info.mId)) {
                    idsToDelete.add(info.mId);
                } else if (!info.isFoundOnServer() &&
                        !mFailedServices.contains(info.mId.getServiceId())) {
                    idsToDelete.add(info.mId);
                }
            }
        }
        return idsToDelete;
    }

    /**
     * Only entries that received data during this sync are returned; local lists that were still
     * up to date have no data and are skipped.
     */
    public List<ServerList> getNewAndUpdatedLists() {
        List<ServerList> lists = new ArrayList<ServerList>();
        for (ListInfo info : mListInfos.values()) {
            if (info.hasNewContent()) {
                lists.add(info.mListData);
            }
        }
        return lists;
    }

    private ListInfo getOrCreateListInfo(ListId id) {
        ListInfo info = mListInfos.get(id);
        if (info == null) {
            info = new ListInfo(id);
            mListInfos.put(id, info);
        }
        return info;
    }

    public void setFeatureConfig(FeatureConfig featureConfig) {
        mFeatureConfig = featureConfig;
    }

    public FeatureConfig getFeatureConfig() {
        return mFeatureConfig;
    }

    public void setActionDialogs(List<ActionDialogData> actionDialogs) {
        this.mActionDialogs = actionDialogs;
    }

    public List<ActionDialogData> getActionDialogs() {
        return mActionDialogs;
    }

    public String getFeedbackUrl() {
        return mRootConfig != null ? mRootConfig.getFeedbackUrl() : null;
    }

    /**
     * Flags start false and data starts null, so a new entry is neither up to date nor found on
     * the server, and carries no new content.
     */
    private static class ListInfo {

        private ListId mId;
        private boolean mFoundOnServer;
        private boolean mUpToDate;
        private ServerList mListData;

        public ListInfo(ListId id) {
            this.mId = id;
        }

        public void setNewData(ServerList listData) {
            mListData = listData;
        }

        public void setUpToDate(boolean upToDate) {
            mUpToDate = upToDate;
        }

        public boolean isUpToDate() {
            return mUpToDate;
        }

        public void setFoundOnServer(boolean foundOnServer) {
            mFoundOnServer = foundOnServer;
        }

        public boolean isFoundOnServer() {
            return mFoundOnServer;
        }

        public boolean hasNewContent() {
            return mListData != null;
        }
    }
}
