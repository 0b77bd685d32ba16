/*
 * Tests native ad loading through MoPubHelper, which reads the provider list from a FeatureConfig
 * parsed from JSON. Placements are requested in order, and each result reaches an
 * AdsLoadedListener that records it. When one provider fails, the request moves to the next
 * provider that has a placement. The listener only hears of a failure when no provider is left to
 * try. Loads finish on the main looper, so each test idles it before checking. Setup grants
 * consent first, because no request is sent without personal-data consent.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.velnenor.entrance.ads.AdItem;
import com.velnenor.entrance.ads.AdgAdItem;
import com.velnenor.entrance.ads.AdsLoadedListener;
import com.velnenor.entrance.ads.FanAdItem;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.AdvertisementItem;
import com.velnenor.entrance.sdk.data.AdPlacement;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.settings.EntrancePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ads: native ads for ad cards through MoPubHelper and its providers (FAN, ADG stand-ins).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsLoadTest {

    /**
     * A plain activity that serves as the context for the helper and the preferences.
     */
    private Activity mActivity;

    /** Records what reached the ad card's listener. */
    private static class Recorder extends AdsLoadedListener.Adapter {
        /**
         * The last item and ad delivered; both stay null when nothing loads.
         */
        AdvertisementItem loaded;
        AdItem loadedAd;
        /**
         * Counters that let the tests tell one reported failure or click from none.
         */
        int failures;
        int clicks;

        @Override
        public void onAdLoaded(AdvertisementItem advertisementItem, AdItem adItem) {
            loaded = advertisementItem;
            loadedAd = adItem;
        }

        @Override
        public void onAdFailed(AdItem adItem) {
            failures++;
        }

        @Override
        public void onAdClicked() {
            clicks++;
        }
    }

    @Before
    public void setUp() {
        // init must come before the setters, since they write through the preferences it binds.
        // The legal text, personal-data and ads flags are all set to true so that requests are
        // allowed.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        EntrancePreferences.init(mActivity.getApplicationContext());
        EntrancePreferences.setResurfaceLegalTextCompleted();
        EntrancePreferences.setUsePersonalData(mActivity.getApplicationContext(), true);
        EntrancePreferences.setIsAdsAllowed(true);
    }

    /**
     * Builds a helper from a JSON config string, for example {"ad_providers": ["FAN"]}, parsed by
     * Gson.
     */
    private MoPubHelper helper(String providersJson) {
        MoPubHelper helper = new MoPubHelper(mActivity);
        helper.initAdsConfigData(new Gson().fromJson(providersJson, FeatureConfig.class));
        return helper;
    }

    private static AdPlacement placement(String provider, String id) {
        AdPlacement placement = new AdPlacement();
        placement.provider = provider;
        placement.id = id;
        return placement;
    }

    @Test
    public void adCardGetsNativeAdAndItsClicks() {
        MoPubHelper helper = helper("{\"ad_providers\": [\"FAN\"]}");
        assertTrue(helper.isAdsActivated());
        Recorder recorder = new Recorder();

        helper.requestNativeAd(Arrays.asList(placement("FAN", "1234_5678")), recorder);
        // Ad results are delivered through the main looper, so idling runs them before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(recorder.loaded);
        assertEquals("Ad 1234_5678", recorder.loaded.getHeading());
        assertTrue(recorder.loadedAd instanceof FanAdItem);
        // The item reports its provider as "AN" even though its placement was requested under
        // "FAN".
        assertEquals("AN", recorder.loadedAd.getProvider());

        View adView = recorder.loaded.getAdsView();
        // The view must be registered with the helper before a click on it reaches onAdClicked.
        helper.registerNativeAd(recorder.loadedAd, adView);
        adView.performClick();
        assertEquals(1, recorder.clicks);
        assertEquals(0, recorder.failures);
    }

    /**
     * The first placement fails, and because ADG is listed next and has a placement, the request
     * moves on instead of reporting the failure; the ADG ad "42" is the one delivered.
     */
    @Test
    public void failedProviderHandsOverToNextProvider() {
        MoPubHelper helper = helper("{\"ad_providers\": [\"FAN\", \"ADG\"]}");
        Recorder recorder = new Recorder();
        List<AdPlacement> placements = new ArrayList<AdPlacement>();
        placements.add(placement("FAN", "not-a-placement"));
        placements.add(placement("ADG", "42"));

        helper.requestNativeAd(placements, recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, recorder.failures);
        assertTrue(recorder.loadedAd instanceof AdgAdItem);
        assertEquals("Ad 42", recorder.loaded.getHeading());
    }

    @Test
    public void lastProviderFailureReachesListener() {
        MoPubHelper helper = helper("{\"ad_providers\": [\"FAN\"]}");
        Recorder recorder = new Recorder();

        helper.requestNativeAd(Arrays.asList(placement("FAN", "not-a-placement")), recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recorder.failures);
        assertNull(recorder.loaded);
    }

    /**
     * ADG is listed but has no placement here, so there is nowhere to move on to and the FAN
     * failure is reported once.
     */
    @Test
    public void failureReachesListenerWhenNoNextProviderHasAPlacement() {
        MoPubHelper helper = helper("{\"ad_providers\": [\"FAN\", \"ADG\"]}");
        Recorder recorder = new Recorder();

        helper.requestNativeAd(Arrays.asList(placement("FAN", "not-a-placement")), recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, recorder.failures);
        assertNull(recorder.loaded);
    }

    @Test
    public void servedPostTrailerAdGoesBeforeEveryTrailerAtFrequencyOne() {
        // Without a post_trailer_ad entry, no trailer is preceded by an ad.
        assertFalse(helper("{\"ad_providers\": [\"FAN\"]}").shouldNextTrailerShowAd());

        MoPubHelper helper = helper("{\"ad_providers\": [\"FAN\"], \"post_trailer_ad\": "
                + "{\"enabled\": true, \"fb_ad_unit\": \"1000_2002\", \"freq\": 1}}");

        // With freq 1 every trailer gets an ad, so two calls in a row both answer true.
        assertTrue(helper.shouldNextTrailerShowAd());
        assertTrue(helper.shouldNextTrailerShowAd());
    }

    /**
     * With personal-data consent turned off, the request neither loads nor reports a failure; the
     * listener stays untouched.
     */
    @Test
    public void noRequestWithoutPersonalData() {
        EntrancePreferences.setUsePersonalData(mActivity.getApplicationContext(), false);
        MoPubHelper helper = helper("{\"ad_providers\": [\"FAN\"]}");
        Recorder recorder = new Recorder();

        helper.requestNativeAd(Arrays.asList(placement("FAN", "1234_5678")), recorder);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(recorder.loaded);
        assertEquals(0, recorder.failures);
    }
}
