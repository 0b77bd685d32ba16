/*
 * Ties a preloader resource to a UI component and keeps its place in the resource tree in step
 * with the component's scene membership. setup stores the resource on the component as a property
 * and attaches it to a designated parent, or else to the nearest ancestor component that carries a
 * resource group. It does this at once if the component is already in a scene and again on each
 * scene add, while scene removal detaches it; holding the resource suspends those moves. The
 * weight comes from calculateResourceWeight, which sums the component's distance from the zero
 * coordinate along the chosen axes and subtracts a large bonus when the component overlaps the
 * scene bounds. Loading completes immediately and reports only the caller-set size estimate.
 */
package com.velnenor.entrance.utils.preloader;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.U;

public class ComponentResource extends PreloaderResource<Component> {
    public static final int SCREEN_SIZE = U.dpi(1920.0f);
    /**
     * Negative and fifty times SCREEN_SIZE, so an on-screen resource's weight ends far below that
     * of off-screen resources, whose distance terms are never negative.
     */
    private static final int BONUS_ON_SCREEN = -50 * SCREEN_SIZE;
    /**
     * Bit flags: DIRECTION_BOTH is VERTICAL | HORIZONTAL (1 | 2 = 3), and calculateResourceWeight
     * tests each bit with &.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_VERTICAL = 1;
    public static final int DIRECTION_HORIZONTAL = 2;
    public static final int DIRECTION_BOTH = 3;

    protected static final String COMPONENT_RESOURCE_PROPERTY = "ComponentResource.Property";

    private long mEstimatedLoadedSizeBytes;
    /**
     * When true, scene add and remove events no longer move the resource into or out of the tree.
     */
    protected boolean mHoldResource;
    private int mWeightDirection;

    public ComponentResource(Component component) {
        this(component, null, DIRECTION_BOTH);
    }

    public ComponentResource(Component component, PreloaderResourceGroup<?> designatedParent) {
        this(component, designatedParent, DIRECTION_BOTH);
    }

    public ComponentResource(Component component, int weightDirection) {
        this(component, null, weightDirection);
    }

    public ComponentResource(Component component, PreloaderResourceGroup<?> designatedParent,
            int weightDirection) {
        super(component);
        setup(this, component, designatedParent);
        setWeightDirection(weightDirection);
    }

    public ComponentResource setEstimatedLoadedSizeBytes(long estimateBytes) {
        mEstimatedLoadedSizeBytes = estimateBytes;
        return this;
    }

    public ComponentResource setWeightDirection(int weightDirection) {
        mWeightDirection = weightDirection;
        return this;
    }

    @Override
    public long onEstimateLoadedSizeBytes(Preloader preloader,
            PreloaderResource<Component> resource) {
        // Zero unless setEstimatedLoadedSizeBytes was called.
        return mEstimatedLoadedSizeBytes;
    }

    @Override
    public float onCalculateResourceWeight(Preloader preloader,
            PreloaderResource<Component> resource) {
        return calculateResourceWeight(preloader, resource, mWeightDirection);
    }

    @Override
    public void onLoadResource(Preloader preloader, PreloaderResource<Component> resource) {
        // A component needs no separate loading step, so it reports itself loaded as soon as it is
        // asked to load.
        notifyLoaded();
    }

    @Override
    public void onUnloadResource(Preloader preloader, PreloaderResource<Component> resource) {
    }

    @Override
    public void onAbortResourceLoading(Preloader preloader, PreloaderResource<Component> resource) {
    }

    protected static void setup(final PreloaderResource<Component> resource, final Component component,
            final PreloaderResourceGroup<?> designatedParent) {
        // A null component gets no property, no parent and no listener.
        if (component != null) {
            setComponentResource(component, resource);
            if (component.isAddedToScene()) {
                if (designatedParent != null) {
                    designatedParent.add(resource);
                } else {
                    // Throws IllegalStateException when no ancestor carries a resource group, so a
                    // component already in a scene needs such an ancestor or a designated parent.
                    findParentResource(component).add(resource);
                }
            }
            component.getListeners().addListener(new ComponentListeners.ComponentListener.Adapter() {
                @Override
                public void onAddedToScene(Scene scene) {
                    // True unless the resource is a ComponentResource or ComponentResourceGroup
                    // whose hold flag is set; other resource types always follow the scene.
                    if ((!(resource instanceof ComponentResource) || !((ComponentResource) resource).mHoldResource) && (!(resource instanceof ComponentResourceGroup) || !((ComponentResourceGroup) resource).mHoldResource)) {
                        if (designatedParent != null) {
                            designatedParent.add(resource);
                        } else {
                            ComponentResource.findParentResource(component).add(resource);
                        }
                    }
                }

                @Override
                public void onRemovedFromScene(Scene scene) {
                    if ((!(resource instanceof ComponentResource) || !((ComponentResource) resource).mHoldResource) && (!(resource instanceof ComponentResourceGroup) || !((ComponentResourceGroup) resource).mHoldResource)) {
                        resource.removeFromPreloader();
                    }
                }
            });
        }
    }

    protected static PreloaderResourceGroup<?> findParentResource(Component component) {
        // Starts at the parent rather than the component itself, and skips ancestors whose
        // resource is not a group.
        Component parent = component.getParent();
        while (parent != null) {
            PreloaderResource<?> resource = getComponentResource(parent);
            if (resource instanceof PreloaderResourceGroup) {
                return (PreloaderResourceGroup<?>) resource;
            }
            parent = parent.getParent();
        }
        throw new IllegalStateException(
                "Component has no ancestor with a PreloaderResource: " + component);
    }

    protected static float calculateResourceWeight(Preloader preloader,
            PreloaderResource<Component> resource, int weightDirection) {
        Component component = resource.getItem();
        float weight = 0;
        if (weightDirection == DIRECTION_NONE || component == null) {
            // Without a direction or an item the position does not matter,
            // so the resource always gets the on-screen bonus.
            weight = BONUS_ON_SCREEN;
        } else if (!component.isAddedToScene()) {
            // Not added to a scene -> infinite weight
            weight = Float.POSITIVE_INFINITY;
        } else {
            Scene scene = component.getScene();
            float x = component
                    .getWorldX(scene);
            float y = component
                    .getWorldY(scene);

            float left   = x + component.getPointX(0);
            float right  = x + component.getPointX(1);
            float top    = y + component.getPointY(0);
            float bottom = y + component.getPointY(1);

            float screenLeft   = scene.getPointX(0);
            float screenTop    = scene.getPointY(0);
            float screenRight  = scene.getPointX(1);
            float screenBottom = scene.getPointY(1);
            // Distances are measured from the zero coordinate, not the scene edges. Example with
            // DIRECTION_BOTH, scene bounds 0..1000 wide and 0..800 high, and a component with left
            // 1200, right 1500, top 100 and bottom 300: vertical adds 100, horizontal adds 1200,
            // and left lies past screenRight so there is no bonus, giving a weight of 1300.
            if ((weightDirection & DIRECTION_VERTICAL) != 0) {
                if (bottom < 0) {
                    weight += Math.abs(bottom);
                } else if (top > 0) {
                    weight += Math.abs(top);
                }
            }
            if ((weightDirection & DIRECTION_HORIZONTAL) != 0) {
                if (right < 0) {
                    weight += Math.abs(right);
                } else if (left > 0) {
                    weight += Math.abs(left);
                }
            }
            // Overlap test against the scene bounds, computed regardless of which direction bits
            // are set.
            boolean onScreen = top <= screenBottom
                    && bottom >= screenTop
                    && left <= screenRight
                    && right >= screenLeft;
            if (onScreen) {
                weight += BONUS_ON_SCREEN;
            }
        }
        return weight;
    }

    protected static void setComponentResource(Component component, PreloaderResource<?> resource) {
        // ComponentResourceGroup uses the same key, so single resources and groups on components
        // are found through one property.
        component.setProperty(COMPONENT_RESOURCE_PROPERTY, resource);
    }

    public static PreloaderResource<?> getComponentResource(Component component) {
        return (PreloaderResource<?>) component.getProperty(COMPONENT_RESOURCE_PROPERTY);
    }

    public static PreloaderResource<?> getNearestResource(Component component) {
        PreloaderResource<?> resource = getComponentResource(component);
        if (resource == null) {
            // Throws IllegalStateException when neither the component nor any ancestor has a
            // group.
            resource = findParentResource(component);
        }
        return resource;
    }

    public void holdResource(boolean hold) {
        mHoldResource = hold;
    }
}
