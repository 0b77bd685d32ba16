// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a full-screen ad. A load
// answers on the main thread (see AdLoader for when it fails); show() reports the ad displayed,
// seen and then dismissed, since this stand-in draws no screen of its own.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    private final Context mContext;
    private final String mPlacementId;
    private AbstractAdListener mListener;
    private boolean mLoaded;
    private boolean mDestroyed;

    public InterstitialAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public void setAdListener(AbstractAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        final AdError error = AdLoader.check(mContext, mPlacementId);
        AdLoader.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (error != null) {
                    mListener.onError(InterstitialAd.this, error);
                } else {
                    mLoaded = true;
                    mListener.onAdLoaded(InterstitialAd.this);
                }
            }
        });
    }

    public boolean show() {
        if (!mLoaded || mDestroyed) {
            return false;
        }
        mLoaded = false;
        final AbstractAdListener listener = mListener;
        AdLoader.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialDisplayed(InterstitialAd.this);
                    listener.onLoggingImpression(InterstitialAd.this);
                    listener.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        mDestroyed = true;
        mLoaded = false;
    }
}
