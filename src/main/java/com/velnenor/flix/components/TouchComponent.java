/*
 * Decides whether touch and hover events reach a scene component and its children, using a disable
 * flag set and cleared per client object. Touch events first pass through updateTouchEnabled,
 * which tracks whether a gesture is in progress. It also applies a pending toggle, so that a
 * disable or enable can wait until the current gesture ends. Accepted events go to the scene's
 * child dispatch first, and to the component itself only if no child consumed them.
 */
package com.velnenor.flix.components;

import android.view.MotionEvent;

import com.velnenor.flix.components.input.TouchDispatcher;
import com.velnenor.flix.components.input.Touchable;
import com.velnenor.flix.util.SharedBoolean;

public class TouchComponent extends Component implements Touchable, TouchDispatcher {

    protected boolean mDispatchTouchToChildren;

    protected SharedBoolean mTouchDisabled;
    protected boolean mTouching;
    protected boolean mTouchToggleAfterGesture;

    public TouchComponent(Scene scene) {
        super(scene);
        // By default, touch is offered to children before the component itself.
        setDispatchTouchToChildren(true);
        mTouchDisabled = new SharedBoolean(0);
    }

    public void setDispatchTouchToChildren(boolean dispatch) {
        mDispatchTouchToChildren = dispatch;
    }

    public boolean isDispatchingTouchToChildren() {
        return mDispatchTouchToChildren;
    }

    public void disableTouch() {
        disableTouch(null, false);
    }

    public void disableTouch(Object client) {
        disableTouch(client, false);
    }

    public void disableTouch(Object client, boolean fallbackToCurrentGesture) {
        boolean setDisabledFlag = mTouchDisabled.set(client);
        // The toggle is armed only when set returned true, a fallback was asked for, and a gesture
        // is under way. updateTouchEnabled then keeps letting events through until that gesture's
        // UP or CANCEL.
        mTouchToggleAfterGesture = setDisabledFlag && fallbackToCurrentGesture && mTouching;
        // Without fallback, the scene's cancelTouch is called at once instead of waiting for the
        // gesture to end.
        if (!fallbackToCurrentGesture) {
            getScene().cancelTouch(this);
        }
    }

    public void enableTouch() {
        enableTouch(null, false);
    }

    public void enableTouch(Object client) {
        enableTouch(client, false);
    }

    public void enableTouch(Object client, boolean fallbackToCurrentGesture) {
        boolean unsetDisabledFlag = mTouchDisabled.unset(client);
        // Here the toggle arms when unset returned false, the reverse of the test in disableTouch.
        mTouchToggleAfterGesture = !unsetDisabledFlag && fallbackToCurrentGesture && mTouching;
    }

    public boolean isTouchEnabled(Object client) {
        return !mTouchDisabled.get(client);
    }

    public boolean isTouchEnabled() {
        return !mTouchDisabled.get();
    }

    private boolean updateTouchEnabled(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mTouching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTouching = false;
        }
        // Example with touch disabled and the toggle armed mid-gesture: MOVE returns true, UP
        // clears the toggle and still returns true, and the next DOWN is refused. With touch
        // enabled and the toggle armed, events are refused until UP or CANCEL clears it.
        boolean enabled = false;
        if (isTouchEnabled()) {
            if (mTouchToggleAfterGesture) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
            } else {
                enabled = true;
            }
        } else {
            if (mTouchToggleAfterGesture) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mTouchToggleAfterGesture = false;
                }
                enabled = true;
            }
        }
        return enabled;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent e) {
        // Short-circuiting means a refused event reaches neither target. Self dispatch runs only
        // when child dispatch is off or no child consumed the event.
        return updateTouchEnabled(e) && (mDispatchTouchToChildren && getScene().dispatchTouchEventToChildren(this, e)
                || getScene().dispatchTouchEventToSelf(this, e));
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent e) {
        // Hover checks isTouchEnabled directly, so the after-gesture toggle has no effect on it.
        return isTouchEnabled() && (mDispatchTouchToChildren && getScene().dispatchHoverEventToChildren(this, e)
                || getScene().dispatchHoverEventToSelf(this, e));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // By default, the component itself consumes no touch event.
        return false;
    }

    @Override
    public boolean onHoverEvent(MotionEvent e) {
        return false;
    }

}
