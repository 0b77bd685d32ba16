/*
 * Keeps a weighted tree of resources partly loaded within a byte budget. A background worker
 * repeatedly loads the uncached resource of lowest weight and evicts the highest-weight cached
 * ones when space runs out. Callers build the tree through add and remove, call start, and report
 * finished loads through notifyLoaded; each report frees one of a fixed number of loading slots
 * and wakes the worker. Each worker pass applies pending hierarchy changes, hands finished loads
 * to listeners, announces newly seen resource loaders, waits for the interval or a forced update,
 * trims the cache and starts new loads. The slot array, running size total and update flags are
 * shared between callers and the worker under separate monitors.
 */
package com.velnenor.entrance.utils;

import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Preloader {

    /**
     * Milliseconds a resource may hold a loading slot before expireLoadingResources frees it, and
     * also the longest the worker sleeps while every slot is busy.
     */
    protected static final long LOADING_MAX_TIME = 2000;
    /**
     * Infinite weight marks a resource whose weight has not been calculated yet;
     * findFirstUncachedResource recalculates any child carrying it. Lower weights are loaded first
     * and evicted last.
     */
    public static final float WEIGHT_NONE = Float.POSITIVE_INFINITY;

    protected static final String TAG = Preloader.class.getSimpleName();
    protected static final boolean DEBUG = false;
    protected static final boolean DEBUG_WEIGHTS = false;
    protected static final long DEFAULT_CACHE_MAX_SIZE = 16 * 1024 * 1024; //16MiB
    /**
     * Milliseconds between worker passes; it also scales the randomized weight expiration times.
     */
    protected static final long DEFAULT_PRELOADING_INTERVAL = 250;

    /**
     * Uptime in milliseconds stamped at the start of each pass and by expireLoadingResources;
     * weight expirations and slot load times are measured against it.
     */
    protected long mCurrentTime;

    /**
     * Sum of mLoadedSize over cached resources, holding estimates until notifyLoaded reports an
     * actual size; changed under the mLoadingResources monitor.
     */
    protected long mCacheSize;
    /**
     * Slots for resources whose loading has started but not been reported; a null entry is a free
     * slot and mNbrLoadingResources counts the others. Stays null until setMaxLoadingResources or
     * start allocates it, and the methods that lock on it need it allocated.
     */
    protected PreloaderResource<?>[] mLoadingResources;
    protected int mNbrLoadingResources;
    /**
     * Resources at or below this weight are cached even past mMaxCacheSize, are skipped by
     * trimCacheBySize, and let one pass fill every free slot.
     */
    protected float mForcedCachingWeight;
    protected PreloaderResource<Object> mRoot;
    /**
     * Set by onUpdateHierarchy and consumed by the worker, both under the mRoot monitor.
     */
    protected boolean mUpdateHierarchy;
    /**
     * Uncached resources heavier than this are never chosen for loading.
     */
    protected float mMaxWeightToCache;
    /**
     * While any slot is busy, only resources at or below this weight start loading; with all slots
     * free, any weight up to mMaxWeightToCache qualifies.
     */
    protected float mMaxFastLoadingWeight;

    protected final Object mResourceLock = new Object();
    /**
     * Guards mUpdateRequested, mContinuousUpdating and mPaused, and is where the worker blocks
     * until work may proceed.
     */
    protected final Object mUpdateLock = new Object();
    /**
     * Guards mUpdateForced; the worker waits on it for the preloading interval, and forceUpdate
     * notifies it to cut that wait short.
     */
    protected final Object mIntervalLock = new Object();
    protected boolean mUpdateForced;
    protected boolean mUpdateRequested;
    protected boolean mContinuousUpdating;
    protected long mMaxCacheSize;
    protected long mPreloadingInterval;
    /**
     * Set by findFirstUncachedResource: true when its search met no uncached child.
     */
    protected boolean mAllCached;
    /**
     * Cached resources in the order they were added; findLastCachedResource scans it for the
     * highest weight.
     */
    protected final ArrayList<PreloaderResource<?>> mCachedResources;
    /**
     * Loaders of resources added from any thread, queued until the worker announces them.
     */
    protected final ArrayList<PreloaderResourceLoader<?>> mAddedResourceLoaders;
    /**
     * Resources reported loaded, queued so the worker delivers onResourceLoaded to listeners on
     * its own thread.
     */
    protected final ArrayList<PreloaderResource<?>> mLoadedResources;
    protected final Worker mWorker;
    protected final RefreshTask mRefreshTask;
    /**
     * When set, loader callbacks are posted to the thread that called setThreadForCallbacks
     * instead of running on the worker.
     */
    protected Handler mHandler;
    /**
     * Supplies the jitter that spreads weight recalculations of uncached resources over time.
     */
    protected final Random mRandom;

    public Preloader() {
        this(DEFAULT_CACHE_MAX_SIZE);
    }

    public Preloader(long maxCacheSizeBytes) {
        this(maxCacheSizeBytes, Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * The root has weight 0 and is the parent of everything added through add. Continuous updating
     * starts enabled, so once started the worker runs a pass every interval without needing
     * requestUpdate.
     */
    public Preloader(long maxCacheSizeBytes, int threadPriority) {
        mMaxCacheSize = maxCacheSizeBytes;
        mForcedCachingWeight = 0;
        mMaxWeightToCache = Float.MAX_VALUE;
        mMaxFastLoadingWeight = Float.MAX_VALUE;
        mCachedResources = new ArrayList<PreloaderResource<?>>();
        mAddedResourceLoaders = new ArrayList<PreloaderResourceLoader<?>>();
        mLoadedResources = new ArrayList<PreloaderResource<?>>();
        mResourceLoaderInstances = new ArrayList<PreloaderResourceLoader<?>>();
        mWorker = new Worker("Preloader", threadPriority);
        mRefreshTask = new RefreshTask();
        mRunning = new SharedBoolean(1);
        mRandom = new Random();
        mRoot = new PreloaderResource<Object>("Root");
        mRoot.mPreloader = this;
        mRoot.mWeight = 0;
        setContinuousUpdating(true);
        setPreloadingInterval(DEFAULT_PRELOADING_INTERVAL);
    }

    public void add(PreloaderResource<?> child) {
        mRoot.add(child);
    }

    public void remove(PreloaderResource<?> child) {
        mRoot.remove(child);
    }

    /**
     * Queues each added resource's loader once, so a loader shared by many resources is queued a
     * single time.
     */
    protected void onResourceAdded(PreloaderResource<?> child) {
        synchronized (mAddedResourceLoaders) {
            if (!mAddedResourceLoaders.contains(child.getResourceLoader())) {
                mAddedResourceLoaders.add(child.getResourceLoader());
            }
        }
    }

    protected void onResourceRemoved(PreloaderResource<?> child) {
    }

    /**
     * Repeats one preloading pass until its thread is interrupted, either between passes or
     * through an InterruptedException from one of its waits.
     */
    private class RefreshTask extends Worker.Task {
        @Override
        public void onExecute() {
            try {
                do {
                    synchronized (mRoot) {
                        // Hierarchy changes flagged by onUpdateHierarchy are applied here.
                        // Afterwards any cached resource with no parent has left the tree and is
                        // evicted, scanning backwards because removeFromCache shrinks
                        // mCachedResources.
                        if (mUpdateHierarchy) {
                            mUpdateHierarchy = false;
                            mRoot.updateHierarchy();
                            for (int i=mCachedResources.size()-1; i>=0; i--) {
                                if (mCachedResources.get(i).mParent == null) {
                                    removeFromCache(mCachedResources.get(i));
                                }
                            }
                        }
                    }
                    synchronized (mLoadedResources) {
                        // The queue is cleared while still locked, so a report added by onLoaded
                        // cannot slip in between delivery and clearing and be lost.
                        int nbrLoadedResources = mLoadedResources.size();
                        for (int i=0; i<nbrLoadedResources; i++) {
                            PreloaderResource<?> resource = mLoadedResources.get(i);
                            int nbrListeners = mListeners != null ? mListeners.size() : 0;
                            for (int l=0; l<nbrListeners; l++) {
                                mListeners.get(l).onResourceLoaded(Preloader.this, resource);
                            }
                        }
                        mLoadedResources.clear();
                    }
                    synchronized (mAddedResourceLoaders) {
                        int nbrAddedResourceLoaders = mAddedResourceLoaders.size();
                        // mResourceLoaderInstances remembers every loader already announced, so
                        // onAddedToPreloader runs once per loader even if the loader is queued
                        // again.
                        for (int i=0; i<nbrAddedResourceLoaders; i++) {
                            PreloaderResourceLoader<?> resourceLoader = mAddedResourceLoaders.get(i);
                            if (!mResourceLoaderInstances.contains(resourceLoader)) {
                                mResourceLoaderInstances.add(resourceLoader);
                                resourceLoader.onAddedToPreloader(Preloader.this);
                            }
                        }
                        mAddedResourceLoaders.clear();
                    }
                    synchronized (mIntervalLock) {
                        // Skipped when forceUpdate has already set mUpdateForced. Object.wait(0)
                        // waits without timeout, so an interval of 0 sleeps until forceUpdate
                        // notifies.
                        if (!mUpdateForced) {
                            mIntervalLock.wait(mPreloadingInterval);
                        }
                    }
                    synchronized (mUpdateLock) {
                        // The worker sleeps here while updating is neither continuous nor
                        // requested, while every loading slot is busy, or while paused. Stale
                        // loads are expired before each sleep so full slots can free up. Each
                        // check consumes any pending request, so only a later requestUpdate,
                        // resume, setContinuousUpdating(true) or finished load wakes it, or, while
                        // every slot is busy, LOADING_MAX_TIME elapsing.
                        while ((!mContinuousUpdating && !mUpdateRequested) ||
                                (mNbrLoadingResources == mLoadingResources.length) ||
                                mPaused) {
                            expireLoadingResources();
                            mUpdateRequested = false;
                            if (mNbrLoadingResources == mLoadingResources.length) {
                                mUpdateLock.wait(LOADING_MAX_TIME);
                            } else {
                                mUpdateLock.wait();
                            }
                        }
                        // Cleared after the gate as well, so without continuous updating one
                        // requestUpdate buys exactly one pass.
                        mUpdateRequested = false;
                    }
                    synchronized (mIntervalLock) {
                        // Cleared once past both waits, so the next pass waits out the interval
                        // again unless forceUpdate is called anew.
                        mUpdateForced = false;
                    }
                    mCurrentTime = SystemClock.uptimeMillis();
                    // Trimming before picking lets the fit check in loadResource see the reduced
                    // size.
                    trimCacheBySize();

                    // Normally one load starts per pass. When the chosen resource is within the
                    // forced caching weight, further forced-weight resources fill the free slots
                    // in the same pass: with forced weight 10, four free slots and candidates
                    // weighing 2, 5, 8 and 30, the pass starts 2, 5 and 8 and stops at 30.
                    PreloaderResource<?> toLoad = findFirstUncachedResource();
                    if (toLoad != null) {
                        loadResource(toLoad);
                        if (toLoad.mWeight <= mForcedCachingWeight) {
                            while (mNbrLoadingResources < mLoadingResources.length) {
                                toLoad = findFirstUncachedResource();
                                if (toLoad != null && toLoad.mWeight <= mForcedCachingWeight) {
                                    loadResource(toLoad);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                } while (!Thread.interrupted());
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Flags the hierarchy under the same monitor the worker holds while consuming the flag, then
     * wakes the worker past both of its waits.
     */
    protected void onUpdateHierarchy() {
        synchronized (mRoot) {
            mUpdateHierarchy = true;
        }
        forceUpdate();
    }

    /**
     * Appends component and then, depth first, each of its descendants: A with children B (which
     * has child C) and D yields A, B, C, D.
     */
    protected void putInRecursiveQueue(Component component, List<Component> recursiveQueue) {
        recursiveQueue.add(component);
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            Component child = component.getChild(i);
            putInRecursiveQueue(child, recursiveQueue);
        }
    }

    public Worker getWorker() {
        return mWorker;
    }

    /**
     * The Handler binds to the calling thread's Looper, so that thread must have one. Afterwards
     * loader load, unload and abort callbacks are posted there, while listener callbacks still run
     * on the worker.
     */
    public void setThreadForCallbacks() {
        mHandler = new Handler();
    }

    public void unsetThreadForCallbacks() {
        mHandler = null;
    }

    /**
     * Sizes the slot array once; a second call throws, including one made after start has
     * allocated its default of 4 slots.
     */
    public void setMaxLoadingResources(int nbrResources) {
        if (mLoadingResources != null) {
            throw new IllegalStateException("This can only be done once, before starting.");
        }
        mLoadingResources = new PreloaderResource[nbrResources];
    }

    public void setMaxFastLoadingWeight(int weight) {
        mMaxFastLoadingWeight = weight;
    }

    public void setMaxCacheSize(long bytes) {
        mMaxCacheSize = bytes;
    }

    /**
     * A negative weight lifts the limit.
     */
    public void setMaxWeightToCache(float weight) {
        mMaxWeightToCache = weight < 0 ? Float.MAX_VALUE : weight;
    }

    public void setForcedCachingWeight(float resourceWeight) {
        mForcedCachingWeight = resourceWeight;
    }

    public void setPreloadingInterval(long millis) {
        mPreloadingInterval = millis;
    }

    /**
     * Wakes the worker from its update-lock wait; a request that is already pending is not
     * signalled again.
     */
    public void requestUpdate() {
        synchronized (mUpdateLock) {
            if (!mUpdateRequested) {
                mUpdateRequested = true;
                mUpdateLock.notifyAll();
            }
        }
    }

    /**
     * Also ends the interval wait early, so the worker begins a pass as soon as no other gate
     * condition holds it.
     */
    public void forceUpdate() {
        requestUpdate();
        synchronized (mIntervalLock) {
            if (!mUpdateForced) {
                mUpdateForced = true;
                mIntervalLock.notifyAll();
            }
        }
    }

    /**
     * Turning it on wakes a worker waiting for a request. Turning it off takes effect at the
     * worker's next gate check, after which each pass needs requestUpdate or forceUpdate.
     */
    public void setContinuousUpdating(boolean continuous) {
        synchronized (mUpdateLock) {
            mContinuousUpdating = continuous;
            if (mContinuousUpdating) {
                mUpdateLock.notifyAll();
            }
        }
    }

    public boolean isAllCachedWithForcedWeight() {
        return isAllCachedWithWeight(mForcedCachingWeight);
    }

    /**
     * Runs a fresh search, which also refreshes mAllCached. Returns false when the lightest
     * eligible uncached resource is at or below weight, or when any slot still holds a resource at
     * or below the forced caching weight.
     */
    public boolean isAllCachedWithWeight(float weight) {
        PreloaderResource<?> uncached = findFirstUncachedResource();
        if (mAllCached) {
            return true;
        }
        if (uncached != null && uncached.mWeight <= weight) {
            return false;
        }
        for (int i=0; i<mLoadingResources.length; i++) {
            PreloaderResource<?> loading = mLoadingResources[i];
            if (loading != null && loading.mWeight <= mForcedCachingWeight) {
                return false;
            }
        }
        return true;
    }

    protected final SharedBoolean mRunning;

    public Preloader start() {
        return start(null);
    }

    /**
     * Allocates 4 slots if none were set, then enables the worker only when mRunning.setAndCompare
     * reports true for this client.
     */
    public Preloader start(Object client) {
        if (mLoadingResources == null) {
            setMaxLoadingResources(4);
        }
        if (mRunning.setAndCompare(client, true)) {
            setEnabled(true);
        }
        return this;
    }

    public Preloader stop() {
        return stop(null);
    }

    public Preloader stop(Object client) {
        if (mRunning.setAndCompare(client, false)) {
            setEnabled(false);
        }
        return this;
    }

    /**
     * When unsetAndCompare reports true, the worker is enabled or disabled to match what mRunning
     * holds after this client's entry is dropped.
     */
    public Preloader release(Object client) {
        synchronized (mRunning) {
            if (mRunning.unsetAndCompare(client)) {
                if (mRunning.get()) {
                    setEnabled(true);
                } else {
                    setEnabled(false);
                }
            }
        }
        return this;
    }

    /**
     * forceUpdate runs before posting so the first pass skips the interval wait.
     */
    private void setEnabled(boolean enabled) {
        if (enabled) {
            forceUpdate();
            mWorker.post(mRefreshTask, true);
        } else {
            mWorker.cancel(mRefreshTask);
        }
    }

    protected boolean mPaused;

    /**
     * The worker finishes its current pass and then holds at its update-lock gate until resume
     * wakes it.
     */
    public Preloader pause() {
        synchronized (mUpdateLock) {
            mPaused = true;
        }
        return this;
    }

    public Preloader resume() {
        synchronized (mUpdateLock) {
            if (mPaused) {
                mPaused = false;
                mUpdateLock.notifyAll();
            }
        }
        return this;
    }

    protected boolean mAbortResourceLoading;

    /**
     * Drops callbacks still queued for the callbacks thread, then cancels the loop and closes the
     * worker.
     */
    public Preloader close() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mWorker.cancel(mRefreshTask);
        mWorker.close();
        return this;
    }

    public void abortResourceLoading() {
        mAbortResourceLoading = true;
        forceUpdate();
    }

    public void notifyLoaded(Object item) {
        notifyLoaded(item, -1);
    }

    /**
     * Matches the slot by identity of the item, frees it and hands the resource to onLoaded. A
     * report for an item in no slot, such as one already expired or evicted, changes nothing; a
     * negative size keeps the estimate.
     */
    public void notifyLoaded(Object item, long loadedSizeBytes) {
        PreloaderResource<?> loaded = null;
        synchronized (mLoadingResources) {
            for (int i=0; i<mLoadingResources.length; i++) {
                PreloaderResource<?> loading = mLoadingResources[i];
                if (loading != null && loading.getItem() == item) {
                    mLoadingResources[i] = null;
                    mNbrLoadingResources--;
                    loaded = loading;
                    break;
                }
            }
        }
        if (loaded != null) {
            onLoaded(loaded, loadedSizeBytes);
        }
    }

    public void notifyLoaded(PreloaderResource<?> resource) {
        notifyLoaded(resource, -1);
    }

    public void notifyLoaded(PreloaderResource<?> resource, long loadedSizeBytes) {
        notifyLoaded(resource.getItem(), loadedSizeBytes);
    }

    /**
     * With a known size, the running total swaps the estimate for the actual value: a total of
     * 5000 with an estimate of 1000 and an actual size of 1500 gives 5500. forceUpdate then lets
     * the worker fill the freed slot and deliver onResourceLoaded.
     */
    private void onLoaded(PreloaderResource<?> resource, long loadedSizeBytes) {
        synchronized (mLoadedResources) {
            mLoadedResources.add(resource);
        }
        synchronized (mLoadingResources) {
            if (loadedSizeBytes >= 0) {
                mCacheSize = mCacheSize - resource.mLoadedSize + loadedSizeBytes;
                resource.mLoadedSize = loadedSizeBytes;
            }
        }
        forceUpdate();
    }

    /**
     * mAllCached starts true and the recursive search sets it false on meeting any uncached child;
     * a cached root short-circuits the whole tree.
     */
    protected PreloaderResource<?> findFirstUncachedResource() {
        mAllCached = true;
        if (mRoot.mIsCached) {
            return null;
        }
        return findFirstUncachedResource(mRoot);
    }

    protected PreloaderResource<?> findFirstUncachedResource(PreloaderResource<?> from) {
        PreloaderResource<?> result = findFirstUncachedResource(from, 0);
        return result;
    }

    /**
     * Returns the lightest eligible uncached leaf below from, holding from's read lock. A group
     * whose subtree yields nothing is marked checked and the scan repeats for the next lightest
     * sibling; every repeat marks one more child, so the loop ends. With no uncached children at
     * all, from is marked cached.
     */
    protected PreloaderResource<?> findFirstUncachedResource(PreloaderResource<?> from, float weightOffset) {
        from.getReadLock().lock();
        boolean hasUncachedItems = false;
        PreloaderResource<?> found = null;
        final int nbrChildren = from.mChildren != null ? from.mChildren.size() : 0;
        for (int i=0; i<nbrChildren; i++) {
            // Checked marks are per search, so they are reset before scanning.
            from.mChildren.get(i).mIsAlreadyChecked = false;
        }

        while (true) {

            hasUncachedItems = false;
            found = null;

            for (int i=0; i<nbrChildren; i++) {
                final PreloaderResource<?> child = from.mChildren.get(i);
                if (!child.mIsCached) {
                    hasUncachedItems = true;
                    mAllCached = false;
                    if (!child.mIsAlreadyChecked) {
                        if (child.mWeight == WEIGHT_NONE || isUpdateRequired(child)) {
                            // Weight is the child's own offset plus the offset inherited from
                            // enclosing groups plus the loader's estimate. The next recalculation
                            // falls due 0.5 to 1.5 intervals later: with 250 ms and a random value
                            // of 0.2, after 175 ms.
                            child.mWeight = child.mWeightOffset + weightOffset + child.getResourceLoader().onCalculateResourceWeight(this, child);
                            float expirationTime = 0.5f + mRandom.nextFloat(); //0.5 to 1.5
                            expirationTime *= mPreloadingInterval;
                            child.mUpdateExpirationTime = mCurrentTime + (long) expirationTime;
                        }
                        final boolean closerThanFound = found == null || child.mWeight < found.mWeight;
                        // Eligible means at or below mMaxWeightToCache and, while any slot is
                        // busy, at or below mMaxFastLoadingWeight.
                        if (closerThanFound &&
                                child.mWeight <= mMaxWeightToCache &&
                                (mNbrLoadingResources == 0 || child.mWeight <= mMaxFastLoadingWeight)) {
                            found = child;
                        }
                    }
                } else {
                    // Cached groups keep their weight current too, though they are not candidates
                    // here.
                    if (child.hasChildren() && isUpdateRequired(child)) {
                        child.mWeight = child.mWeightOffset + weightOffset + child.getResourceLoader().onCalculateResourceWeight(this, child);
                        float expirationTime = 0.5f + mRandom.nextFloat(); //0.5 to 1.5
                        expirationTime *= mPreloadingInterval;
                        child.mUpdateExpirationTime = mCurrentTime + (long) expirationTime;
                    }
                }
            }

            if (!hasUncachedItems) {
                from.setCached(true);
                found = null;
                break;

            } else {
                if (found != null && found.mChildren != null && found.mChildren.size() > 0) {
                    PreloaderResource<?> group = found;
                    // The group's own offset is added to the inherited offset before its children
                    // are weighed.
                    found = findFirstUncachedResource(group, group.mWeightOffset + weightOffset);
                    if (found == null) {
                        group.mIsAlreadyChecked = true;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }

        from.getReadLock().unlock();
        return found;
    }

    protected PreloaderResource<?> findLastCachedResource() {
        return findLastCachedResource(mRoot);
    }

    /**
     * Returns the heaviest entry of mCachedResources, refreshing expired weights on the way; an
     * empty list gives null. The result comes from that list alone, which is why replaceInCache
     * takes entries out of it to reach the next heaviest.
     */
    protected PreloaderResource<?> findLastCachedResource(PreloaderResource<?> from) {
        final int nbrCached = mCachedResources.size();
        PreloaderResource<?> found = null;
        for (int i=0; i<nbrCached; i++) {
            final PreloaderResource<?> cached = mCachedResources.get(i);
            if (isUpdateRequired(cached)) {
                cached.mWeight = cached.getTotalWeightOffset() + cached.getResourceLoader().onCalculateResourceWeight(this, cached);
                // Spread expiration over 0.5 to 1.3 intervals depending on position
                float expirationTime = ((i % 5) / (float) 5) + 0.5f;
                // For the entry at index 3 that is 0.6 plus 0.5, so 1.1 times 250 ms, or 275 ms.
                expirationTime *= mPreloadingInterval;
                cached.mUpdateExpirationTime = mCurrentTime + (long) expirationTime;
            }
            if (found == null || cached.mWeight > found.mWeight) {
                found = cached;
            }
        }
        return found;
    }

    /**
     * True once the expiration time is reached, and also when it lies more than 5000 ms ahead: at
     * time 1000, an expiration of 7000 counts as due.
     */
    private boolean isUpdateRequired(PreloaderResource<?> resource) {
        return mCurrentTime >= resource.mUpdateExpirationTime ||
                mCurrentTime < resource.mUpdateExpirationTime - 5000;
    }

    /**
     * Evicts the heaviest cached resource until the total fits. Once the heaviest is at or below
     * the forced caching weight, every remaining one is too, so trimming stops and the cache may
     * stay over its limit.
     */
    protected void trimCacheBySize() {
        while (mCacheSize > mMaxCacheSize) {
            PreloaderResource<?> lastCached = findLastCachedResource();
            if (lastCached.mWeight > mForcedCachingWeight) {
                removeFromCache(lastCached);
            } else {
                break;
            }
        }
    }

    /**
     * The size estimate is taken only while mLoadedSize is -1. With a 16 MiB limit and 15 MiB
     * cached, a 2 MiB estimate is added only if forced, and otherwise goes through replaceInCache.
     * False means nothing could be displaced, so the resource stays uncached for a later pass.
     */
    protected boolean loadResource(PreloaderResource<?> firstUncached) {
        final boolean loaded;
        if (firstUncached.mLoadedSize == -1) {
            firstUncached.mLoadedSize = firstUncached.getResourceLoader().onEstimateLoadedSizeBytes(this, firstUncached);
        }
        final boolean fitsInCache = mCacheSize + firstUncached.mLoadedSize <= mMaxCacheSize;
        final boolean forcedCaching = firstUncached.mWeight <= mForcedCachingWeight;
        if (fitsInCache || forcedCaching) {
            loaded = true;
            addToCache(firstUncached);
        } else {
            loaded = replaceInCache(firstUncached);
        }
        return loaded;
    }

    /**
     * Frees slots only when all are busy, dropping loads started more than LOADING_MAX_TIME ago or
     * stamped in the future. The resource stays cached and no loader callback runs, so a later
     * notifyLoaded for it finds no slot.
     */
    protected void expireLoadingResources() {
        synchronized (mLoadingResources) {
            if (mNbrLoadingResources == mLoadingResources.length) {
                mCurrentTime = SystemClock.uptimeMillis();
                for (int i=0; i<mLoadingResources.length; i++) {
                    final PreloaderResource<?> loading = mLoadingResources[i];
                    if (loading != null) {
                        if (mCurrentTime > loading.mLoadTime + LOADING_MAX_TIME ||
                                mCurrentTime < loading.mLoadTime) {
                            mLoadingResources[i] = null;
                            mNbrLoadingResources--;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the first free slot and stamps its load time; with none free, the resource is still
     * cached but occupies no slot. It counts against the size at once, and listeners get
     * onLoadingResource on the current thread.
     */
    protected void addToCache(final PreloaderResource<?> resource) {
        synchronized (mLoadingResources) {
            for (int i=0; i<mLoadingResources.length; i++) {
                final PreloaderResource<?> loading = mLoadingResources[i];
                if (loading == null) {
                    resource.mLoadTime = mCurrentTime;
                    mLoadingResources[i] = resource;
                    mNbrLoadingResources++;
                    break;
                }
            }
        }
        resource.setCached(true);
        synchronized (mLoadingResources) {
            mCacheSize += resource.mLoadedSize;
        }
        mCachedResources.add(resource);
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    resource.getResourceLoader().onLoadResource(Preloader.this, resource);
                }
            });
        } else {
            resource.getResourceLoader().onLoadResource(this, resource);
        }
        int nbrListeners = mListeners != null ? mListeners.size() : 0;
        for (int l=0; l<nbrListeners; l++) {
            mListeners.get(l).onLoadingResource(this, resource);
        }
    }

    /**
     * Undoes addToCache: a resource still in a slot frees it and gets onAbortResourceLoading
     * before onUnloadResource, both following the same thread rule as addToCache.
     */
    protected void removeFromCache(final PreloaderResource<?> resource) {
        synchronized (mLoadingResources) {
            for (int i=0; i<mLoadingResources.length; i++) {
                final PreloaderResource<?> loading = mLoadingResources[i];
                if (loading != null && loading == resource) {
                    mLoadingResources[i] = null;
                    mNbrLoadingResources--;
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                resource.getResourceLoader().onAbortResourceLoading(Preloader.this, resource);
                            }
                        });
                    } else {
                        resource.getResourceLoader().onAbortResourceLoading(Preloader.this, resource);
                    }
                    break;
                }
            }
        }
        resource.setCached(false);
        synchronized (mLoadingResources) {
            mCacheSize -= resource.mLoadedSize;
        }
        mCachedResources.remove(resource);
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                public void run() {
                    resource.getResourceLoader().onUnloadResource(Preloader.this, resource);
                }
            });
        } else {
            resource.getResourceLoader().onUnloadResource(Preloader.this, resource);
        }

        int nbrListeners = mListeners != null ? mListeners.size() : 0;
        for (int l=0; l<nbrListeners; l++) {
            mListeners.get(l).onResourceUnloaded(this, resource);
        }
    }

    /**
     * Evicts the heaviest cached resources to make room, but only ones heavier than the
     * entry. Example: limit 10 MB, cache 9 MB, entry 3 MB. Dropping a 1 MB item gives 11 MB, too
     * much. Dropping a 2 MB item as well gives 9 MB, so both go and the entry is added.
     */
    protected boolean replaceInCache(PreloaderResource<?> entry) {
        boolean replaced = false;
        PreloaderResource<?> lastCached = findLastCachedResource();

        // Only an entry lighter than the heaviest cached resource may displace anything; otherwise
        // nothing changes and false is returned.
        if (lastCached != null && entry.mWeight < lastCached.mWeight) {
            if (mCacheSize - lastCached.mLoadedSize + entry.mLoadedSize > mMaxCacheSize) {
                // Removing the heaviest one is not enough, collect more until the entry fits
                long sizeToRemove = lastCached.mLoadedSize;
                ArrayList<PreloaderResource<?>> resourcesToRemove = new ArrayList<PreloaderResource<?>>();
                // Candidates leave mCachedResources so that the next findLastCachedResource call
                // returns the next heaviest.
                mCachedResources.remove(lastCached);
                resourcesToRemove.add(lastCached);
                while (true) {
                    lastCached = findLastCachedResource(lastCached);
                    // Candidates ran out before the entry fit: they go back at the end of the list
                    // and nothing is evicted.
                    if (lastCached == null || lastCached.mWeight <= entry.mWeight) {
                        mCachedResources.addAll(resourcesToRemove);
                        resourcesToRemove.clear();
                        break;
                    }
                    mCachedResources.remove(lastCached);
                    resourcesToRemove.add(lastCached);
                    sizeToRemove += lastCached.mLoadedSize;
                    // removeFromCache then finds each victim already gone from the list but still
                    // frees its slot, lowers the size and runs the unload callbacks.
                    if (mCacheSize - sizeToRemove + entry.mLoadedSize <= mMaxCacheSize) {
                        int nbrResourcesToRemove = resourcesToRemove.size();
                        for (int i=0; i<nbrResourcesToRemove; i++) {
                            removeFromCache(resourcesToRemove.get(i));
                        }
                        addToCache(entry);
                        replaced = true;
                        break;
                    }
                }
                resourcesToRemove.clear();

            } else {
                // Dropping the heaviest alone makes room.
                removeFromCache(lastCached);
                addToCache(entry);
                replaced = true;
            }
        }

        return replaced;
    }

    protected ArrayList<Listener> mListeners;

    /**
     * The list is created on first use; until then every listener loop sees zero listeners.
     */
    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>();
        }
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    public interface Listener {
        void onResourceLoaded(Preloader preloader, PreloaderResource<?> resource);
        void onLoadingResource(Preloader preloader, PreloaderResource<?> resource);
        void onResourceUnloaded(Preloader preloader, PreloaderResource<?> resource);

        /**
         * Empty implementations, so a listener overrides only the callbacks it needs.
         */
        abstract class Adapter implements Listener {
            @Override
            public void onResourceLoaded(Preloader preloader, PreloaderResource<?> resource) { }
            @Override
            public void onLoadingResource(Preloader preloader, PreloaderResource<?> resource) { }
            @Override
            public void onResourceUnloaded(Preloader preloader, PreloaderResource<?> resource) { }
        }
    }

    /**
     * Loaders already announced through onAddedToPreloader; the worker checks it so the call is
     * not repeated.
     */
    protected final ArrayList<PreloaderResourceLoader<?>> mResourceLoaderInstances;
}
