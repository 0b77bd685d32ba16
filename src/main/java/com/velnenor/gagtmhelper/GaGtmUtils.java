/*
 * Wraps the Tag Manager data layer in a process-wide singleton that turns GA events, screen views
 * and exception descriptions into data-layer maps. init stores the data layer at once and starts a
 * background thread that loads the container with retries, keeps the holder only on success and
 * tells the listener. push reads the data layer under the instance lock, so pushes before init are
 * logged and dropped, while pushes after it go to the data layer even while the container is still
 * loading.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

/**
 * Sends GA events and screen views through the Tag Manager data layer.
 */
public final class GaGtmUtils {

    /**
     * Every pushed map carries an EVENT_KEY entry naming one of the three event kinds; the KEY_
     * constants name its other entries.
     */
    static final String EVENT_KEY = "event";
    static final String EVENT_GA_EVENT = "gaEvent";
    static final String EVENT_OPEN_SCREEN = "openScreen";
    static final String EVENT_EXCEPTION = "exception";
    static final String KEY_CATEGORY = "eventCategory";
    static final String KEY_ACTION = "eventAction";
    static final String KEY_LABEL = "eventLabel";
    static final String KEY_VALUE = "eventValue";
    static final String KEY_SCREEN_NAME = "screenName";
    static final String KEY_EXCEPTION_DESCRIPTION = "exceptionDescription";

    /**
     * Told once whether the container could be loaded.
     */
    public interface OnContainerLoadedListener {
        void onContainerLoaded(boolean ok);
    }

    private static final GaGtmUtils sInstance = new GaGtmUtils();

    private DataLayer mDataLayer;
    private ContainerHolder mContainerHolder;

    private GaGtmUtils() {
    }

    public static GaGtmUtils getInstance() {
        return sInstance;
    }

    /**
     * Loads the container in the background, trying up to loadAttempts times with
     * retryDelaySeconds between the tries, then tells the listener the result. Events may be
     * pushed at once; the data layer keeps them.
     *
     * @param defaultContainerResId raw resource of the container bundled with the app
     */
    public synchronized void init(Context context, final String containerId,
            final int defaultContainerResId, final int loadAttempts, final int retryDelaySeconds,
            final OnContainerLoadedListener listener) {
        final TagManager tagManager = TagManager.getInstance(context);
        // Set before the loader thread starts, so pushes work as soon as init returns.
        mDataLayer = tagManager.getDataLayer();
        new Thread("GaGtmContainerLoader") {
            @Override
            public void run() {
                ContainerHolder holder = null;
                for (int attempt = 0; attempt < loadAttempts; attempt++) {
                    // No wait before the first try; with loadAttempts 3 and retryDelaySeconds 5,
                    // each failed try is followed by a 5 second sleep, two sleeps in all.
                    if (attempt > 0) {
                        try {
                            // The long multiplier keeps the millisecond product from overflowing
                            // int for large delays.
                            Thread.sleep(retryDelaySeconds * 1000L);
                        } catch (InterruptedException e) {
                            // An interrupt stops retrying; the last finished try decides the
                            // reported result.
                            break;
                        }
                    }
                    holder = tagManager.loadContainerPreferNonDefault(containerId,
                            defaultContainerResId);
                    if (holder.isSuccess()) {
                        break;
                    }
                }
                // holder stays null when loadAttempts is zero or less, which counts as a failure.
                boolean ok = holder != null && holder.isSuccess();
                // Same lock as init and push, since this thread writes the field they share.
                synchronized (GaGtmUtils.this) {
                    mContainerHolder = ok ? holder : null;
                }
                GaGtmLog.d("Container " + containerId + (ok ? " loaded" : " not loaded"));
                if (listener != null) {
                    // Called on the loader thread, not on the thread that called init.
                    listener.onContainerLoaded(ok);
                }
            }
        }.start();
    }

    public void pushEvent(String category, String action, String label, long value) {
        push(DataLayer.mapOf(EVENT_KEY, EVENT_GA_EVENT, KEY_CATEGORY, category,
                KEY_ACTION, action, KEY_LABEL, label, KEY_VALUE, value));
    }

    public void pushAppView(String screenName) {
        push(DataLayer.mapOf(EVENT_KEY, EVENT_OPEN_SCREEN, KEY_SCREEN_NAME, screenName));
    }

    void pushException(String description) {
        push(DataLayer.mapOf(EVENT_KEY, EVENT_EXCEPTION, KEY_EXCEPTION_DESCRIPTION, description));
    }

    private void push(java.util.Map<String, Object> event) {
        DataLayer dataLayer;
        synchronized (this) {
            dataLayer = mDataLayer;
        }
        // Null only before init has run.
        if (dataLayer == null) {
            GaGtmLog.w("Not initialised, dropped " + event);
            return;
        }
        dataLayer.push(event);
    }
}
