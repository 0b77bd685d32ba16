package com.velnenor.entrance.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers for the state of the device's network connection.
 */
public final class ConnectivityUtils {

    private ConnectivityUtils() {
    }

    /**
     * @return true if the device has a network connection that can carry data (of any kind)
     */
    public static boolean hasDataConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
