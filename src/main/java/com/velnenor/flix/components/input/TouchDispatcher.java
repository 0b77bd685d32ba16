package com.velnenor.flix.components.input;

import android.view.MotionEvent;

/**
 * A component that dispatches touch and hover events to its whole subtree itself, instead of the
 * scene offering them to its children.
 */
public interface TouchDispatcher {

    /**
     * @return true if the event was consumed.
     */
    boolean onDispatchTouchEvent(MotionEvent event);

    /**
     * @return true if the event was consumed.
     */
    boolean onDispatchHoverEvent(MotionEvent event);
}
