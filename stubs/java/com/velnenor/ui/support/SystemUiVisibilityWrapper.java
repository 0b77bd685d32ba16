/*
 * Stand-in for com.velnenor.ui.support.SystemUiVisibilityWrapper, a device-maker UI support
 * library (not available). Called members only. The platform system UI visibility flags are set on
 * the view on apply(); rounded corners and the translucent system bar background are features of
 * the maker's own system UI, which a plain device does not have, so they are reported as not
 * supported and only kept.
 */
package com.velnenor.ui.support;

import android.view.View;

public class SystemUiVisibilityWrapper {

    private final View mView;
    private int mVisibility;
    private boolean mRoundedCorners;
    private boolean mTranslucentBackground;
    private int mTranslucentBackgroundOpacity;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mVisibility = view.getSystemUiVisibility();
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public boolean supportsRoundedCorners() {
        return false;
    }

    public SystemUiVisibilityWrapper setRoundedCorners(boolean enabled) {
        mRoundedCorners = enabled;
        return this;
    }

    public SystemUiVisibilityWrapper setVisibilityFlag(int flag, boolean set) {
        if (set) {
            mVisibility |= flag;
        } else {
            mVisibility &= ~flag;
        }
        return this;
    }

    public boolean supportsTranslucentBackground() {
        return false;
    }

    public boolean supportsTranslucentBackgroundOpacity(int opacity) {
        return false;
    }

    public SystemUiVisibilityWrapper setTranslucentBackground(boolean enabled) {
        mTranslucentBackground = enabled;
        return this;
    }

    public SystemUiVisibilityWrapper setTranslucentBackgroundOpacity(int opacity) {
        mTranslucentBackgroundOpacity = opacity;
        return this;
    }

    /**
     * Sets the collected visibility flags on the view.
     */
    public void apply() {
        mView.setSystemUiVisibility(mVisibility);
    }
}
