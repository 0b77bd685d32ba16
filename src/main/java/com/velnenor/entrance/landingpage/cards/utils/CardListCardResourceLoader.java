/*
 * Adapts a card that can load its own resources to the preloader. The preloader is given a weight
 * for each card, and it can ask the card to load, unload or abort its resources. The weight comes
 * from how far the card's top or bottom edge lies from y = 0, and a large constant is taken off
 * when the card overlaps the scene's bounds. A card that has finished loading reports back through
 * a shared callback, which passes its byte size on to notifyLoaded.
 */
package com.velnenor.entrance.landingpage.cards.utils;

import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.utils.preloader.PreloaderResource;
import com.velnenor.flix.components.Scene;

/**
 * A {@link com.velnenor.entrance.utils.preloader.PreloaderResource} that takes
 * a {@link com.velnenor.entrance.mainview.CardListCard} and
 * loads its resources if the card is close to the screen.
 */
public class CardListCardResourceLoader<T extends CardListCard & ResourceLoadingCard> extends PreloaderResource<T> {


    /**
     * One listener is shared by every loadResources call this loader makes, so whichever card
     * reports is measured by its own getResourcesSizeBytes.
     */
    private ResourcesLoadedCallback<T> mResourcesLoadedListener = new ResourcesLoadedCallback<T>() {
        @Override
        public void reportResourcesLoaded(T card) {
            long sizeBytes = card.getResourcesSizeBytes();
            notifyLoaded(sizeBytes);
        }
    };


    public CardListCardResourceLoader(T item) {
        super(item);
    }


    @Override
    public float onCalculateResourceWeight(Preloader preloader, PreloaderResource<T> resource) {
        T item = resource.getItem();
        float weight;
        // The scene and world coordinates are read only once the item is attached; a null or
        // detached item falls through to an infinite weight.
        if (item != null && item.isAddedToScene()) {
            // Order resources for preloading based on how close they are to the screen.
            Scene scene = item.getScene();
            float itemX = item.getWorldX(scene);
            float itemY = item.getWorldY(scene);
            float itemLeft = itemX + item.getPointX(0f);
            float itemRight = itemX + item.getPointX(1f);
            float itemTop = itemY + item.getPointY(0f);
            float itemBottom = itemY + item.getPointY(1f);
            float sceneLeft = scene.getPointX(0f);
            float sceneTop = scene.getPointY(0f);
            float sceneRight = scene.getPointX(1f);
            float sceneBottom = scene.getPointY(1f);
            // The weight is the distance of the nearer edge from y = 0. For example, top -200 and
            // bottom -100 gives 100, top 50 and bottom 150 gives 50, and top -20 and bottom 30
            // straddles zero and gives 0.
            if (itemBottom < 0) {
                weight = Math.abs(itemBottom);
            } else if (itemTop > 0) {
                weight = Math.abs(itemTop);
            } else {
                weight = 0f;
            }
            // Prioritize resources that are on screen.
            boolean itemIsOnScreen = itemTop <= sceneBottom &&
                    itemBottom >= sceneTop &&
                    itemLeft <= sceneRight &&
                    itemRight >= sceneLeft;
            // Subtracting EntranceEffects.dp(96000) puts every on-screen item ahead of any off-screen item
            // nearer than that distance.
            if (itemIsOnScreen) {
                // Make on-screen items get very high priority.
                weight -= EntranceEffects.dp(96000f);
            }
        } else {
            // An infinite weight is larger than any finite weight that a card on the scene can
            // get.
            weight = Float.POSITIVE_INFINITY;
        }
        return weight;
    }


    @Override
    public void onLoadResource(Preloader preloader, PreloaderResource<T> resource) {
        T card = resource.getItem();
        if (card != null) {
            // The card calls the shared listener back when its resources are in, and that in turn
            // reports the loaded size.
            card.loadResources(mResourcesLoadedListener);
        }
    }


    @Override
    public void onUnloadResource(Preloader preloader, PreloaderResource<T> resource) {
        T card = resource.getItem();
        if (card != null) {
            card.unloadResources();
        }
    }


    @Override
    public void onAbortResourceLoading(Preloader preloader, PreloaderResource<T> resource) {
        T item = resource.getItem();
        if (item != null) {
            item.abortLoadOfResources();
        }
    }


    public interface ResourcesLoadedCallback<T>{

        void reportResourcesLoaded(T resourceLoadingCard);
    }
}
