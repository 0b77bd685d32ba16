package com.velnenor.entrance.utils;

import com.velnenor.flix.components.Component;

/**
 * A default implementation of a {@link PreloaderResource} subclass referencing a {@link Component}.
 */
public class ListComponentResource extends PreloaderResource<Component> {


    /**
     * Loader for group resources; reports the resource as loaded right away.
     */
    private static class GroupResourceLoader extends ListComponentResourceLoader<Component> {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onLoadResource(final Preloader preloader, PreloaderResource<Component> resource) {
            // The group itself has nothing to load, so it reports loaded immediately.
            preloader.notifyLoaded(this);
        }
    }

    /**
     * Creates an instance that should be a parent group.
     *
     * @param group
     *      a reference to the group to be referenced by this resource, that might contain other resources
     */
    public ListComponentResource(Component group) {
        // GroupResourceLoader extends ListComponentResourceLoader, so this group caches its world
        // Y and child resources can offset their weight from it. The resource id is null.
        super(group, new GroupResourceLoader(), null);
    }

    /**
     * Default constructor
     *
     * @param component
     *      a reference to the component to be referenced by this resource.
     * @param resourceLoader
     *      the loader to use for this resource
     */
    public ListComponentResource(Component component, PreloaderResourceLoader<?> resourceLoader) {
        // The resource id is null. Use the three-argument constructor to supply one.
        super(component, resourceLoader, null);
    }

    /**
     * Constructs an instance with the specified resource loader and resource id.
     *
     * @param component
     *      a reference to the component to be referenced by this resource.
     * @param resourceLoader
     *      the loader to use for this resource
     * @param resourceId
     *      An identifier supplied by the user for this resource
     */
    public ListComponentResource(Component component, PreloaderResourceLoader<?> resourceLoader, Object resourceId) {
        super(component, resourceLoader, resourceId);
    }

}
