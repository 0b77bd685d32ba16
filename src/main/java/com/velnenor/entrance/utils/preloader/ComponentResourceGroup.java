/*
 * Group counterpart of ComponentResource. It reuses that class's setup, weight calculation and
 * component property key, so it joins the tree through a component's ancestors and also serves as
 * the parent that findParentResource looks for. Holding a group also holds every component
 * resource below it, recursively.
 */
package com.velnenor.entrance.utils.preloader;

import com.velnenor.flix.components.Component;

public class ComponentResourceGroup extends PreloaderResourceGroup<Component> {
    /**
     * Aliases of ComponentResource's values, so the two classes always agree on direction flags
     * and property key.
     */
    public static final int SCREEN_SIZE = ComponentResource.SCREEN_SIZE;
    public static final int DIRECTION_NONE = ComponentResource.DIRECTION_NONE;
    public static final int DIRECTION_VERTICAL = ComponentResource.DIRECTION_VERTICAL;
    public static final int DIRECTION_HORIZONTAL = ComponentResource.DIRECTION_HORIZONTAL;
    public static final int DIRECTION_BOTH = ComponentResource.DIRECTION_BOTH;

    protected static final String COMPONENT_RESOURCE_PROPERTY = ComponentResource.COMPONENT_RESOURCE_PROPERTY;

    /**
     * Stored as an int, so estimates above Integer.MAX_VALUE bytes can't be set here; it is
     * widened to long when returned.
     */
    private int mEstimatedLoadedSizeBytes;
    protected boolean mHoldResource;
    private int mWeightDirection;

    public ComponentResourceGroup(Component component) {
        this(component, null, DIRECTION_BOTH);
    }

    public ComponentResourceGroup(Component component, PreloaderResourceGroup<?> designatedParent) {
        this(component, designatedParent, DIRECTION_BOTH);
    }

    public ComponentResourceGroup(Component component, int weightDirection) {
        this(component, null, weightDirection);
    }

    public ComponentResourceGroup(Component component, PreloaderResourceGroup<?> designatedParent,
            int weightDirection) {
        super(component);
        ComponentResource.setup(this, component, designatedParent);
        setWeightDirection(weightDirection);
    }

    public ComponentResourceGroup setEstimatedLoadedSizeBytes(int estimateBytes) {
        mEstimatedLoadedSizeBytes = estimateBytes;
        return this;
    }

    public ComponentResourceGroup setWeightDirection(int weightDirection) {
        mWeightDirection = weightDirection;
        return this;
    }

    @Override
    public long onEstimateLoadedSizeBytes(Preloader preloader,
            PreloaderResource<Component> resource) {
        return mEstimatedLoadedSizeBytes;
    }

    @Override
    public float onCalculateResourceWeight(Preloader preloader,
            PreloaderResource<Component> resource) {
        return ComponentResource.calculateResourceWeight(preloader, resource, mWeightDirection);
    }

    /**
     * Recurses through nested groups and leaves children of other resource types unchanged. A read
     * lock is enough because only the children's flags change, not the child list itself.
     */
    public void holdResource(boolean hold) {
        mHoldResource = hold;
        mChildrenLock.readLock().lock();
        for (PreloaderResource<?> child : mChildren) {
            if (child instanceof ComponentResource) {
                ((ComponentResource) child).holdResource(hold);
            } else if (child instanceof ComponentResourceGroup) {
                ((ComponentResourceGroup) child).holdResource(hold);
            }
        }
        mChildrenLock.readLock().unlock();
    }
}
