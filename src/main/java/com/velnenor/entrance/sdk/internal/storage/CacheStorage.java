/*
 * Wraps another LocalStorageListProvider and keeps two things in memory: parsed item lists keyed
 * by ListId and the feature configuration. Reads of these fall back to the wrapped provider on a
 * miss and remember the answer. Writes update memory first and then pass the same call on, so the
 * wrapped provider keeps the stored copy. Every other method forwards directly without caching.
 * Methods touching the list map or the cached feature config are synchronized on this object,
 * which guards the plain HashMap.
 */
package com.velnenor.entrance.sdk.internal.storage;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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
import com.velnenor.entrance.sdk.util.GsonUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class for a LocalStorageListProvider. This wrapper
 * class enables caching of some values that should not be stored
 * in memory by the implementation. Example of these are lists.
 */
public class CacheStorage implements LocalStorageListProvider {
    /**
     * Wrapped provider that every call eventually reaches; the in-memory copies never stand in for
     * it as the stored data.
     */
    private final LocalStorageListProvider delegator;
    /**
     * Parsed lists by id; read and written only inside synchronized methods, since a HashMap is
     * not thread-safe on its own.
     */
    private final Map<ListId, ItemList> mListCache;
    /**
     * Parses the raw server JSON in storeLists into the same ItemList type that getList returns.
     */
    private final Gson mGson;
    /**
     * Cached after the first read or any write; null means it has not been loaded yet.
     */
    private FeatureConfig mFeatureConfig;

    public CacheStorage(LocalStorageListProvider delegator) {
        this.delegator = delegator;
        mListCache = new HashMap<>();
        mGson = GsonUtil.getGson();
    }

    @Override
    public void setFilterConfig(FilterConfig filterConfig) {
        delegator.setFilterConfig(filterConfig);
    }

    @Override
    public FilterConfig getFilterConfig() {
        return delegator.getFilterConfig();
    }

    @Override
    public synchronized ItemList getList(ListId listId) {
        // A null from the map means either no entry or a stored null, and both go to the delegate,
        // so a list the delegate lacks is asked for again on every call.
        ItemList result = mListCache.get(listId);
        if (result == null) {
            result = delegator.getList(listId);
            // The delegate's answer is remembered even when null; that entry still misses next
            // time because of the null check above.
            mListCache.put(listId, result);
        }
        return result;
    }

    @Override
    public synchronized void storeLists(List<ServerList> lists) {
        for (ServerList serverList : lists) {
            try {
                // Each list is parsed from its raw JSON here, so a following getList for that id
                // is served from memory instead of the delegate.
                ItemList itemList = mGson.fromJson(serverList.getRawJson(), ItemList.class);
                mListCache.put(serverList.getId(), itemList);
            } catch (JsonSyntaxException e) {
                // On malformed JSON any stale cached copy is dropped rather than kept, so a later
                // getList asks the delegate, which still receives the raw list below.
                mListCache.remove(serverList.getId());
            }
        }
        // The delegate gets the whole input, including entries that failed to parse here, and only
        // after the cache has been updated.
        delegator.storeLists(lists);
    }

    @Override
    public synchronized void removeLists(List<ListId> ids) {
        for (ListId id : ids) {
            // Cache entries go first, then the delegate removes its copies; both happen while
            // holding this object's lock.
            mListCache.remove(id);
        }
        delegator.removeLists(ids);
    }

    @Override
    public void addSeenItems(Set<SeenItemInfo> items) {
        delegator.addSeenItems(items);
    }

    @Override
    public Set<SeenItemInfo> getSeenItems() {
        return delegator.getSeenItems();
    }

    @Override
    public int clearSeenItems() {
        return delegator.clearSeenItems();
    }

    @Override
    public List<ServerList> getMetadataForSyncedLists() {
        return delegator.getMetadataForSyncedLists();
    }

    @Override
    public void setSyncContextValues(Map<String, String> values) {
        delegator.setSyncContextValues(values);
    }

    @Override
    public void setLastSyncTimestamp(long timestamp) {
        delegator.setLastSyncTimestamp(timestamp);
    }

    @Override
    public long getLastSyncTimestamp() {
        return delegator.getLastSyncTimestamp();
    }

    @Override
    public Map<String, String> getSyncContextValues() {
        return delegator.getSyncContextValues();
    }

    @Override
    public synchronized void clear() {
        // Both layers are emptied under the lock, so no getList can return a cached list whose
        // stored copy has just been removed.
        mListCache.clear();
        delegator.clear();
    }

    @Override
    public List<SearchServiceInfo> getSearchServices() {
        return delegator.getSearchServices();
    }

    @Override
    public void setSearchServices(Collection<SearchServiceInfo> searchServices) {
        delegator.setSearchServices(searchServices);
    }

    @Override
    public void removeAllSearchServices() {
        delegator.removeAllSearchServices();
    }

    @Override
    public synchronized void setFeatureConfig(FeatureConfig featureConfig) {
        // Later getFeatureConfig calls return this object without asking the delegate; passing
        // null makes the next read go back to the delegate.
        mFeatureConfig = featureConfig;
        delegator.setFeatureConfig(featureConfig);
    }

    @Override
    public synchronized FeatureConfig getFeatureConfig() {
        // Loaded lazily; if the delegate returns null, it is asked again on the next call.
        if (mFeatureConfig == null) {
            mFeatureConfig = delegator.getFeatureConfig();
        }
        return mFeatureConfig;
    }

    @Override
    public List<ItemType> getFoundTypes() {
        // Found types are not cached and always come straight from the delegate.
        return delegator.getFoundTypes();
    }

    @Override
    public void setBookmarkedItems(LinkedHashSet<PromoItem> bookmarkedItems) {
        delegator.setBookmarkedItems(bookmarkedItems);
    }

    @Override
    public LinkedHashSet<PromoItem> getBookmarkedItems() {
        return delegator.getBookmarkedItems();
    }

    @Override
    public List<Integer> getConsumedActionDialogs() {
        return delegator.getConsumedActionDialogs();
    }

    @Override
    public void setConsumedActionDialogs(List<Integer> consumedDialogs) {
        delegator.setConsumedActionDialogs(consumedDialogs);
    }

    @Override
    public void setActionDialogs(List<ActionDialogData> actionDialogs) {
        delegator.setActionDialogs(actionDialogs);
    }

    @Override
    public List<ActionDialogData> getAvailableActionDialogs() {
        return delegator.getAvailableActionDialogs();
    }

    @Override
    public Set<String> getShownNotifications() {
        return delegator.getShownNotifications();
    }

    @Override
    public void setNotificationShown(String notificationId) {
        delegator.setNotificationShown(notificationId);
    }

    @Override
    public boolean isNotificationShown(String notificationId) {
        return delegator.isNotificationShown(notificationId);
    }

    @Override
    public void clearNotificationsShown() {
        delegator.clearNotificationsShown();
    }

    @Override
    public void initShownAdsList() {
        delegator.initShownAdsList();
    }

    @Override
    public void saveShownAdsList() {
        delegator.saveShownAdsList();
    }

    @Override
    public void setAdShown(String adId) {
        delegator.setAdShown(adId);
    }

    @Override
    public boolean isAdShown(String adId) {
        return delegator.isAdShown(adId);
    }

    @Override
    public void clearAdsShown() {
        delegator.clearAdsShown();
    }

    @Override
    public void setFeedbackUrl(String url) {
        delegator.setFeedbackUrl(url);
    }

    @Override
    public String getFeedbackUrl() {
        return delegator.getFeedbackUrl();
    }

    @Override
    public void setStartupDialog(StartupDialogConfig config) {
        delegator.setStartupDialog(config);
    }

    @Override
    public StartupDialogConfig getStartupDialogConfig() {
        return delegator.getStartupDialogConfig();
    }

    @Override
    public void setStartupDialogMetaData(StartupDialogMetaData metaData) {
        delegator.setStartupDialogMetaData(metaData);
    }

    @Override
    public StartupDialogMetaData getStartupDialogMetaData() {
        // Like every method from getFoundTypes down, a plain pass-through with no caching or
        // locking.
        return delegator.getStartupDialogMetaData();
    }
}
