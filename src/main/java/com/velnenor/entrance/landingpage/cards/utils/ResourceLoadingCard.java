package com.velnenor.entrance.landingpage.cards.utils;

/**
 * A card whose resources (images) are loaded and unloaded by a {@link CardListCardResourceLoader}
 * as the card comes close to or leaves the screen.
 */
public interface ResourceLoadingCard {

    /**
     * Starts loading the card's resources; the callback is told when they are loaded.
     */
    void loadResources(CardListCardResourceLoader.ResourcesLoadedCallback callback);

    void unloadResources();

    void abortLoadOfResources();

    /**
     * @return the size in bytes of the resources the card holds now.
     */
    long getResourcesSizeBytes();
}
