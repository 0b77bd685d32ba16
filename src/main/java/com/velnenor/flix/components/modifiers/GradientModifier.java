package com.velnenor.flix.components.modifiers;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;

/**
 * Paints the modified component with a gradient instead of its plain colour, by giving its paint
 * a shader that spans the component from its top to its bottom edge. The shader follows size
 * changes. The paint's alpha still applies.
 */
public class GradientModifier extends ComponentModifier {

    protected int[] mColors;

    protected final ComponentListeners.BoundsChangeListener mSizeListener =
            new ComponentListeners.BoundsChangeListener() {
                @Override
                public void onSizeChanged(Component component, float width,
                        float height) {
                    apply();
                }
            };

    /**
     * Sets the colours, evenly spaced from the top edge (first) to the bottom edge (last).
     */
    public GradientModifier setVerticalGradient(int[] colors) {
        mColors = colors;
        apply();
        return this;
    }

    @Override
    protected void onAddedTo(Component component) {
        component.getListeners().addListener(mSizeListener);
        apply();
    }

    @Override
    protected void onRemovedFrom(Component component) {
        component.getListeners().removeListener(mSizeListener);
        if (component.getPaint() != null) {
            component.getPaint().setShader(null);
        }
    }

    @Override
    public void apply(float amount) {
        Component target = getTarget();
        if (target == null || mColors == null) {
            return;
        }
        target.prepareForDrawing();
        // The canvas origin is the top-left of the component's own area when it draws, so the
        // gradient runs from y 0 to its own height.
        float height = target.getHeight(Component.EDGE_OWN);
        if (height <= 0) {
            height = 1;
        }
        Shader shader;
        if (mColors.length == 1) {
            shader = new LinearGradient(0, 0, 0, height, mColors[0], mColors[0],
                    Shader.TileMode.CLAMP);
        } else {
            shader = new LinearGradient(0, 0, 0, height, mColors, null, Shader.TileMode.CLAMP);
        }
        target.getPaint().setShader(shader);
    }
}
