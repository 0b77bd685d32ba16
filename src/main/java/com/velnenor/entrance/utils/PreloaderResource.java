package com.velnenor.entrance.utils;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Resource used to wrap data in a {@link Preloader Preloader's} hierarchy.
 */
public class PreloaderResource<T> extends PreloaderResourceLoader.Adapter<T> {

    /**
     * Resource size is unknown.
     */
    public static final long RESOURCE_SIZE_UNKNOWN = -1;

    /**
     * Stays at RESOURCE_SIZE_UNKNOWN (-1) until a size is set, and toString then prints it as 0.0
     * MB.
     */
    protected long mLoadedSize = RESOURCE_SIZE_UNKNOWN;
    protected long mUpdateExpirationTime;
    protected long mLoadTime;
    /**
     * Starts as positive infinity, which toString prints as "Infinity" rather than as a rounded
     * number.
     */
    protected float mWeight = Float.POSITIVE_INFINITY;
    protected float mWeightOffset;
    protected boolean mIsAlreadyChecked;
    protected Object mItem;
    protected Object mExtra;
    protected Preloader mPreloader;
    protected PreloaderResource<?> mParent;
    protected PreloaderResourceLoader<?> mResourceLoader;
    protected ArrayList<PreloaderResource<?>> mChildrenToAdd;
    protected ArrayList<PreloaderResource<?>> mChildrenToRemove;
    protected ArrayList<PreloaderResource<?>> mChildren;
    protected ReentrantReadWriteLock mChildrenLock;

    protected boolean mIsCached;

    /**
     * Creates a new PreloaderResource resembling the given item and has the given loader.
     */
    public PreloaderResource(T item, PreloaderResourceLoader<?> resourceLoader, Object extra) {
        mItem = item;
        mExtra = extra;

        // Adds and removes are queued in these two lists, each guarded by its own monitor. They
        // reach mChildren only in updateHierarchy, and mChildren itself is guarded by
        // mChildrenLock.
        mChildrenToAdd = new ArrayList<PreloaderResource<?>>();
        mChildrenToRemove = new ArrayList<PreloaderResource<?>>();
        mChildren = new ArrayList<PreloaderResource<?>>();
        mChildrenLock = new ReentrantReadWriteLock();

        // If loaded by another resource, container, and not itself.
        if (resourceLoader != null) {
            mResourceLoader = resourceLoader;
        } else {
            // With no loader, the resource loads itself through the Adapter callbacks, so the
            // constructors never leave mResourceLoader null.
            mResourceLoader = this;
        }
    }

    /**
     * Creates a new PreloaderResource resembling the given item.
     */
    public PreloaderResource(T item, PreloaderResourceLoader<?> resourceLoader) {
        this(item, resourceLoader, null);
    }

    /**
     * Creates a new PreloaderResource resembling the given item.
     */
    public PreloaderResource(T item) {
        this(item, null, null);
    }

    public Preloader getPreloader() {
        return mPreloader;
    }

    /**
     * Adds a child resource to this resource.
     */
    public void add(PreloaderResource<?> resource) {
        if (resource != null) {
            synchronized (mChildrenToAdd) {
                mChildrenToAdd.add(resource);
            }
            // The child sees this preloader at once, but it joins mChildren only on the next
            // updateHierarchy.
            resource.mPreloader = mPreloader;

            if (mPreloader != null) {
                // Update the recently updated hierarchy.
                mPreloader.onUpdateHierarchy();
            }
        } else {
            throw new IllegalArgumentException("Cannot add a null child.");
        }
    }

    /**
     * Removes a child from the resource.
     */
    public void remove(PreloaderResource<?> resource) {
        // A null resource is ignored here, whereas add throws.
        if (resource != null) {
            synchronized (mChildrenToRemove) {
                mChildrenToRemove.add(resource);
            }
            resource.mPreloader = null;

            if (mPreloader != null) {
                mPreloader.onUpdateHierarchy();
            }
        }
    }

    public void clear() {
        boolean added = false;
        // The pending list's monitor is taken first and mChildrenLock second, as in
        // updateHierarchy. Taking them in the other order in either place could deadlock.
        synchronized (mChildrenToRemove) {
            mChildrenLock.readLock().lock();
            if (!mChildren.isEmpty()) {
                for (int i = 0; i < mChildren.size(); i++) {
                    PreloaderResource<?> c = mChildren.get(i);
                    mChildrenToRemove.add(c);
                    c.mPreloader = null;
                    added = true;
                }
            }
            mChildrenLock.readLock().unlock();
        }

        // Notifies only when at least one child was queued.
        if (added && mPreloader != null) {
            mPreloader.onUpdateHierarchy();
        }
    }

    ReentrantReadWriteLock.ReadLock getReadLock() {
        return mChildrenLock.readLock();
    }

    ReentrantReadWriteLock.WriteLock getWriteLock() {
        return mChildrenLock.writeLock();
    }

    /**
     * Adds and removes pending resources to and from this resource's children and all
     * sub-children of it.
     */
    void updateHierarchy() {
        // Additions are applied before removals, so a child queued for both in one pass ends up
        // removed.
        synchronized (mChildrenToAdd) {
            int len = mChildrenToAdd.size();
            if (len != 0) {
                // The subtree changed, so this resource and its cached ancestors are marked as not
                // cached.
                setCached(false);

                for (int i = 0; i < len; i++) {
                    PreloaderResource<?> resourceToAdd = mChildrenToAdd.get(i);
                    resourceToAdd.mParent = this;
                    mChildrenLock.writeLock().lock();
                    mChildren.add(resourceToAdd);
                    mChildrenLock.writeLock().unlock();

                    if (mPreloader != null) {
                        resourceToAdd.mPreloader = mPreloader;
                        mPreloader.onResourceAdded(resourceToAdd);
                    }
                }
                mChildrenToAdd.clear();
            }
        }

        synchronized (mChildrenToRemove) {
            if (!mChildrenToRemove.isEmpty()) {
                for (int i = 0; i < mChildrenToRemove.size(); i++) {
                    PreloaderResource<?> res = mChildrenToRemove.get(i);
                    mChildrenLock.writeLock().lock();
                    boolean removed = mChildren.remove(res);
                    mChildrenLock.writeLock().unlock();
                    if (removed) {
                        res.mParent = null;
                        if (mPreloader != null) {
                            mPreloader.onResourceRemoved(res);
                        }
                        // Reports the removed child's descendants as removed. They stay attached
                        // to the removed child, so the subtree is intact if it is added back.
                        res.removeDescendantsRecursive();
                    }
                }
                mChildrenToRemove.clear();
            }
        }

        // Children are updated while this read lock is held, so writes to this resource's children
        // wait until the whole subtree is done.
        mChildrenLock.readLock().lock();
        int len = mChildren.size();
        for (int i = 0; i < len; i++) {
            mChildren.get(i).updateHierarchy();
        }
        mChildrenLock.readLock().unlock();
    }

    private void removeDescendantsRecursive() {
        mChildrenLock.readLock().lock();
        int len = mChildren.size();
        for (int i = 0; i < len; i++) {
            PreloaderResource<?> res = mChildren.get(i);
            Preloader preloader = res.mPreloader;
            if (preloader != null) {
                preloader.onResourceRemoved(res);
            }
            res.removeDescendantsRecursive();
        }
        mChildrenLock.readLock().unlock();
    }

    /**
     * Set the cached status of the resource. This method is used internally by the Preloader.
     * Marking a resource as not cached also marks its cached ancestors as not cached.
     */
    public void setCached(boolean cached) {
        mIsCached = cached;
        // The walk stops at the first ancestor that is already not cached, relying on that
        // ancestor's own ancestors being not cached either. Example: with A > B > C all cached,
        // setCached(false) on C clears B and A.
        if (!cached) {
            PreloaderResource<?> r = mParent;
            while (r != null && r.mIsCached) {
                r.mIsCached = false;
                r = r.mParent;
            }
        }
    }

    /**
     * Returns whether this resource is cached.
     *
     * @return True if the resource is cached.
     */
    public boolean isCached() {
        return mIsCached;
    }

    /**
     * Resources are loaded by the provided PreloaderResourceLoader. If no loader is provided the
     * resource loads itself.
     *
     * @return The loader for this resource.
     */
    public PreloaderResourceLoader getResourceLoader() {
        // The constructors always set mResourceLoader, so the item is cast to a loader only if a
        // subclass clears the field.
        return mResourceLoader != null ? mResourceLoader : (PreloaderResourceLoader) mItem;
    }

    public PreloaderResource<?> getParent() {
        return mParent;
    }

    /**
     * @return Number of children directly child to this resource.
     */
    public int getNbrChildren() {
        mChildrenLock.readLock().lock();
        int nbr = mChildren.size();
        mChildrenLock.readLock().unlock();
        return nbr;
    }

    /**
     * @return Whether the resource has children directly to this resource.
     */
    public boolean hasChildren() {
        return getNbrChildren() != 0;
    }

    /**
     * Sets an offset that is added to the weight of this resource.
     * The scope of the offset is limited to the Resource on which it is set.
     */
    public void setWeightOffset(float weight) {
        mWeightOffset = weight;
    }

    public float getWeightOffset() {
        return mWeightOffset;
    }

    /**
     * @return The sum of the weight offset of this resource and the weight offsets
     *      of all its ancestor resources.
     */
    public float getTotalWeightOffset() {
        // Example: offsets of 0.5 here, 1 on the parent and 2 on the root give 3.5.
        float sum = mWeightOffset;
        PreloaderResource<?> r = mParent;
        while (r != null) {
            sum += r.mWeightOffset;
            r = r.mParent;
        }

        return sum;
    }

    public T getItem() {
        // The item may be held through a WeakReference, and then this returns null once the item
        // is collected.
        return mItem != null ? (T) getRefValue(mItem) : null;
    }

    public Object getExtra() {
        return mExtra;
    }

    private Object getRefValue(Object ref) {
        return ref instanceof WeakReference ? ((WeakReference<?>) ref).get() : ref;
    }

    @Override
    public String toString() {
        T item = getItem();
        String name = null;
        if (item instanceof Component) {
            name = ((Component) item).toShortString();
        } else if (item != null) {
            name = item.toString();
        }
        // Converts bytes to decimal megabytes, e.g. 2500000 becomes 2.5.
        return name + " (" + formatDecimals(mLoadedSize * 0.000001f) + " MB)"
                + " ( " + formatDecimals(mWeight) + " )";
    }

    // Rounds to two decimals, e.g. 1.239 gives 1.24.
    private static String formatDecimals(float value) {
        // Infinite and NaN values are returned as text, because Math.round would turn them into a
        // clamped int or into 0.
        if (Float.isInfinite(value) || Float.isNaN(value)) {
            return String.valueOf(value);
        }

        return String.valueOf((float) Math.round(value * 100.0f) * 0.01f);
    }
}
