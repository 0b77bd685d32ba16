package com.velnenor.entrance.ads;

import android.app.Activity;
import android.view.View;

import com.velnenor.entrance.data.AdvertisementItem;
import com.velnenor.entrance.sdk.data.AdPlacement;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for In Feed ads via the MoPub Ads SDK.
 */
public class MoPubHelper {

    private static final String TAG = "#ADS# ";

    private static final boolean DEBUG = false;

    private static int sPostTrailerAdsSkipped = MoPubHelper.POST_TRAILER_NOT_SHOWN;
    private static final int POST_TRAILER_NOT_SHOWN = -1;
    private static final long AD_LOAD_LISTENER_TIMEOUT_MILLIS = 15 * 1000; // 15 sec

    private final Activity mActivityContext;

    private boolean mIsAdsActivated = false;
    private FeatureConfig.PostTrailerAdConfig mPostTrailerAdConfig = new FeatureConfig.PostTrailerAdConfig();

    private List<AdHandler> mActiveProviders = new ArrayList<>(2);

    public MoPubHelper(Activity context) {
        this.mActivityContext = context;
        checkAndSetAllowed();
    }

    public void destroy() {
        //No Operation
    }

    /**
     * Ads become active only when personal data use is allowed, the device is online and the ads
     * feature is on. With Wi-Fi only set, a Wi-Fi connection is needed as well. The flag is reset
     * to false first, so an earlier true never survives a failed check.
     */
    public boolean checkAndSetAllowed() {
        boolean usePersonalData = EntrancePreferences.usePersonalData();
        boolean isOnline = EntranceUtils.isOnline(mActivityContext);
        boolean adsFeatureToggled = EntrancePreferences.isAdsAllowed();
        boolean wifiOnly = EntrancePreferences.isWifiOnly();

        mIsAdsActivated = false;
        if (usePersonalData && isOnline && adsFeatureToggled) {
            mIsAdsActivated = true;

            if (wifiOnly && !EntranceUtils.isWifiConnected(mActivityContext)) {
                mIsAdsActivated = false;
            }
        }

        return mIsAdsActivated;
    }

    public boolean isAdsActivated() {
        return mIsAdsActivated;
    }

    public void initAdsConfigData(FeatureConfig featureConfig) {

        initAdProviders(featureConfig);

        mPostTrailerAdConfig = featureConfig.getPostTrailerAdConfig();
        // Only the FAN provider shows interstitials; it decides on the post-trailer ad from this.
        for (AdHandler provider : mActiveProviders) {
            if (provider instanceof FanHandler) {
                ((FanHandler) provider).initAdsConfigData(mPostTrailerAdConfig);
            }
        }
    }

    /**
     * The configured list replaces the current providers only when it holds at least one entry.
     * Null and unknown names are skipped. If nothing is recognized, a single FanHandler is added,
     * so the list is never empty after this call.
     */
    private void initAdProviders(FeatureConfig featureConfig) {

        List<String> adProviderList = featureConfig.getAdProviders();
        if (adProviderList != null && adProviderList.size() > 0) {
            //Clear active providers
            mActiveProviders.clear();

            //Add active providers
            for (String provider : adProviderList) {

                if (provider != null) {

                    if ("FAN".equals(provider)) {
                        mActiveProviders.add(new FanHandler(mActivityContext));
                    } else if ("ADG".equals(provider)) {
                        mActiveProviders.add(new AdGenHandler(mActivityContext));
                    }
                }
            }
        }

        if (mActiveProviders.isEmpty()) {
            // If no providers, add a default provider
            mActiveProviders.add(new FanHandler(mActivityContext));
        }
    }

    public void requestNativeAd(final List<AdPlacement> placements, final AdsLoadedListener listener) {

        // Returns without calling the listener, so callers get no failure callback in these cases.
        if (!mIsAdsActivated || placements == null || placements.isEmpty() || mActiveProviders.isEmpty()) {
            return;
        }

        requestNativeAd(placements, listener, mActiveProviders.iterator());
    }

    /**
     * Walks the shared iterator until one provider starts a load. The request goes to the first
     * placement whose provider name matches that provider. If no remaining provider matches any
     * placement, nothing is requested and the listener is never called; false is returned then.
     */
    private static boolean requestNativeAd(final List<AdPlacement> placements, final AdsLoadedListener listener, Iterator<AdHandler> adProviders) {

        boolean loadingStarted = false;
        while (!loadingStarted && adProviders.hasNext()) {
            AdHandler currentProvider = adProviders.next();
            if (currentProvider != null) {
                for (AdPlacement placement : placements) {
                    if (currentProvider.getName().equals(placement.provider)) {
                        ForwardAdsLoadedListener forwardListener =
                                new ForwardAdsLoadedListener(adProviders, listener, placements);
                        currentProvider.requestNativeAd(placement.id,
                                forwardListener);
                        loadingStarted = true;
                        break;
                    }
                }
            }
        }
        return loadingStarted;
    }

    /**
     * The helper keeps no reference to the advertisement items it has handed out, so there is
     * nothing to clear here; the native ad behind an item is destroyed through destroyNativeAd.
     */
    public void clearAdvertisementItem(AdvertisementItem advertisementItem) {
        //No Operation
    }

    public void registerNativeAd(AdItem adItem, View view) {
        adItem.registerViewForInteraction(view);
    }

    public void destroyNativeAd(AdItem adItem) {
        adItem.destroy();
    }

    public boolean shouldNextTrailerShowAd() {
        boolean shouldShowAd = false;

        // Only the first FanHandler is asked. With no FanHandler this returns false.
        for (AdHandler provider : mActiveProviders) {
            if (provider instanceof FanHandler) {
                //Only FAN provider has interstitial ads
                shouldShowAd = ((FanHandler) provider).shouldNextTrailerShowAd();
                break;
            }
        }

        return shouldShowAd;
    }

    public void requestInterstitialAd(final String adUnitId, final AdsLoadedListener listener) {

        // Every FanHandler in the list gets the request. A config that names "FAN" twice therefore
        // sends two requests.
        for (AdHandler provider : mActiveProviders) {
            if (provider instanceof FanHandler) {
                FanHandler fanHandler = (FanHandler) provider;
                fanHandler.requestInterstitialAd(adUnitId, listener);
            }
        }

    }

    //Class forwarding the loaded ads callbacks from all the added providers to the final listener
    private static class ForwardAdsLoadedListener extends AdsLoadedListener.Adapter {

        private final Iterator<AdHandler> mAdProviders; // iterator of ad providers
        private final AdsLoadedListener mTargetListener;
        private final List<AdPlacement> mPlacements;

        public ForwardAdsLoadedListener(Iterator<AdHandler> adProviders, AdsLoadedListener listener,
                                        List<AdPlacement> placements) {
            this.mAdProviders = adProviders;
            this.mTargetListener = listener;
            this.mPlacements = placements;
        }

        @Override
        public boolean isReadyForAd() {
            // If the target is not ready, it no longer matters if we want new ad or not.
            // If the target has an old ad to get updated, it will be notified by the last available ad provider.

            return mTargetListener.isReadyForAd();
        }

        @Override
        public void onAdLoaded(AdvertisementItem ad, AdItem adItem) {
            // A null ad is reported as a failure to the target, but no further provider is tried.
            // The item is destroyed after the listener has been told.
            if (ad != null) {
                // If one ad loaded successfully, then immediately forward this to the listener
                mTargetListener.onAdLoaded(ad, adItem);
            } else {
                // Failed to send out request
                mTargetListener.onAdFailed(adItem);

                //Destroy adItem
                adItem.destroy();
            }

        }

        @Override
        public void onAdFailed(AdItem adItem) {
            // The failure reaches the target once no remaining provider starts a load. Earlier
            // failures just move on to the next provider.
            if (mAdProviders.hasNext()) {
                // There are more ad network providers to try then try to initiate next request
                if (!MoPubHelper.requestNativeAd(mPlacements, mTargetListener, mAdProviders)) {
                    mTargetListener.onAdFailed(adItem);
                }
            } else {
                // If no more providers to load from then forward the failure to the listener
                mTargetListener.onAdFailed(adItem);
            }
        }

        @Override
        public void onAdClicked() {
            mTargetListener.onAdClicked();
        }

        @Override
        public void onInterstitialDismissed() {
            mTargetListener.onInterstitialDismissed();
        }

        @Override
        public void onInterstitialDisplayed() {
            mTargetListener.onInterstitialDisplayed();
        }
    }

}
