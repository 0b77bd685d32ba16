// Stand-in for the AdGeneration SDK (com.socdm.d.adgeneration): the parts of a native ad.
package com.socdm.d.adgeneration.nativead;

public class ADGNativeAd {

    private final ADGTitle mTitle;
    private final ADGData mDesc;
    private final ADGData mCtatext;
    private final ADGImage mMainImage;
    private final ADGImage mIconImage;

    public ADGNativeAd(ADGTitle title, ADGData desc, ADGData ctatext, ADGImage mainImage,
            ADGImage iconImage) {
        mTitle = title;
        mDesc = desc;
        mCtatext = ctatext;
        mMainImage = mainImage;
        mIconImage = iconImage;
    }

    public ADGTitle getTitle() {
        return mTitle;
    }

    public ADGData getDesc() {
        return mDesc;
    }

    public ADGData getCtatext() {
        return mCtatext;
    }

    public ADGImage getMainImage() {
        return mMainImage;
    }

    public ADGImage getIconImage() {
        return mIconImage;
    }
}
