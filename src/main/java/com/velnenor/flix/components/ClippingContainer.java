package com.velnenor.flix.components;

import android.view.MotionEvent;

import com.velnenor.flix.components.input.TouchDispatcher;

/**
 * A container which clips its children to the boundaries of its node renderer, but does
 * not do anything else. This is useful e.g. in scrollable areas etc.
 */
public class ClippingContainer extends TouchArea implements TouchDispatcher {

    /**
     * Constructor
     * @param scene the scene the container component resides in
     */
    public ClippingContainer(Scene scene) {
        super(scene);
        setClippingEnabled(true);
    }

    /**
     * Constructor
     * @param scene the scene the container component resides in
     * @param width the width of the renderer
     * @param height the height of the renderer
     */
    public ClippingContainer(Scene scene, float width, float height) {
        super(scene, width, height);
        setClippingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false so ordinary delivery is ignored. This container handles events only
        // through the dispatch calls below.
        return false;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        // Runs TouchArea's own handling, which onTouchEvent here skips.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        return super.onHoverEvent(event);
    }

    @Override
    public boolean onTouch(int type, boolean inside, float x, float y, MotionEvent event) {
        // With an event, it is passed to the children and their result is returned. Without one,
        // the result is just the inside flag.
        return event != null ? getScene().dispatchTouchEventToChildren(this, event) : inside;
    }

    @Override
    public boolean onHover(int type, boolean inside, float x, float y, MotionEvent event) {
        return event != null ? getScene().dispatchHoverEventToChildren(this, event) : inside;
    }
}
