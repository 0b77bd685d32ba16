package com.velnenor.entrance.sdk.internal.util;

import android.content.Context;

import com.velnenor.entrance.operatorapps.SimUtil;

import java.lang.reflect.Method;

/**
 * Reads device properties that the platform API does not expose.
 */
public class DeviceProperties {

    /**
     * @return the SIM configuration ids the device was set up with, or null when the device has
     *     none.
     */
    public static String getSimConfigIds(Context context) {
        String value = null;
        // SystemProperties is hidden, so it is reached through reflection, as in ClientInfo. Any
        // failure means no value.
        try {
            Class<?> systemProperties = context.getClassLoader().loadClass(
                    "android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            value = (String) get.invoke(null, SimUtil.PROP_SIM_CONFIG_ID);
        } catch (Exception ignored) {
        }
        return StringUtils.isNotBlank(value) ? value : null;
    }
}
