package com.velnenor.flix.components.accessibility;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SoundEffectConstants;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.input.KeyboardFocusManager;

/**
 * AccessibleButton facilitates simple accessibility support for a button. A
 * keyboard focus event is reported as consumed only if an implementation of
 * {@link AccessibleButtonListener#onKeyboardFocusEvent(AccessibleButton, KeyboardFocusManager, int, int)}
 * returns true.
 * <p/>
 * Disable one or more events using
 * {@link #setKeyboardEventEnabled(int, boolean)} or disable all events by
 * calling {@link #setAccessibilityKeyboardEnabled(boolean)}.
 *
 */
public class AccessibleButton extends Button implements KeyboardFocusManager.Focusable {

    /**
     * Scene property key for the button that currently holds accessibility focus. Only one button
     * per scene at a time should draw the focus frame.
     */
    protected static final String PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY = "AccessibleButton.CurrentlyFocusedInAccessibility";
    /**
     * Bit mask of keyboard focus event types that are ignored; 0 means none. Listeners still
     * receive disabled types, and only the built-in handling is skipped.
     */
    protected int mDisabledKeyboardEvents;
    protected boolean mAccessibilityClickEnabled;
    protected boolean mAccessibilityHoverEnabled;
    protected boolean mAccessibilityKeyboardEnabled;

    protected String mDescription;

    protected Paint mAccessibilityPaint;
    protected boolean mFocusedInAccessibility;

    public AccessibleButton(Scene scene) {
        super(scene);
        init();
    }

    public AccessibleButton(Scene scene, float width, float height) {
        super(scene, width, height);
        init();
    }
    
    /**
     * All three kinds of accessibility start enabled, and no keyboard event type starts disabled.
     */
    private void init() {
        mAccessibilityClickEnabled = true;
        mAccessibilityHoverEnabled = true;
        mAccessibilityKeyboardEnabled = true;
    }

    /**
     * Set the button description. This text is used for accessibility purposes
     * and could also be useful for other purposes.
     *
     * @param description The button description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Set the button description. This text is used for accessibility purposes
     * and could also be useful for other purposes.
     *
     * @param resId A resource ID. See
     *            {@link Resources#getText(int) Resources.getText(int)} for
     *            details.
     */
    public void setDescription(int resId) {
        // An unknown resId throws Resources.NotFoundException to the caller and leaves the old
        // description in place.
        assertContext();
        try {
            setDescription(mScene.getContext().getResources().getText(resId).toString());
        } catch (Resources.NotFoundException e) {
            throw e;
        }
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Enable or disable accessibility support for the button. Disabling is
     * equal to calling {@link #setAccessibilityClickEnabled(boolean)},
     * {@link #setAccessibilityHoverEnabled(boolean)} and
     * {@link #setAccessibilityKeyboardEnabled(boolean)} with the value false.
     *
     * @param enable true to enable accessibility support for the button, false
     *            to disable it.
     */
    public void setAccessibilityEnabled(boolean enable) {
        setAccessibilityClickEnabled(enable);
        setAccessibilityHoverEnabled(enable);
        setAccessibilityKeyboardEnabled(enable);
    }

    /**
     * Enable or disable "click" accessibility, that is whether a click also
     * performs an accessibility click action.
     *
     * @param enable true to enable clicks, false to disable.
     */
    public void setAccessibilityClickEnabled(boolean enable) {
        mAccessibilityClickEnabled = enable;
    }

    /**
     * Enable or disable touch focus accessibility for the button.
     *
     * @param enable true to enable touch focus, false to disable.
     */
    public void setAccessibilityHoverEnabled(boolean enable) {
        mAccessibilityHoverEnabled = enable;
        // Disabling hover also drops any current accessibility focus, because hoverExit would no
        // longer clear it.
        if (!enable) {
            unsetAccessibilityFocus();
        }
    }

    /**
     * Enable or disable support for keyboard accessibility, that is using
     * keys to change focus or click. The sub-events could be
     * individually enabled / disabled using
     * {@link #setKeyboardEventEnabled(int, boolean)}
     *
     * @param enable true to enable keyboard accessibility, false to disable.
     */
    public void setAccessibilityKeyboardEnabled(boolean enable) {
        mAccessibilityKeyboardEnabled = enable;
    }

    /**
     * Individually enable or disable specific keyboard
     * focus events using the accessibility interface.
     *
     * @param eventType
     *            the event type bits to enable or disable.
     * @param enable
     *            true to enable the event type, false to disable.
     */
    public void setKeyboardEventEnabled(int eventType, boolean enable) {
        // Several bits can be passed at once. Example: disabling 8 and then 2 gives a mask of 10,
        // and enabling 8 again leaves 2.
        if (enable) {
            mDisabledKeyboardEvents = mDisabledKeyboardEvents & ~eventType;
        } else {
            mDisabledKeyboardEvents = mDisabledKeyboardEvents | eventType;
        }
    }

    public void addButtonListener(AccessibleButtonListener listener) {
        super.addButtonListener(listener);
    }

    public void removeButtonListener(AccessibleButtonListener listener) {
        super.removeButtonListener(listener);
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager source,
            int eventType, Component triggerComponent, int eventData) {
        boolean handled = false;
        // With keyboard accessibility off, no listener is called and the event is reported as not
        // handled.
        if (mAccessibilityKeyboardEnabled) {
            boolean focusHandled = false;
            int nbrListeners = mButtonListeners != null ? mButtonListeners
                    .size() : 0;
            for (int i = 0; i < nbrListeners; i++) {
                ButtonListener listener = mButtonListeners.get(i);
                if (listener instanceof AccessibleButtonListener) {
                    // The non-short-circuit | calls every AccessibleButtonListener, even after one
                    // has returned true. Other ButtonListener types are skipped.
                    focusHandled = focusHandled
                            | ((AccessibleButtonListener) listener).onKeyboardFocusEvent(
                                    this,
                                    source,
                                    eventType,
                                    eventData);
                }
            }

            // Only an exact match acts. A disabled bit is cleared to a value with no case, and a
            // value with several bits set matches no case. None of these built-in actions marks
            // the event as handled.
            switch (eventType & ~mDisabledKeyboardEvents) {
                case 2:
                    getAccessibility().sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED,
                            getDescription());
                    break;
                case 8:
                    getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    // Call super click to avoid recursive protection in the accessibility code.
                    super.click(0, 0);
                    break;
                case 1:
                    // A zero eventData plays no sound. Any other value is passed on as the focus
                    // direction.
                    if (eventData != 0) {
                        getAccessibility().playSoundEffect(
                                SoundEffectConstants.getContantForFocusDirection(eventData));
                    }
                    break;
            }

            handled = handled | focusHandled;
        }
        return handled;
    }

    @Override
    public void click(float x, float y) {
        // The accessibility action runs before the base click. Like every getAccessibility call,
        // it throws IllegalStateException on a backend without accessibility.
        if (mAccessibilityClickEnabled) {
            getAccessibility().performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        super.click(x, y);
    }

    @Override
    public void hoverEnter() {
        if (mAccessibilityHoverEnabled) {
            // The description is announced before focus moves to this button.
            getAccessibility().announce(getDescription());
            setAccessibilityFocus();
        }
        super.hoverEnter();
    }

    @Override
    public void hoverExit() {
        if (mAccessibilityHoverEnabled) {
            unsetAccessibilityFocus();
        }
    }

    protected void setAccessibilityFocus() {
        // The dashed frame paint is built on first focus and then reused. Stroke width and dash
        // are 4dp and the gap is 2dp; at density 2.0 that gives an 8px stroke, 8px dashes and 4px
        // gaps.
        if (mAccessibilityPaint == null) {
            mAccessibilityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            DisplayMetrics displayMetrics = mScene.getContext().getResources().getDisplayMetrics();
            float dashOnOffInPx4dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                    displayMetrics);
            // Paint
            mAccessibilityPaint.setColor(0xFF007F00);
            mAccessibilityPaint.setStrokeWidth(dashOnOffInPx4dp);
            mAccessibilityPaint.setStyle(Paint.Style.STROKE);
            mAccessibilityPaint.setStrokeJoin(Paint.Join.ROUND);
            mAccessibilityPaint.setPathEffect(new DashPathEffect(new float[] { dashOnOffInPx4dp,
                    dashOnOffInPx4dp / 2 }, 1.0f));
        }

        Object currentlyFocused = getScene().getProperty(PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY);
        // The previous holder is cleared first, so only this button keeps the flag and draws the
        // frame.
        if (currentlyFocused instanceof AccessibleButton) {
            ((AccessibleButton) currentlyFocused).mFocusedInAccessibility = false;
        }
        mFocusedInAccessibility = true;
        getScene().setWeakProperty(PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY, this);
        // Invalidating the whole scene redraws both the old focus holder and the new one.
        getScene().invalidate();
    }

    protected void unsetAccessibilityFocus() {
        mFocusedInAccessibility = false;
        if (getScene().getProperty(PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY) == this) {
            getScene().removeProperty(PROPERTY_CURRENTLY_FOCUSED_IN_ACCESSIBILITY);
        }
    }

    protected Accessibility getAccessibility() {
        // Throws IllegalStateException if the backend is not a FlixView, or if accessibility has
        // not been set up on it.
        if (mScene.getBackend() instanceof FlixView) {
            Accessibility a = ((FlixView) mScene.getBackend()).getAccessibility();
            if (a != null) {
                return a;
            }
            throw new IllegalStateException("Accessibility not set up. Use "+
	                "FlixView.setupAccessibility()");

        }
        throw new IllegalStateException("Accessibility not supported by this backend.");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The frame is drawn after the content so it lies on top, covering the full bounds.
        if (mFocusedInAccessibility) {
            // If the accessibility service is off while this button is focused, the focus is
            // dropped instead of drawn.
            if (getAccessibility().isEnabled()) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), mAccessibilityPaint);
            } else {
                // invalid state corrected
                unsetAccessibilityFocus();
            }
        }
    }

}
