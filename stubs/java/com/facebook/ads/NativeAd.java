// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): a native ad. A load answers
// on the main thread with one plain ad made from the placement id (see AdLoader for when it
// fails); its icon and cover are the app's own launcher art. A click on the registered view and
// its first showing reach the listener.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.EnumSet;

public class NativeAd implements Ad {

    public enum MediaCacheFlag {
        NONE
    }

    /** The network that served the ad. */
    public enum AdNetwork {
        AN
    }

    /** An image of the ad. */
    public static class Image {
        private final String mUrl;
        private final int mWidth;
        private final int mHeight;

        Image(String url, int width, int height) {
            mUrl = url;
            mWidth = width;
            mHeight = height;
        }

        public String getUrl() {
            return mUrl;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    /** The star rating of the advertised app. */
    public static class Rating {
        private final double mValue;

        Rating(double value) {
            mValue = value;
        }

        public double getValue() {
            return mValue;
        }
    }

    private final Context mContext;
    private final String mPlacementId;
    private AbstractAdListener mListener;
    private boolean mLoaded;
    private boolean mDestroyed;
    private Image mIcon;
    private Image mCover;
    int mArtResId;
    private View mRegisteredView;

    public NativeAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public void setAdListener(AbstractAdListener listener) {
        mListener = listener;
    }

    public void loadAd(EnumSet<MediaCacheFlag> cacheFlags) {
        final AdError error = AdLoader.check(mContext, mPlacementId);
        if (error == null) {
            mArtResId = AdLoader.artResId(mContext);
            String url = AdLoader.artUrl(mContext, mArtResId);
            int[] size = AdLoader.artSize(mContext, mArtResId);
            mIcon = new Image(url, size[0], size[1]);
            mCover = new Image(url, size[0], size[1]);
        }
        AdLoader.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed || mListener == null) {
                    return;
                }
                if (error != null) {
                    mListener.onError(NativeAd.this, error);
                } else {
                    mLoaded = true;
                    mListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getId() {
        return mPlacementId;
    }

    public String getAdTitle() {
        return mLoaded ? "Ad " + mPlacementId : null;
    }

    public String getAdBody() {
        return mLoaded ? "A plain ad for placement " + mPlacementId + "." : null;
    }

    public String getAdCallToAction() {
        return mLoaded ? "Learn more" : null;
    }

    public Image getAdIcon() {
        return mLoaded ? mIcon : null;
    }

    public Image getAdCoverImage() {
        return mLoaded ? mCover : null;
    }

    public Image getAdChoicesIcon() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public AdNetwork getAdNetwork() {
        return AdNetwork.AN;
    }

    /**
     * A click on the view is reported as an ad click, and the view's first showing as an
     * impression.
     */
    public void registerViewForInteraction(View view) {
        unregisterView();
        mRegisteredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAdClicked(NativeAd.this);
                }
            }
        });
        view.post(new Runnable() {
            @Override
            public void run() {
                if (mRegisteredView != null && mListener != null) {
                    mListener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (mRegisteredView != null) {
            mRegisteredView.setOnClickListener(null);
            mRegisteredView = null;
        }
    }

    public void destroy() {
        mDestroyed = true;
        mLoaded = false;
    }
}
