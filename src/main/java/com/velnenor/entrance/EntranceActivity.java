/*
 * Hosts the app's whole UI as a scene graph drawn by a FlixView backend, and wires a controller,
 * data handler, ads helper, network listener, image handler and widget downloader around it.
 * onCreate runs in a set order: the controller and widget downloader exist before the launch
 * intent is parsed into an AppStartInfo, and that info exists before startup logging and the
 * MainView that consumes it. Each activity launch through the overridden start methods calls
 * EntranceApplication.startedActivity, and onStop calls unstartedActivity. A saved-state flag
 * marks a recreated instance, which keeps temporary preferences and skips start logging.
 */
package com.velnenor.entrance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonSyntaxException;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.InstalledPackageHelper;
import com.velnenor.entrance.data.NetworkConnectivityListener;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.gcm.RegistrationIntentService;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.DeepLinkUtility;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.TempBitmap;
import com.velnenor.entrance.view.ActivityOverlayLauncher;
import com.velnenor.entrance.widget.SonyEntranceItemAnimationInfo;
import com.velnenor.entrance.widget.WidgetDataDownloader;
import com.velnenor.flix.backend.FlixBackend;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.input.KeyboardFocusManager;
import com.velnenor.flix.components.util.ScreenLog;
import com.velnenor.flix.debug.FlixDebug;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.Worker;

import java.util.List;

/**
 * Main activity, holds the UI
 */
public class EntranceActivity extends Activity {
    private static final String TAG = EntranceActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance in the process; setTestMode sets it, and onCreate
     * reads it to set up proxy view testing when that is not already set up.
     */
    private static boolean sTestMode = false;

    private static final boolean DEBUG = false;

    // Debug output constants
    public static final boolean DEBUG_FIND_MEMORY_LEAKS = true;

    public static final boolean DEBUG_FIND_RUNTIME_MEMORY_LEAKS = true;

    public static final boolean DEBUG_TASK_ORIGINS = false;

    public static final boolean DEBUG_FPS_COUNTER = false;

    public static final boolean DEBUG_AUTO_SCROLL = false;

    public static final boolean DEBUG_AUTO_INVALIDATION = false;

    public static final boolean DEBUG_STATS_CPU = false;

    public static final boolean DEBUG_STATS_TASKS = false;

    public static final boolean DEBUG_PRINT_TOUCH_CONSUMER = false;

    public static final boolean DEBUG_DRAWING_WATCHDOG = false;

    public static final long DEBUG_DRAWING_WATCHDOG_TRACE_INTERVAL = 16;

    public static final long DEBUG_DRAWING_WATCHDOG_ALLOWED_HANG = 50;

    // For debugging / emulator testing. Make app look like out-of-the-box state.
    public static final boolean DEBUG_FORCE_OUT_OF_THE_BOX = false;

    private static final String KEYBOARD_FOCUS_GROUP_NONE = "focus.group.none";

    public static final String PROPERTY_KEYBOARD_FOCUS_GROUP = "property.focus.group";

    /**
     * Boolean extra; it marks a detail-view start from a UC notification only when a promo item is
     * also resolved from the same intent.
     */
    public static final String SOURCE_UC_EXTRA = "com.velnenor.entrance.extra.SOURCE";

    /**
     * Carries an Item as a JSON string; getPromoItemFromIntent nulls it after reading, so later
     * reads of the intent in this instance no longer see it.
     */
    public static final String ITEM_EXTRA = "com.velnenor.entrance.extra.ITEM";

    /**
     * Boolean extra; when true and a promo item resolves, the intent's source bounds become the
     * start position of the detail-view launch animation.
     */
    public static final String ANIMATION_INFO_USE_POS_FROM_INTENT_EXTRA = "com.velnenor.entrance.extra.ANIMATION_INFO_USE_INTENT_SOURCE";

    public static final String ANIMATION_INFO_INTENT_POS_DISPLACEMENT_EXTRA = "com.velnenor.entrance.extra.ANIMATION_INFO_POS_DISPLACEMENT";

    /**
     * onSaveInstanceState always writes true under this key, so any instance restored from saved
     * state counts as an orientation change.
     */
    public static final String ORIENTATION_CHANGE = "OrientationChange";

    protected Scene mScene;

    protected KeyboardFocusManager mKeyboardFocusManager;

    protected MainView mMainView;

    protected EntranceController mController;

    protected EntranceImageHandler mImageHandler;

    /**
     * A fresh Object per instance serves as the token for obtaining and releasing the shared image
     * handler, so each instance's claim stays distinct.
     */
    protected Object mClientName = new Object();

    private NetworkConnectivityListener mNetworkConnectivityListener;

    private WidgetDataDownloader mWidgetDataDownloader;

    private Worker mWorker;

    /**
     * True when restored from saved state; it stops temporary state clearing and all start logging
     * for the recreated instance.
     */
    private boolean mOrientationChanged;

    /**
     * Information about how the app was started
     */
    public static class AppStartInfo {
        public boolean mFromNotification;

        public PromoFilter mFilter;

        /**
         * Card and item ids come from the second and third path segments of a filter deep link,
         * and stay null when those segments are absent.
         */
        public String mCard;

        public String mItem;

        /**
         * Taken from the "detailsUrl" extra of a filter deep link.
         */
        public String mBackupDetailsUrl;

        public boolean mStartDetailViewFromWidget;

        public boolean mStartDetailViewFromUCNotification;

        public PromoItem mDetailViewPromoItem;

        public SonyEntranceItemAnimationInfo mDetailViewAnimationInfo;

        public void setStartupFilter(PromoFilter filter, String card, String item) {
            mFilter = filter;
            mCard = card;
            mItem = item;
        }

        public void setStartupDetailView(PromoItem promoItem, SonyEntranceItemAnimationInfo animationInfo) {
            mDetailViewPromoItem = promoItem;
            mDetailViewAnimationInfo = animationInfo;
        }

        public void setStartupBackupDetailViewUrl(String url) {
            mBackupDetailsUrl = url;
        }

        public void setAppStartLogInfo(boolean fromNotification, boolean startDetailViewFromWidget,
                boolean startDetailViewFromUCNotification) {
            mFromNotification = fromNotification;
            mStartDetailViewFromWidget = startDetailViewFromWidget;
            mStartDetailViewFromUCNotification = startDetailViewFromUCNotification;
        }
    }
    /**
     * Every launch path notifies EntranceApplication first; onStop reports the matching
     * unstartedActivity.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        EntranceApplication.startedActivity();
        super.startActivityForResult(intent, requestCode);
    }
    @Override
    public void startActivity(Intent intent) {
        EntranceApplication.startedActivity();
        super.startActivity(intent);
    }

    /**
     * Inspects the call stack, and launches started from ad library code go through the blurred
     * overlay instead of a direct start.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Frame 0 is this method; isFromFaceBook looks at caller frames 2 to 4.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        if (isFromFaceBook(elements)) {
            startActivityBlurred(intent, options);
        } else {
            EntranceApplication.startedActivity();
            super.startActivity(intent, options);
        }
    }
    /**
     * Scans frames 4, 3 and 2 in that order, and the first frame whose class starts with
     * com.facebook.ads decides and ends the loop. For example, if frame 4 is a DisplayAdController
     * class, the result is false even when frame 2 is another com.facebook.ads class. The stack
     * must have at least five frames.
     */
    private static boolean isFromFaceBook(StackTraceElement[] elements) {
        boolean fromFacebook = false;
        for (int i = 4; i >= 2; i--) {
            String className = elements[i].getClassName();
            if (className.startsWith("com.facebook.ads")) {
                if (!className.contains("InterstitialAd") && !className.contains
                        ("DisplayAdController")) {
                    fromFacebook = true;
                }
                break;
            }
        }
        return fromFacebook;
    }
    public void startActivityBlurred(final Intent intent) {
        startActivityBlurred(intent, null);
    }

    /**
     * Does nothing when the scene is null, as it is after onDestroy. The overlay launcher calls
     * onLaunchActivity, which uses EntranceActivity.super to skip this class's startActivity
     * override and its stack check, so it must notify EntranceApplication itself.
     */
    public void startActivityBlurred(final Intent intent, final Bundle options) {
        Scene scene = getScene();
        if (scene != null) {
            new ActivityOverlayLauncher(scene) {
                @Override
                protected boolean onLaunchActivity() {
                    EntranceApplication.startedActivity();
                    EntranceActivity.super.startActivity(intent, options);
                    return true;
                }
            }.launchActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The temp bitmap is sized for the largest image tile and is released in onDestroy.
        EntranceEffects.initRandomSeed();
        // allocate temp bitmap for max image tile sizes
        TempBitmap.allocate(ImageSize.LARGE, ImageSize.LARGE);
        mWorker = new Worker("Entrance activity worker", 10);

        final MoPubHelper adsHandler = new MoPubHelper(this);

        // Read before any state that depends on it: temporary preferences are cleared only on a
        // fresh start, never on recreation.
        mOrientationChanged = (savedInstanceState != null)
                && savedInstanceState.getBoolean(ORIENTATION_CHANGE);
        if (!mOrientationChanged) {
            EntrancePreferences.clearTemporaryState();
        }

        // mute timing start messages
        FlixDebug.setTimingStartMessages(false);
        // The timers start before super.onCreate so the measured intervals include the whole
        // setup.
        FlixDebug.startTiming("Time until first draw");
        FlixDebug.startTiming("Time until scene is created");
        FlixDebug.startTiming("Time until data is requested");
        FlixDebug.startTiming("Time until data is loaded");
        super.onCreate(savedInstanceState);

        Context applicationContext = getApplicationContext();

        FlixBackend backend = new FlixView(applicationContext);
        mScene = backend.getScene();
        mScene.setActivity(this);

        mScene.setAutoInvalidation(Scene.INVALIDATE_IF_RUNNING_TASKS);
        mScene.setBitmapCache(new BitmapCache(0.02f), 256 * 1024);

        EntranceDataHandler dataHandler = new EntranceDataHandler(applicationContext, adsHandler);
        // The controller must exist before retrieveAppStartInfo, which looks up promo items
        // through it.
        mController = new EntranceController(applicationContext, this, dataHandler, adsHandler);

        DataSources.localStorage(applicationContext).initShownAdsList();

        mNetworkConnectivityListener = new NetworkConnectivityListener(applicationContext);
        mNetworkConnectivityListener.addListener(new NetworkConnectivityListener.Listener() {
            @Override
            public void onConnectionChanged(NetworkConnectivityListener.State currentState, NetworkConnectivityListener.State previousState) {
                // Data for all filters is requested only on a change from NOT_CONNECTED to
                // CONNECTED or WIFI; a change such as WIFI to CONNECTED does not trigger a
                // request.
                if ((currentState == NetworkConnectivityListener.State.CONNECTED || currentState == NetworkConnectivityListener.State.WIFI) && previousState == NetworkConnectivityListener.State.NOT_CONNECTED) {
                    mController.requestDataForFilter(false, PromoFilter.ALL);
                }
            }
        });
        // Obtained with mClientName and released in onDestroy with the same token.
        mImageHandler = EntranceApplication.obtainImageHandler(mClientName, applicationContext);

        FlixView flixView = null;
        // View wrappers, accessibility, test proxies and the transparent system UI apply only when
        // the backend is a FlixView.
        if (backend instanceof FlixView) {
            flixView = (FlixView) backend;
            flixView.setupViewWrappers();
            flixView.setupAccessibility();
            if (sTestMode && !flixView.isProxyViewTestingSetup()) {
                flixView.setupProxyViewTesting();
            }
            EntranceUtils.setupTransparentSystemUi(flixView);
        }

        InstalledPackageHelper.reset();
        // Must be obtained before retrieveAppStartInfo, which may call preventNextPreload on it.
        mWidgetDataDownloader = EntranceApplication.obtainWidgetDataDownloader(this);

        if (flixView != null) {
            FlixView rootView = (FlixView) mScene.getBackend();
            // The root view takes no Android focus and blocks it for its descendants.
            rootView.setFocusable(false);
            rootView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        // Parsed before logging because logAppStart reads the detail-view flags and the filter
        // from the result.
        AppStartInfo appStartInfo = retrieveAppStartInfo(getIntent());

        logAppStart(appStartInfo);

        mMainView = new MainView(mScene, mImageHandler, mController, appStartInfo, mWidgetDataDownloader);
        mScene.addChild(mMainView);

        startFromShortcutInHome();

        // The registration service starts only when checkPlayServices returns true.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        if (flixView != null) {
            setContentView(flixView);
        }

        getWindow().setBackgroundDrawable(null);
        // Clearing the data URI means later reads of getIntent in this instance no longer see the
        // deep link.
        getIntent().setData(null);
    }

    /**
     * Returns false without checking when China type approval is in use. When services are
     * missing, a user-resolvable error shows the platform dialog with request code 9000 and
     * returns false; any other error finishes the activity, but onCreate still runs to the end.
     */
    private boolean checkPlayServices() {
        boolean supported = false;
        if (!EntrancePreferences.shouldUseChinaTypeApproval()) {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(resultCode)) {
                    googleAPI.getErrorDialog(this, resultCode, 9000).show();
                } else {
                    Log.w(TAG, "Device not supported by play services");
                    finish();
                }
            } else {
                supported = true;
            }
        }
        return supported;
    }

    /**
     * A filter deep link's path segments are read in order as filter, card and item; for example,
     * /games/c7/i3 gives filter "games", card "c7" and item "i3". A promo item from the intent
     * wins; otherwise the card and item ids are looked up through the controller.
     */
    private AppStartInfo retrieveAppStartInfo(Intent intent) {
        AppStartInfo res = new AppStartInfo();

        // check for intent with filters specified
        if (DeepLinkUtility.isFilterDeepLink(intent)) {
            List<String> segments = intent.getData().getPathSegments();
            int segmentsCount = segments.size();
            String serverFilter = segments.get(0);
            String card = null;
            if (segmentsCount >= 2) {
                card = segments.get(1);
            }
            String item = null;
            if (segmentsCount >= 3) {
                item = segments.get(2);
            }
            PromoFilter filter = PromoFilter.fromServerFilter(serverFilter);
            // A title passed from the widget replaces the filter's name; a null title leaves the
            // name as it is.
            if (intent.hasExtra("filter_name_from_widget")) {
                String title = intent.getStringExtra("filter_name_from_widget");
                if (title != null) {
                    filter.setName(title);
                }
            }
            String backupDetailsUrl = intent.getStringExtra("detailsUrl");
            res.setStartupFilter(filter, card, item);
            res.setStartupBackupDetailViewUrl(backupDetailsUrl);
        }
        // check for promo item in intent
        PromoItem promoItem =  getPromoItemFromIntent(intent);
        if (promoItem == null && res.mCard != null && res.mItem != null) {
            promoItem = mController.getPromoItem(res.mCard, res.mItem);
        }
        // check if should start directly to detailview from widget or UC
        boolean startDetailViewFromWidget = promoItem != null
                && intent.getBooleanExtra(ANIMATION_INFO_USE_POS_FROM_INTENT_EXTRA, false);
        boolean startDetailViewFromUCNotification = promoItem != null
                && intent.getBooleanExtra(SOURCE_UC_EXTRA, false);
        // log info from this start
        String extra = intent.getStringExtra("com.velnenor.entrance.launch.start.EXTRA");
        // fromNotification is true only when the launch extra is exactly
        // "launch-from-gcm-notification".
        res.setAppStartLogInfo(extra != null && extra.equals("launch-from-gcm-notification"), startDetailViewFromWidget, startDetailViewFromUCNotification);
        // setup direct launch animation
        SonyEntranceItemAnimationInfo itemAnimationInfo = null;
        if (startDetailViewFromWidget) {
            itemAnimationInfo = getItemAnimInfoFromIntent(intent);
        }
        if (promoItem != null) {
            res.setStartupDetailView(promoItem, itemAnimationInfo);
            // Widget preloading is suppressed only when animation info exists, which needs the
            // widget flag and source bounds.
            if (itemAnimationInfo != null) {
                // disable automatic preloading of widget data when going from widget directly to detailview
                mWidgetDataDownloader.preventNextPreload();
            }
        }

        return res;
    }

    public static void setTestMode() {
        sTestMode = true;
    }

    /**
     * Checks if this activity was started due to a web link shortcut. If so, opens the web link.
     */
    protected void startFromShortcutInHome() {
        // All extras of the launching intent are copied onto the new ACTION_VIEW intent. The
        // launch goes through this class's startActivity override, so it is counted and checked
        // like any other launch.
        Intent intent = getIntent();
        if (intent.getStringExtra("EXTRA_LAUNCH_WEB_APP_URL") != null) {
            String url = intent.getStringExtra("EXTRA_LAUNCH_WEB_APP_URL");

            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.setData(Uri.parse(url));
            newIntent.putExtras(getIntent());
            newIntent.putExtra("EXTRA_IS_DEEP_LINK", true);

            // drop the trusted flag copied over from the original intent
            filterUntrustedDeepLinkIntent(newIntent);
            filterUntrustedDeepLinkIntent(intent);
            startActivity(newIntent);

            // Nulling the URL extra makes later calls on the same intent skip the launch.
            intent.putExtra("EXTRA_LAUNCH_WEB_APP_URL", (String) null);
        }
    }

    protected void filterUntrustedDeepLinkIntent(Intent intent) {
        intent.removeExtra("EXTRA_TRUSTED");
    }

    /**
     * The JSON extra takes priority, and when it is present the URI is not examined. Malformed
     * JSON leaves item null and the result null. Without the extra, a URI with at least three path
     * segments is read as card at index 1 and item at index 2, the same positions a filter deep
     * link uses.
     */
    private PromoItem getPromoItemFromIntent(Intent intent) {
        PromoItem res = null;

        String itemData = intent.getStringExtra(ITEM_EXTRA);
        intent.putExtra(ITEM_EXTRA, (String) null);

        // check if extra in intent contains data
        if (itemData != null) {
            Item item = null;
            try {
                item = GsonUtil.getGson().fromJson(itemData, Item.class);
            } catch (JsonSyntaxException e) {
                // ignore malformed item data
            }

            if (item != null) {
                // The parsed item is turned into a PromoItem by the data handler, not used as it
                // stands.
                res = mController.getDataHandler().getQualifiedUpdateCenterItem(item);
            }
        } else {
            // check if uri contains data
            Uri uri = intent.getData();
            if (uri != null) {
                List<String> segments = uri.getPathSegments();
                int segmentsCount = segments.size();
                if (segmentsCount >= 3) {
                    String cardId = segments.get(1);
                    String itemId = segments.get(2);

                    res = mController.getPromoItem(cardId, itemId);
                }
            }
        }

        return res;
    }

    /**
     * Builds the info from width, height, left and top; for example, bounds (100,200)-(300,260)
     * give width 200, height 60, left 100 and top 200. The result is null when the intent came
     * from history or has no source bounds.
     */
    private SonyEntranceItemAnimationInfo getItemAnimInfoFromIntent(Intent intent) {
        SonyEntranceItemAnimationInfo res = null;

        // no launch animation when started from history
        boolean launchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (!launchedFromHistory) {
            Rect bounds = intent.getSourceBounds();
            if (bounds != null) {
                res = new SonyEntranceItemAnimationInfo(bounds.width(), bounds.height(), bounds.left, bounds.top);
            }
        }

        return res;
    }

    /**
     * Before data acceptance, the origin label is prefixed, so a widget out-of-box start logs
     * "welcome screen widget OOB". After acceptance the checks run in order: widget to detail, UC
     * notification to detail, then the launch extra, and last a filter or normal start.
     */
    private void logAppStart(AppStartInfo appStartInfo) {
        if (!EntrancePreferences.hasAcceptedData()) {
            String appStartOrigin = getAppStartOrigin();
            if ("push message notification".equalsIgnoreCase(appStartOrigin)) {
                String notificationId = getIntent().getStringExtra("notification-id-extra");
                logNotificationAppStart("welcome screen " + appStartOrigin, notificationId);
            } else if ("webview".equalsIgnoreCase(appStartOrigin)) {
                final String webViewId = getIntent().getStringExtra("webview-id-extra");
                logWebViewAppStart("welcome screen " + appStartOrigin, webViewId);
            } else {
                logAppStart("welcome screen " + appStartOrigin);
            }
        } else {
            if (appStartInfo.mStartDetailViewFromWidget) {
                logAppStart("widget to detail");
            } else if (appStartInfo.mStartDetailViewFromUCNotification) {
                logAppStart("UC notification" + " to detail");
            } else {
                String extra = getIntent().getStringExtra("com.velnenor.entrance.launch.start.EXTRA");
                if (extra != null && extra.equals("com.velnenor.entrance.launch.start.extra.WIDGET")) {
                    logAppStart("widget to main");
                } else if (extra != null && extra.equals("com.velnenor.entrance.launch.start.extra.widget.OUTOFBOX")) {
                    logAppStart("widget out of box");
                } else if (extra != null && extra.equals("launch-from-gcm-notification")) {
                    // The "install" extra picks the install variant of the notification log entry.
                    boolean install = extra != null && getIntent().getBooleanExtra("install", false);
                    final String notificationId = getIntent().getStringExtra("notification-id-extra");
                    if (install) {
                        logNotificationAppStart("push message notification install", notificationId);
                    } else {
                        logNotificationAppStart("push message notification", notificationId);
                    }
                } else if (extra != null && extra.equals("launch-from-webview")) {
                    final String webViewId = getIntent().getStringExtra("webview-id-extra");
                    logWebViewAppStart("webview", webViewId);
                } else {
                    if (appStartInfo.mFilter != null) {
                        logAppStart("start with filter: " + appStartInfo.mFilter.getServerFilter());
                    } else {
                        logAppStart("normal start");
                    }
                }
            }
        }
    }

    /**
     * Maps the launch extra to a label, and a missing or unknown extra yields "normal start".
     */
    private String getAppStartOrigin() {
        String res;
        String extra = getIntent().getStringExtra("com.velnenor.entrance.launch.start.EXTRA");
        if (extra != null && extra.equals("com.velnenor.entrance.launch.start.extra.WIDGET")) {
            res = "widget header";
        } else if (extra != null && extra.equals("com.velnenor.entrance.launch.start.extra.widget.OUTOFBOX")) {
            res = "widget OOB";
        } else if (extra != null && extra.equals("launch-from-gcm-notification")) {
            res = "push message notification";
        } else if (extra != null && extra.equals("launch-from-webview")) {
            res = "webview";
        } else {
            res = "normal start";
        }
        return res;
    }

    /**
     * Like the notification and webview variants, it logs nothing for a recreated instance and
     * otherwise also registers an app start in preferences.
     */
    private void logAppStart(String description) {
        if (!mOrientationChanged) {
            UsageLogging.logAppStart(description);
            GaTrackingUtil.logWhatsNewStarts(description);

            logAdditionalStartupData();
        }
    }

    private void logNotificationAppStart(String description, String notificationId) {
        if (!mOrientationChanged) {
            UsageLogging.logNotificationAppStart(description, notificationId);
            UsageLogging.AnonymousLogging.logNotificationAppStart(description, notificationId);
            GaTrackingUtil.logWhatsNewStarts(description);
            GaTrackingUtil.logNotificationClicked(notificationId);

            logAdditionalStartupData();
        }
    }

    private void logWebViewAppStart(String description, String webViewId) {
        if (!mOrientationChanged) {
            UsageLogging.logWebViewAppStart(description, webViewId);
            GaTrackingUtil.logWhatsNewStarts(description);

            logAdditionalStartupData();
        }
    }

    private void logAdditionalStartupData() {
        EntrancePreferences.registerAppStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause; the null check covers calls
        // after onDestroy has cleared it.
        if (mNetworkConnectivityListener != null) {
            mNetworkConnectivityListener.startListening();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNetworkConnectivityListener != null) {
            mNetworkConnectivityListener.stopListening();
        }

        // Persists the shown-ads list that onCreate loaded, so it is saved each time the activity
        // leaves the foreground.
        DataSources.localStorage(getApplicationContext()).saveShownAdsList();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EntranceApplication.unstartedActivity();
    }

    @Override
    protected void onDestroy() {
        // Controller, listener and views are cleared so later calls such as getScene see null, and
        // startActivityBlurred then launches nothing.
        super.onDestroy();

        EntrancePreferences.clearPreferenceListeners();
        mController.getAdsHandler().destroy();
        mController.destroy();
        mController = null;
        mNetworkConnectivityListener.destroy();
        mNetworkConnectivityListener = null;
        mMainView = null;
        mScene = null;
        // Pending requests for the default client are cancelled before this instance's claim on
        // the shared handler is released.
        mImageHandler.cancelOngoingRequests("EntranceImageHandler#DefaultClient");
        EntranceApplication.releaseImageHandler(mClientName);
        EntranceApplication.releaseWidgetDataDownloader();

        ScreenLog.destroy();
        TempBitmap.destroy();

        // Queued work is cancelled before the worker is closed.
        mWorker.cancelAll();
        mWorker.close();

        Logx.clearExceptionHandlers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any saved state marks the next instance as a recreation, whatever the cause.
        outState.putBoolean(ORIENTATION_CHANGE, true);
    }

    @Override
    public void onBackPressed() {
        // Back is passed only to MainView; the default Activity behavior is not invoked here.
        if (mMainView != null) {
            mMainView.onBackPressed();
        }
    }

    public Scene getScene() {
        return mScene;
    }
}
