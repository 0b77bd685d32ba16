/*
 * One node of the preloader's resource tree. It holds the item, directly or through a
 * WeakReference, an optional extra, the loader used for it, its parent group and its preloader,
 * plus size, weight, cache and readiness state. Because it extends the loader adapter, it acts as
 * its own loader unless another is designated. Load completion reaches the preloader through the
 * notifyLoaded overloads, listener notifications travel from the resource up through every
 * ancestor, and weight offsets add up along the same parent chain.
 */
package com.velnenor.entrance.utils.preloader;

import android.graphics.Bitmap;
import android.os.Build;

import com.velnenor.flix.components.Component;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class PreloaderResource<T> extends PreloaderResourceLoader.Adapter<T> {
    public static final long RESOURCE_SIZE_UNKNOWN = -1;

    protected long mLoadedSize = RESOURCE_SIZE_UNKNOWN;
    /**
     * Starts at positive infinity, the same value calculateResourceWeight gives a component that
     * is outside any scene.
     */
    protected float mWeight = Float.POSITIVE_INFINITY;
    protected boolean mIsCached;
    protected boolean mIsExcepted;
    protected boolean mIsAlreadyChecked;
    protected long mLoadTime;
    protected float mWeightOffset;

    protected boolean mIsReady;
    protected String mName;

    protected Object mItem;
    protected Object mExtra;
    protected Preloader mPreloader;

    protected PreloaderResourceGroup<?> mParentResource;
    protected PreloaderResourceLoader<?> mResourceLoader;
    protected Preloader.LimitedResource mLimitedResource;
    protected CopyOnWriteArrayList<ResourceListener> mResourceListeners;

    public PreloaderResource(T item) {
        this(item, null, null);
    }

    public PreloaderResource(T item, PreloaderResourceLoader<?> resourceLoader) {
        this(item, resourceLoader, null);
    }

    /**
     * Without a designated loader the resource loads itself through its own adapter callbacks,
     * which subclasses such as ComponentResource override.
     */
    public PreloaderResource(T item, PreloaderResourceLoader<?> designatedResourceLoader, Object extra) {
        mItem = item;
        mExtra = extra;
        mIsReady = true;
        if (designatedResourceLoader != null) {
            mResourceLoader = designatedResourceLoader;
        } else {
            mResourceLoader = this;
        }
    }

    public void setName(String name) {
        mName = name;
    }

    public Preloader getPreloader() {
        return mPreloader;
    }

    public void notifyLoaded() {
        // Does nothing until a preloader has been assigned.
        if (mPreloader != null) {
            mPreloader.notifyLoaded(this);
        }
    }

    /**
     * Notifies the preloader with the size in bytes of the loaded bitmap.
     * @param bitmap The loaded bitmap.
     */
    public void notifyLoaded(Bitmap bitmap) {
        if (bitmap == null) {
            notifyLoaded(0L);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            notifyLoaded(bitmap.getByteCount());
        } else {
            // Before API level 12 there is no getByteCount, so the size is row bytes times height,
            // widened to long first so the product can't overflow int; for example, 4096 row bytes
            // × 1024 rows = 4,194,304.
            notifyLoaded(((long) bitmap.getRowBytes()) * bitmap.getHeight());
        }
    }

    public void notifyLoaded(long loadedSizeBytes) {
        if (mPreloader != null) {
            mPreloader.notifyLoaded(this, loadedSizeBytes);
        }
    }

    public void removeFromPreloader() {
        // A resource without a parent is not in the tree, so nothing happens.
        if (mParentResource != null) {
            mParentResource.remove(this);
        }
    }

    public void removeFromCache() {
        if (mPreloader != null) {
            mPreloader.purge(this);
        }
    }

    void setCached(boolean cached) {
        mIsCached = cached;
        // Uncaching walks upward, clearing each ancestor's flag, and stops at the first ancestor
        // that is already uncached; setting true touches only this resource.
        if (!cached) {
            PreloaderResourceGroup<?> parent = mParentResource;
            while (parent != null && parent.mIsCached) {
                parent.mIsCached = false;
                parent = parent.mParentResource;
            }
        }
    }

    boolean isCached() {
        return mIsCached;
    }

    public long getLoadedSize() {
        return mLoadedSize;
    }

    public float getWeight() {
        return mWeight;
    }

    public void setWeightOffset(float offset) {
        mWeightOffset = offset;
    }

    public float getWeightOffset() {
        return mWeightOffset;
    }

    public float getTotalWeightOffset() {
        // Adds the resource's own offset to every ancestor's: for example, 5 on the resource, 10
        // on its parent and -2 on the grandparent give 13.
        float totalWeightOffset = mWeightOffset;
        PreloaderResourceGroup<?> parent = mParentResource;
        while (parent != null) {
            totalWeightOffset += parent.mWeightOffset;
            parent = parent.mParentResource;
        }
        return totalWeightOffset;
    }

    public void setReady(boolean ready) {
        // Only a change counts, and only a change to ready prompts the preloader; the field is
        // copied to a local so the null check and the call use the same preloader.
        if (ready != mIsReady) {
            mIsReady = ready;
            Preloader preloader = mPreloader;
            if (ready && preloader != null) {
                preloader.forceUpdate();
            }
        }
    }

    public PreloaderResourceLoader getResourceLoader() {
        // The constructor always sets mResourceLoader, so the cast of the item is reached only
        // after the field has been set to null.
        return (mResourceLoader != null) ? mResourceLoader : (PreloaderResourceLoader) mItem;
    }

    public PreloaderResourceGroup<?> getParentResource() {
        return mParentResource;
    }

    /**
     *
     * @return The item the preloader resource references.
     */
    @SuppressWarnings("unchecked")
    public T getItem() {
        // A WeakReference item is unwrapped, so this returns null once its referent has been
        // collected.
        return (T) ((mItem != null) ? getRefValue(mItem) : null);
    }

    /**
     *
     * @return The optional extra the preloader resource holds.
     */
    public Object getExtra() {
        return mExtra;
    }

    private Object getRefValue(Object obj) {
        return (obj instanceof WeakReference) ? ((WeakReference<?>) obj).get() : obj;
    }

    @Override
    public String toString() {
        T item = getItem();
        String name;
        if (mName != null) {
            name = mName;
        } else if (item instanceof Component) {
            name = ((Component) item).toShortString();
        } else if (item != null) {
            name = item.toString();
        } else {
            name = super.toString();
        }
        float mb = mLoadedSize * 1e-6f;
        // mLoadedSize is scaled by 1e-6 to megabytes; for example, 4,194,304 bytes shows as
        // roughly 4.19 MB.
        return name + " (" + formatDecimals(mb) + " MB) ( " + formatDecimals(mWeight) + " )";
    }

    private static String formatDecimals(float value) {
        // Math.round would turn infinity into Integer.MAX_VALUE, so infinite and NaN values are
        // printed as they are; other values are rounded to two decimals, so 1.23456 becomes
        // roughly 1.23.
        return (Float.isInfinite(value) || Float.isNaN(value)) ?
                String.valueOf(value) :
                String.valueOf((Math.round(value * 100.0f)) * 0.01f);
    }
    
    public void addListener(ResourceListener listener) {
        // The list is created on first use, and copy-on-write lets listeners be added or removed
        // during a notification without disturbing the loop.
        if (mResourceListeners == null) {
            mResourceListeners = new CopyOnWriteArrayList<>();
        }
        mResourceListeners.add(listener);
    }
    
    public void removeListener(ResourceListener listener) {
        if (mResourceListeners != null) {
            mResourceListeners.remove(listener);
        }
    }
    
    /**
     * Calls this resource's listeners with the loaded resource and itself, then repeats at the
     * parent. Listeners on any ancestor therefore hear about every descendant's load, and
     * listeningResource tells them which level they are registered on.
     */
    void notifyResourceLoaded(PreloaderResource<?> resource) {
        if (mResourceListeners != null) {
            for (ResourceListener listener : mResourceListeners) {
                listener.onResourceLoaded(resource, this);
            }
        }
            
        PreloaderResourceGroup<?> parentResource = getParentResource();
        if (parentResource != null) {
            parentResource.notifyResourceLoaded(resource);
        }
    }

    void notifyResourceUnloaded(PreloaderResource<?> resource) {
        if (mResourceListeners != null) {
            for (ResourceListener listener : mResourceListeners) {
                listener.onResourceUnloaded(resource, this);
            }
        }
            
        // Follows the same upward path as notifyResourceLoaded.
        PreloaderResourceGroup<?> parentResource = getParentResource();
        if (parentResource != null) {
            parentResource.notifyResourceUnloaded(resource);
        }
    }

    public static interface ResourceListener {
        public void onResourceLoaded(PreloaderResource<?> resource, PreloaderResource<?> listeningResource);
        public void onResourceUnloaded(PreloaderResource<?> resource, PreloaderResource<?> listeningResource);
        /**
         * Empty implementations, so a listener can override just one of the two callbacks.
         */
        public static abstract class Adapter implements ResourceListener {
            @Override
            public void onResourceLoaded(PreloaderResource<?> resource, PreloaderResource<?> listeningResource) {
            }

            @Override
            public void onResourceUnloaded(PreloaderResource<?> resource, PreloaderResource<?> listeningResource) {
            }
        }
    }
}
