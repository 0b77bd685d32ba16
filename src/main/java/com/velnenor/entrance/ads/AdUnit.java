/*
 * Keeps a pool of MoPub native ads for one ad unit id and hands them out in rotation. initiate()
 * must run before loadAds(), which otherwise does nothing; loadAds() destroys the stored ads and
 * sends one request per slot. Each load or failure callback counts toward the slot total, and each
 * accepted ad is stored with a newly built view. A caller who asks while no ad is ready gets a
 * loading placeholder and is queued. The next accepted ad goes to the oldest queued caller, and a
 * watchdog on the main looper times out callers who wait too long.
 */
package com.velnenor.entrance.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeResponse;
import com.mopub.nativeads.ViewBinder;
import com.velnenor.entrance.R;
import com.velnenor.entrance.logging.GaTrackingUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AdUnit {
    private static final boolean DEBUG = false;
    private static final String TAG = "#ADS# ";

    private final Context mContext;
    private final String mId;
    private int mSize;

    private MoPubNative mMoPubNative;
    /**
     * Counts load and fail callbacks since the last loadAds(), including rejected ads, so it
     * reaches mSize even when requests fail.
     */
    private int mNumAdsLoaded = 0;
    private ArrayList<Pair<NativeResponse, View>> mStoredAds = new ArrayList<Pair<NativeResponse, View>>();
    private Object mNextAdIndexLock = new Object();
    /**
     * Position of the next ad to hand out; wraps to 0 once it reaches the number of stored ads.
     */
    private int mNextAdIndex;
    /**
     * Callers waiting for an ad, served first-in first-out by onNativeLoad.
     */
    private ArrayList<AdsLoadedListener> mAdsLoadedListeners = new ArrayList<AdsLoadedListener>(10);
    /**
     * Watchdogs are posted to the main looper, so timeouts are delivered on the UI thread.
     */
    private Handler mWatchDogHandler = new Handler(Looper.getMainLooper());
    private HashMap<AdsLoadedListener, ListenerWatchDog> mListenerWatchDogs = new HashMap<AdsLoadedListener, ListenerWatchDog>();

    public AdUnit(Activity context, String id, int size) {
        mContext = context;
        mSize = size;
        mId = id;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public String getId() {
        return mId;
    }

    public void initiate() {
        mStoredAds.ensureCapacity(mSize);
        MoPubAdListener adLoadedListener = new MoPubAdListener();
        mMoPubNative = new MoPubNative(mContext, mId, adLoadedListener);
    }

    public void loadAds() {
        if (mMoPubNative != null) {
            synchronized (mNextAdIndexLock) {
                mNextAdIndex = 0;
            }
            mNumAdsLoaded = 0;
            // Previously stored ads are destroyed and dropped so a reload starts from an empty list and index 0.
            for (Pair<NativeResponse, View> adInfo : mStoredAds) {
                if (adInfo.first != null) {
                    adInfo.first.destroy();
                }
            }
            mStoredAds.clear();

            // One request per slot; each answer arrives in MoPubAdListener and increments
            // mNumAdsLoaded.
            for (int i=0; i < mSize; i++) {
                mMoPubNative.makeRequest();
            }
        }
    }

    public int getAdCount() {
        return mStoredAds.size();
    }

    public AdItem getNextAd(AdsLoadedListener listener, long timeout) {
        AdItem nextAd;

        // Waits instead of wrapping when every stored ad has been handed out but requests are
        // still outstanding. Example: mSize 3, two ads stored and both shown, index 2, two
        // callbacks counted: the listener is queued, and when the third ad arrives it is stored at
        // index 2 and passed to that listener.
        if (!mStoredAds.isEmpty() && !(isAllAdsShown() && isMoreAdsLoading())) {
            nextAd = getNextAd();
        } else {
            if (listener != null) {
                addAdsLoadedListener(listener, timeout);
            }

            // A null listener still gets the placeholder but will not be notified later.
            nextAd = AdItem.ADITEM_LOADING;
        }

        return nextAd;
    }

    /**
     * This method should always be used by UI thread
     */
    private AdItem getNextAd() {
        int nextIndex;

        synchronized (mNextAdIndexLock) {
            // Wraps the rotation: with 3 stored ads and index 3, the index resets to 0, ad 0 is
            // returned and the index becomes 1.
            if (isAllAdsShown()) mNextAdIndex = 0;

            nextIndex = mNextAdIndex;
            mNextAdIndex++;
        }

        Pair<NativeResponse, View> adPairData = mStoredAds.get(nextIndex);

        // Returns null for a pair without a response.
        return adPairData.first != null ? new AdItem(adPairData.first, adPairData.second) : null;
    }

    private boolean isMoreAdsLoading() {
        // True while fewer callbacks than requests have arrived; for example, size 3 with 2
        // callbacks means one is still pending.
        return mSize > mNumAdsLoaded;
    }

    private boolean isAllAdsShown() {
        synchronized (mNextAdIndexLock) {
            return (mNextAdIndex >= mStoredAds.size());
        }
    }

    private void addAdsLoadedListener(AdsLoadedListener listener, long timeout) {
        ListenerWatchDog watchDog = new ListenerWatchDog(listener);
        // Keyed by listener so onNativeLoad can find and cancel the matching watchdog.
        mListenerWatchDogs.put(listener, watchDog);

        mWatchDogHandler.postDelayed(watchDog, timeout);
        mAdsLoadedListeners.add(listener);
    }

    private boolean isAdDataOk(NativeResponse nativeAd) {
        // Ads without a title or main image are rejected; this check also guarantees a non-null
        // title for isAdDuplicate.
        return (nativeAd.getTitle()!= null &&
                nativeAd.getMainImageUrl() != null);
    }

    public void destroy() {
        GaTrackingUtil.logAdEvents();

        if (mMoPubNative != null) {
            mMoPubNative.destroy();
        }

        // Cancels pending timeouts so no listener is called after destroy.
        for (ListenerWatchDog watchDog : mListenerWatchDogs.values()) {
            mWatchDogHandler.removeCallbacks(watchDog);
        }

        mListenerWatchDogs.clear();
        mAdsLoadedListeners.clear();
    }

    private class MoPubAdListener implements MoPubNative.MoPubNativeNetworkListener {
        // ViewBinder for the ad view
        ViewBinder mViewBinder = new ViewBinder.Builder(R.layout.ads_main_view_item).build();
        private final AdapterHelper mAdapterHelper;

        public MoPubAdListener() {
            mAdapterHelper = new AdapterHelper(mContext, 0 /* Offset */, 10 /* Repeat */);
        }

        @Override
        public void onNativeLoad(NativeResponse nativeResponse) {
            // Counted before filtering, so rejected and duplicate ads still use up a slot.
            mNumAdsLoaded++;

            // isAdDataOk runs first because isAdDuplicate trims the title without a null check.
            if (nativeResponse != null && isAdDataOk(nativeResponse) && !isAdDuplicate(nativeResponse)) {
                // Formulate View
                View view = mAdapterHelper.getAdView(null /* use new view every time*/, null /*Ad has not been placed in container yet*/, nativeResponse, mViewBinder, null);
                mStoredAds.add(new Pair<NativeResponse, View>(nativeResponse, view));

                if (!mAdsLoadedListeners.isEmpty()) {
                    // Trigger a Listener
                    AdsLoadedListener listener = mAdsLoadedListeners.remove(0);
                    mWatchDogHandler.removeCallbacks(mListenerWatchDogs.remove(listener));

                    listener.onAdLoaded(getNextAd());
                }
            } else if (nativeResponse != null) {
                // Ad not to be used, call destroy
                nativeResponse.destroy();
            }
        }

        @Override
        public void onNativeFail(NativeErrorCode nativeErrorCode) {
            // Failures count toward mSize so callers stop waiting once all requests have answered.
            mNumAdsLoaded++;
        }

        private boolean isAdDuplicate(NativeResponse nativeAd) {
            String newTitle = nativeAd.getTitle().trim();

            // Check a part of the title for duplicates
            int compareLength = (int) (newTitle.length() * 0.8); // 80% of the string length, excluding the first 20%
            // Titles of 10 characters or fewer are compared whole; longer ones by their last 80%,
            // so a 20-character title compares its last 16 characters.
            String compareString = newTitle.length() <= 10 ? newTitle : newTitle.substring(newTitle.length()-compareLength);

            for (Pair<NativeResponse, View> adInfo : mStoredAds) {
                if (adInfo.first != null) {
                    NativeResponse ad = adInfo.first;
                    // A match means a stored ad's trimmed title ends with that tail.
                    if (ad.getTitle().trim().endsWith(compareString)) {
                        return true;
                    }
                }
            }

            return false;
        }

    }

    private class ListenerWatchDog implements Runnable {
        /**
         * Weak reference: if the listener is gone when the timeout fires, nothing happens.
         */
        WeakReference<AdsLoadedListener> mListener;

        public ListenerWatchDog(AdsLoadedListener listener) {
            mListener = new WeakReference<AdsLoadedListener>(listener);
        }

        @Override
        public void run() {
            AdsLoadedListener listener = mListener.get();

            if (listener != null) {
                // Removes the listener from the queue so a later ad is not also delivered to it.
                mAdsLoadedListeners.remove(listener);
                mListenerWatchDogs.remove(listener);

                listener.onAdLoadTimedOut();
            }
        }
    }

}
