package com.velnenor.flix.components.input;

import android.view.MotionEvent;

/**
 * A component that handles touch and hover events itself. The scene offers an event to a
 * component's children first, last child first, and then to the component.
 */
public interface Touchable {

    /**
     * @return true if the event was consumed.
     */
    boolean onTouchEvent(MotionEvent event);

    /**
     * @return true if the event was consumed.
     */
    boolean onHoverEvent(MotionEvent event);
}
