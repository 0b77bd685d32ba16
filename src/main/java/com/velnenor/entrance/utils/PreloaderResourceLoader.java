package com.velnenor.entrance.utils;

/**
 * Assign the PreloaderResourceLoader instance on the PreloaderResource
 * that should be loaded by this loader. The loader is called by the preloader
 * to trigger code that is actually loading the resource.
 */
public interface PreloaderResourceLoader<Item> {

    /**
     * Callback for when the loader is added to the preloader.
     */
    public void onAddedToPreloader(Preloader preloader);

    /**
     * Callback for when the preloader wants to load the resource with
     * the given item.
     */
    public void onLoadResource(Preloader preloader, PreloaderResource<Item> resource);

    /**
     * Callback for when the preloader wants to unload the resource with
     * the given item.
     */
    public void onUnloadResource(Preloader preloader, PreloaderResource<Item> resource);

    /**
     * Returns the estimated amount of bytes loaded for the resource.
     */
    public int onEstimateLoadedSizeBytes(Preloader preloader, PreloaderResource<Item> resource);

    /**
     * Asks the loader for the weight of the resource.
     */
    public float onCalculateResourceWeight(Preloader preloader, PreloaderResource<Item> resource);

    /**
     * Callback for when loading of the resource is aborted.
     */
    public void onAbortResourceLoading(Preloader preloader, PreloaderResource<Item> resource);

    /**
     * Adapter with empty default implementations of the resource loader methods.
     */
    public static abstract class Adapter<Item> implements PreloaderResourceLoader<Item> {

        /**
         * Every callback defaults to a no-op or to zero, so a subclass overrides only what it
         * handles.
         */
        @Override
        public void onAddedToPreloader(Preloader preloader) {

        }

        @Override
        public int onEstimateLoadedSizeBytes(Preloader preloader, PreloaderResource<Item> resource) {
            // Reports no size unless overridden.
            return 0;
        }

        @Override
        public float onCalculateResourceWeight(Preloader preloader, PreloaderResource<Item> resource) {
            // Returns weight 0 unless overridden.
            return 0;
        }

        /**
         * Makes no call back to the preloader. PreloaderResourceGroup overrides this to report
         * itself loaded at once.
         */
        @Override
        public void onLoadResource(Preloader preloader, PreloaderResource<Item> resource) {
        }

        @Override
        public void onUnloadResource(Preloader preloader, PreloaderResource<Item> resource) {

        }

        @Override
        public void onAbortResourceLoading(Preloader preloader, PreloaderResource<Item> resource) {

        }
    }
}
