// Stand-in for the MoPub native ads SDK (com.mopub.nativeads): requests native ads of one ad
// unit. Each request answers on the main thread with one plain ad made from the ad unit id, whose
// main image is the app's own launcher art, or fails like the service: CONNECTION_ERROR without a
// data connection, NETWORK_NO_FILL for an ad unit id that is not 32 hex digits.
package com.mopub.nativeads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeResponse nativeResponse);

        void onNativeFail(NativeErrorCode errorCode);
    }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Context mContext;
    private final String mAdUnitId;
    private MoPubNativeNetworkListener mListener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        mContext = context;
        mAdUnitId = adUnitId;
        mListener = listener;
    }

    public void makeRequest() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        final NativeErrorCode error = network == null || !network.isConnected()
                ? NativeErrorCode.CONNECTION_ERROR
                : mAdUnitId == null || !mAdUnitId.matches("[0-9a-fA-F]{32}")
                        ? NativeErrorCode.NETWORK_NO_FILL : null;
        ApplicationInfo info = mContext.getApplicationInfo();
        int resId = info != null ? info.icon : 0;
        if (resId == 0) {
            resId = mContext.getResources().getIdentifier("launcher", "drawable",
                    mContext.getPackageName());
        }
        final String imageUrl = resId == 0 ? null
                : "android.resource://" + mContext.getPackageName() + "/" + resId;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                MoPubNativeNetworkListener listener = mListener;
                if (listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onNativeFail(error);
                } else {
                    listener.onNativeLoad(new NativeResponse("Ad " + mAdUnitId, imageUrl));
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
