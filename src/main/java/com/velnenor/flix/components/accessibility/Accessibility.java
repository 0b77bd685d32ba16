package com.velnenor.flix.components.accessibility;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Connects the components of a scene to the platform's accessibility services through the view
 * that shows the scene. Components are not views, so their events are sent on behalf of that view.
 * Nothing is sent while no accessibility service is enabled.
 */
public class Accessibility {

    protected final Context mContext;
    protected final AccessibilityManager mManager;
    protected View mView;

    public Accessibility(Context context) {
        mContext = context;
        mManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * Sends events on behalf of the given view, the one showing the scene.
     */
    public void attachTo(View view) {
        mView = view;
    }

    public void detach() {
        mView = null;
    }

    /**
     * True when an accessibility service is enabled.
     */
    public boolean isEnabled() {
        return mManager != null && mManager.isEnabled();
    }

    /**
     * Reports that an action was performed on a component, as the matching accessibility event.
     *
     * @param action an {@link AccessibilityNodeInfo} action, such as ACTION_CLICK.
     */
    public void performAction(int action) {
        switch (action) {
            case AccessibilityNodeInfo.ACTION_CLICK:
                sendEvent(AccessibilityEvent.TYPE_VIEW_CLICKED, null);
                break;
            case AccessibilityNodeInfo.ACTION_LONG_CLICK:
                sendEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, null);
                break;
            case AccessibilityNodeInfo.ACTION_FOCUS:
                sendEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED, null);
                break;
            case AccessibilityNodeInfo.ACTION_SELECT:
                sendEvent(AccessibilityEvent.TYPE_VIEW_SELECTED, null);
                break;
            default:
                break;
        }
    }

    /**
     * Sends an accessibility event of the given type with the text, for example a button's
     * description.
     */
    public void sendEvent(int eventType, String text) {
        if (mView != null && isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
            mView.onInitializeAccessibilityEvent(event);
            if (text != null) {
                event.getText().add(text);
            }
            mManager.sendAccessibilityEvent(event);
        }
    }

    /**
     * Plays a sound effect from {@link android.view.SoundEffectConstants} through the view.
     */
    public void playSoundEffect(int soundConstant) {
        if (mView != null) {
            mView.playSoundEffect(soundConstant);
        }
    }

    /**
     * Has the text spoken by the accessibility service.
     */
    public void announce(String text) {
        if (mView != null && text != null && isEnabled()) {
            mView.announceForAccessibility(text);
        }
    }
}
