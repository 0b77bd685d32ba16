package com.velnenor.entrance.utils;

/**
 * Wrapper class for a group of PreloaderResources. The group itself has no
 * asset of its own to load.
 */
public class PreloaderResourceGroup extends PreloaderResource<Object> {

    public PreloaderResourceGroup() {
        this(null);
    }

    public PreloaderResourceGroup(String name) {
        // The name is stored as the item, so toString shows it. With no loader given, the group
        // loads itself.
        super(name, null, null);
    }

    @Override
    public Preloader getPreloader() {
        return mPreloader;
    }

    /**
     * Groups have nothing to load, so they are reported to the preloader as loaded
     * right away.
     *
     * @see com.velnenor.entrance.utils.PreloaderResourceLoader#onLoadResource(Preloader, PreloaderResource)
     */
    @Override
    public void onLoadResource(Preloader preloader, PreloaderResource<Object> resource) {
        preloader.notifyLoaded(this);
    }
}
