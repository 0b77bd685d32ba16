package com.velnenor.entrance.utils.preloader;

import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads resources into a size limited cache via the resource loader assigned to each of them.
 *
 * Resources are arranged in a tree defined by parent->child relationships. Each group adds its
 * weight offset to the weights of its children, and groups that are fully cached are skipped
 * when searching for the next resource to load.
 * <p>
 * The caching algorithm prioritizes low resource weights. Resources on screen should use
 * {@link Preloader#WEIGHT_ON_SCREEN}; the higher the weight, the later a resource is cached and
 * the sooner it is replaced when the cache is full.
 * </p>
 * <p>
 * A maximum acceptable resource weight to cache can be set, as well as a forced caching weight.
 * Resources with a weight at or below the forced caching weight are loaded even when the cache
 * is full.
 * </p>
 */
public class Preloader {

    /**
     * Preferable weight for resources that are on screen.
     */
    public static final float WEIGHT_ON_SCREEN = 0.0f;

    /**
     * Infinite resource weight.
     */
    public static final float WEIGHT_INFINITY = Float.MAX_VALUE * 4;


    /**
     * Milliseconds slept between passes unless an update is forced.
     */
    protected static final long DEFAULT_PRELOADING_INTERVAL = 250;
    protected static final String TAG = Preloader.class.getSimpleName();
    protected static final boolean DEBUG = false;
    protected static final boolean DEBUG_WEIGHTS = false;
    /**
     * 16 * 1024 * 1024 = 16777216 bytes.
     */
    protected static final long DEFAULT_CACHE_MAX_SIZE = 16 * 1024 * 1024; // 16 MB

    /**
     * Negative codes are failures. FAIL means there was no resource to load.
     */
    private static final int FAIL = 0;
    private static final int FAIL_CACHE_FULL = -1;
    private static final int FAIL_LIMITED_RESOURCE = -2;
    private static final int SUCCESS = 1;
    private static final int SUCCESS_FORCED_CACHE_FULL = 2;

    /**
     * Milliseconds a resource may hold a loading slot before expireLoadingResources frees it.
     */
    protected static final long LOADING_TIMEOUT = 5 * 1000;


    protected final Object mResourceLock = new Object();
    protected final Object mUpdateLock = new Object();
    protected final Object mIntervalLock = new Object();
    protected final Object mUpdateHierarchyLock = new Object();

    protected PreloaderResource<?>[] mLoadingResources;
    protected int mNbrLoadingResources;
    protected Handler mHandler;
    protected Map<Class<?>, LimitedResource> mLimitedResources;
    protected final List<PreloaderResource<?>> mCachedResources;
    protected final List<PreloaderResource<?>> mLoadedResources;
    protected final List<PreloaderResource<?>> mExceptedResources;
    protected final List<PreloaderResource<?>> mResourcesToPurge;
    protected CopyOnWriteArrayList<PreloaderListener> mListeners;

    protected final Worker mWorker;
    protected final RefreshTask mRefreshTask;
    protected final SharedBoolean mRunning;
    protected final Random mRandom;

    protected PreloaderResourceGroup<Object> mRoot;

    protected long mMaxCacheSize;
    protected long mCacheSize;
    protected float mMaxWeightToCache;

    /**
     * The maximum weight of a resource that may be picked for loading while other
     * resources are still loading.
     */
    protected float mMaxFastLoadingWeight;

    protected float mForcedCachingWeight;
    protected long mPreloadingInterval;
    protected boolean mContinuousUpdating;
    protected boolean mUpdateRequested;
    protected boolean mUpdateForced;
    protected boolean mUpdateHierarchy;
    protected boolean mAllCached;
    protected boolean mUncachedFound;
    protected boolean mClosed;
    protected boolean mPaused;

    protected boolean mAbortResourceLoading;

    protected long mCurrentTime;


    public Preloader(long maxCacheSize, int workerThreadPriority) {
        mRunning = new SharedBoolean(1);

        mRandom = new Random();

        mMaxCacheSize = maxCacheSize;
        // Float.MAX_VALUE means no limit, and setMaxWeightToCache maps negative values to the
        // same.
        mMaxWeightToCache = Float.MAX_VALUE;
        mMaxFastLoadingWeight = Float.MAX_VALUE;
        mForcedCachingWeight = WEIGHT_ON_SCREEN;

        mLimitedResources = new HashMap<Class<?>, LimitedResource>();
        mCachedResources = new ArrayList<PreloaderResource<?>>();
        mLoadedResources = new ArrayList<PreloaderResource<?>>();
        mExceptedResources = new ArrayList<PreloaderResource<?>>();
        mResourcesToPurge = new ArrayList<PreloaderResource<?>>();
        mListeners = new CopyOnWriteArrayList<PreloaderListener>();

        mWorker = new Worker("Preloader", workerThreadPriority);
        mRefreshTask = new RefreshTask();

        mRoot = new PreloaderResourceGroup<Object>("Root");
        mRoot.mPreloader = this;
        // Negative infinity keeps the root below every other weight.
        mRoot.mWeight = Float.NEGATIVE_INFINITY;

        setContinuousUpdating(true);
        setPreloadingInterval(DEFAULT_PRELOADING_INTERVAL);
    }

    public Preloader() {
        this(DEFAULT_CACHE_MAX_SIZE);
    }

    public Preloader(long maxCacheSize) {
        this(maxCacheSize, Process.THREAD_PRIORITY_BACKGROUND);
    }

    public void add(PreloaderResource<?> resource) {
        if (!mClosed) {
            mRoot.add(resource);
        }
    }

    public void remove(PreloaderResource<?> resource) {
        if (!mClosed) {
            mRoot.remove(resource);
        }
    }

    public PreloaderResourceGroup<Object> getRoot() {
        return mRoot;
    }

    /**
     * Queues the resource to be removed from the cache on the next update.
     */
    public void purge(PreloaderResource<?> resource) {
        if (resource != null) {
            synchronized (mResourcesToPurge) {
                mResourcesToPurge.add(resource);
            }
        }
    }

    public void setupLimitedResource(Class<?> limitedResourceClass , int totalSpace) {
        // The first registration for a class is kept. Later calls with a different size are
        // ignored.
        if (!mLimitedResources.containsKey(limitedResourceClass)) {
            mLimitedResources.put(limitedResourceClass, new LimitedResource(totalSpace));
        }
    }

    public void removeLimitedResource(Class<?> limitedResourceClass) {
        mLimitedResources.remove(limitedResourceClass);
    }

    protected void onResourceAdded(PreloaderResource<?> resource) {
        // The first matching class wins. HashMap iteration order is unspecified, so a resource
        // matching several classes may get any of them.
        for (Map.Entry<Class<?>, LimitedResource> entry : mLimitedResources.entrySet()) {
            if (entry.getKey().isInstance(resource)) {
                resource.mLimitedResource = entry.getValue();
                break;
            }
        }

        for (PreloaderListener listener : mListeners) {
            listener.onResourceAdded(this, resource);
        }
    }

    protected void onResourceRemoved(PreloaderResource<?> resource) {
        // Resources that are not cached, or whose size is still unknown, are removed silently
        // without listener calls.
        if (resource.mIsCached && resource.mLoadedSize != PreloaderResource.RESOURCE_SIZE_UNKNOWN) {
           removeFromCache(resource);

           for (PreloaderListener listener : mListeners) {
               listener.onResourceRemoved(this, resource);
           }
        }
    }

    protected void onUpdateHierarchy() {
        synchronized (mUpdateHierarchyLock) {
            mUpdateHierarchy = true;
        }
        forceUpdate();
    }


    public Worker getWorker() {
        return mWorker;
    }

    public void setHandlerForCallbacks(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sets the limit for how many resources can load at the same time.
     * This can only be done once, before starting.
     */
    public void setMaxLoadingResources(int max) {
        if (mLoadingResources != null) {
            throw new IllegalStateException("This can only be done once, before starting.");
        }

        mLoadingResources = new PreloaderResource[max];
    }

    public void setMaxFastLoadingWeight(int weight) {
        mMaxFastLoadingWeight = weight;
    }

    public void setMaxCacheSize(long bytesSize) {
        this.mMaxCacheSize = bytesSize;
    }

    public void setMaxWeightToCache(float weight) {
        this.mMaxWeightToCache = weight < 0 ? Float.MAX_VALUE : weight;
    }

    /**
     * Sets the weight at or below which a resource is loaded into the cache even if the cache
     * is full. Cached resources at or below this weight are not trimmed from the cache.
     */
    public void setForcedCachingWeight(float forcedCachingWeight) {
        this.mForcedCachingWeight = forcedCachingWeight;
    }

    public float getForcedCachingWeight() {
        return mForcedCachingWeight;
    }

    public void setPreloadingInterval(long timeMillis) {
        this.mPreloadingInterval = timeMillis;
    }

    public void requestUpdate() {
        synchronized (mUpdateLock) {
            if (!mUpdateRequested) {
                mUpdateRequested = true;
                mUpdateLock.notifyAll();
            }
        }
    }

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
     * Continuously updating allows the preloader to perform updates without waiting for
     * {@link #requestUpdate()}.
     */
    public void setContinuousUpdating(boolean continuousUpdating) {
        synchronized (mUpdateLock) {
            mContinuousUpdating = continuousUpdating;
            if (continuousUpdating) {
                mUpdateLock.notifyAll();
            }
        }
    }

    /**
     * Gets whether all resources with a weight at or below the given preloader weight are
     * cached and no forced resource is still loading.
     * @param preloaderWeight see {@link Preloader}
     * @return true if everything is cached, or if no uncached resource that can be cached has a
     *         weight at or below preloaderWeight and no loading resource is at or below the forced
     *         caching weight
     */
    public boolean isAllCachedWithWeight(float preloaderWeight) {
        // Must run before mAllCached is read, because this call refreshes it. Requires
        // mLoadingResources, which exists only after start() or setMaxLoadingResources.
        PreloaderResource<?> resource = findFirstUncachedResource(true);

        // Is anything left that is not cached?
        if (mAllCached) {
            return true;
        }
        // A null result while something is still uncached means nothing uncached is ready and
        // within the cache limit, so nothing within the weight is waiting to be cached.
        if (resource != null && resource.mWeight <= preloaderWeight) {
            return false;
        }

        // The firstUncachedResource doesn't infer anything about loading resources
        // so we have to check them separately.
        for (int i = 0; i < mLoadingResources.length; i++) {
            PreloaderResource<?> loadingResource = mLoadingResources[i];

            if (loadingResource != null && loadingResource.mWeight <= mForcedCachingWeight) {
                return false;
            }
        }

        return true;
    }

    public Preloader start() {
        return start(null);
    }

    /**
     * Starts the preloader on behalf of the given client, allowing several clients to control it.
     * The preloader is enabled when the shared running state changes accordingly.
     */
    public Preloader start(Object sender) {
        if (mClosed) {
            Logx.e("This preloader has been closed: " + this);
        } else {
            if (mLoadingResources == null) {
                // Defaults to four parallel loads unless set before the first start.
                setMaxLoadingResources(4);
            }

            if (mRunning.setAndCompare(sender, true)) {
                setEnabled(true);
            }
        }

        return this;
    }

    public Preloader stop() {
        return stop(null);
    }

    /**
     * Stops the preloader on behalf of the given client, allowing several clients to control it.
     * The preloader is disabled when the shared running state changes accordingly.
     */
    public Preloader stop(Object sender) {
        if (mRunning.setAndCompare(sender, false)) {
            setEnabled(false);
        }
        return this;
    }

    /**
     * Ignores this sender so that it no longer affects whether the preloader is running.
     * To let the sender affect the state again, use {@link #start(Object)} or
     * {@link #stop(Object)}.
     */
    public Preloader ignore(Object sender) {
        // Held so the unset and the following read of the shared state happen together.
        synchronized (mRunning) {
            if (mRunning.unsetAndCompare(sender)) {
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
     * Posts or cancels the refresh task without clearing any resources.
     * Enabling forces an update.
     */
    private void setEnabled(boolean enabled) {
        if (enabled) {
            forceUpdate();
            mWorker.post(mRefreshTask, true);
        } else {
            mWorker.cancel(mRefreshTask);
        }
    }

    public Preloader pause() {
        synchronized (mUpdateLock) {
            mPaused = true;
            return this;
        }
    }

    public Preloader resume() {
        synchronized (mUpdateLock) {
            if (mPaused) {
                mPaused = false;
                mUpdateLock.notifyAll();
            }
            return this;
        }
    }

    public Preloader close() {
        mClosed = true;

        if (mHandler != null) {
            // Drops pending posted loader and listener callbacks, so some onLoadResource or
            // onUnloadResource calls may never run.
            mHandler.removeCallbacksAndMessages(null);
        }

        // The refresh task's own cleanup runs when its loop ends and mClosed is true.
        mWorker.cancel(mRefreshTask);
        mWorker.close();
        return this;
    }


    /**
     * Sets the abort flag and forces an update.
     */
    public void abortResourceLoading() {
        mAbortResourceLoading = true;
        forceUpdate();
    }


    public void notifyLoaded(Object item) {
       notifyLoaded(item, -1);
    }

    /**
     * Notifies the preloader that the loading resource holding the given item has finished
     * loading.
     * @param loadedSizeBytes byte size of the loaded resource to be used for cache size
     *                        calculations, or -1 to keep the estimated size
     */
    public void notifyLoaded(Object item, long loadedSizeBytes) {
        PreloaderResource<?> found = null;
        synchronized (mResourceLock) {
            // Matches by item identity, and only the first matching slot is released.
            for (PreloaderResource<?> resource : mLoadingResources) {
                if (resource != null && resource.getItem() == item) {
                    found = resource;
                    break;
                }
            }
        }
        if (found != null) {
            notifyLoaded(found, loadedSizeBytes);
        }
    }

    public void notifyLoaded(PreloaderResource<?> resource) {
        notifyLoaded(resource, -1);
    }

    public void notifyLoaded(PreloaderResource<?> resource, long loadedSizeBytes) {
        boolean loaded = false;
        synchronized (mResourceLock) {
            for (int i = 0; i < mLoadingResources.length; i++) {
                if (mLoadingResources[i] == resource) {
                    mLoadingResources[i] = null;
                    onLoaded(resource, loadedSizeBytes);
                    loaded = true;
                    break;
                }
            }
        }
        if (loaded) {
            forceUpdate();
        }
    }


    private void onLoaded(PreloaderResource<?> resource, long loadedSizeBytes) {
        synchronized (mLoadedResources) {
            // Save for later notification
            mLoadedResources.add(resource);
        }

        // A size of -1 indicates that the resource didn't give any loaded size.
        if (loadedSizeBytes >= 0) {
            // Swaps the estimate counted in addToCache for the reported size so the cache total
            // stays accurate. For example, an estimate of 200000 bytes and a reported 150000 bytes
            // lowers mCacheSize by 50000.
            mCacheSize = mCacheSize - resource.mLoadedSize + loadedSizeBytes;
            resource.mLoadedSize = loadedSizeBytes;
        }

        mNbrLoadingResources--;
    }

    /**
     * mUncachedFound is reset here and set during the search, so mAllCached is only current after
     * this call.
     */
    private PreloaderResource<?> findFirstUncachedResource(boolean exact) {
        mUncachedFound = false;
        PreloaderResource<?> toLoad = mRoot.mIsCached ? null : findFirstUncachedResource(mRoot, exact);
        mAllCached = !mUncachedFound;
        return toLoad;
    }

    /**
     *
     * @param parent The parent which resources to find should belong to
     */
    private PreloaderResource<?> findFirstUncachedResource(PreloaderResourceGroup<?> parent, boolean exact) {
        return exact ? findFirstUncachedResourceExact(parent, 0)
                : findFirstUncachedResource(parent, 0);
    }

    /**
     * Walks the whole tree and returns the ready, uncached, non-excepted leaf with the lowest
     * weight at or below mMaxWeightToCache. A leaf's weight is the sum of the group offsets above
     * it, its own offset and the loader's weight. For example, group offset 2, leaf offset 1 and
     * loader weight 0.5 give 3.5.
     */
    private PreloaderResource<?> findFirstUncachedResourceExact(PreloaderResourceGroup<?> parent, float accumulatedWeight) {
        boolean someUncached = false;
        PreloaderResource<?> toLoad = null;
        // The read lock is held through the recursion into child groups, so the children lists
        // cannot change during the search.
        parent.getReadLock().lock();
        final int nbrResources = parent.mChildren != null ? parent.mChildren.size() : 0;

        for (int i = 0; i < nbrResources; i++) {
            PreloaderResource<?> nextResource = parent.mChildren.get(i);

            if (!nextResource.mIsCached && !nextResource.mIsExcepted) {
                someUncached = true;
                mUncachedFound = true;

                if (nextResource.mIsReady) {

                    if (nextResource instanceof PreloaderResourceGroup) {
                        PreloaderResourceGroup<?> group = (PreloaderResourceGroup<?>) nextResource;
                        PreloaderResource<?> nextInGroup = findFirstUncachedResourceExact(group, accumulatedWeight + group.mWeightOffset);
                        // Candidates from subgroups are compared by their own leaf weight. The
                        // group's own mWeight plays no part here.
                        if (nextInGroup != null && (toLoad == null || nextInGroup.mWeight < toLoad.mWeight)) {
                            toLoad = nextInGroup;
                        }
                    } else {
                        nextResource.mWeight = accumulatedWeight + nextResource.mWeightOffset
                                + nextResource.getResourceLoader().onCalculateResourceWeight(this, nextResource);

                        if (toLoad == null || nextResource.mWeight < toLoad.mWeight) {
                            // This exact search does not apply mMaxFastLoadingWeight.
                            if (nextResource.mWeight <= mMaxWeightToCache) {
                                toLoad = nextResource;
                            }
                        }
                    }
                }
            }
        }

        // A group with no uncached, non-excepted children is marked cached, so later searches skip
        // it. That includes the root check in findFirstUncachedResource.
        if (!someUncached) {
            parent.setCached(true);
        }
        parent.getReadLock().unlock();
        return toLoad;
    }

    /**
     * Greedy descent: picks the lowest weighted child at this level and, if it is a group,
     * searches inside it. When a group yields nothing, it is flagged mIsAlreadyChecked and this
     * level is scanned again without it.
     */
    private PreloaderResource<?> findFirstUncachedResource(PreloaderResourceGroup<?> parent, float accumulatedWeight) {
        PreloaderResource<?> childWithSmallestWeight = null;
        boolean itemsUncached = false;

        parent.getReadLock().lock();
        final int nbrResources = parent.mChildren != null ? parent.mChildren.size() : 0;

        for (int i = 0; i < nbrResources; i++) {
            PreloaderResource<?> resource = parent.mChildren.get(i);
            resource.mIsAlreadyChecked = false;
        }

        // Process is repeated if a group is found that has nothing to load.
        while (true) {

            itemsUncached = false;
            childWithSmallestWeight = null;

            for (int i = 0; i < nbrResources; i++) {
                PreloaderResource<?> resource = parent.mChildren.get(i);

                if (!resource.mIsCached) {
                    itemsUncached = true;
                    mUncachedFound = true;

                    if (!resource.mIsAlreadyChecked && resource.mIsReady) {
                        // Recalculate weight since it might have changed.
                        resource.mWeight = accumulatedWeight + resource.mWeightOffset
                                + resource.getResourceLoader().onCalculateResourceWeight(this, resource);
                        boolean weightIsSmaller = childWithSmallestWeight == null ||
                                                  resource.mWeight < childWithSmallestWeight.mWeight;
                        // While any resource is loading, only resources at or below
                        // mMaxFastLoadingWeight can be picked.
                        if (weightIsSmaller && resource.mWeight <= mMaxWeightToCache
                                && (mNbrLoadingResources == 0 || resource.mWeight <= mMaxFastLoadingWeight)) {
                            childWithSmallestWeight = resource;
                        }
                    }
                }
            }

            if (!itemsUncached) {
                parent.setCached(true);
            }

            // Is the found child a single resource, or was nothing found?
            if (!(childWithSmallestWeight instanceof PreloaderResourceGroup)) {
                break;
            } else {
                // Continue searching in this group
                PreloaderResourceGroup<?> group = (PreloaderResourceGroup<?>) childWithSmallestWeight;
                childWithSmallestWeight = findFirstUncachedResource(group, accumulatedWeight + group.mWeightOffset);

                if (childWithSmallestWeight != null) {
                    break;
                } else {
                    group.mIsAlreadyChecked = true;
                }
            }
        }
        parent.getReadLock().unlock();
        return childWithSmallestWeight;
    }

    private PreloaderResource<?> findLastCachedResource(int minResourceLoadedSize) {
        return findLastCachedResource(minResourceLoadedSize, null);
    }

    /**
     * Gets the cached resource with the highest weight, i.e. the one closest to WEIGHT_INFINITY
     */
    private PreloaderResource<?> findLastCachedResource(int minResourceSize, LimitedResource limited) {
        PreloaderResource<?> child = null;
        final int nbrCachedResources = mCachedResources.size();


        for (int i = 0; i < nbrCachedResources; i++) {
            PreloaderResource<?> resource = mCachedResources.get(i);

            if (!resource.mIsExcepted && (limited == null || resource.mLimitedResource == limited)) {
                // Cached resources are never visited by the uncached search, so their weight is
                // recomputed here from the full chain of offsets.
                resource.mWeight = resource.getTotalWeightOffset() + resource.getResourceLoader().onCalculateResourceWeight(this, resource);

                // Pass 0 to consider every cached resource, as when counting limited slots. Pass 1
                // to ignore zero-size entries.
                if ((child == null || resource.mWeight > child.mWeight) && resource.mLoadedSize >= minResourceSize) {
                    child = resource;
                }
            }
        }

        return child;
    }

    private void exceptResourceFromSearch(PreloaderResource resource) {
        mExceptedResources.add(resource);
        resource.mIsExcepted = true;
    }

    private void clearExceptedResources() {
        final int nbrExceptedResources = mExceptedResources.size();
        if (nbrExceptedResources != 0) {
            for (int i = 0; i < nbrExceptedResources; i++) {
                mExceptedResources.get(i).mIsExcepted = false;
            }
            mExceptedResources.clear();
        }
    }

    /**
     * Ensures that the cache's size does not exceed the size limit
     */
    private void trimCacheBySize() {
        while (mCacheSize > mMaxCacheSize) {
            PreloaderResource<?> lastCached = findLastCachedResource(1);
            // Resources at or below the forced caching weight are never trimmed, so the cache can
            // stay above mMaxCacheSize.
            if (lastCached != null && lastCached.mWeight > mForcedCachingWeight) {
                removeFromCache(lastCached);
            } else {
                // If lastCached is null then no cached resources are larger
                // than 1 byte. Or, the one found may not be removed
                // as its weight is not above the forced caching weight.
                return;
            }
        }
    }

    private int loadResource(PreloaderResource<?> resource) {
        if (resource != null) {
            final LimitedResource limitedResource = resource.mLimitedResource;

            // A full limited resource can take this one only by evicting its highest weighted
            // cached member. That member must weigh more, by the same 0.0001 margin.
            if (limitedResource != null && !limitedResource.hasSpace()) {
                PreloaderResource<?> replaceLimited = findLastCachedResource(0, limitedResource);

                // Has the resource a smaller weight than the one to replace?
                if (replaceLimited != null && resource.mWeight < replaceLimited.mWeight - 0.0001f) {
                    removeFromCache(replaceLimited);
                } else {
                    // Or, there's not enough space for specified limited resource
                    return FAIL_LIMITED_RESOURCE;
                }
            }

            // A loaded size of -1 means unknown, so an estimate is taken before the fit check. It
            // may be corrected later by notifyLoaded.
            if (resource.mLoadedSize == PreloaderResource.RESOURCE_SIZE_UNKNOWN) {
                resource.mLoadedSize = resource.getResourceLoader().onEstimateLoadedSizeBytes(this, resource);
            }

            boolean fit = mCacheSize + resource.mLoadedSize <= mMaxCacheSize;

            if (fit) {
                addToCache(resource);
                return SUCCESS;
            } else if (replaceInCache(resource)) {
                return SUCCESS;
            } else {
                // Forced resources are cached even when nothing can be replaced, so the cache may
                // exceed its limit.
                if (resource.mWeight <= mForcedCachingWeight) {
                    addToCache(resource);
                    return SUCCESS_FORCED_CACHE_FULL;
                } else {
                    return FAIL_CACHE_FULL;
                }
            }
        }

        return FAIL;
    }

    private void expireLoadingResources() {
        // Slots are only expired when all are in use. For example, a resource whose load began at
        // 1000 ms frees its slot once the clock passes 6000 ms.
        boolean full = mNbrLoadingResources == mLoadingResources.length;

        // Free the slots of loading resources that have timed out to prevent blocking the preloader.
        if (full) {
            mCurrentTime = SystemClock.uptimeMillis();
            for (int i = 0; i < mLoadingResources.length; i++) {
                PreloaderResource<?> loadingResource = mLoadingResources[i];

                // A clock reading earlier than the load time also expires the slot, so a backwards
                // jump cannot hold the slot forever.
                if (loadingResource != null &&
                    (mCurrentTime > loadingResource.mLoadTime + LOADING_TIMEOUT
                            // Safety check in case of undefined clock jumps
                            || mCurrentTime < loadingResource.mLoadTime)) {

                    // The timed-out resource stays cached and counted in mCacheSize. Only its slot
                    // is freed, so a later notifyLoaded for it finds no slot and is ignored.
                    mLoadingResources[i] = null;
                    mNbrLoadingResources--;
                }
            }
        }
    }

    private void addToCache(final PreloaderResource<?> resource) {
        // The callers only reach here with a free slot. If none were free, the resource would
        // still be cached but never tracked as loading or expired.
        for (int i = 0; i < mLoadingResources.length; i++) {
            PreloaderResource<?> loadingResource = mLoadingResources[i];
            if (loadingResource == null) {
                // Uses the time stamped before loadNextResource, so all loads started in one pass
                // share one start time.
                resource.mLoadTime = mCurrentTime;
                mLoadingResources[i] = resource;
                mNbrLoadingResources++;
                break;
            }
        }

        // Marked cached before onLoadResource runs, so searches in this pass skip it and a quick
        // notifyLoaded finds it in its slot.
        resource.setCached(true);

        if (resource.mLimitedResource != null) {
            resource.mLimitedResource.add();
        }

        mCacheSize += resource.mLoadedSize;
        mCachedResources.add(resource);

        // With a handler, onLoadResource runs later on the handler's thread. The onResourceLoading
        // listeners below may run first.
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    resource.getResourceLoader().onLoadResource(Preloader.this, resource);
                }
            });

        } else {
            resource.getResourceLoader().onLoadResource(this, resource);
        }

        for (PreloaderListener listener : mListeners) {
            listener.onResourceLoading(this, resource);
        }
    }

    private boolean removeFromCache(final PreloaderResource<?> resource) {
        // A resource that is not cached is ignored and false is returned, so repeated purges or
        // removals are harmless.
        boolean removed = mCachedResources.contains(resource);

        if (removed) {
            for (int i = 0; i < mLoadingResources.length; i++) {
                PreloaderResource<?> loadingResource = mLoadingResources[i];

                // Removing a resource that is still loading frees its slot and tells its loader to
                // abort.
                if (loadingResource != null && loadingResource == resource) {
                    mLoadingResources[i] = null;
                    mNbrLoadingResources--;

                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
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

            resource.setCached(false);

            if (resource.mLimitedResource != null) {
                resource.mLimitedResource.remove();
            }

            // Subtracts the current mLoadedSize, which matches what was counted, because onLoaded
            // adjusts both together.
            mCacheSize -= resource.mLoadedSize;
            mCachedResources.remove(resource);

            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resource.getResourceLoader().onUnloadResource(Preloader.this, resource);
                        resource.notifyResourceUnloaded(resource);

                        for (PreloaderListener listener : mListeners) {
                            listener.onResourceUnloaded(Preloader.this, resource);
                        }
                    }
                });

            } else {
                resource.getResourceLoader().onUnloadResource(this, resource);
                resource.notifyResourceUnloaded(resource);

                for (PreloaderListener listener : mListeners) {
                    listener.onResourceUnloaded(this, resource);
                }
            }

        }

        return removed;
    }

    /**
     * Replaces higher weighted resources in the cache (through onUnloadResource methods) with the
     * new resource, if removing them makes the new resource fit.
     */
    private boolean replaceInCache(PreloaderResource<?> newResource) {
        boolean added = false;

        PreloaderResource<?> oldResource = findLastCachedResource(1);

        // Only resources with a higher weight and a loaded size can be replaced.
        if (oldResource != null && newResource.mWeight < oldResource.mWeight - 0.0001f) {
            // Fits if freeing this one resource is enough. For example, with a 16 MB limit, 15.5
            // MB used, a 2 MB old and a 1 MB new resource, the result is 14.5 MB, which is
            // allowed.
            boolean allowed = (mCacheSize - oldResource.mLoadedSize + newResource.mLoadedSize) <= mMaxCacheSize;

            if (allowed) {
                // Remove the old resource and replace with the new
                removeFromCache(oldResource);
                addToCache(newResource);
                added = true;
            } else {
                // Try to remove a sufficient number of higher weighted items to fit this item
                ArrayList<PreloaderResource<?>> removeItems = new ArrayList();
                // Add the first as it has already been verified
                removeItems.add(oldResource);

                long cacheSize = oldResource.mLoadedSize;
                // Excepting each chosen victim makes the next findLastCachedResource call return
                // the next highest weight instead of the same resource.
                exceptResourceFromSearch(oldResource);

                do {
                    // Give up if no more resources to compare or no more resources have a higher weight than the new.
                    oldResource = findLastCachedResource(1);
                    // Every return path must clear the excepted resources, or they would stay
                    // hidden from both searches for the rest of this pass.
                    if (oldResource == null || newResource.mWeight >= oldResource.mWeight - 0.0001f) {
                        removeItems.clear();
                        clearExceptedResources();
                        return false;
                    } else {
                        removeItems.add(oldResource);
                        cacheSize += oldResource.mLoadedSize;
                        exceptResourceFromSearch(oldResource);
                    }
                } while ((mCacheSize - cacheSize + newResource.mLoadedSize) > mMaxCacheSize);

                // Nothing is evicted until the whole set is known to make room, so giving up
                // midway leaves the cache unchanged.
                int nbrResources = removeItems.size();
                for (int i = 0; i < nbrResources; i++) {
                    oldResource = removeItems.get(i);

                    if (oldResource.mLoadedSize > 0) {
                        removeFromCache(oldResource);
                    }
                }
                addToCache(newResource);
                removeItems.clear();
                clearExceptedResources();
                added = true;
            }
        }
        return added;
    }


    private class RefreshTask extends Worker.Task {

        public RefreshTask() {
        }

        @Override
        public void onExecute() {
            try {
                while (true) {
                    // Allow for UI to render and scroll with priority
                    sleepToEnsureUiPerformance();

                    // Go to sleep if there is nothing to do
                    // to waste less CPU on this Task
                    waitUntilLoadRequested();

                    synchronized (mResourceLock) {
                        // Update the hierarchy for any added or removed resources
                        updateNodeHierarchy();

                        // Remove items from cache that have been removed or should be reloaded (for any reason)
                        purgeFromCache();

                        // Make sure that we've notified about any loaded resources before we start looking for new
                        notifyLoadedResources();

                        // Ensure that the size stays under limit
                        trimCacheBySize();

                        // Stamped after the waits so load start times reflect when loading actually
                        // begins.
                        mCurrentTime = SystemClock.uptimeMillis();
                        PreloaderResource<?> toLoad = loadNextResource();

                        if (toLoad != null) {
                            loadForcedResources(toLoad);
                        }

                        // Exceptions last one pass only, so resources rejected for lack of limited
                        // space are tried again next time.
                        clearExceptedResources();
                    }

                    // Let the thread stop before we go through the stopping section below
                    if (Thread.interrupted()) {
                        // Thread.interrupted() also clears the interrupt flag.
                        break;
                    }
                }

            } catch (InterruptedException e) {
                // End Task
            }

            // If closing the preloader, then make sure that all resources are released from cache
            if (mClosed) {
                Arrays.fill(mLoadingResources, null);
                synchronized (mLoadedResources) {
                    mLoadedResources.clear();
                }
                mCachedResources.clear();

                // Remove all senders from the shared running state.
                mRunning.disableAndUnsetAll();
            }
        }

        private void sleepToEnsureUiPerformance() throws InterruptedException {
            synchronized (mIntervalLock) {
                // A forced update skips the interval sleep. forceUpdate's notifyAll also cuts
                // short a sleep already in progress.
                if (!mUpdateForced) {
                    mIntervalLock.wait(mPreloadingInterval);
                }
            }
        }

        private void waitUntilLoadRequested() throws InterruptedException {
            synchronized (mUpdateLock) {

                // Blocks while updates are neither continuous nor requested, while every loading
                // slot is taken, or while paused. Each wait ends after LOADING_TIMEOUT at the
                // latest, so expiry also runs without a notify.
                while ((!mContinuousUpdating && !mUpdateRequested) ||
                       mNbrLoadingResources == mLoadingResources.length || mPaused) {
                    // Free slots of resources that have not finished loading in time.
                    synchronized (mResourceLock) {
                        expireLoadingResources();
                    }

                    // Requests that arrive while blocked are dropped, because the pass that
                    // follows this wait covers them.
                    mUpdateRequested = false;

                    mUpdateLock.wait(LOADING_TIMEOUT);
                }

                mUpdateRequested = false;
            }

            synchronized (mIntervalLock) {
                // Cleared only after the wait, so a forceUpdate during the blocking wait still
                // skips the next interval sleep.
                mUpdateForced = false;
            }
        }

        private void updateNodeHierarchy() {
            synchronized (mUpdateHierarchyLock) {
                if (mUpdateHierarchy) {
                    mUpdateHierarchy = false;
                    mRoot.updateHierarchy();
                }
            }
        }

        private void purgeFromCache() {
            synchronized (mResourcesToPurge) {
                final int nbrResourcesToPurge = mResourcesToPurge.size();
                for (int i = 0; i < nbrResourcesToPurge; i++) {
                    removeFromCache(mResourcesToPurge.get(i));
                }
                mResourcesToPurge.clear();
            }
        }


        /**
         * Notifies the resources and the listeners about resources that have finished loading.
         */
        private void notifyLoadedResources() {
            synchronized (mLoadedResources) {
                final int nbrLoadedResources = mLoadedResources.size();
                for (int i = 0; i < nbrLoadedResources; i++) {
                    PreloaderResource<?> resource = mLoadedResources.get(i);
                    resource.notifyResourceLoaded(resource);

                    for (PreloaderListener listener : mListeners) {
                        listener.onResourceLoaded(Preloader.this, resource);
                    }
                }
                mLoadedResources.clear();
            }
        }

        private PreloaderResource<?> loadNextResource() {
            PreloaderResource<?> toLoad = findFirstUncachedResource(true);
            int load = loadResource(toLoad);

            // The resource can not be loaded due to the limited resource counter,
            // so it is excepted from the search and the next one is tried.
            while (load == FAIL_LIMITED_RESOURCE) {
                exceptResourceFromSearch(toLoad);

                toLoad = findFirstUncachedResource(true);
                load = loadResource(toLoad);
            }
            return toLoad;
        }

        private void loadForcedResources(PreloaderResource<?> lastLoadedResource) {
            // Load all resources that are at or below the forced caching weight
            int loadResult = SUCCESS;
            // Keeps loading while the last pick is at or below the forced caching weight and slots
            // remain. FAIL_CACHE_FULL only happens above that weight, so the weight check ends the
            // loop.
            while (loadResult != FAIL &&
                   lastLoadedResource.mWeight <= mForcedCachingWeight &&
                   mNbrLoadingResources < mLoadingResources.length) {

                lastLoadedResource = findFirstUncachedResource(true);
                loadResult = loadResource(lastLoadedResource);

                // Except the resource if it failed to get loaded.
                if (loadResult == FAIL_LIMITED_RESOURCE) {
                    exceptResourceFromSearch(lastLoadedResource);
                }
            }
        }
    }

    static class LimitedResource {

        public int mFilled;
        public int mSpace;

        public LimitedResource(int space) {
            mSpace = space;
        }

        public boolean hasSpace() {
            // Counts slots, not bytes. Every cached member of the class uses one slot whatever its
            // size.
            return mSpace > mFilled;
        }

        public int getTotalSpace() {
            return mSpace;
        }

        public int getCurrentSpace() {
            return mSpace - mFilled;
        }

        public void add() {
            mFilled++;
        }

        public void remove() {
            mFilled--;
        }
    }

    public static class PreloaderUsageWarnings {

        private static boolean sDisableAll;
        private static boolean sDisableResourceTimedOut;


        public static void disableAll() {
            sDisableAll = true;
        }

        public static void disableResourceTimedOut() {
            sDisableResourceTimedOut = true;
        }

        public static void resourceTimedOut(PreloaderResource<?> resource) {
            if (!sDisableResourceTimedOut && !sDisableAll && FlixUsageWarnings.isEnabled()) {

                // In notify-once mode, the first warning disables later ones.
                if (FlixUsageWarnings.willNotifyOnlyOnce()) {
                    sDisableResourceTimedOut = true;
                }

                FlixUsageWarnings.usageWarn("A Preloader resource timed out while loading. This is normal" +
                        "\nunder slow network conditions, but may also be caused by a" +
                        "\nresource failing to notify when it has been loaded. All resources" +
                        "\nare required notify the Preloader when they have finished." +
                        "\nloading." +
                        "\n\nResource: %s" +
                        "\nParent: %s" +
                        "\n",
                        resource, resource.getParentResource());
            }
        }
    }

    public interface PreloaderListener {

        public void onResourceAdded(Preloader preloader, PreloaderResource<?> resource);

        public void onResourceRemoved(Preloader preloader, PreloaderResource<?> resource);

        /**
         * Called from the preloader's thread when a resource has been added to the cache and
         * starts loading.
         */
        public void onResourceLoading(Preloader preloader, PreloaderResource<?> resource);

        /**
         * Called from the preloader's thread after a resource has completed loading.
         */
        public void onResourceLoaded(Preloader preloader, PreloaderResource<?> resource);

        /**
         * Called whenever a resource is removed from the cache. This does not however mean
         * that it is removed from the hierarchy.
         */
        public void onResourceUnloaded(Preloader preloader, PreloaderResource<?> resource);


        public static abstract class Adapter implements PreloaderListener {

            @Override
            public void onResourceAdded(Preloader preloader, PreloaderResource<?> resource) {
            }

            @Override
            public void onResourceRemoved(Preloader preloader, PreloaderResource<?> resource) {
            }

            @Override
            public void onResourceLoading(Preloader preloader, PreloaderResource<?> resource) {
            }

            @Override
            public void onResourceLoaded(Preloader preloader, PreloaderResource<?> resource) {
            }

            @Override
            public void onResourceUnloaded(Preloader preloader, PreloaderResource<?> resource) {
            }
        }
    }
}
