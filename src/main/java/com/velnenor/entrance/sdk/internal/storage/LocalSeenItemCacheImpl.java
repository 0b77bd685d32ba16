/*
 * Tracks seen items as keys built from each item's type service and id, with stored keys in
 * mProviderItems and not-yet-written keys in newItems. load reads storage at most once per
 * instance, add only buffers, and flush writes the buffer through the provider before moving it
 * into the stored set. inCache checks both sets, so added items count as seen before any flush;
 * every method synchronizes on the instance.
 */
package com.velnenor.entrance.sdk.internal.storage;

import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.SeenItemInfo;

import java.util.HashSet;

public class LocalSeenItemCacheImpl implements LocalSeenItemCache {
    private final LocalStorageListProvider provider;
    private final HashSet<SeenItemInfo> newItems;
    private final HashSet<SeenItemInfo> mProviderItems;
    /**
     * Set by the first load, after which load no longer rereads storage, even after clearAll.
     */
    private boolean hasReadFromStorage;

    public LocalSeenItemCacheImpl(LocalStorageListProvider provider) {
        this.provider = provider;
        newItems = new HashSet<SeenItemInfo>();
        mProviderItems = new HashSet<SeenItemInfo>();
        hasReadFromStorage = false;
    }

    @Override
    public synchronized void load() {
        if (!hasReadFromStorage) {
            hasReadFromStorage = true;
            mProviderItems.addAll(provider.getSeenItems());
        }
    }

    @Override
    public synchronized void flush() {
        if (!newItems.isEmpty()) {
            provider.addSeenItems(newItems);
            mProviderItems.addAll(newItems);
            newItems.clear();
        }
    }

    @Override
    public synchronized void add(Item item) {
        SeenItemInfo info = new SeenItemInfo(item.getType().getService(), item.getId());
        newItems.add(info);
    }

    @Override
    public synchronized boolean inCache(Item item) {
        if (!hasReadFromStorage) {
        }
        SeenItemInfo infoToTest = new SeenItemInfo(item.getType().getService(), item.getId());
        return mProviderItems.contains(infoToTest) || newItems.contains(infoToTest);
    }

    @Override
    public synchronized int clearAll() {
        mProviderItems.clear();
        newItems.clear();
        return provider.clearSeenItems();
    }

}
