package com.velnenor.flix.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * Turns a stream of touch events into gestures: press, drag, swipe, click, long press and
 * release, reported to {@link GestureListener}s.
 * <p>
 * A drag starts when the pointer moves more than the touch slop from where it was pressed, along
 * an axis that has dragging enabled. A touch that leaves the slop along a disabled axis is not a
 * drag and not a click; it is left to others. Coordinates are those of the events, velocities are
 * in pixels per second.
 */
public class GestureDetector {

    /**
     * Only the samples of this many latest milliseconds count for the release velocity.
     */
    private static final long VELOCITY_WINDOW = 100;

    protected final ArrayList<GestureListener> mListeners;
    protected final Handler mHandler;
    protected final int mTouchSlop;
    protected final int mMinimumSwipeVelocity;
    protected final long mLongPressTimeout;

    protected boolean mVerticalDraggingEnabled = true;
    protected boolean mHorizontalDraggingEnabled = true;

    protected boolean mPressed;
    protected boolean mDragging;
    /** The pointer has left the touch slop, so the touch is no click. */
    protected boolean mOutsideSlop;
    protected boolean mLongPressed;
    protected int mPointerId;
    protected float mStartX, mStartY;
    protected float mLastX, mLastY;

    /** Recent samples for the velocity: x, y and time. */
    protected final float[] mSampleX = new float[8];
    protected final float[] mSampleY = new float[8];
    protected final long[] mSampleTime = new long[8];
    protected int mNbrSamples;
    protected int mSampleStart;

    protected final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPressed && !mOutsideSlop) {
                mLongPressed = notifyLongPress(mLastX, mLastY, null);
            }
        }
    };

    public GestureDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumSwipeVelocity = configuration.getScaledMinimumFlingVelocity();
        mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
        mHandler = new Handler(Looper.getMainLooper());
        mListeners = new ArrayList<>(2);
    }

    public void addGestureListener(GestureListener listener) {
        mListeners.add(listener);
    }

    public void removeGestureListener(GestureListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Enables or disables starting a drag by vertical movement.
     */
    public void setVerticalDraggingEnabled(boolean enabled) {
        mVerticalDraggingEnabled = enabled;
    }

    /**
     * Enables or disables starting a drag by horizontal movement.
     */
    public void setHorizontalDraggingEnabled(boolean enabled) {
        mHorizontalDraggingEnabled = enabled;
    }

    /**
     * Handles a touch event. A null event cancels the gesture.
     *
     * @return true if the event was part of a gesture
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (event == null) {
            cancel(null);
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(event);
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(event);
                return mPressed;
            case MotionEvent.ACTION_UP:
                return onUp(event);
            case MotionEvent.ACTION_CANCEL:
                return cancel(event);
            default:
                return mPressed;
        }
    }

    protected boolean onDown(MotionEvent event) {
        if (mPressed) {
            // A new gesture starting without an end to the previous one ends that one first.
            cancel(event);
        }
        mPressed = true;
        mDragging = false;
        mOutsideSlop = false;
        mLongPressed = false;
        mPointerId = event.getPointerId(0);
        mStartX = mLastX = event.getX();
        mStartY = mLastY = event.getY();
        mNbrSamples = 0;
        addSample(mLastX, mLastY, event.getEventTime());
        mHandler.postDelayed(mLongPressRunnable, mLongPressTimeout);
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPress(mStartX, mStartY, event);
        }
        return true;
    }

    protected boolean onMove(MotionEvent event) {
        if (!mPressed) {
            return false;
        }
        int index = event.findPointerIndex(mPointerId);
        if (index < 0) {
            return false;
        }
        float x = event.getX(index);
        float y = event.getY(index);
        addSample(x, y, event.getEventTime());

        if (!mOutsideSlop) {
            float distanceX = Math.abs(x - mStartX);
            float distanceY = Math.abs(y - mStartY);
            if (distanceX > mTouchSlop || distanceY > mTouchSlop) {
                mOutsideSlop = true;
                mHandler.removeCallbacks(mLongPressRunnable);
                // The axis with the longer movement decides whether this is a drag.
                boolean horizontal = distanceX > distanceY;
                if (horizontal ? mHorizontalDraggingEnabled : mVerticalDraggingEnabled) {
                    mDragging = true;
                    for (int i = 0; i < mListeners.size(); i++) {
                        mListeners.get(i).onDraggingStarted(mStartX, mStartY);
                    }
                }
            }
        }

        if (mDragging) {
            // The first drag step counts from the press, so the dragged content follows the
            // finger from where it went down, the slop included.
            float dx = x - mLastX;
            float dy = y - mLastY;
            mLastX = x;
            mLastY = y;
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onDrag(x, y, dx, dy, event);
            }
        }
        return mDragging;
    }

    protected void onPointerUp(MotionEvent event) {
        int index = event.getActionIndex();
        if (mPressed && event.getPointerId(index) == mPointerId) {
            // The tracked finger left, so the gesture follows another one from where it is, without
            // a jump.
            int newIndex = index == 0 ? 1 : 0;
            mPointerId = event.getPointerId(newIndex);
            mLastX = event.getX(newIndex);
            mLastY = event.getY(newIndex);
            mNbrSamples = 0;
            addSample(mLastX, mLastY, event.getEventTime());
        }
    }

    protected boolean onUp(MotionEvent event) {
        if (!mPressed) {
            return false;
        }
        mHandler.removeCallbacks(mLongPressRunnable);
        int index = event.findPointerIndex(mPointerId);
        float x = index >= 0 ? event.getX(index) : mLastX;
        float y = index >= 0 ? event.getY(index) : mLastY;
        mPressed = false;

        if (mDragging) {
            addSample(x, y, event.getEventTime());
            float velocityX = getVelocity(mSampleX);
            float velocityY = getVelocity(mSampleY);
            if (Math.hypot(velocityX, velocityY) >= mMinimumSwipeVelocity) {
                for (int i = 0; i < mListeners.size(); i++) {
                    mListeners.get(i).onSwipe(mStartX, mStartY, velocityX, velocityY, event);
                }
            }
        } else if (!mOutsideSlop && !mLongPressed) {
            boolean secondary = (event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0;
            for (int i = 0; i < mListeners.size(); i++) {
                if (secondary) {
                    mListeners.get(i).onSecondaryClick(x, y, event);
                } else {
                    mListeners.get(i).onClick(x, y, event);
                }
            }
        }
        mDragging = false;
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onReleased();
        }
        return true;
    }

    protected boolean cancel(MotionEvent event) {
        mHandler.removeCallbacks(mLongPressRunnable);
        if (!mPressed) {
            return false;
        }
        mPressed = false;
        mDragging = false;
        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onCanceled();
        }
        return true;
    }

    protected boolean notifyLongPress(float x, float y, MotionEvent event) {
        boolean consumed = false;
        for (int i = 0; i < mListeners.size(); i++) {
            consumed |= mListeners.get(i).onLongPress(x, y, event);
        }
        return consumed;
    }

    protected void addSample(float x, float y, long time) {
        final int capacity = mSampleTime.length;
        int index = (mSampleStart + mNbrSamples) % capacity;
        if (mNbrSamples == capacity) {
            mSampleStart = (mSampleStart + 1) % capacity;
        } else {
            mNbrSamples++;
        }
        mSampleX[index] = x;
        mSampleY[index] = y;
        mSampleTime[index] = time;
    }

    /**
     * The movement between the oldest sample within the velocity window and the newest one, per
     * second. Example: 60 px in 50 ms gives 1200.
     */
    protected float getVelocity(float[] samples) {
        final int capacity = mSampleTime.length;
        int newest = (mSampleStart + mNbrSamples - 1) % capacity;
        int oldest = newest;
        for (int i = mNbrSamples - 2; i >= 0; i--) {
            int index = (mSampleStart + i) % capacity;
            if (mSampleTime[newest] - mSampleTime[index] > VELOCITY_WINDOW) {
                break;
            }
            oldest = index;
        }
        long dt = mSampleTime[newest] - mSampleTime[oldest];
        if (dt <= 0) {
            return 0;
        }
        return (samples[newest] - samples[oldest]) * 1000f / dt;
    }

    /**
     * Receives the gestures of a {@link GestureDetector}.
     */
    public interface GestureListener {

        /** The pointer went down. */
        void onPress(float x, float y, MotionEvent sourceEvent);

        /** The pointer moved past the touch slop along an enabled axis, at (x, y) from its start. */
        void onDraggingStarted(float x, float y);

        /** The pointer moved while dragging; dx and dy are the movement since the last event. */
        void onDrag(float x, float y, float dx, float dy, MotionEvent sourceEvent);

        /** A drag ended with a speed; the start point and the velocity in pixels per second. */
        void onSwipe(float startX, float startY, float velocityX, float velocityY,
                MotionEvent sourceEvent);

        /** The pointer went up within the touch slop. */
        void onClick(float x, float y, MotionEvent sourceEvent);

        /** The pointer stayed down within the touch slop; return true to take the click. */
        boolean onLongPress(float x, float y, MotionEvent sourceEvent);

        /** A click with the secondary button. */
        void onSecondaryClick(float x, float y, MotionEvent sourceEvent);

        /** The pointer went up, after any swipe or click. */
        void onReleased();

        /** The gesture was cancelled. */
        void onCanceled();
    }
}
