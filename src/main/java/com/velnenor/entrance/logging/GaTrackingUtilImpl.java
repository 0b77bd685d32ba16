/*
 * Thin layer over the GaGtmUtils helper. setup sets helper and TagManager verbose logging from
 * DEBUG, enables exception parsing and initializes the helper with a container id and a bundled
 * container resource. sendEvent and trackScreenView push to the helper. All three methods are
 * synchronized on the class, so sends never overlap with setup.
 */
package com.velnenor.entrance.logging;

import android.app.ActivityManager;
import android.content.Context;

import com.google.android.gms.tagmanager.TagManager;
import com.velnenor.entrance.R;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmUtils;

public class GaTrackingUtilImpl {

    protected static final boolean DEBUG = false;

    static synchronized void setup(Context context) {
        boolean debugValue = DEBUG;
        GaGtmLog.enable(debugValue);
        TagManager.getInstance(context).setVerboseLoggingEnabled(debugValue);
        GaGtmExceptionParser.enableExceptionParsing(context);
        GaGtmUtils.getInstance().init(context,
                              "GTM-XXXXXXX",
                              R.raw.gtm_container_empty,
                              1,
                              2,
                              // No need for async callback
                              new GaGtmUtils.OnContainerLoadedListener() {
                                  @Override
                                  public void onContainerLoaded(boolean ok) {
                                  }
                              });
    }

    static synchronized void sendEvent(String category, String action, String label, long value) {
        // Events are dropped while the monkey test tool drives the UI, so automated runs don't
        // skew the statistics.
        if (!ActivityManager.isUserAMonkey()) {
            GaGtmUtils.getInstance().pushEvent(category, action, label, value);
        }
    }

    static synchronized void trackScreenView(String view) {
        if (!ActivityManager.isUserAMonkey()) {
            GaGtmUtils.getInstance().pushAppView(view);
        }
    }
}
