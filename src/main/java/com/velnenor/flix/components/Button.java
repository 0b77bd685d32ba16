package com.velnenor.flix.components;

import android.view.MotionEvent;

import com.velnenor.flix.util.ListenerList;

/**
 * Base class for simple buttons.
 * Provides listener/convenience methods for handling button events. See
 * onPress, onRelease, onClick and onLongPress.
 * Handles hovering for mouse events.
 * For adjusting touch area see {@link TouchArea#setTouchSlop}.
 * Action can be released automatically after a click or longpress through setReleaseOnClick() and
 * setReleaseOnLongPress()
 * A release is generated when the finger leaves outside the touch area (and slop) when it is pressed.
 * {@link Button#setReleaseOnDrag(int)} to handle when a release should be generated
 *
 */
public class Button extends TouchArea {

    /** Constant to let release be called only when it leaves outside touchslop */
    public static final int RELEASE_OUTSIDE_TOUCH_SLOP = 0;
    /** Constant to let release be called when finger is outside touch area */
    public static final int RELEASE_OUTSIDE_BUTTON = 1;
    /** Constant to let release never be called while dragging */
    public static final int RELEASE_NEVER = 2;

    /**
     * Created on the first add. While null, the dispatch loops treat the count as zero.
     */
    protected ListenerList<Object, ButtonListener> mButtonListeners;

    protected boolean mInfiniteArea;

    /**
     * Reset by press, so dragStart reports at most once per press.
     */
    protected boolean mDragged;
    protected boolean mPressed;
    protected boolean mReleaseOnClick;
    protected boolean mReleaseOnLongPress;
    protected boolean mConsumeEvents;
    protected boolean mConsumeClicks;
    protected int mReleaseOnDrag;
    /**
     * Holds the event only while onTouch or onHover is dispatching; it is null at all other times.
     */
    protected MotionEvent mSourceEvent;

    /**
     * Definition of component that has a button.
     */
    public interface ButtonComponent {
        /**
         * Return the button instance from this component.
         * @return The button
         */
        public Button getButton();
    }

    /**
     * Constructor
     * @param scene The scene where this component will be attached.
     */
    public Button(Scene scene) {
        super(scene);
        init();
    }

    /**
     * Convenience constructor setting a size at the same time.
     * @param scene The scene where this component will be attached.
     * @param width The width of this component.
     * @param height The height of this component.
     */
    public Button(Scene scene, float width, float height) {
        this(scene);
        setSize(width, height);
    }

    private void init() {
        setTouchSlop(-1);
        setReleaseOnClick(true);
        setReleaseOnLongPress(true);
        setReleaseOnDrag(RELEASE_OUTSIDE_TOUCH_SLOP);
        setConsumeClicks(true);
    }

    /**
     * Set if a button should be released directly or not after a click.
     */
    public void setReleaseOnClick(boolean releaseOnClick) {
        mReleaseOnClick = releaseOnClick;
    }

    /**
     * Set if a button should be released after a long press.
     */
    public void setReleaseOnLongPress(boolean releaseOnLongPress) {
        mReleaseOnLongPress = releaseOnLongPress;
    }

    /**
     * Set if a button should be released when dragged.
     *<br/>
     * Possible modes are:<br/>
     * <br/>
     * RELEASE_OUTSIDE_TOUCH_SLOP (default): release is generated if finger is outside touch slop.
     * This means that you can drag your finger a bit before release is generated<br/>
     * <br/>
     * RELEASE_OUTSIDE_BUTTON: release is generated if finger is outside button.
     * This means that a release will directly be generated when you touch the button,
     * and drag out of it.<br/>
     * <br/>
     * RELEASE_NEVER: release is never generated in this onPress list<br/>
     * <br/>
     */
    public void setReleaseOnDrag(int releaseOnDrag) {
        mReleaseOnDrag = releaseOnDrag;
        // Drag tracking is only switched on here. Choosing another mode later leaves it on.
        if (mReleaseOnDrag == RELEASE_OUTSIDE_BUTTON) {
            setTrackTouchDragging(true);
        }
    }

    /**
     * Consume click events (and don't let them propagate).
     * This will also call {@link #setConsumeTouchEvents(boolean)}.
     * @param consume True to consume events.
     */
    public void setConsumeClicks(boolean consume) {
        mConsumeClicks = consume;
        // This also overwrites the touch-consume setting, so call setConsumeTouchEvents afterwards
        // to make the two differ.
        setConsumeTouchEvents(consume);
    }

    /**
     * Handle touch events consuming them so they are not propagated to parent scenes and components.
     * @param consume True to consume events.
     */
    public void setConsumeTouchEvents(boolean consume) {
        mConsumeEvents = consume;
    }

    /**
     * Set to true to let touch be tracked when finger is outside the component.
     * Default is false.
     * @param infinite True to let tracking be done when finger is outside the component.
     */
    public void setInfiniteArea(boolean infinite) {
        // With this set, onTouch treats every event as inside, so press, click and long press fire
        // wherever the finger is.
        setTrackTouchFromOutside(infinite);
        mInfiniteArea = infinite;
    }

    /**
     * Get the motion event that is the current source for the button event.
     * That is the one giving raise to the current event. This could for example be up, down.
     * @return The current source event or null.
     */
    public MotionEvent getSourceEvent() {
        return mSourceEvent;
    }

    /**
     * Add a button listener.
     */
    public void addButtonListener(ButtonListener listener) {
        addButtonListener(null, listener);
    }

    /**
     * Add a button listener.
     * @param id The id of the listener to be used by {@link #removeButtonListener(Object)}.
     */
    public void addButtonListener(Object id, ButtonListener listener) {
        if (mButtonListeners == null) {
            mButtonListeners = new ListenerList<Object, ButtonListener>(2);
        }
        mButtonListeners.add(id, listener);
    }

    /**
     * Removes a button listener.
     * @param listener The button listener to remove.
     */
    public void removeButtonListener(ButtonListener listener) {
        if (mButtonListeners != null) {
            mButtonListeners.remove(listener);
        }
    }

    /**
     * Removes a button listener.
     * @param id The id provided when the button listener was added.
     */
    public void removeButtonListener(Object id) {
        if (mButtonListeners != null) {
            mButtonListeners.removeByKey(id);
        }
    }

    @Override
    public boolean onTouch(int type, boolean inside, float x, float y, MotionEvent event) {

        if (mInfiniteArea) {
            inside = true;
        }
        // Kept for the duration of the switch so callbacks can read it through getSourceEvent.
        mSourceEvent = event;

        // process type
        switch (type) {
            case TOUCH_UP:
                // The release goes out before the click, so listeners see onRelease and then
                // onClick.
                if (mReleaseOnClick) {
                    release(x, y);
                }
                if (inside) {
                    click(x, y);
                    // if click should be consumed and events should not be consumed
                    if (mConsumeClicks && !mConsumeEvents) {
                        // Clicks are consumed while other events propagate: the shared event is
                        // turned into a cancel so later handlers don't act on it too. This branch
                        // is reached only when setConsumeTouchEvents(false) follows
                        // setConsumeClicks(true), because setConsumeClicks sets both flags alike.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                    }
                }
                break;

            case TOUCH_DOWN:
                if (inside) {
                    press(x, y);
                }
                break;

            case TOUCH_DRAG:
                // The drag is always reported. Only in RELEASE_OUTSIDE_TOUCH_SLOP mode does this
                // branch also end the press and abort the gesture.
                dragStart(x, y);
                drag(x, y);
                if (mReleaseOnDrag == RELEASE_OUTSIDE_TOUCH_SLOP) {
                    release(x, y);
                    abortTouchGesture();
                }
                break;

            case TOUCH_LONG_PRESS:
                // Release and abort come before longPress, so long-press callbacks see isPressed()
                // as false.
                if (mReleaseOnLongPress) {
                    release(x, y);
                    abortTouchGesture();
                }
                if (inside) {
                    longPress(x, y);
                }
                break;

            case TOUCH_DRAG_EXIT:
                // In RELEASE_OUTSIDE_BUTTON mode this ends the press, but only once
                // isWithinTouchSlop() is false. Otherwise it is reported as a drag exit.
                if (mReleaseOnDrag == RELEASE_OUTSIDE_BUTTON && !isWithinTouchSlop()) {
                    release(x, y);
                    abortTouchGesture();
                } else {
                    dragExit(x, y);
                }
                break;

            case TOUCH_DRAG_ENTER:
                dragEnter(x, y);
                break;

            case TOUCH_CANCEL:
                // Guarded so that no second release is sent after a click, long press or drag has
                // already released the button.
                if (mPressed) {
                    release(x, y);
                }
                break;
        }
        mSourceEvent = null;

        // if type inside and consume event
        if (inside && mConsumeEvents) {
            // Only events counted as inside are consumed, and only when mConsumeEvents is set.
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onHover(int type, boolean inside, float x, float y, MotionEvent event) {
        mSourceEvent = event;
        switch (type) {
            case HOVER_EXIT:
                hoverExit();
                break;

            case HOVER_ENTER:
                hoverEnter();
                break;
        }
        mSourceEvent = null;
        // Same consume rule as onTouch.
        return inside && mConsumeEvents;
    }

    /**
     * A press event triggered when the user presses the button.
     */
    public void press(float x, float y) {
        mPressed = true;
        // Clears the drag flag so the next dragStart in this press is reported.
        mDragged = false;
        // The overridable hook runs before the listeners, and every event method below keeps that
        // order.
        onPress(x, y);

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onPress(this, x, y);
        }
    }

    /**
     * A release event triggered when the button or finger is released from the button.
     */
    public void release(float x, float y) {
        // Cleared before the callbacks, so isPressed() is already false inside onRelease.
        mPressed = false;
        onRelease(x, y);

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onRelease(this, x, y);
        }
    }

    /**
     * A click event triggered when the button is clicked.
     */
    public void click(float x, float y) {
        onClick(x, y);

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onClick(this, x, y);
        }
    }

    /**
     * A longpress event triggered when the user presses and holds the button for a longer time
     * than a normal press.
     */
    public void longPress(float x, float y) {
        onLongPress(x, y);

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onLongPress(this, x, y);
        }
    }

    public void dragStart(float x, float y) {
        // Only the first call after a press reaches the hook and the listeners.
        if (!mDragged) {
            mDragged = true;
            onDragStart(x, y);

            final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
            for (int i = 0; i < count; i++) {
                mButtonListeners.get(i).onDragStart(this, x, y);
            }
        }
    }

    /**
     * A drag event triggered when the user drags the finger.
     */
    public void drag(float x, float y) {
        onDrag(x, y);

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onDrag(this, x, y);
        }
    }

    /**
     * A drag enter event triggered when the user drags the finger into the button area.
     */
    public void dragEnter(float x, float y) {
        onDragEnter(x, y);

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onDragEnter(this, x, y);
        }
    }

    /**
     * A drag exit event triggered when the user drags the finger out of the button area.
     */
    public void dragExit(float x, float y) {
        onDragExit(x, y);

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onDragExit(this, x, y);
        }
    }

    /**
     * Triggered when a hover enter is taking place on the button.
     */
    public void hoverEnter() {
        onHoverEnter();

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onHoverEnter(this);
        }
    }

    /**
     * Triggered when a hover exit is taking place on the button.
     */
    public void hoverExit() {
        onHoverExit();

        final int count = (mButtonListeners != null ? mButtonListeners.size() : 0);
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i).onHoverExit(this);
        }
    }

    /**
     * Checks if the button is being pressed.
     * @return True if the button is currently pressed.
     */
    public boolean isPressed() {
        return mPressed;
    }

    // Override methods to be notified when these interesting events occur.

    /**
     * Called when the button is pressed.
     */
    public void onPress(float x, float y) {}

    /**
     * Called when the button is released.
     */
    public void onRelease(float x, float y) {}

    /**
     * Called when the button is clicked, that is pressed and released.
     * @param x The X coordinate of the click event.
     * @param y The Y coordinate of the click event.
     */
    public void onClick(float x, float y) {}

    /**
     * Triggered when a long press takes place on the button.
     * @param x The X coordinate of the long press event.
     * @param y The Y coordinate of the long press event.
     */
    public void onLongPress(float x, float y) {}

    /**
     * Triggered when a drag takes place on the button.
     * @param x The X coordinate of the drag start event.
     * @param y The Y coordinate of the drag start event.
     */
    public void onDragStart(float x, float y) {}

    /**
     * Triggered when user drags her finger on the button.
     */
    public void onDrag(float x, float y) {}

    /**
     * Triggered when a drag enter is taking place on the button.
     * @param x The X coordinate of the drag enter event.
     * @param y The Y coordinate of the drag enter event.
     */
    public void onDragEnter(float x, float y) {}

    /**
     * Triggered when a drag exit is taking place on the button.
     * @param x The X coordinate of the drag exit event.
     * @param y The Y coordinate of the drag exit event.
     */
    public void onDragExit(float x, float y) {}

    /**
     * Triggered when a hover enter is taking place on the button.
     */
    public void onHoverEnter() {}

    /**
     * Triggered when a hover exit is taking place on the button.
     */
    public void onHoverExit() {}
}
