/*
 * Sets up app-wide state once per process in onCreate and exposes it through static members: the
 * application context, the version name, a flag recording that an activity was started through
 * this context, and two shared helpers that callers obtain and release. onCreate runs its setup
 * steps in a fixed order, reading preferences only after they are initialised and rescaling text
 * sizes only after U.setup. The image handler is shared by owner-tagged and ownerless callers,
 * with the ownerless ones counted together under one class-level owner, while the widget
 * downloader keeps a plain count. Every obtain and release method is static synchronized, so they
 * all lock on the class.
 */
package com.velnenor.entrance;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;

import com.sony.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.npam.NpamClient;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.DebugServer;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.widget.WidgetDataDownloader;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.U;
import com.velnenor.udl.UploadService;

import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * Entrance main Application class
 */
public class EntranceApplication extends Application {

    private static EntranceImageHandler sImageHandler;
    private static WidgetDataDownloader sWidgetDataDownloader;
    /**
     * Tracks which owners currently hold the image handler; the result of setAndCompare decides
     * when the handler is built or destroyed.
     */
    private static SharedBoolean sImageHandlerRefs = new SharedBoolean(SharedBoolean.MODE_ANY_TRUE);
    /**
     * Number of obtainWidgetDataDownloader calls not yet matched by a release.
     */
    private static int sWidgetDataDownloaderRefs;
    /**
     * Count of ownerless obtains; together they hold a single reference under the
     * EntranceApplication.class owner.
     */
    private static int sUnownedImageHandlerRefs;
    private static Context sContext;

    private static String sApplicationVersion;
    /**
     * Set by startActivity through this Application and cleared by unstartedActivity; plain static
     * field without synchronisation.
     */
    private static boolean sStartedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        FlixConfiguration.setDebugEnabled(false);

        // If the package lookup throws, the version name stays null and getApplicationVersionName
        // returns null.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            sApplicationVersion = pi.versionName;
        } catch (Exception e) {
            // Ignore
        }

        getSystemService(Context.CONNECTIVITY_SERVICE);
        sContext = this;
        // When resources are null, only the version and context are set; preferences, logging, the
        // account client, tracking, text sizes and theme are all skipped.
        if (this.getResources() != null) {
            // Runs first in this block because the later usePersonalData and isLightTheme calls
            // read these preferences.
            EntrancePreferences.init(this);
            JodaTimeAndroid.init(this);

            UsageLogging.initLogging(getApplicationContext());
            EntranceUtils.initWebViewInstalled(getApplicationContext());
            try {
                NpamClient.init(this, new Handler());
            } catch (InsufficientApkCapabilityException e) {
                // The account app is too old to use: the app goes on without the account client
            }

            // Replaces the default uncaught-exception handler after tracking is set up; see
            // setupGaTracking.
            setupGaTracking(this);

            boolean loggingAllowed = EntrancePreferences.usePersonalData();
            // Upload logging is enabled only if the user allowed use of personal data.
            UploadService.initLogging(loggingAllowed, sContext);
            U.setup(this);
            // Must follow U.setup, since the size scaling calls U's methods; it rescales the
            // current sizes, so a second run would scale them twice.
            setupTextAppearance();

            // The saved preference picks the light theme; otherwise the dark theme is applied.
            if (EntrancePreferences.isLightTheme()) {
                Theme.LightTheme.apply();
            } else {
                Theme.DarkTheme.apply();
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // The flag is set before delegating, so hasStartedActivity is true even if the start
        // itself throws.
        startedActivity();
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        startedActivity();
        super.startActivity(intent, options);
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static String getApplicationVersionName() {
        return sApplicationVersion;
    }

    /**
     * Creates or recycles a shared image handler. All users of the EntranceApplication image
     * handler must call this method to obtain a reference.
     * @param owner just an object that keeps track that each obtain is paired with a release
     * @return the shared image handler
     */
    public static synchronized EntranceImageHandler obtainImageHandler(Object owner, Context scope) {
        // A new handler rooted in the app's files directory is built only when setAndCompare
        // reports true for marking this owner; otherwise the existing instance is returned.
        if (sImageHandlerRefs.setAndCompare(owner, true)) {
            sImageHandler = new EntranceImageHandler(scope, scope.getFilesDir(), false, true);
        }
        return sImageHandler;
    }

    /**
     * Drops a reference to the shared image handler. When calling release it should be that object
     * that called obtain.
     */
    public static synchronized void releaseImageHandler(Object owner) {
        // When setAndCompare reports true for unmarking this owner, the handler is destroyed and
        // cleared so a later obtain builds a fresh one.
        if (sImageHandlerRefs.setAndCompare(owner, false)) {
            sImageHandler.destroy();
            sImageHandler = null;
        }
    }

    /**
     * Obtains the shared image handler for a caller that names no owner. Pairs with
     * {@link #releaseImageHandler()}.
     */
    public static synchronized EntranceImageHandler obtainImageHandler(Context scope) {
        // Example: the first call, with count 0, registers EntranceApplication.class as an owner
        // and the count becomes 1; a second call only raises it to 2.
        if (sUnownedImageHandlerRefs == 0) {
            obtainImageHandler(EntranceApplication.class, scope);
        }
        sUnownedImageHandlerRefs++;
        return sImageHandler;
    }

    /**
     * Drops the reference taken by {@link #obtainImageHandler(Context)}.
     */
    public static synchronized void releaseImageHandler() {
        // Releases at count 0 are ignored; going from 2 to 1 keeps the handler, while going from 1
        // to 0 drops the class-level owner.
        if (sUnownedImageHandlerRefs > 0) {
            sUnownedImageHandlerRefs--;
            if (sUnownedImageHandlerRefs == 0) {
                releaseImageHandler(EntranceApplication.class);
            }
        }
    }

    /**
     * Records a reference to a widget data downloader
     * @return the shared widget data downloader
     */
    public static synchronized WidgetDataDownloader obtainWidgetDataDownloader(final Context context) {
        // Only the first reference builds the downloader and its data handler; later callers get
        // the same instance while the count rises.
        if (sWidgetDataDownloaderRefs == 0) {
            final EntranceDataHandler dataHandler = new EntranceDataHandler(context.getApplicationContext());
            sWidgetDataDownloader = new WidgetDataDownloader(
                    context, new WidgetDataDownloader.WidgetCardProvider() {
                @Override
                public List<PromoCard> getCards() {
                    // Each call fetches the promo cards through the data handler with the
                    // PromoFilter.ALL filter and a null second argument.
                    return dataHandler != null
                            ? dataHandler.getCards(PromoFilter.ALL, null)
                            : new ArrayList<PromoCard>();
                }
            });
        }
        sWidgetDataDownloaderRefs++;
        return sWidgetDataDownloader;
    }

    /**
     * Drops a reference to previously obtained widget data downloader.
     */
    public static synchronized void releaseWidgetDataDownloader() {
        if (sWidgetDataDownloaderRefs > 0) {
            sWidgetDataDownloaderRefs--;
            // At zero the field is cleared, so the next obtain builds a new downloader with a new
            // data handler.
            if (sWidgetDataDownloaderRefs == 0) {
                sWidgetDataDownloader = null;
            }
        }
    }

    static void startedActivity() {
        sStartedActivity = true;
    }

    static void unstartedActivity() {
        sStartedActivity = false;
    }

    public static boolean hasStartedActivity() {
        return sStartedActivity;
    }

    @Override
    public void onTerminate() {
        // Stops the debug server, if one is set, before the Application itself terminates.
        if (sDebugServer != null) {
            sDebugServer.stop();
            sDebugServer = null;
        }
        super.onTerminate();
    }

    private static void setupGaTracking(Context context) {
        GaTrackingUtil.setup(context);

        // The previous default handler is captured so that all other crashes still reach it.
        final Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Kills the process silently when a receiver of this app or of UDL fails to start
        Thread.UncaughtExceptionHandler eh = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                String s1 = ex.getMessage();
                String s2 = ex.getCause() != null ? ex.getCause().getMessage() : null;
                final String dm1 = "Unable to start receiver com.velnenor.entrance";
                final String dm2 = "Unable to start receiver com.velnenor.udl";
                // Both the exception message and its cause's message are checked for either
                // receiver prefix; a null message counts as no match.
                boolean badReceiver = false | (s1 != null && (s1.contains(dm1) || s1.contains(dm2)));
                badReceiver |= s2 != null && (s2.contains(dm1) || s2.contains(dm2));
                if (badReceiver) {
                    // A matching failure ends the process directly, with no report through the
                    // previous handler.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else {
                    defHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(eh);
    }

    private static DebugServer sDebugServer;

    private static void setupTextAppearance() {
        modifyTextAppearance(TextAppearance.DISPLAY1);
        modifyTextAppearance(TextAppearance.DISPLAY2);
        modifyTextAppearance(TextAppearance.DISPLAY3);
        modifyTextAppearance(TextAppearance.DISPLAY4);
        modifyTextAppearance(TextAppearance.HEADLINE);
        // TITLE, CAPTION and TITLE1 pass their own factor; all the other appearances use the
        // default 0.15.
        modifyTextAppearance(TextAppearance.TITLE, 0.0f);
        modifyTextAppearance(TextAppearance.SUBHEAD);
        modifyTextAppearance(TextAppearance.BODY1);
        modifyTextAppearance(TextAppearance.BODY2);
        modifyTextAppearance(TextAppearance.CAPTION, 0.25f);
        modifyTextAppearance(TextAppearance.MENU);
        modifyTextAppearance(TextAppearance.BUTTON);
        modifyTextAppearance(EntranceEffects.DIALOG_TITLE);
        modifyTextAppearance(EntranceEffects.DRAWER_ITEM_TITLE);
        modifyTextAppearance(EntranceEffects.DISPLAY);
        modifyTextAppearance(EntranceEffects.TITLE1, 0.0f);
        modifyTextAppearance(EntranceEffects.TITLE2);
    }

    private static void modifyTextAppearance(TextAppearance ta) {
        modifyTextAppearance(ta, 0.15f);
    }

    /**
     * Replaces the size with U.xspi of three times the current size and factor t, divided by
     * U.asp(1.0f).
     */
    private static void modifyTextAppearance(TextAppearance ta, float t) {
        float size = ta.getSize();
        ta.setSize(U.xspi(size * 3.0f, t) / U.asp(1.0f));
    }

}
