// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the view showing a native
// ad's cover, here the app's own art.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public void setNativeAd(NativeAd nativeAd) {
        removeAllViews();
        ImageView cover = new ImageView(getContext());
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (nativeAd.mArtResId != 0) {
            cover.setImageResource(nativeAd.mArtResId);
        }
        addView(cover, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
