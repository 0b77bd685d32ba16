package com.velnenor.entrance.data;

import android.view.View;

import com.velnenor.entrance.sdk.data.Action;
import com.velnenor.entrance.sdk.data.ImageReference;

/**
 * Wrapper class for advertisement item.
 *
 */
public class AdvertisementItem {

    /**
     * The only construction path, create(), overwrites this with 1.91, so 1.0 is never seen by
     * callers.
     */
    private float mBannerImageAspectRatio = 1.0f;
    private ImageReference mBannerImageRef;
    private String mHeading;
    private String mBody;
    private String mButtonCaption;
    private ImageReference mLogoImageRef;
    private float mRating;
    private String mPromotedLabel;

    private View mAdView;

    private Action mAction;

    /**
     * No default constructor.
     */
    private AdvertisementItem() {
    }

    public String getHeading() {
        return mHeading;
    }

    public String getBody() {
        return mBody;
    }

    public String getButtonCaption() {
        return mButtonCaption;
    }

    /**
     * Get the Banner image URL from the item.
     *
     * @param requestedSize The requested image size.
     * @return A fully qualified image url if exist otherwise null.
     */
    public String getBannerImageUrl(int requestedSize) {
        // Null when the ad has no banner reference. Otherwise the result is whatever the reference
        // gives for the requested size.
        return mBannerImageRef != null? mBannerImageRef.getImageUrlSized(requestedSize) : null;
    }

    /**
     * Get the Logo image URL from the item.
     *
     * @param requestedSize The requested image size.
     * @return A fully qualified image url if exist otherwise null.
     */
    public String getLogoImageUrl(int requestedSize) {
        return mLogoImageRef != null? mLogoImageRef.getImageUrlSized(requestedSize) : null;
    }

    public float getBannerImageAspectRatio() {
        return mBannerImageAspectRatio;
    }

    public Action getAction() {
        return mAction;
    }

    /**
     * Factory method to create the AdvertisementItem wrapper with content
     *
     * @param heading the heading text from ad network provider
     * @param body the body text from ad network provider
     * @param buttonCaption the button caption from ad network provider
     * @param bannerImageRef the banner image reference from ad network provider
     * @param logoImageRef the logo image reference from ad network provider
     * @param rating the rating from ad network provider
     * @param action the action to be performed if the ad was clicked
     * @param adsView the ads view from ad network provider
     * @param promotedLabel the promoted label from ad network provider
     * @return an instance of AdvertisementItem
     */
    public static AdvertisementItem create(String heading, String body,
                                           String buttonCaption, ImageReference bannerImageRef, ImageReference logoImageRef,
                                           float rating, Action action, View adsView, String promotedLabel) {
        // Values are stored as given, with no null or range checks. Rating, labels and images may
        // all be null or zero.
        AdvertisementItem ad = new AdvertisementItem();
        ad.mHeading = heading;
        ad.mBody = body;
        ad.mButtonCaption = buttonCaption;
        ad.mAction = action;

        ad.mBannerImageRef = bannerImageRef;
        ad.mLogoImageRef = logoImageRef;
        ad.mRating = rating;
        // The ratio is fixed regardless of the banner supplied. At 1.91, a 382 pixel wide banner
        // is 200 pixels tall.
        ad.mBannerImageAspectRatio = 1.91f;
        ad.mAdView = adsView;
        ad.mPromotedLabel = promotedLabel;
        return ad;
    }


    public float getRating() {
        return mRating;
    }

    /**
     * Get the ads view from ads provider.
     *
     * @return the ads view from ad network provider
     */
    public View getAdsView() {
        return mAdView;
    }

    public String getPromotedLabel() {
        return mPromotedLabel;
    }
}
