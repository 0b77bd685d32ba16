package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.input.KeyboardFocusManager;

/**
 * A button listener that also receives the keyboard focus events of an {@link AccessibleButton}.
 */
public interface AccessibleButtonListener extends ButtonListener {

    /**
     * Called for a keyboard focus event on the button, see
     * {@link AccessibleButton#onKeyboardFocusEvent}.
     *
     * @param button the button.
     * @param source the focus manager sending the event.
     * @param eventType the event type: 1 focus lost, 2 focus gained, 8 click.
     * @param eventData the event data, for focus lost the focus direction.
     * @return true if the event was handled.
     */
    boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager source,
            int eventType, int eventData);

    /**
     * Implements every method with no action, so a subclass overrides only what it needs.
     */
    public static class Adapter extends ButtonListener.Adapter implements AccessibleButtonListener {

        @Override
        public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager source,
                int eventType, int eventData) {
            return false;
        }
    }
}
