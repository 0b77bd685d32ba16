package com.velnenor.entrance.operatorapps;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns manifest receivers of this app on and off at runtime.
 */
public class ReceiverUtil {

    /**
     * Enables the receiver, whatever its manifest says.
     */
    public static void enable(Context context, Class<?> receiver) {
        setState(context, receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Returns the receiver to the state its manifest entry gives it.
     */
    public static void reset(Context context, Class<?> receiver) {
        setState(context, receiver, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
    }

    private static void setState(Context context, Class<?> receiver, int state) {
        ComponentName component = new ComponentName(context, receiver);
        context.getPackageManager().setComponentEnabledSetting(component, state,
                PackageManager.DONT_KILL_APP);
    }
}
