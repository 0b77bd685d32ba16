package com.velnenor.entrance.utils.preloader;

/**
 * These are callbacks a Preloader makes for resources holding an Item. Loaders built on Adapter
 * keep its empty onLoadResource unless they override it. That method never calls notifyLoaded(),
 * so any loader that actually loads must override it and report completion itself.
 */
public interface PreloaderResourceLoader<Item> {
    
    /**
     * Estimates the loaded size of a resource item.
     * @param preloader {@link Preloader} object currently scheduling the resource loading.
     * @param resource Resource item to estimate the loaded size of.
     * @return The estimated loaded size of the resource in bytes.
     */
    long onEstimateLoadedSizeBytes(Preloader preloader, PreloaderResource<Item> resource);
    
    /**
     * Calculates the importance weight of the resource.
     * @param preloader {@link Preloader} object currently scheduling the resource loading.
     * @param resource Resource item to calculate priority weight of.
     */
    float onCalculateResourceWeight(Preloader preloader, PreloaderResource<Item> resource);
    
    /**
     * Notifies loader to load the specified resource. Loader must invoke 
     * {@link PreloaderResource#notifyLoaded()} when loading has finished.
     * 
     * @param preloader {@link Preloader} object currently scheduling the resource loading.
     * @param resource {@link PreloaderResource} scheduled for loading.
     */
    void onLoadResource(Preloader preloader, PreloaderResource<Item> resource);

    /**
     * Notifies loader to unload the specified resource.
     * 
     * @param preloader {@link Preloader} object currently scheduling the resource loading.
     * @param resource {@link PreloaderResource} scheduled for unloading.
     */
    void onUnloadResource(Preloader preloader, PreloaderResource<Item> resource);
    
    /**
     * Notifies loader that the specified resource was loading, but loading was aborted.
     * 
     * @param preloader {@link Preloader} object currently scheduling the resource loading.
     * @param resource {@link PreloaderResource} whose loading was aborted.
     */
    void onAbortResourceLoading(Preloader preloader, PreloaderResource<Item> resource);
    
    /**
     * Convenience {@link PreloaderResourceLoader} implementation, providing empty implementations of all 
     * methods in case your loader does not need to care about all of them.
     */
    public abstract static class Adapter<Item> implements PreloaderResourceLoader<Item> {
        
        /**
         * @see {@link #onEstimateLoadedSizeBytes(Preloader, PreloaderResource)}
         */
        @Override
        public long onEstimateLoadedSizeBytes(Preloader preloader, PreloaderResource<Item> resource) {
            // With the default estimate, a resource adds nothing to any byte budget the preloader
            // works with.
            return 0;
        }
        
        /**
         * @see {@link #onCalculateResourceWeight(Preloader, PreloaderResource)}
         */
        @Override
        public float onCalculateResourceWeight(Preloader preloader, PreloaderResource<Item> resource) {
            // The default weight of zero gives every resource using it the same importance.
            return 0f;
        }
        
        /**
         * @see {@link #onLoadResource(Preloader, PreloaderResource)}
         */
        @Override
        public void onLoadResource(Preloader preloader, PreloaderResource<Item> resource) {  } 
        
        /**
         * @see {@link #onUnloadResource(Preloader, PreloaderResource)}
         */
        @Override
        public void onUnloadResource(Preloader preloader, PreloaderResource<Item> resource) {  }
        
        /**
         * @see {@link #onAbortResourceLoading(Preloader, PreloaderResource)}
         */
        @Override
        public void onAbortResourceLoading(Preloader preloader, PreloaderResource<Item> resource) {  }
    }
}
