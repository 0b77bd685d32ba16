package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;

/**
 * A RippleButton with accessibility support.
 */
public class AccessibleRippleButton extends RippleButton {

    /**
     * Constructs a new button.
     * <p>
     * The button size will be set to 0 and the button needs to be added to a
     * group and the layout adjusted, if it should be clickable.
     *
     * @param scene the scene, cannot be null if a context is required for e.g.
     *            texts or drawables.
     */
    public AccessibleRippleButton(Scene scene) {
        super(scene);
        // Accessibility is switched on only after the superclass constructor has returned, so
        // every constructor leaves the button with it enabled.
        setAccessibilityEnabled(true);
    }

    /**
     * Constructs a new button.
     * <p>
     * The button size will be set to 0 and the button needs to be added to a
     * group and the layout adjusted, if it should be clickable.
     *
     * @param scene the scene, cannot be null if a context is required for e.g.
     *            texts or drawables.
     * @param rippleColorArgb the ripple color as an argb int.
     */
    public AccessibleRippleButton(Scene scene, int rippleColorArgb) {
        super(scene, rippleColorArgb);
        // Enabled after the superclass constructor returns, as in the other constructors.
        setAccessibilityEnabled(true);
    }

    /**
     * Constructs a new button with given size.
     *
     * @param scene the scene, cannot be null if a context is required for e.g.
     *            texts or drawables.
     * @param width the width of the button.
     * @param height the height of the button.
     */
    public AccessibleRippleButton(Scene scene, float width, float height) {
        super(scene, width, height);
        // Same as above: the sized button starts with accessibility on.
        setAccessibilityEnabled(true);
    }

    /**
     * Constructs a new button with given size and given ripple color.
     *
     * @param scene the scene, cannot be null if a context is required for e.g.
     *            texts or drawables.
     * @param width the width of the button.
     * @param height the height of the button.
     * @param rippleColorArgb the ripple color as an argb int.
     */
    public AccessibleRippleButton(Scene scene, float width, float height, int rippleColorArgb) {
        super(scene, width, height, rippleColorArgb);
        // Same as above for the sized, colored variant.
        setAccessibilityEnabled(true);
    }

}
