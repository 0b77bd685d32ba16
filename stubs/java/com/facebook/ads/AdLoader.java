// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): how this stand-in answers a
// load. A load needs a data connection and a placement id of the service's form
// "<app id>_<placement number>"; otherwise it fails like the service does. The ad's images are the
// app's own launcher art.
package com.facebook.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

final class AdLoader {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private AdLoader() {
    }

    static void post(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    /**
     * @return the error the load ends with, or null when it gives an ad
     */
    static AdError check(Context context, String placementId) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            return new AdError(AdError.NETWORK_ERROR_CODE, "Network Error");
        }
        if (placementId == null || !placementId.matches("[0-9]+_[0-9]+")) {
            return new AdError(AdError.NO_FILL_ERROR_CODE, "No fill");
        }
        return null;
    }

    /**
     * The app's icon, or its "launcher" drawable when the manifest names no icon; 0 when it has
     * neither.
     */
    static int artResId(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        int resId = info != null ? info.icon : 0;
        return resId != 0 ? resId : context.getResources().getIdentifier("launcher", "drawable",
                context.getPackageName());
    }

    static String artUrl(Context context, int resId) {
        return resId == 0 ? null
                : "android.resource://" + context.getPackageName() + "/" + resId;
    }

    static int[] artSize(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (resId != 0) {
            BitmapFactory.decodeResource(context.getResources(), resId, options);
        }
        return new int[] {Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }
}
