package com.velnenor.entrance.settings;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/**
 * A {@link android.preference.SwitchPreference} that will allow the receiver to intercept the
 * click event and instead call performClick manually to trigger the original onClick behaviour.
 */
public class InterceptableSwitchPreference extends SwitchPreference {

    /**
     * Interceptor to call when a click event occurs on this switch. Receives a reference to itself
     * as parameter.
     */
    public interface SwitchInterceptor {
        /**
         * Called when a click event occurs on the intercepted switch. Also provides a reference to
         * itself for convenience.
         * @param preference the switch
         */
        void onIntercept(InterceptableSwitchPreference preference);
    }

    /**
     * Null means clicks behave as in a plain SwitchPreference.
     */
    private SwitchInterceptor mInterceptor;

    public InterceptableSwitchPreference(Context context, AttributeSet attrs,
                                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InterceptableSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableSwitchPreference(Context context) {
        super(context);
    }

    /**
     * Sets the switch interceptor that should handle interception of the user clicking this switch.
     * @param interceptor the interceptor
     */
    public void setInterceptor(SwitchInterceptor interceptor) {
        // Passing null restores the default click behaviour.
        mInterceptor = interceptor;
    }

    /**
     * Calling this method is equivalent to calling the parent's onClick(), bypassing the
     * interceptor. Needed to be able to use from potential implementations of the
     * SwitchInterceptor previously set with setInterceptor().
     */
    public void performClick() {
        // This goes straight to the parent, so an interceptor can call it without being
        // intercepted again. The parent click toggles the checked state.
        super.onClick();
    }

    /**
     * Called when this preference is clicked. If there is an interceptor provided, the call is
     * redirected to it and its implementation of SwitchInterceptor.onIntercept. Otherwise the
     * parent implementation is called as usual.
     */
    @Override
    protected void onClick() {
        // With an interceptor set, the switch changes state only if the interceptor calls
        // performClick().
        if (mInterceptor != null) {
            mInterceptor.onIntercept(this);
        } else {
            super.onClick();
        }
    }
}
