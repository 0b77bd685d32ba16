package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.input.KeyboardFocusManager;

/**
 * An {@link ImageButton} with accessibility support, made by using an internal
 * {@link AccessibleButton}. It receives the keyboard focus events of that button.
 */
public class AccessibleImageButton extends ImageButton implements AccessibleButtonListener {

    public AccessibleImageButton(Scene scene, int resId) {
        super(scene, resId);
    }

    @Override
    protected Button createInternalButton(Scene scene) {
        return new AccessibleButton(scene);
    }

    @Override
    public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager source,
            int eventType, int eventData) {
        return false;
    }
}
