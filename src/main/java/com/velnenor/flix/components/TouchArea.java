package com.velnenor.flix.components;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.input.Touchable;
import com.velnenor.flix.util.Scheduler;

import java.util.ArrayList;

/**
 * A component that turns the scene's touch and hover events into gestures on its own area. The
 * hit test uses the area where the component was last drawn, grown by the touch padding, and the
 * coordinates handed on are local pixels from the component's top-left corner.
 * <p>
 * A gesture starts with a down event inside the area (or anywhere, see
 * {@link #setTrackTouchFromOutside(boolean)}) and is then followed until up, cancel or
 * {@link #abortTouchGesture()}. Each event reaches {@link #onTouch(int, boolean, float, float,
 * MotionEvent)} with one of these types:
 * <ul>
 * <li>0: up (release)</li>
 * <li>1: down (press)</li>
 * <li>2: drag, a move once the finger has left the touch slop</li>
 * <li>3: a move still within the touch slop</li>
 * <li>4: long press; there is no source event, so the event is null</li>
 * <li>5 and 6: drag exit and drag enter, only while dragging is tracked</li>
 * <li>15: cancel</li>
 * </ul>
 * Hover events reach {@link #onHover(int, boolean, float, float, MotionEvent)} as 16 (exit),
 * 17 (enter) and 18 (move).
 * <p>
 * The default onTouch passes the events on to the {@link Listener listeners}.
 */
public class TouchArea extends Component implements Touchable {

    protected static final int TOUCH_UP = 0;
    protected static final int TOUCH_DOWN = 1;
    protected static final int TOUCH_DRAG = 2;
    protected static final int TOUCH_MOVE = 3;
    protected static final int TOUCH_LONG_PRESS = 4;
    protected static final int TOUCH_DRAG_EXIT = 5;
    protected static final int TOUCH_DRAG_ENTER = 6;
    protected static final int TOUCH_CANCEL = 15;
    protected static final int HOVER_EXIT = 16;
    protected static final int HOVER_ENTER = 17;
    protected static final int HOVER_MOVE = 18;

    protected ArrayList<Listener> mTouchAreaListeners;

    protected boolean mTouchEnabled;
    protected float mTouchPadding;
    /**
     * A negative value means the platform's scaled touch slop, looked up on first use.
     */
    protected int mTouchSlop;
    protected boolean mTrackTouchDragging;
    protected boolean mTrackTouchFromOutside;

    protected boolean mTouching;
    protected boolean mWithinTouchSlop;
    protected boolean mInside;
    protected boolean mHovering;
    protected float mTouchDownX, mTouchDownY;
    protected float mTouchDistanceX, mTouchDistanceY;
    protected float mLocalX, mLocalY;
    protected LongPressTask mLongPressTask;

    private final float[] mLocal = new float[2];

    /**
     * Listener for the touch events of a touch area. The arguments are the same as in
     * {@link TouchArea#onTouch(int, boolean, float, float, MotionEvent)}.
     */
    public interface Listener {

        boolean onTouch(TouchArea view, int type, boolean inside, float x, float y,
                MotionEvent ev);

        public static class Adapter implements Listener {

            @Override
            public boolean onTouch(TouchArea view, int type, boolean inside, float x, float y,
                    MotionEvent ev) {
                return false;
            }
        }
    }

    public TouchArea(Scene scene) {
        super(scene);
        mTouchEnabled = true;
        mTouchSlop = -1;
    }

    public TouchArea(Scene scene, float width, float height) {
        this(scene);
        setSize(width, height);
    }

    public void addTouchAreaListener(Listener listener) {
        if (mTouchAreaListeners == null) {
            mTouchAreaListeners = new ArrayList<Listener>(2);
        }
        mTouchAreaListeners.add(listener);
    }

    /**
     * Disabling touch during a gesture cancels it, so a pressed state does not stay behind.
     */
    public void setTouchEnabled(boolean enabled) {
        if (!enabled && mTouching) {
            endGesture();
            final long now = SystemClock.uptimeMillis();
            final MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            onTouch(TOUCH_CANCEL, false, mLocalX, mLocalY, cancel);
            cancel.recycle();
        }
        mTouchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return mTouchEnabled;
    }

    /**
     * Grows the touch area by the given number of pixels on every side.
     */
    public void setTouchPadding(float padding) {
        mTouchPadding = padding;
    }

    /**
     * Sets the distance in pixels the finger may move before a gesture counts as a drag. -1 uses
     * the platform's scaled touch slop.
     */
    public void setTouchSlop(int slop) {
        mTouchSlop = slop;
    }

    public int getTouchSlop() {
        if (mTouchSlop < 0) {
            assertContext();
            mTouchSlop = ViewConfiguration.get(mScene.getContext()).getScaledTouchSlop();
        }
        return mTouchSlop;
    }

    /**
     * With dragging tracked, leaving and re-entering the area during a gesture are reported as
     * drag exit (5) and drag enter (6).
     */
    public void setTrackTouchDragging(boolean track) {
        mTrackTouchDragging = track;
    }

    /**
     * With this set, a gesture may also start with a down event outside the area.
     */
    public void setTrackTouchFromOutside(boolean track) {
        mTrackTouchFromOutside = track;
    }

    public boolean isTouching() {
        return mTouching;
    }

    /**
     * True from the down event until the finger has moved farther than the touch slop.
     */
    public boolean isWithinTouchSlop() {
        return mWithinTouchSlop;
    }

    /**
     * The distance moved since the down event, in screen pixels.
     */
    public float getTouchDistanceX() {
        return mTouchDistanceX;
    }

    public float getTouchDistanceY() {
        return mTouchDistanceY;
    }

    /**
     * Stops following the current gesture. Its remaining events are ignored and nothing more is
     * reported for it.
     */
    public void abortTouchGesture() {
        endGesture();
    }

    /**
     * Tests a screen point against the drawn area grown by the touch padding. The local position is
     * written to out even when the point is outside.
     */
    protected boolean hitTest(float screenX, float screenY, float[] out) {
        ComponentTransform.projectScreenPointOnComponent(this, 1, screenX, screenY, true, out);
        final float padding = mTouchPadding;
        return out[0] >= -padding && out[1] >= -padding
                && out[0] <= mWidth + padding && out[1] <= mHeight + padding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return false;
        }
        final int action = event.getActionMasked();
        final boolean inside = hitTest(event.getX(), event.getY(), mLocal);
        final float x = mLocal[0];
        final float y = mLocal[1];
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!inside && !mTrackTouchFromOutside) {
                    // A new gesture that misses this area ends any gesture left behind.
                    endGesture();
                    return false;
                }
                mTouching = true;
                mWithinTouchSlop = true;
                mInside = inside;
                mTouchDownX = event.getX();
                mTouchDownY = event.getY();
                mTouchDistanceX = 0;
                mTouchDistanceY = 0;
                mLocalX = x;
                mLocalY = y;
                scheduleLongPress();
                return onTouch(TOUCH_DOWN, inside, x, y, event);

            case MotionEvent.ACTION_MOVE: {
                if (!mTouching) {
                    return false;
                }
                mLocalX = x;
                mLocalY = y;
                mTouchDistanceX = event.getX() - mTouchDownX;
                mTouchDistanceY = event.getY() - mTouchDownY;
                if (mWithinTouchSlop) {
                    final float slop = getTouchSlop();
                    if (mTouchDistanceX * mTouchDistanceX + mTouchDistanceY * mTouchDistanceY
                            > slop * slop) {
                        mWithinTouchSlop = false;
                        cancelLongPress();
                    }
                }
                boolean consumed = false;
                if (mTrackTouchDragging && inside != mInside) {
                    mInside = inside;
                    consumed = onTouch(inside ? TOUCH_DRAG_ENTER : TOUCH_DRAG_EXIT, inside, x, y,
                            event);
                    // The exit or enter may have ended the gesture.
                    if (!mTouching) {
                        return consumed;
                    }
                }
                mInside = inside;
                return onTouch(mWithinTouchSlop ? TOUCH_MOVE : TOUCH_DRAG, inside, x, y, event)
                        || consumed;
            }

            case MotionEvent.ACTION_UP:
                if (!mTouching) {
                    return false;
                }
                endGesture();
                return onTouch(TOUCH_UP, inside, x, y, event);

            case MotionEvent.ACTION_CANCEL:
                if (!mTouching) {
                    return false;
                }
                endGesture();
                // A cancel never counts as inside; its coordinates are made up by the sender.
                return onTouch(TOUCH_CANCEL, false, mLocalX, mLocalY, event);

            default:
                return false;
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            return false;
        }
        final int action = event.getActionMasked();
        final boolean inside = action != MotionEvent.ACTION_HOVER_EXIT
                && hitTest(event.getX(), event.getY(), mLocal);
        final float x = mLocal[0];
        final float y = mLocal[1];
        if (inside) {
            final int type = mHovering ? HOVER_MOVE : HOVER_ENTER;
            mHovering = true;
            return onHover(type, true, x, y, event);
        } else if (mHovering) {
            mHovering = false;
            return onHover(HOVER_EXIT, false, x, y, event);
        }
        return false;
    }

    /**
     * Called for every event of a gesture. The default passes events that have a source event on
     * to the listeners (so not the long press), and the event counts as consumed if any of them
     * returns true.
     *
     * @param type the event type, see the class description.
     * @param inside true if the event is inside the touch area.
     * @param x local x position, from the left edge.
     * @param y local y position, from the top edge.
     * @param event the source event, or null when there is none (long press).
     * @return true to consume the event.
     */
    public boolean onTouch(int type, boolean inside, float x, float y, MotionEvent event) {
        boolean consumed = false;
        final int count = mTouchAreaListeners != null && event != null
                ? mTouchAreaListeners.size() : 0;
        for (int i = 0; i < count; i++) {
            consumed |= mTouchAreaListeners.get(i).onTouch(this, type, inside, x, y, event);
        }
        return consumed;
    }

    /**
     * Called for hover events: 16 exit, 17 enter and 18 move.
     *
     * @return true to consume the event.
     */
    public boolean onHover(int type, boolean inside, float x, float y, MotionEvent event) {
        return false;
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        endGesture();
        mHovering = false;
    }

    protected void endGesture() {
        mTouching = false;
        mWithinTouchSlop = false;
        cancelLongPress();
    }

    protected void scheduleLongPress() {
        if (mScene != null) {
            if (mLongPressTask == null) {
                mLongPressTask = new LongPressTask();
            }
            mScene.removeTask(mLongPressTask);
            mScene.addDelayedTask(mLongPressTask, ViewConfiguration.getLongPressTimeout());
        }
    }

    protected void cancelLongPress() {
        if (mLongPressTask != null && mScene != null) {
            mScene.removeTask(mLongPressTask);
        }
    }

    /**
     * Reports a long press if the finger is still down and within the touch slop.
     */
    protected class LongPressTask implements Scheduler.Task {

        @Override
        public boolean onUpdate(long time) {
            if (mTouching && mWithinTouchSlop) {
                onTouch(TOUCH_LONG_PRESS, mInside, mLocalX, mLocalY, null);
            }
            return false;
        }
    }
}
