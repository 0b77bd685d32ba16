/*
 * Stand-in for the Picnic image cache library (com.velnenor.picnic), which is not available.
 * Written from the calls of storage.EntranceImageHandler: only the members it uses.
 */
package com.velnenor.picnic.thumbnailcache;

import android.content.Context;

import com.velnenor.picnic.HttpCacheConfig;
import com.velnenor.picnic.ImageCache;
import com.velnenor.picnic.ImageCacheConfig;
import com.velnenor.picnic.disklrucache.filestore.ImageAndThumbnailCache;
import com.velnenor.picnic.imageio.pools.BitmapMemoryPool;
import com.velnenor.picnic.imageio.pools.DecodedImageImplMemoryPool;

import java.io.File;

/**
 * Builds an image cache from its config, the request order and a disk store.
 */
public class ImageCacheFactory {

    private final ImageCacheConfig mConfig;
    private final RequestOrder mRequestOrder;
    private DecodedImageImplMemoryPool mMemoryPool;

    public ImageCacheFactory(ImageCacheConfig config, RequestOrder requestOrder) {
        mConfig = config;
        mRequestOrder = requestOrder;
    }

    /**
     * @return the memory pool the cache will decode into; by default one made from the config
     */
    public synchronized DecodedImageImplMemoryPool getMemoryPool() {
        if (mMemoryPool == null) {
            mMemoryPool = new BitmapMemoryPool(mConfig.maxMemoryPoolSize, mConfig.minFreeMemory,
                    mConfig.maxPoolWaste);
        }
        return mMemoryPool;
    }

    public synchronized void setMemoryPool(DecodedImageImplMemoryPool pool) {
        mMemoryPool = pool;
    }

    /**
     * @param dir directory of the disk store
     * @param memoryIndex keep the list of stored thumbnails in memory
     * @param offlineMode stored images are used whatever their age
     */
    public ImageAndThumbnailCache createDefaultCacheProvider(File dir, Context context,
            boolean memoryIndex, boolean offlineMode) {
        return new ImageAndThumbnailCache(dir, mConfig.maxDiskCacheSize,
                mConfig.maxThumbnailsPerImage, memoryIndex, offlineMode);
    }

    /**
     * The two unnamed arguments (a network and a decoder hook of the library) may be null; the
     * stand-in has no use for them.
     */
    public ImageCache create(Context context, HttpCacheConfig httpConfig, Object network,
            Object decoder, ImageAndThumbnailCache cacheProvider) {
        return new ImageCache(context, mConfig, httpConfig, mRequestOrder, getMemoryPool(),
                cacheProvider);
    }
}
