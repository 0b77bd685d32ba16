package com.velnenor.entrance.utils;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * A default implementation of a {@link PreloaderResourceLoader} for loading {@link ListComponentResource} instances.
 */
public class ListComponentResourceLoader<T extends Component> implements PreloaderResourceLoader<T> {
    /** Cache the last Y coordinate in order to avoid doubling calculations when child resource will be
     * calculated */
    private float mWorldY;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAddedToPreloader(Preloader preloader) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadResource(Preloader preloader, PreloaderResource<T> resource) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onEstimateLoadedSizeBytes(Preloader preloader, PreloaderResource<T> resource) {
        // No size estimate is made, so these resources always count as 0 bytes.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float onCalculateResourceWeight(Preloader preloader, PreloaderResource<T> resource) {
        T component = resource.getItem();
        if (!component.isAddedToScene()) {
            // No scene, just add it last
            return Float.POSITIVE_INFINITY;
        }
        // A resource that reaches this point may have no parent, in which case the scene is used.
        PreloaderResource<?> parent = resource.getParent();
        // Reuses the parent's cached mWorldY. For example, a parent at 200 with the child 30 below
        // it gives 230. The parent's weight must be calculated first, otherwise start is stale or
        // 0.
        if (parent != null && parent.getResourceLoader() instanceof ListComponentResourceLoader) {
            float start = ((ListComponentResourceLoader) parent.getResourceLoader()).mWorldY;
            Component parentComponent = (Component) parent.getItem();
            mWorldY = start + component.getWorldY(parentComponent);
        } else {
            mWorldY = component.getWorldY(component.getScene());
        }

        float weight;
        // Above the origin, weight uses point 1; otherwise it uses point 0. For example, mWorldY
        // 100 and getPointY(0) 0 give 100, so lower weights are nearer the top.
        if (mWorldY < 0) {
            weight = Math.abs(mWorldY + component.getPointY(1));
        } else {
            weight = Math.abs(mWorldY + component.getPointY(0));
        }

        if (isInsideScene(component)) {
            // Give resources that are visible in the scene priority in the preloading
            weight -= EntranceEffects.dp(96000.0f);
        }
        return weight;
    }

    /**
     * Check whether the component is inside the scene.
     *
     * @param component
     *      the component to check
     *
     * @return  true if inside the scene, false otherwise
     */
    static protected boolean isInsideScene(Component component) {

        // The tests are strict, so a component exactly touching a scene edge still counts as
        // inside.
        final Scene scene = component.getScene();
        final float x = component.getWorldX() + component.getPointX(0);
        final float y = component.getWorldY() + component.getPointY(0);
        final float sceneX = scene.getWorldX() + scene.getPointX(0);
        final float sceneY = scene.getWorldY() + scene.getPointY(0);
        if (y > sceneY + scene.getHeight()) {
            // Component is below the scene
            return false;
        }
        if (y + component.getHeight() < sceneY) {
            // Component is above the scene
            return false;
        }
        if (x > sceneX + scene.getWidth()) {
            // Component is on the right side of the scene
            return false;
        }
        if (x + component.getWidth() < sceneX) {
            // Component is on the left side of the scene
            return false;
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUnloadResource(Preloader preloader, PreloaderResource<T> resource) {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAbortResourceLoading(Preloader preloader, PreloaderResource<T> resource) {
        // Nothing to do
    }
}
