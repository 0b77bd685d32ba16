/*
 * Storage operations for synced lists and their metadata, filter and feature configuration, sync
 * context and timestamp, search services, seen items, bookmarks, action dialogs, shown
 * notifications and ads, a feedback URL, and startup dialog data. Most pairs are whole-value
 * setters and getters, where each set replaces the previously stored value.
 */
package com.velnenor.entrance.sdk.internal.storage;

import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.entrance.sdk.data.SearchServiceInfo;
import com.velnenor.entrance.sdk.data.SeenItemInfo;
import com.velnenor.entrance.sdk.internal.model.FilterConfig;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.model.ServerList;
import com.velnenor.entrance.sdk.internal.model.StartupDialogConfig;
import com.velnenor.entrance.sdk.internal.model.StartupDialogMetaData;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface LocalStorageListProvider {
    void clear();

    List<ServerList> getMetadataForSyncedLists();

    void setFilterConfig(FilterConfig filterConfig);

    FilterConfig getFilterConfig();

    ItemList getList(ListId listId);

    void storeLists(List<ServerList> metadataLists);

    void removeLists(List<ListId> obsoleteLists);

    void addSeenItems(Set<SeenItemInfo> seenItems);

    int clearSeenItems();

    /**
     * In ContentProviderStorage the result is a new HashSet, so callers such as
     * LocalSeenItemCacheImpl can copy it into their own sets.
     */
    Set<SeenItemInfo> getSeenItems();

    void setSyncContextValues(Map<String, String> values);

    Map<String, String> getSyncContextValues();

    void setLastSyncTimestamp(long timestamp);

    /**
     * ContentProviderStorage passes Long.MIN_VALUE to its parser as the fallback for this value.
     */
    long getLastSyncTimestamp();

    void setSearchServices(Collection<SearchServiceInfo> searchLinks);

    List<SearchServiceInfo> getSearchServices();

    void removeAllSearchServices();

    void setFeatureConfig(FeatureConfig featureConfig);

    FeatureConfig getFeatureConfig();

    List<ItemType> getFoundTypes();

    LinkedHashSet<PromoItem> getBookmarkedItems();

    void setBookmarkedItems(LinkedHashSet<PromoItem> bookmarkedItems);

    List<Integer> getConsumedActionDialogs();

    void setConsumedActionDialogs(List<Integer> consumed);

    void setActionDialogs(List<ActionDialogData> availableActionDialogs);

    /**
     * In ContentProviderStorage this is every dialog from setActionDialogs whose id is not in
     * getConsumedActionDialogs, in stored order.
     */
    List<ActionDialogData> getAvailableActionDialogs();

    Set<String> getShownNotifications();

    /**
     * ContentProviderStorage keeps at most 50 such ids, removing the earliest stored ones first; a
     * null id is ignored.
     */
    void setNotificationShown(String promoItemId);

    boolean isNotificationShown(String promoItemId);

    void clearNotificationsShown();

    // Needs to be explicitly initialized before use as this list is cached in memory and only
    // written to storage by saveShownAdsList.
    void initShownAdsList();
    /**
     * Writes the in-memory ad ids to storage; setAdShown and clearAdsShown change only memory
     * until this runs.
     */
    void saveShownAdsList();
    void setAdShown(String banner);
    boolean isAdShown(String banner);
    void clearAdsShown();

    void setFeedbackUrl(String url);

    String getFeedbackUrl();

    void setStartupDialog(StartupDialogConfig startupDialogData);

    StartupDialogConfig getStartupDialogConfig();

    void setStartupDialogMetaData(StartupDialogMetaData startupDialogData);

    StartupDialogMetaData getStartupDialogMetaData();
}
