package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.StateButton;
import com.velnenor.flix.components.input.KeyboardFocusManager;

/**
 * AccessibleStateButton facilitates simple accessibility support for a
 * {@link StateButton} by using an internal {@link AccessibleButton}.
 * <p/>
 * Disable one or more events using
 * {@link #setKeyboardEventEnabled(int, boolean)} or disable all events by
 * calling {@link #setAccessibilityKeyboardEnabled(boolean)}.
 *
 */
public class AccessibleStateButton extends StateButton implements AccessibleButtonListener {

    public AccessibleStateButton(Scene scene) {
        // No graphics are given here, so both are passed as null.
        super(scene, null, null);
    }

    public AccessibleStateButton(Scene scene, Component graphic) {
        super(scene, graphic);
    }

    public AccessibleStateButton(Scene scene, Component releasedGraphic,
            Component pressedGraphic) {
        super(scene, releasedGraphic, pressedGraphic);
    }

    /**
     * Every cast of mButton to AccessibleButton in this class depends on this override supplying
     * an AccessibleButton.
     */
    @Override
    protected Button createInternalButton(Scene scene) {
        return new AccessibleButton(scene);
    }

    /**
     * Set the button description. This text is used for accessibility purposes.
     *
     * @param description The button description
     */
    public void setDescription(String description) {
        ((AccessibleButton) mButton).setDescription(description);
    }

    /**
     * Set the button description. This text is used for accessibility purposes.
     *
     * @param resId A resource ID. See
     *            {@link android.content.res.Resources#getText(int) Resources.getText(int)} for
     *            details.
     */
    public void setDescription(int resId) {
        ((AccessibleButton) mButton).setDescription(resId);
    }

    public String getDescription() {
        return ((AccessibleButton) mButton).getDescription();
    }

    public void setAccessibilityEnabled(boolean enable) {
        ((AccessibleButton) mButton).setAccessibilityEnabled(enable);
    }

    public void setAccessibilityClickEnabled(boolean enable) {
        ((AccessibleButton) mButton).setAccessibilityClickEnabled(enable);
    }

    public void setAccessibilityHoverEnabled(boolean enable) {
        ((AccessibleButton) mButton).setAccessibilityHoverEnabled(enable);
    }

    public void setAccessibilityKeyboardEnabled(boolean enable) {
        ((AccessibleButton) mButton).setAccessibilityKeyboardEnabled(enable);
    }

    /**
     * The bits are applied to the mask of the internal button; see
     * AccessibleButton.setKeyboardEventEnabled for the rules.
     */
    public void setKeyboardEventEnabled(int eventType, boolean enable) {
        ((AccessibleButton) mButton).setKeyboardEventEnabled(eventType, enable);
    }

    /**
     * @param listener the AccessibleButtonListener to add to this button
     */
    public void addButtonListener(AccessibleButtonListener listener) {
        // Listeners are registered on the internal button, because that is the one receiving
        // keyboard focus events and calling onKeyboardFocusEvent on them.
        mButton.addButtonListener(listener);
    }

    /**
     * @param listener the AccessibleButtonListener to remove from this button
     */
    public void removeButtonListener(AccessibleButtonListener listener) {
        mButton.removeButtonListener(listener);
    }

    /**
     * This method never marks an event as consumed. Any true result has to come from another
     * listener on the internal button.
     */
    @Override
    public boolean onKeyboardFocusEvent(AccessibleButton accessibleButton,
            KeyboardFocusManager source, int eventType, int direction) {
        return false;
    }

}
