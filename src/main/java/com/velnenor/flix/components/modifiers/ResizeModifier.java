package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;

/**
 * Keeps the modified component the same size as a source component: it takes the source's size
 * when added and follows every later size change of the source.
 */
public class ResizeModifier extends ComponentModifier {

    protected final Component mSource;

    protected final ComponentListeners.BoundsChangeListener mSizeListener =
            new ComponentListeners.BoundsChangeListener() {
                @Override
                public void onSizeChanged(Component component, float width,
                        float height) {
                    apply();
                }
            };

    public ResizeModifier(Component source) {
        mSource = source;
    }

    @Override
    protected void onAddedTo(Component component) {
        mSource.getListeners().addListener(mSizeListener);
        apply();
    }

    @Override
    protected void onRemovedFrom(Component component) {
        mSource.getListeners().removeListener(mSizeListener);
    }

    @Override
    public void apply(float amount) {
        Component target = getTarget();
        if (target != null) {
            target.setSizeTo(mSource);
        }
    }
}
