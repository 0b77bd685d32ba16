package com.velnenor.flix.components.input;

import com.velnenor.flix.components.Component;

/**
 * Moves keyboard focus between components. Components that take part implement
 * {@link Focusable}.
 */
public class KeyboardFocusManager {

    /**
     * A component that receives keyboard focus events. The event types are bit flags: 1 focus
     * lost, 2 focus gained and 8 click.
     */
    public interface Focusable {

        /**
         * @param source the manager sending the event.
         * @param eventType the event type.
         * @param triggerComponent the component that caused the event.
         * @param eventData data of the event, for focus changes the focus direction.
         * @return true if the event was handled.
         */
        boolean onKeyboardFocusEvent(KeyboardFocusManager source, int eventType,
                Component triggerComponent, int eventData);
    }
}
