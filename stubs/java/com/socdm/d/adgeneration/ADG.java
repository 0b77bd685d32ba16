// Stand-in for the AdGeneration SDK (com.socdm.d.adgeneration): the loader of one ad location.
// start() answers on the main thread with one plain ad made from the location id, whose images
// are the app's own launcher art, or fails like the service: NEED_CONNECTION without a data
// connection, NO_AD for a location id that is not a number. A click on a view handed to
// delegateViewManagement reaches the listener as onOpenUrl.
package com.socdm.d.adgeneration;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.socdm.d.adgeneration.nativead.ADGData;
import com.socdm.d.adgeneration.nativead.ADGImage;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;
import com.socdm.d.adgeneration.nativead.ADGTitle;

public class ADG {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Activity mActivity;
    private String mLocationId;
    private boolean mUsePartsResponse;
    private ADGListener mListener;
    private boolean mStarted;

    public ADG(Activity activity) {
        mActivity = activity;
    }

    public void setLocationId(String locationId) {
        mLocationId = locationId;
    }

    /**
     * The flag is ignored in this stub; in the AdGeneration SDK it decides whether the ad reloads
     * when the visibility of its view changes.
     */
    public void setReloadWithVisibilityChanged(boolean reload) {
    }

    public void setFillerRetry(boolean retry) {
    }

    public void setUsePartsResponse(boolean usePartsResponse) {
        mUsePartsResponse = usePartsResponse;
    }

    public void setAdListener(ADGListener listener) {
        mListener = listener;
    }

    public void start() {
        mStarted = true;
        final ADGConsts.ADGErrorCode error = check();
        final ADGNativeAd ad = error == null && mUsePartsResponse ? createAd() : null;
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                ADGListener listener = mListener;
                if (!mStarted || listener == null) {
                    return;
                }
                if (error != null) {
                    listener.onFailedToReceiveAd(error);
                } else if (ad != null) {
                    listener.onReceiveAd(ad);
                } else {
                    listener.onReceiveAd();
                }
            }
        });
    }

    private ADGConsts.ADGErrorCode check() {
        ConnectivityManager cm =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            return ADGConsts.ADGErrorCode.NEED_CONNECTION;
        }
        if (mLocationId == null || !mLocationId.matches("[0-9]+")) {
            return ADGConsts.ADGErrorCode.NO_AD;
        }
        return null;
    }

    private ADGNativeAd createAd() {
        ApplicationInfo info = mActivity.getApplicationInfo();
        int resId = info != null ? info.icon : 0;
        if (resId == 0) {
            resId = mActivity.getResources().getIdentifier("launcher", "drawable",
                    mActivity.getPackageName());
        }
        String url = resId == 0 ? null
                : "android.resource://" + mActivity.getPackageName() + "/" + resId;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (resId != 0) {
            BitmapFactory.decodeResource(mActivity.getResources(), resId, options);
        }
        ADGImage image = new ADGImage(url, Math.max(options.outWidth, 0),
                Math.max(options.outHeight, 0));
        return new ADGNativeAd(new ADGTitle("Ad " + mLocationId),
                new ADGData("A plain ad for location " + mLocationId + "."),
                new ADGData("Learn more"), image, image);
    }

    public void pause() {
        mStarted = false;
    }

    public void stop() {
        mStarted = false;
    }

    public void destroyAdView() {
        mStarted = false;
    }

    public void delegateViewManagement(View view, ADGNativeAd ad) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onOpenUrl();
                }
            }
        });
    }
}
