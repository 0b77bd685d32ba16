/*
 * Provides a debug menu whose items flip public static flags, re-request data, start services and
 * alarms, and inject mock notifications so app behaviour can be exercised by hand.
 * addDebugMenuItems fills a list of label strings, MainViewOptionsDebugAdapter renders that list
 * with divider rows highlighted, and onDebugItemClick dispatches a clicked label through a string
 * switch to the helper methods below. Most helpers reach the app through an EntranceController
 * held weakly after setController, and quietly do nothing when none is set or it has been
 * collected. When enabled, a chosen Operator's network codes are written into every ClientInfo
 * passed to setMockNetwork or built by getMockClientInfo.
 */
package com.velnenor.entrance.mock;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.SyncAlarmReceiver;
import com.velnenor.entrance.dialogs.AgeVerificationDialog;
import com.velnenor.entrance.dialogs.PersonalDataDialog;
import com.velnenor.entrance.gcm.messagehandler.NotificationService;
import com.velnenor.entrance.gcm.messagehandler.data.Notification;
import com.velnenor.entrance.install.Installs;
import com.velnenor.entrance.landingpage.cards.BackgroundCard;
import com.velnenor.entrance.landingpage.cards.InFocusBackgroundCard;
import com.velnenor.entrance.logging.util.SharedPreferencesUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.notifications.UserNotifications;
import com.velnenor.entrance.operatorapps.OpAppService;
import com.velnenor.entrance.operatorapps.SimUtil;
import com.velnenor.entrance.sdk.ClientInfo;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.Extra;
import com.velnenor.entrance.sdk.data.IntentInfo;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.sync.SyncResult;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.settings.SetServerParamActivity;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentDebug;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ScreenLog;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Class responsible for mocking various stuff in Entrance.
 * Mocking is triggered from the debug menu in the main view.
 */
public class EntranceMock {

    /* Enables or disables ALL mock features */
    public static final boolean ENABLE_MOCKED_DEBUG_MENU = true;
    public static final boolean ENABLE_SYNC_TOAST = true;

    /**
     * Resolves to "EntranceMock"; used as the tag for the Log.d calls that print the id and GUID
     * values.
     */
    public static final String LOG_TAG = EntranceMock.class.getSimpleName();

    // Dividers
    public static final String DEBUG_MENU_DIVIDER_SYNC = "DEBUG SYNC AND TOGGLE";
    /**
     * Each label string is both the text shown in the menu and the key matched in
     * onDebugItemClick's switch, so giving two constants the same text would create duplicate case
     * labels and the switch would not compile.
     */
    public static final String DEBUG_MENU_DIVIDER_UI_TOOLS = "DEBUG UI TOOLS";
    public static final String DEBUG_MENU_DIVIDER_LAYOUTS = "DEBUG LAYOUTS";
    public static final String DEBUG_MENU_DIVIDER_NEW = "DEBUG NEW";
    public static final String DEBUG_MENU_DIVIDER_FEATURES_HINTS = "DEBUG HINTS";
    public static final String DEBUG_MENU_DIVIDER_NOTIFICATIONS = "DEBUG NOTIFICATIONS";
    public static final String DEBUG_MENU_DIVIDER_FEATURES_MINI_GAMES = "DEBUG MINI GAMES";
    public static final String DEBUG_MENU_DIVIDER_FEATURES_SOUND = "DEBUG AUTOVIDEO SOUND";
    public static final String DEBUG_MENU_DIVIDER_FEATURES_DIALOGS = "DEBUG DIALOGS";
    public static final String DEBUG_MENU_DIVIDER_MISC = "DEBUG MISC";
    public static final String DEBUG_MENU_DIVIDER_ADS = "DEBUG ADS";
    public static final String DEBUG_MENU_DIVIDER_FEATURES_AGE = "DEBUG AGE VERIFICATION";
    public static final String DEBUG_MENU_DIVIDER_FEATURE_LIST = "FEATURE LIST";
    public static final String DEBUG_MENU_DIVIDER_INSTALLS = "INSTALLS";

    // DEBUG LAYOUTS
    public static final String DEBUG_MENU_LAYOUT_DECIDED_BY_CLIENT
            = "Toggle server/client layouts";
    /**
     * Layout labels; their handlers flip or set the matching public s-prefixed flags further down
     * and most then reload data through requestData(false).
     */
    public static final String DEBUG_MENU_LAYOUT_ONLY_BIG_ITEMS
            = "Show only big items in landing page";
    public static final String DEBUG_MENU_ALWAYS_SHOW_LIST_LAYOUT = "Always show list layout";
    public static final String DEBUG_MENU_ALWAYS_MARK_LISTS_AS_NEW = "Always mark lists as new";
    public static final String DEBUG_MENU_ALWAYS_SHOW_MORE_LIST = "Always show more list";
    public static final String DEBUG_MENU_SHOW_MORE_BELOW = "Show more buttons below cards";

    // DEBUG HINTS
    public static final String DEBUG_MENU_CLEAR_HINTS = "Reset hints";
    public static final String DEBUG_MENU_SHOW_ALL_HINTS = "Show all hints";

    // DEBUG MINI GAMES
    public static final String DEBUG_MENU_MINI_GAMES_RESET = "Reset mini-games completed";
    public static final String DEBUG_MENU_START_COMPETITION_TIMER = "Start competition timer";

    // DEBUG NOTIFICATIONS
    public static final String DEBUG_MENU_SHOW_MOCK_NOTIFICATION = "Show mock notification";
    /**
     * The foreign variants pass an icon URL to showMockNotification, which switches the payload to
     * the "sketch" type with different title and description text.
     */
    public static final String DEBUG_MENU_SHOW_MOCK_FOREIGN_NOTIFICATION
            = "Show foreign mock notification";
    public static final String DEBUG_MENU_SHOW_MOCK_NOTIFICATION_NO_PROMO
            = "Show mock notification, no promo image";
    public static final String DEBUG_MENU_SHOW_MOCK_FOREIGN_NOTIFICATION_NO_PROMO
            = "Show foreign mock notification, no promo image";
    public static final String DEBUG_MENU_CLEAR_SHOWN_NOTIFICATIONS
            = "Clear shown notifications";
    /**
     * The delayed variants pass NOTIFICATION_DELAY_MS as the trigger-time offset instead of 0.
     */
    public static final String DEBUG_MENU_SHOW_DELAYED_MOCK_NOTIFICATION
            = "Show delayed mock notification";
    public static final String DEBUG_MENU_SHOW_DELAYED_MOCK_FOREIGN_NOTIFICATION
            = "Show delayed mock foreign notification";
    public static final String DEBUG_MENU_USER_NOTIFICATION1 = "User Notification 1";

    // DEBUG AUTOVIDEO SOUND
    public static final String DEBUG_MENU_SOUND_ON_VIDEOS = "Sound on for auto videos";

    // DEBUG DIALOGS
    public static final String DEBUG_MENU_ALWAYS_SHOW_PERMISSIONS = "Always show permission dialog";
    public static final String DEBUG_MENU_ALWAYS_SHOW_DETAIL_VIEW = "Always go to detailview on click";

    // DEBUG MISC
    public static final String DEBUG_MENU_SCENE_SCALING = "Zoom out/in scene";
    /**
     * Misc labels whose handlers mostly start services or touch stored state directly rather than
     * changing a flag.
     */
    public static final String DEBUG_MENU_RESET_SIM = "Reset sim card";
    public static final String DEBUG_MENU_SIM_STATE_CHANGE = "Send Sim state changed";
    public static final String DEBUG_MENU_SCHEDULED_NOTIFICATION_ALARM
            = "Send sched. not. alarm";
    public static final String DEBUG_MENU_RESET_ALL_ITEMS_TO_NEW
            = "Reset all items to new";
    public static final String DEBUG_MENU_RESET_MIGRATE_DATABASE_PREF
            = "Reset migrate database preference";
    public static final String DEBUG_MENU_INSTALL_NOTIFICATION = "Install notification";
    public static final String DEBUG_MENU_CLEAR_INSTALLS = "Clear installs";
    public static final String DEBUG_MENU_CRASH = "Crash";
    public static final String DEBUG_MENU_CLEAR_SHOWN_ADS = "Clear shown ads";
    public static final String DEBUG_MENU_SYNC_IN_BACKGROUND = "Sync in background";
    public static final String DEBUG_MENU_SHOW_RANDOM_ID = "Show random id";
    public static final String DEBUG_MENU_PRINT_SCENE_TREE = "Print scene tree";
    public static final String DEBUG_MENU_SCREENSHOT = "Screenshot without background";
    public static final String DEBUG_MENU_ENTRANCE_SDK_STARTUP_DATA = "Reset fetched startup dialogs";

    /**
     * Labels below sit in the menu under dividers chosen by addDebugMenuItems, not under the group
     * the nearby comment names.
     */
    public static final String DEBUG_MENU_FORCE_SYNC = "Force server and log sync";
    public static final String DEBUG_MENU_SET_HAS_CONTENT = "Set has new content";
    public static final String DEBUG_MENU_SET_MOCK_NETWORK = "Set network";
    public static final String DEBUG_MENU_ADS_STATUS = "Show ad status";
    public static final String DEBUG_MENU_SHOW_FEATURE_LIST = "Show feature list";

    // DEBUG MAIN VIEW
    public static final String DEBUG_MENU_TOGGLE_THEMES = "Toggle between themes";
    public static final String DEBUG_MENU_TOGGLE_SHOW_FPS = "Toggle show FPS counter";
    public static final String DEBUG_MENU_TOGGLE_SHOW_SCHEDULER_TASKS
            = "Toggle show Scheduler tasks";

    // DEBUG PROMO FILTER VIEW
    public static final String DEBUG_MENU_PRELOADER = "Set preloader to always unload";

    // Change server
    public static final String DEBUG_MENU_SET_SERVER = "Set Server";
    public static final String DEBUG_MENU_SET_DEVICE_SET = "Set Device Set";

    // DEBUG ADS
    public static final String DEBUG_MENU_SHOW_RATING_BIG_ADS = "Show rating for big ads";

    // DEBUG LOCATION
    public static final String DEBUG_MENU_TOGGLE_MOCK_LOCATION = "Toggle debug location";

    // Age verification
    public static final String DEBUG_MENU_AGE_VERIFICATION_DIALOG = "Date of birth dialog";
    public static final String DEBUG_MENU_AGE_VERIFICATION_RESET = "Reset user age to default";

    // Xperia Services ids
    public static final String DEBUG_MENU_XS_ID = "Get XS id";
    public static final String DEBUG_MENU_XS_GUID = "Get XS GUID";

    // Personal data dialog
    public static final String DEBUG_MENU_PERSONAL_DATA_DIALOG = "Personal data dialog";

    /**
     * Shown by getMockClientInfo when no mock operator is active; the enabled case uses
     * getMockLocationString instead.
     */
    public static final String MOCK_LOCATION_DISABLED_TOAST =
            "Requesting sync using real location...";

    public static final String MOCK_CLEARED_HINTS_TOAST = "Hints reset";
    public static final String MOCK_RESET_AGE_TOAST = "User age reset...";

    public static final String MOCK_PRINTED_SCENE_TREE = "Printed scene tree to log.";
    /**
     * The "5 seconds" in the text matches the 5 * 1000 ms delay printSceneTree posts to the scene.
     */
    public static final String MOCK_WILL_PRINT_SCENE_TREE = "Will print scene tree in 5 seconds...";

    /**
     * The saved location returned by Utils.saveBitmap is appended directly after this prefix.
     */
    public static final String MOCK_SCREENSHOT_SAVED = "Screenshot saved in sdcard/FlixSavedBitmaps: ";
    /**
     * Shown instead of the saved message when Utils.saveBitmap returns null.
     */
    public static final String MOCK_SCREENSHOT_FAILED = "Screenshot failed to save. Ensure permission android.permission.WRITE_EXTERNAL_STORAGE.";
    public static final String MOCK_WILL_SCREENSHOT = "Will take screenshot in 5 seconds...";

    /**
     * 10 * 1000L = 10,000 ms; the delayed notification items pass it as the trigger offset, and
     * their toast reports 10000 / 1000 = 10 seconds.
     */
    private static final long NOTIFICATION_DELAY_MS = 10 * 1000L;

    /**
     * Enum to hold Operator information for mocking
     * Correct mcc and mnc are important to get mocked
     * video promotions.
     *
     * The spn will only be set when we want to
     * really mock the network operator name.
     */
    private enum Operator {
        /**
         * Codes are stored as strings so leading zeros survive, e.g. "026" and "00" would lose
         * digits as ints. Only a few constants carry a non-null spn; the rest pass null through
         * setMockNetwork.
         */
        US_TMOBILE("310", "026", null),
        UK_TELEFONICA("234", "02", null),
        JP_DOCOMO("440", "01", null),
        DE_TMOBILE("262", "01", "Telekom.de"),
        CA_TELUS("302", "220", null),
        HK_HUTCH("454", "03", null),
        DK_3("238", "06", null),
        FR_ORANGE("208", "01", null),
        TW_CHUNGHWA("466", "92", null),
        BR_VIVO("724", "06", null),
        MX_MOVIL("334", "02", null),
        CO_CLARO("732", "101", null),
        RU_MTS("250", "01", null),
        India_Vodafone("404", "01", null),
        China_Mobile("460", "00", null),
        SE_TELIA("240", "01", "Telia"),
        DK_TELIA("238", "20", "Telia DK"),
        NO_TELENOR("242", "01", null),
        EE_EMT("248", "01", "EMT"),
        LV_TELE2("247", "02", null),
        TR_TURKCELL("286", "01", null);

        /**
         * Copied unchanged by setMockNetwork into ClientInfo.setNetwork together with mnc.
         */
        final String mcc;
        final String mnc;
        /**
         * Passed to ClientInfo.setSpn even when null, so a constant without a name still
         * overwrites whatever spn the ClientInfo held.
         */
        final String spn;

        Operator(String mcc, String mnc, String spn) {
            this.mcc = mcc;
            this.mnc = mnc;
            this.spn = spn;
        }
    }

    // START Layouts
    public static boolean sBigItemsOnlyLandingPage = false;
    /**
     * Toggled by showBigItemsOnlyLandingPage, which flips it both ways.
     */
    public static boolean sClientDecidesLayouts = false;
    /**
     * The "always" flags on this and the next lines are only ever set to true in this class;
     * turning them off again takes a process restart.
     */
    public static boolean sAlwaysShowListLayout = false;
    public static boolean sAlwaysShowPermissions = false;
    public static boolean sAlwaysMarkListsAsNew = false;
    public static boolean sAlwaysShowMoreList = false;
    // END Layouts

    public static boolean sShowAllHints = false;
    /**
     * Set to true by soundOnForAutoVideos and never cleared here.
     */
    public static boolean sSoundOnForAutoVideos = false;
    public static boolean sShowRatingForBigAds = false;
    /**
     * Master switch for network mocking: toogleMockLocation flips it, setNetwork forces it on, and
     * setMockNetwork plus getMockClientInfo read it.
     */
    private static boolean sMockNetworkEnabled = false;
    /**
     * Flipped back and forth by toggleDetailView.
     */
    public static boolean sAlwaysShowDetailView = false;
    public static boolean sShowMoreBelow = false;

    /**
     * "Show new items" is controlled by the tint and not the standard icon by default.
     */
    public static boolean sShowTintOnNewItems = false;

    /**
     * Weak references let the controller and ads helper be garbage-collected even while this
     * static class still points at them; callers must handle get() returning null.
     */
    private static WeakReference<EntranceController> sControllerRef;
    private static WeakReference<MoPubHelper> sAdsHandlerRef;

    /**
     * Used only while sMockNetworkEnabled is true; starts as a fixed default constant until
     * setNetwork replaces it.
     */
    private static Operator sMockOperator = Operator.FR_ORANGE;

    /**
     * Call when the mock should be reset.
     */
    public static void reset() {
        // Dropping the reference makes the next toggleShowSchedulerTasks call create and add a
        // fresh listener; every other flag keeps its value.
        sSchedulerTasksLogger = null;
    }

    public static void setController(EntranceController controller) {
        // Replaces any earlier reference, so only the most recently set controller is reachable
        // through getController.
        sControllerRef = new WeakReference<>(controller);
    }

    public static void setAdsHandler(MoPubHelper adsHandler) {
        // Must run before showAdStatus, which reads this reference.
        sAdsHandlerRef = new WeakReference<>(adsHandler);
    }

    public static EntranceController getController() {
        // Returns null both when setController was never called and when the controller has since
        // been collected.
        return sControllerRef != null ? sControllerRef.get() : null;
    }

    /**
     * Adds items to the debug menu.
     * @param menuItems Current menu items. New items will be added here.
     */
    public static void addDebugMenuItems(List<String> menuItems) {
        // The flag is a compile-time constant true, so this return only takes effect if the
        // constant is changed to false.
        if (!ENABLE_MOCKED_DEBUG_MENU) {
            return;
        }
        // Order matters: MainViewOptionsDebugAdapter finds each divider's row with indexOf, and
        // every item appended after a divider appears under it until the next divider.
        menuItems.add(DEBUG_MENU_DIVIDER_SYNC);
        menuItems.add(DEBUG_MENU_FORCE_SYNC);
        menuItems.add(DEBUG_MENU_SYNC_IN_BACKGROUND);
        menuItems.add(DEBUG_MENU_TOGGLE_MOCK_LOCATION);
        menuItems.add(DEBUG_MENU_SET_MOCK_NETWORK);
        menuItems.add(DEBUG_MENU_SET_SERVER);
        menuItems.add(DEBUG_MENU_SET_DEVICE_SET);

        menuItems.add(DEBUG_MENU_DIVIDER_NEW);
        menuItems.add(DEBUG_MENU_SET_HAS_CONTENT);
        menuItems.add(DEBUG_MENU_CLEAR_SHOWN_ADS);
        menuItems.add(DEBUG_MENU_RESET_ALL_ITEMS_TO_NEW);
        menuItems.add(DEBUG_MENU_RESET_MIGRATE_DATABASE_PREF);

        menuItems.add(DEBUG_MENU_DIVIDER_LAYOUTS);
        menuItems.add(DEBUG_MENU_LAYOUT_DECIDED_BY_CLIENT);
        menuItems.add(DEBUG_MENU_LAYOUT_ONLY_BIG_ITEMS);
        menuItems.add(DEBUG_MENU_ALWAYS_SHOW_LIST_LAYOUT);
        menuItems.add(DEBUG_MENU_ALWAYS_MARK_LISTS_AS_NEW);
        menuItems.add(DEBUG_MENU_ALWAYS_SHOW_MORE_LIST);
        menuItems.add(DEBUG_MENU_SHOW_MORE_BELOW);

        menuItems.add(DEBUG_MENU_DIVIDER_FEATURES_HINTS);
        menuItems.add(DEBUG_MENU_CLEAR_HINTS);
        menuItems.add(DEBUG_MENU_SHOW_ALL_HINTS);

        menuItems.add(DEBUG_MENU_DIVIDER_FEATURES_MINI_GAMES);
        menuItems.add(DEBUG_MENU_MINI_GAMES_RESET);
        menuItems.add(DEBUG_MENU_START_COMPETITION_TIMER);

        menuItems.add(DEBUG_MENU_DIVIDER_INSTALLS);
        menuItems.add(DEBUG_MENU_INSTALL_NOTIFICATION);
        menuItems.add(DEBUG_MENU_CLEAR_INSTALLS);
        menuItems.add(DEBUG_MENU_CRASH);

        menuItems.add(DEBUG_MENU_DIVIDER_FEATURES_AGE);
        menuItems.add(DEBUG_MENU_AGE_VERIFICATION_RESET);

        menuItems.add(DEBUG_MENU_DIVIDER_NOTIFICATIONS);
        menuItems.add(DEBUG_MENU_SHOW_MOCK_NOTIFICATION);
        menuItems.add(DEBUG_MENU_SHOW_MOCK_NOTIFICATION_NO_PROMO);
        menuItems.add(DEBUG_MENU_SHOW_MOCK_FOREIGN_NOTIFICATION);
        menuItems.add(DEBUG_MENU_SHOW_MOCK_FOREIGN_NOTIFICATION_NO_PROMO);
        menuItems.add(DEBUG_MENU_SHOW_DELAYED_MOCK_NOTIFICATION);
        menuItems.add(DEBUG_MENU_SHOW_DELAYED_MOCK_FOREIGN_NOTIFICATION);
        menuItems.add(DEBUG_MENU_CLEAR_SHOWN_NOTIFICATIONS);
        menuItems.add(DEBUG_MENU_USER_NOTIFICATION1);

        menuItems.add(DEBUG_MENU_DIVIDER_FEATURES_SOUND);
        menuItems.add(DEBUG_MENU_SOUND_ON_VIDEOS);

        menuItems.add(DEBUG_MENU_DIVIDER_FEATURES_DIALOGS);
        menuItems.add(DEBUG_MENU_AGE_VERIFICATION_DIALOG);
        menuItems.add(DEBUG_MENU_PERSONAL_DATA_DIALOG);
        menuItems.add(DEBUG_MENU_ALWAYS_SHOW_PERMISSIONS);
        menuItems.add(DEBUG_MENU_ALWAYS_SHOW_DETAIL_VIEW);

        // Items in this group are matched by their label in onDebugItemClick, so an item listed
        // under two dividers runs the same handler from either row.
        menuItems.add(DEBUG_MENU_DIVIDER_MISC);
        menuItems.add(DEBUG_MENU_RESET_SIM);
        menuItems.add(DEBUG_MENU_SIM_STATE_CHANGE);
        menuItems.add(DEBUG_MENU_SCHEDULED_NOTIFICATION_ALARM);
        menuItems.add(DEBUG_MENU_SHOW_MOCK_NOTIFICATION);
        menuItems.add(DEBUG_MENU_SHOW_MOCK_NOTIFICATION_NO_PROMO);
        menuItems.add(DEBUG_MENU_SHOW_RANDOM_ID);

        menuItems.add(DEBUG_MENU_DIVIDER_ADS);
        menuItems.add(DEBUG_MENU_ADS_STATUS);
        menuItems.add(DEBUG_MENU_SHOW_RATING_BIG_ADS);

        menuItems.add(DEBUG_MENU_DIVIDER_FEATURE_LIST);
        menuItems.add(DEBUG_MENU_SHOW_FEATURE_LIST);

        menuItems.add(DEBUG_MENU_DIVIDER_UI_TOOLS);
        menuItems.add(DEBUG_MENU_TOGGLE_THEMES);
        menuItems.add(DEBUG_MENU_TOGGLE_SHOW_FPS);
        menuItems.add(DEBUG_MENU_TOGGLE_SHOW_SCHEDULER_TASKS);
        menuItems.add(DEBUG_MENU_PRINT_SCENE_TREE);
        menuItems.add(DEBUG_MENU_SCREENSHOT);
        menuItems.add(DEBUG_MENU_SCENE_SCALING);
        menuItems.add(DEBUG_MENU_PRELOADER);

        // Added without a divider of its own, so it and the following two items appear at the end
        // of the UI tools section.
        menuItems.add(DEBUG_MENU_ENTRANCE_SDK_STARTUP_DATA);

        menuItems.add(DEBUG_MENU_XS_ID);
        menuItems.add(DEBUG_MENU_XS_GUID);
    }

    /**
     * Executes code when a debugmenu item has been clicked,
     * @param scene Root scene
     * @param debugItem the clicked option.
     * @return False for dividers and some of the options, true otherwise
     */
    public static boolean onDebugItemClick(final Scene scene,
            String debugItem) {
        // Mirrors the guard in addDebugMenuItems so a disabled menu reports every click as
        // unhandled.
        if (!ENABLE_MOCKED_DEBUG_MENU) {
            return false;
        }

        // Strings matching no case skip the switch entirely and fall to the final return true.
        switch (debugItem) {
            case DEBUG_MENU_RESET_SIM:
                resetSim(scene.getContext());
                break;
            // Dividers are header rows, so they do nothing and report false.
            case DEBUG_MENU_DIVIDER_SYNC:
            case DEBUG_MENU_DIVIDER_UI_TOOLS:
            case DEBUG_MENU_DIVIDER_LAYOUTS:
            case DEBUG_MENU_DIVIDER_NEW:
            case DEBUG_MENU_DIVIDER_FEATURES_HINTS:
            case DEBUG_MENU_DIVIDER_FEATURES_MINI_GAMES:
            case DEBUG_MENU_DIVIDER_FEATURES_AGE:
            case DEBUG_MENU_DIVIDER_FEATURES_SOUND:
            case DEBUG_MENU_DIVIDER_FEATURES_DIALOGS:
            case DEBUG_MENU_DIVIDER_MISC:
            case DEBUG_MENU_DIVIDER_ADS:
            case DEBUG_MENU_DIVIDER_FEATURE_LIST:
            case DEBUG_MENU_DIVIDER_NOTIFICATIONS:
            case DEBUG_MENU_DIVIDER_INSTALLS:
                // Ignore dividers
                return false;
            case DEBUG_MENU_SIM_STATE_CHANGE:
                sendSimStateChanged(scene.getContext());
                break;
            case DEBUG_MENU_SCHEDULED_NOTIFICATION_ALARM:
                sendAlarmScheduledNotification(scene.getContext());
                break;
            case DEBUG_MENU_FORCE_SYNC:
                forceSync();
                break;
            case DEBUG_MENU_SET_SERVER:
                // The "server-param" extra tells SetServerParamActivity which value to edit:
                // "server-version" here, "device-set" in the next case.
                Intent serverIntent = new Intent(scene.getActivity(), SetServerParamActivity.class);
                serverIntent.putExtra("server-param", "server-version");
                scene.getActivity().startActivity(serverIntent);
                break;
            case DEBUG_MENU_SET_DEVICE_SET:
                Intent deviceSetIntent = new Intent(scene.getActivity(), SetServerParamActivity.class);
                deviceSetIntent.putExtra("server-param", "device-set");
                scene.getActivity().startActivity(deviceSetIntent);
                break;
            case DEBUG_MENU_TOGGLE_MOCK_LOCATION:
                // Flips mock network use and forces a sync; see toogleMockLocation.
                toogleMockLocation();
                break;
            case DEBUG_MENU_TOGGLE_THEMES:
                // Bumps the theme counter and restarts the main view.
                toggleTheme(scene);
                break;
            case DEBUG_MENU_TOGGLE_SHOW_FPS:
                toggleShowFps(scene);
                break;
            case DEBUG_MENU_TOGGLE_SHOW_SCHEDULER_TASKS:
                toggleShowSchedulerTasks(scene);
                break;
            case DEBUG_MENU_SCENE_SCALING:
                zoomOutScene(scene);
                break;
            case DEBUG_MENU_PRINT_SCENE_TREE:
                printSceneTree(scene);
                break;
            case DEBUG_MENU_SCREENSHOT:
                screenshot(scene);
                break;
            case DEBUG_MENU_MINI_GAMES_RESET:
                // This case and a few others below still perform their action but report false,
                // the same result a divider gives.
                resetMiniGamesCompleted();
                return false;
            case DEBUG_MENU_START_COMPETITION_TIMER:
                startCompetitionTimer();
                break;
            case DEBUG_MENU_AGE_VERIFICATION_RESET:
                resetUserAge();
                return false;
            case DEBUG_MENU_AGE_VERIFICATION_DIALOG:
                openAgeVerificationDialog(scene);
                break;
            case DEBUG_MENU_PERSONAL_DATA_DIALOG:
                openPersonalDataDialog(scene);
                break;
            case DEBUG_MENU_CLEAR_HINTS:
                clearHints();
                break;
            case DEBUG_MENU_SHOW_ALL_HINTS:
                showAllHints();
                break;
            case DEBUG_MENU_SHOW_MOCK_NOTIFICATION:
                showMockNotificationWithPromo(scene);
                break;
            case DEBUG_MENU_SHOW_MOCK_NOTIFICATION_NO_PROMO:
                showMockNotificationNoPromo(scene);
                break;
            case DEBUG_MENU_SHOW_MOCK_FOREIGN_NOTIFICATION:
                showMockForeignNotificationWithPromo(scene);
                break;
            case DEBUG_MENU_SHOW_MOCK_FOREIGN_NOTIFICATION_NO_PROMO:
                showMockForeignNotificationNoPromo(scene);
                break;
            case DEBUG_MENU_CLEAR_SHOWN_NOTIFICATIONS:
                clearShownNotifications();
                break;
            case DEBUG_MENU_LAYOUT_DECIDED_BY_CLIENT:
                letClientDecideLayouts(scene.getContext());
                break;
            case DEBUG_MENU_LAYOUT_ONLY_BIG_ITEMS:
                showBigItemsOnlyLandingPage(scene.getContext());
                break;
            case DEBUG_MENU_ALWAYS_SHOW_LIST_LAYOUT:
                alwaysShowListLayout(scene.getContext());
                break;
            case DEBUG_MENU_ALWAYS_MARK_LISTS_AS_NEW:
                alwaysMarkListsAsNew(scene.getContext());
                break;
            case DEBUG_MENU_ALWAYS_SHOW_MORE_LIST:
                alwaysShowMoreList(scene.getContext());
                break;
            case DEBUG_MENU_ALWAYS_SHOW_PERMISSIONS:
                alwaysShowPermissionDialog(scene.getContext());
                break;
            case DEBUG_MENU_ALWAYS_SHOW_DETAIL_VIEW:
                toggleDetailView();
                break;
            case DEBUG_MENU_SOUND_ON_VIDEOS:
                soundOnForAutoVideos(scene.getContext());
                break;
            case DEBUG_MENU_PRELOADER:
                setPreloaderAlwaysUnload(scene);
                break;
            case DEBUG_MENU_ADS_STATUS:
                showAdStatus(scene.getContext());
                return false;
            case DEBUG_MENU_SHOW_FEATURE_LIST:
                showFeatureList(scene.getContext());
                return false;
            case DEBUG_MENU_SHOW_RATING_BIG_ADS:
                showAdsRating(scene.getContext());
                break;
            case DEBUG_MENU_SET_MOCK_NETWORK:
                // The picker's selection calls setNetwork, which stores the operator, enables
                // mocking and forces a sync.
                DialogFragment networkPicker = new NetworkDialogFragment();
                networkPicker.show(scene.getActivity().getFragmentManager(), "networkpicker");
                break;
            case DEBUG_MENU_CLEAR_INSTALLS:
                clearInstalls(scene.getContext());
                break;
            case DEBUG_MENU_CLEAR_SHOWN_ADS:
                clearShownAds();
                break;
            case DEBUG_MENU_INSTALL_NOTIFICATION:
                // Builds the install notification from typed objects rather than a hand-written
                // JSON string.
                showMockInstallNotification2(scene);
                break;
            case DEBUG_MENU_SHOW_RANDOM_ID:
                showRandomId(scene.getContext());
                break;
            case DEBUG_MENU_RESET_ALL_ITEMS_TO_NEW:
                resetAllItemsToNew();
                break;
            case DEBUG_MENU_SET_HAS_CONTENT:
                setHasNewContent();
                break;
            case DEBUG_MENU_SHOW_MORE_BELOW:
                toggleShowMoreBelow();
                break;
            case DEBUG_MENU_RESET_MIGRATE_DATABASE_PREF:
                resetMigrateDatabasePreference();
                break;
            case DEBUG_MENU_USER_NOTIFICATION1:
                showUserNotification1(scene);
                break;
            case DEBUG_MENU_CRASH:
                // Dereferencing null throws a NullPointerException out of this method, so the
                // break below is never reached.
                String foo = null;
                foo.length();
                break;
            case DEBUG_MENU_SHOW_DELAYED_MOCK_NOTIFICATION:
                // Same payload as the immediate item, but its trigger time lies
                // NOTIFICATION_DELAY_MS in the future.
                showMockNotificationWithDelayAndPromo(scene, NOTIFICATION_DELAY_MS);
                break;
            case DEBUG_MENU_SHOW_DELAYED_MOCK_FOREIGN_NOTIFICATION:
                showMockForeignNotificationWithDelayAndPromo(scene, NOTIFICATION_DELAY_MS);
                break;
            case DEBUG_MENU_SYNC_IN_BACKGROUND:
                syncInBackground(scene);
                break;
            case DEBUG_MENU_ENTRANCE_SDK_STARTUP_DATA:
                // The local storage write runs on a new thread so the click handler returns at
                // once; null is passed as the stored startup dialog meta data, which the menu
                // label describes as resetting fetched startup dialogs.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = getController().getContext().getApplicationContext();
                        DataSources.localStorage(context).setStartupDialogMetaData(null);
                    }
                });
                t.start();
                break;

            case DEBUG_MENU_XS_ID:
                // Reads the id with the user's current personal-data setting so the shown value
                // matches what that setting yields.
                Context context = getController().getActivity();
                boolean usePersonalData = EntrancePreferences.usePersonalData();
                String xsId = EntranceUtils.getXperiaServiceAndroidId(context.getApplicationContext(), usePersonalData);
                // A null result is turned into the text "null" so both the log line and the toast
                // still show something.
                if (xsId == null) {
                    xsId = "null";
                }
                Log.d(LOG_TAG, "XS ID:" + xsId);
                Toast.makeText(context, xsId, Toast.LENGTH_LONG).show();
                break;
            case DEBUG_MENU_XS_GUID:
                // All cases share one switch scope, so context and usePersonalData declared in the
                // previous case are reassigned here rather than declared again.
                context = getController().getActivity();
                usePersonalData = EntrancePreferences.usePersonalData();
                String guid = EntranceUtils.getXperiaServiceGuid(context.getApplicationContext(), usePersonalData);
                if (guid == null) {
                    guid = "null";
                }
                Log.d(LOG_TAG, "XS GUID:" + guid);
                Toast.makeText(context, guid, Toast.LENGTH_LONG).show();
                break;
        }
        return true;
    }


    @SuppressWarnings("AbbreviationAsWordInName")
    private static void clearInstalls(Context context) {
        context.getContentResolver().delete(Installs.InstallRecord.CONTENT_URI,
                null,
                null);
    }

    private static void resetAllItemsToNew() {
        // Needs the controller for its context; without one nothing is cleared.
        EntranceController controller = getController();
        if (null == controller) {
            return;
        }
        Context ctx = controller.getContext();
        // Empties the local cache of seen items so every item can count as new again; the toast
        // then asks for a restart.
        DataSources.localSeenItemCache(ctx).clearAll();
        if (null != controller) {
            Toast.makeText(controller.getActivity(), "Please restart app!", Toast.LENGTH_SHORT).show();
        }
    }

    private static void resetMigrateDatabasePreference() {
        // Sets the migrate flag back to true so the new-item database migration is asked for
        // again.
        EntrancePreferences.setShouldMigrateNewItemDatabase(true);
    }

    private static void setHasNewContent() {
        EntranceController controller = getController();
        if (controller != null) {
            // Only the stored preference changes; no data request follows.
            EntrancePreferences.setHasNewContent(true);
            Toast.makeText(controller.getActivity(), "Has new content set",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static void toggleShowMoreBelow() {
        EntranceController controller = getController();
        if (controller != null) {

            // Toast text is the menu label when switched on and a description of title buttons
            // when switched off.
            sShowMoreBelow = !sShowMoreBelow;
            String toastString = sShowMoreBelow ? DEBUG_MENU_SHOW_MORE_BELOW
                    : "Show more buttons as part of titles";
            Toast.makeText(controller.getActivity(), toastString, Toast.LENGTH_SHORT).show();
            // Reload without a server sync so the cards are rebuilt with the new setting.
            requestData(false);
        }
    }

    private static void toggleDetailView() {
        EntranceController controller = getController();
        if (controller != null) {
            // Only flips the flag and reports it; no data is reloaded.
            sAlwaysShowDetailView = !sAlwaysShowDetailView;
            String toast = sAlwaysShowDetailView ?
                    "Will always enter detail view for What's New items on click"
                    : "Default behaviour for What's New items on click";
            Toast.makeText(controller.getActivity(), toast, Toast.LENGTH_SHORT).show();
        }
    }

    private static void clearShownNotifications() {
        EntranceController controller = getController();
        if (controller != null) {
            // After the controller forgets which notifications were shown, a local data reload
            // lets them be considered again.
            controller.clearShownNotifications();
            requestData(false);
        }
    }

    private static void clearShownAds() {
        EntranceController controller = getController();
        if (controller != null) {
            // Same pattern as clearShownNotifications, applied to shown ads.
            controller.clearShownAds();
            requestData(false);
        }
    }

    public static void toogleMockLocation() {
        EntranceController controller = getController();
        if (controller != null) {
            // requestData(true) goes through forceSync, so the next server sync runs with the new
            // mock setting.
            sMockNetworkEnabled = !sMockNetworkEnabled;
            // Trigger request data
            requestData(true);
        }
    }

    private static String getMockLocationString() {
        // Concatenating the enum uses its toString, which by default is the constant's name.
        return "Requesting sync using mock video location: "
                + sMockOperator;

    }
    /**
     * Sets mock network location if enabled for the provided ClientInfo.
     *
     * @param config Config to set mcc and mnc in.
     */
    public static void setMockNetwork(ClientInfo config, Context context) {
        // When mocking is off the ClientInfo keeps whatever network values it already had.
        if (sMockNetworkEnabled) {
            config.setNetwork(sMockOperator.mcc, sMockOperator.mnc);
            config.setSpn(sMockOperator.spn);
        }
    }

    public static void openAgeVerificationDialog(Scene scene) {
        // Unlike openPersonalDataDialog, this pushes the dialog onto the scene's view stack
        // without checking for a controller.
        AgeVerificationDialog dialog = new AgeVerificationDialog(scene);
        MainView.getViewStack(scene).push(dialog);
    }

    public static void openPersonalDataDialog(Scene scene) {
        EntranceController controller = getController();

        // The dialog is only created when a controller is set, even though only the scene is
        // passed to it.
        if (controller != null) {
            PersonalDataDialog dialog = new PersonalDataDialog(scene);
            MainView.getViewStack(scene).push(dialog);
        }
    }

    /**
     * Resets mini games completed in preferences.
     */
    public static void resetMiniGamesCompleted() {
        EntranceController controller = getController();
        if (controller != null) {
            // The toast below confirms the reset; nothing is reloaded.
            EntrancePreferences.resetMiniGamesCompleted();
            Toast.makeText(controller.getActivity(), "Reset mini-games completed",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prepares data for explore competition so that the timer should be hit on the next restart.
     */
    public static void startCompetitionTimer() {
        EntranceController controller = getController();
        if (controller != null) {
            // Only prepares stored timer data; the effect is expected at the next app start, as
            // the toast says.
            ExploreCompetition.prepareTimer();
            Toast.makeText(controller.getActivity(), "Time prepared. Competition timer "
                    + "should trigger at restart!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets stored user age.
     * When done, user will be asked for age next time
     * the age verification is called.
     */
    public static void resetUserAge() {
        EntranceController controller = getController();
        if (controller != null) {
            // Clears the stored age so the age check asks again; the toast reuses
            // MOCK_RESET_AGE_TOAST.
            EntrancePreferences.resetUserAge();
            Toast.makeText(controller.getActivity(), MOCK_RESET_AGE_TOAST, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public static void clearHints() {
        EntranceController controller = getController();
        if (controller != null) {
            // After resetting hint preferences, requestData(false) rebuilds the views so hints can
            // show again.
            EntrancePreferences.resetHints();
            Toast.makeText(controller.getActivity(), MOCK_CLEARED_HINTS_TOAST, Toast.LENGTH_SHORT)
                    .show();
            requestData(false);
        }
    }

    private static void showAllHints() {
        EntranceController controller = getController();
        if (controller != null) {
            // One-way switch: nothing here sets it back to false.
            sShowAllHints = true;
            Toast.makeText(controller.getActivity(), "Show all hints", Toast.LENGTH_SHORT).show();
            requestData(false);
        }
    }

    /** Current theme */
    public static int sCurrentTheme = 0;

    /**
     * The counter only grows; restarting the main view gives the new value a chance to take
     * effect.
     */
    public static void toggleTheme(Scene scene) {
        sCurrentTheme = sCurrentTheme + 1;
        MainView.getMainView(scene).restart();
    }

    public static void toggleShowFps(Scene scene) {
        // The counter's presence on the scene is the toggle state: create and attach when absent,
        // detach when present.
        if (scene.getFpsCounter() == null) {
            FpsCounter fpsCounter = new FpsCounter((FlixView) scene.getBackend(), 2000, false, true);
            // Position (0, 60) within the scene.
            fpsCounter.setPosition(0, 60);
            scene.setFpsCounter(fpsCounter);
        } else {
            scene.setFpsCounter(null);
        }

        // Forces a redraw so adding or removing the counter shows at once.
        scene.invalidate();
    }

    /**
     * Non-null while the logger is attached to a scene; toggleShowSchedulerTasks uses it both as
     * the toggle state and to remove the same listener instance.
     */
    private static Scene.DrawListener.Adapter sSchedulerTasksLogger;

    public static void toggleShowSchedulerTasks(Scene scene) {
        if (sSchedulerTasksLogger == null) {
            // The listener logs before every draw, so the on-screen log tracks the scheduler's
            // task list frame by frame.
            sSchedulerTasksLogger = new Scene.DrawListener.Adapter() {
                @Override
                public void onScenePreDraw(Scene scene, Canvas canvas) {
                    // Replaces the "com.velnenor." package prefix with "..." to keep each task
                    // line short on screen.
                    ScreenLog.log(scene.getScheduler().tasksToString()
                            .replace("com.velnenor.", "..."));
                }
            };
            scene.addDrawListener(sSchedulerTasksLogger);
        } else {
            scene.removeDrawListener(sSchedulerTasksLogger);
            sSchedulerTasksLogger = null;
        }
        // Invalidating triggers a draw so the first log line appears without waiting for other
        // changes.
        scene.invalidate();
    }

    public static void printSceneTree(final Scene scene) {
        final EntranceController controller = getController();
        if (controller != null) {
            // Warns first, then waits 5 * 1000 = 5000 ms before printing the component tree to the
            // log.
            Toast.makeText(controller.getActivity(), MOCK_WILL_PRINT_SCENE_TREE,
                    Toast.LENGTH_SHORT).show();
            scene.postDelayedTask(new Runnable() {
                @Override
                public void run() {
                    // The true argument is passed through to ComponentDebug.printTree unchanged.
                    ComponentDebug.printTree(scene, true);
                    Toast.makeText(controller.getActivity(), MOCK_PRINTED_SCENE_TREE,
                            Toast.LENGTH_SHORT).show();
                }
            }, 5 * 1000);
        }
    }

    public static void screenshot(final Scene scene) {
        final EntranceController controller = getController();
        if (controller != null) {
            // Follows the same warn-then-wait pattern as printSceneTree, with the same 5000 ms
            // delay.
            Toast.makeText(controller.getActivity(), MOCK_WILL_SCREENSHOT,
                    Toast.LENGTH_SHORT).show();
            scene.postDelayedTask(new Runnable() {
                @Override
                public void run() {
                    // The view stack's background is always hidden for the capture and always
                    // shown again afterwards.
                    Component background = MainView.getViewStack(scene).getBackground();
                    background.setVisible(false);

                    Component parallaxBackground;
                    parallaxBackground = scene.findByClass(InFocusBackgroundCard.class);
                    // A card is hidden only if it exists and is visible; otherwise the variable is
                    // nulled so the restore step below leaves it alone and a card hidden by the
                    // app stays hidden.
                    if (parallaxBackground != null && parallaxBackground.isSetToVisible()) {
                        parallaxBackground.setVisible(false);
                    } else {
                        parallaxBackground = null;
                    }

                    Component oldParallaxBackground;
                    // The second background card kind gets the same hide-and-remember treatment as
                    // the first.
                    oldParallaxBackground = scene.findByClass(BackgroundCard.class);
                    if (oldParallaxBackground != null && oldParallaxBackground.isSetToVisible()) {
                        oldParallaxBackground.setVisible(false);
                    } else {
                        oldParallaxBackground = null;
                    }

                    // The scene is rendered to a bitmap after the hiding above, so backgrounds are
                    // left out; a null result means saving failed.
                    String uri = Utils.saveBitmap(scene.createBitmap(), scene.getActivity());
                    if (uri != null) {
                        Toast.makeText(controller.getActivity(), MOCK_SCREENSHOT_SAVED + uri,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(controller.getActivity(), MOCK_SCREENSHOT_FAILED,
                                Toast.LENGTH_SHORT).show();
                    }

                    // Restore runs after both outcomes, so a failed save still leaves the
                    // backgrounds visible again.
                    background.setVisible(true);
                    if (parallaxBackground != null) {
                        parallaxBackground.setVisible(true);
                    }
                    if (oldParallaxBackground != null) {
                        oldParallaxBackground.setVisible(true);
                    }
                }
            }, 5 * 1000);

        }
    }

    public static void zoomOutScene(Scene scene) {
        // Exact float comparison works because only 1.0f and 0.8f are ever set here; any other
        // scaling also falls to the reset branch and becomes 1.0f.
        if (scene.getScaling() == 1.0f) {
            scene.setScaling(0.8f);
        } else {
            scene.setScaling(1.0f);
        }
    }

    /**
     * Triggers one toast with the string indicating the number of new items
     * @param hasContentString the has content string.
     */
    public static void triggerHasContentToast(String hasContentString) {
        EntranceController controller = getController();
        if (controller != null) {
            // Shown as a long toast and also written to the log, as the toast text says.
            Toast.makeText(controller.getActivity(), hasContentString + "\n (also written to log)",
                    Toast.LENGTH_LONG).show();
            Logx.d(hasContentString);
        }
    }

    /**
     * With sync true it starts a full server sync; otherwise it reloads locally, always for
     * PromoFilter.ALL and also for the current filter when that one is not a landing-page filter.
     * Example: with the current filter recorded as the MUSIC name, this requests ALL and then
     * MUSIC.
     */
    private static void requestData(boolean sync) {
        EntranceController controller = getController();
        if (sync) {
            // The sync branch runs even without a controller; forceSync checks for one itself.
            forceSync();
        } else if (controller != null) {
            // The false argument is passed the same way for both requests below.
            controller.requestDataForFilter(false, PromoFilter.ALL);
            // Requires setCurrentFilter to have been called, since the lookup calls equals on the
            // stored name.
            PromoFilter promoFilter = getCurrentFilter(EntranceMock.getCurrentFilter());

            // Avoids a second request when the current filter already belongs to the landing page.
            if (!PromoFilter.isLandingPageFilter(promoFilter)) {
                controller.requestDataForFilter(false, promoFilter);
            }
        }
    }

    /**
     * Compares the name against each filter's toString in turn; a name equal to
     * PromoFilter.UPDATES.toString() yields UPDATES, and any name matching none of the seven
     * yields ALL.
     */
    private static PromoFilter getCurrentFilter(String filtername) {
        return filtername.equals(PromoFilter.APPS_AND_GAMES.toString())
                ? PromoFilter.APPS_AND_GAMES :
                filtername.equals(PromoFilter.THEMES.toString()) ? PromoFilter.THEMES :
                        filtername.equals(PromoFilter.MUSIC.toString()) ? PromoFilter.MUSIC :
                                filtername.equals(PromoFilter.MOVIES.toString()) ? PromoFilter.MOVIES :
                                        filtername.equals(PromoFilter.PLAYSTATION.toString())
                                                ? PromoFilter.PLAYSTATION : filtername.equals(PromoFilter.UPDATES.toString())
                                                ? PromoFilter.UPDATES : filtername.equals(PromoFilter.AUDIO_BOOKS.toString())
                                                ? PromoFilter.AUDIO_BOOKS : PromoFilter.ALL;
    }


    public static void forceSync() {
        EntranceController controller = getController();
        if (controller != null) {
            // Nothing happens when no controller is set.
            controller.startSync();
        }
    }

    public static void syncInBackground(Scene scene) {
        Context context = scene.getContext();
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The explicit class restricts delivery to SyncAlarmReceiver; the action string and both
        // extras carry the current personal-data and explicit-content preferences.
        Intent intent = new Intent("ACTION_SCHEDULE_SYNC");
        intent.setClass(context, SyncAlarmReceiver.class);
        intent.putExtra("EXTRA_USE_PERSONAL_DATA", EntrancePreferences.usePersonalData());
        intent.putExtra("EXTRA_ALLOW_EXPLICIT_CONTENT",
                EntrancePreferences.showExplicitContent());

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated taps reuse the same PendingIntent
        // with refreshed extras, and setting an alarm for an equal PendingIntent replaces the
        // pending one instead of queuing another.
        PendingIntent pendingIntent = PendingIntent
                .getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Trigger time 0 is in the past, so the alarm fires right away.
        alarmManager.set(AlarmManager.RTC, 0, pendingIntent);
    }

    /**
     * Builds a ClientInfo from the given arguments, applies the mock network when enabled, and
     * shows up to three toasts: mock or real location, then the base URL being synced with.
     */
    public static ClientInfo getMockClientInfo(Context context, String baseUrl,
                                               String id,
                                               boolean usePersonalData,
                                               boolean showExplicitContent,
                                               String clientName,
                                               String clientVersion) {
        ClientInfo client = new ClientInfo(context, baseUrl, id, usePersonalData,
                showExplicitContent, clientName, clientVersion);

        // Must run after construction so the mock codes overwrite the values the ClientInfo
        // started with.
        EntranceMock.setMockNetwork(client, context);
        if (EntranceMock.sMockNetworkEnabled) {
            Toast.makeText(context, EntranceMock.getMockLocationString(),
                    Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, MOCK_LOCATION_DISABLED_TOAST, Toast.LENGTH_SHORT).show();
        }

        Toast.makeText(context, "Syncing with " + baseUrl, Toast.LENGTH_SHORT).show();
        return client;
    }

    public static void toastSyncStatus(final SyncResult result, final Context context) {
        // Posting to the main looper lets callers on a background sync thread show the toast;
        // Toast needs a thread with a looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,
                        "Performed sync. Result: " + result,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void sendSimStateChanged(Context context) {
        // The explicit class sends the SIM state action straight to OpAppService rather than
        // broadcasting it.
        Intent intent = new Intent("android.intent.action.SIM_STATE_CHANGED")
                .setClass(context, OpAppService.class);
        context.startService(intent);
    }

    public static void sendAlarmScheduledNotification(Context context) {
        // Same direct start of OpAppService, with the scheduled notification action instead.
        Intent intent = new Intent("ACTION_SCHEDULED_NOTIFICATION")
                .setClass(context, OpAppService.class);
        context.startService(intent);
    }

    public static void showBigItemsOnlyLandingPage(Context context) {
        // A real toggle; the toast describes the new state and the data reload applies it.
        sBigItemsOnlyLandingPage = !sBigItemsOnlyLandingPage;
        String toast = "Show landing page as usual";
        if (sBigItemsOnlyLandingPage) {
            toast = "Show only big items in landing page";
        }
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        requestData(false);
    }

    public static void letClientDecideLayouts(Context context) {
        sClientDecidesLayouts = !sClientDecidesLayouts;
        // When true the toast reports "default" layouts, when false "server" layouts.
        String clientLayout = sClientDecidesLayouts ? "default" : "server";
        String toast = "Client uses " + clientLayout + " layouts";
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        requestData(false);
    }

    public static void alwaysShowListLayout(Context context) {
        // One-way switch with no data reload, so the effect shows the next time the list layout is
        // built.
        sAlwaysShowListLayout = true;
        String toast = "Always show list layout in more";
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    public static void alwaysMarkListsAsNew(Context context) {
        sAlwaysMarkListsAsNew = true;
        String toast = "Always mark lists as new";
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        // Unlike the neighbouring "always" switches, this one reloads data right away.
        requestData(false);
    }

    public static void alwaysShowMoreList(Context context) {
        // One-way switch without a reload.
        sAlwaysShowMoreList = true;
        String toast = "Always show more list in detail view";
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    public static void alwaysShowPermissionDialog(Context context) {
        // One-way switch; the permission dialog itself is not opened here.
        sAlwaysShowPermissions = true;
        String toast = "Always show permission dialog";
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    public static void soundOnForAutoVideos(Context context) {
        // One-way switch for the auto-video sound flag.
        sSoundOnForAutoVideos = true;
        String toast = "Sound on for auto videos";
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }

    public static void setPreloaderAlwaysUnload(Scene scene) {
        Preloader preloader = MainView.getPreloader(scene);
        // A maximum cache size of 0 leaves the preloader nothing to keep, and requestUpdate
        // applies it at once.
        preloader.setMaxCacheSize(0);
        preloader.requestUpdate();
        Toast.makeText(scene.getContext(), "Preloader set to always re/unload",Toast.LENGTH_SHORT)
                .show();
    }

    public static void showAdStatus(Context context) {
        String toast = "";
        // The toast is only shown when the ads helper is still reachable; otherwise the method
        // ends silently.
        MoPubHelper helper = sAdsHandlerRef.get();

        if (null != helper) {

            // The helper only reports activated or not; the reason is left to the log, as the
            // toast says.
            if (helper.isAdsActivated()) {
                toast = "Ads activated";
            } else {
                toast = "Ads not activated: check logs for reason";
            }

            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();

        }

    }

    private static void showAdsRating(Context context)  {
        // One-way switch for showing ratings on big ads.
        sShowRatingForBigAds = true;
        Toast.makeText(context, "Show rating for big ads", Toast.LENGTH_SHORT).show();
    }

    public static void showFeatureList(Context context) {

        StringBuffer sb = new StringBuffer();
        // A new EntranceSdk is built on each call, and its feature config is read once per line.
        EntranceSdk sdk = new EntranceSdk(context);

        sb.append("ADS ------------------");

        sb.append("\nAds: " + sdk.getFeatureConfig().getAds().isEnabled());
        sb.append("\nVideo ads: " + sdk.getFeatureConfig().getVideoAdsConfig().isEnabled());
        sb.append("\nCarousel ads: " + sdk.getFeatureConfig().getCarouselAdsConfig().isEnabled());
        sb.append("\nSmall ads: " + sdk.getFeatureConfig().showSmallAds().isEnabled());
        sb.append("\nDetail ads: " + sdk.getFeatureConfig().showDetailAds().isEnabled());
        sb.append("\nPost trailer ads: " + sdk.getFeatureConfig().getPostTrailerAdConfig().isEnabled());

        sb.append("\nFeatures -----------");

        sb.append("\nNotifications: " + sdk.getFeatureConfig().showNotifications().isEnabled());
        sb.append("\nWeb games: " + sdk.getFeatureConfig().showWebGames().isEnabled());
        // Fixed text; this value is not read from the feature config.
        sb.append("\nForce disclaimer: false");
        sb.append("\nHide UC: " + sdk.getFeatureConfig().hideUpdates().isEnabled());

        sb.append("\nAdd to homescreen: " + sdk.getFeatureConfig().getShowAddToHomeScreenButton().isEnabled());
        sb.append("\nShow filter from widget: " + sdk.getFeatureConfig().getWigetToDetail().isEnabled());
        sb.append("\nResurface welcome screen: " + sdk.getFeatureConfig().getWelcomScreenResurfaceConfig().isEnabled());
        sb.append("\nShow new items: " + sdk.getFeatureConfig().getShowNewItemBadgeConfig().isEnabled());
        sb.append("\nShow new for ads: " + sdk.getFeatureConfig().getShowNewItemAdsConfig().isEnabled());
        sb.append("\nShow new all badge: " + sdk.getFeatureConfig().getShowNewItemAllBadgeConfig().isEnabled());

        sb.append("\nUI -----------------");
        sb.append("\nPromo images: " + sdk.getFeatureConfig().showPromoImages().isEnabled());
        sb.append("\nAuto play videos: " + sdk.getFeatureConfig().playVideoInLandingPage().isEnabled());
        sb.append("\nPromo in detail view: " + sdk.getFeatureConfig().showPromoInDetailView().isEnabled());
        sb.append("\nMore card in detail view: " + sdk.getFeatureConfig().showMoreCardInDetailView().isEnabled());
        sb.append("\nMore below cards: " + sdk.getFeatureConfig().getMoreBelowConfig().isEnabled());
        sb.append("\nFloating action button: " + sdk.getFeatureConfig().showFloatingActionButton().isEnabled());
        sb.append("\nPersonal data hint: " + sdk.getFeatureConfig().showPersonalDataHint().isEnabled());

        sb.append("\nMisc ---------------");

        // Read from the notifications config rather than from a section of its own.
        sb.append("\nScript Execution: " + sdk.getFeatureConfig().showNotifications().isScriptExecutionEnabled());
        sb.append("\nUdl: " + sdk.getFeatureConfig().getUdlConfig().isEnabled());
        sb.append("\nDynamic logging: " + sdk.getFeatureConfig().getDynamicLogging().isEnabled());
        sb.append("\nWeb cards: " + sdk.getFeatureConfig().getWebcardsConfig().isEnabled());
        sb.append("\nWeb activity: " + sdk.getFeatureConfig().getWebActivity().isEnabled());
        sb.append("\nFeedback in settings: " + sdk.getFeatureConfig().showFeedbackInSettings().isEnabled());

        // The same text goes to the log in full and to a long toast, where it may be cut short on
        // screen.
        Logx.d(sb);

        Toast.makeText(context, sb.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * DialogFragment subclasses need to be public static with a no-argument constructor so the
     * framework can recreate them after a configuration change.
     */
    public static class NetworkDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Row labels are the enum names in declaration order, so the clicked index maps back
            // through the same values() array.
            String[] names = new String[Operator.values().length];
            for (int network = 0; network < names.length; network++) {
                names[network] = Operator.values()[network].toString();
            }
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Pick a network")
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Selecting a row enables the mock network and forces a sync through
                            // setNetwork.
                            setNetwork(Operator.values()[which]);
                        }
                    });

            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static void resetSim(Context context) {
        SimUtil simUtil = new SimUtil(context);
        // The SIM reset itself is carried out by SimUtil's debug method.
        simUtil.debugResetSim();
    }

    public static void setNetwork(Operator network) {
        // Without a controller the chosen operator is not stored and mocking stays as it was.
        EntranceController controller = getController();
        if (controller != null) {
            sMockOperator = network;
            // Forced on even if it was toggled off, so picking a network always takes effect.
            sMockNetworkEnabled = true;
            // Trigger request data
            requestData(true);
        }
    }

    /**
     * Builds the notification JSON by string concatenation and hands it to NotificationService.
     * urlstring and iconURLString must already be quoted JSON strings or null; a null concatenates
     * as the bare word null, which is a valid JSON null value.
     */
    public static void showMockNotification(Scene scene, String urlstring,
                                            String iconURLString, long triggerTimeDifferenceMs) {
        Intent intent = new Intent(scene.getContext(), NotificationService.class);
        // Stays null, so the JSON gets notification_type:null, unless an icon URL is given.
        String type = null;
        String description = "What's New: description";
        String title = "What's New: title";
        // The offset for the current instant, so daylight saving is included.
        final long timeZoneOffsetMs = Calendar.getInstance().getTimeZone().getOffset(
                System.currentTimeMillis());
        // Example: a 10,000 ms delay in a zone at +1 hour gives now + 10,000 + 3,600,000 ms,
        // written as a decimal string.
        String realTriggerTime = String.valueOf(
                System.currentTimeMillis() + triggerTimeDifferenceMs + timeZoneOffsetMs);

        if (iconURLString != null) {
            // The inner quotes make this a JSON string value, unlike the null default.
            type = "\"sketch\"";
            description = "Sketch: description";
            title = "Sketch: title";
        }

        // The trigger time in the id makes each tap produce a distinct id.
        final String id = "Mock-" + realTriggerTime;
        // Each "\\/" in Java source becomes "\/" in the JSON, which a JSON parser reads as "/".
        final String movieUrl = "entrance:\\/\\/app\\/movies\\/";
        // Field values come from the locals above; the intents array holds one VIEW intent with no
        // extras, and script holds a fixed encoded value.
        String mock =
                "{\"image\":"
                        + urlstring
                        + ",\"icon\":"
                        + iconURLString
                        + ",\"trigger_time\":"
                        + realTriggerTime
                        + ",\"intents\":[{\"data\":\"" + movieUrl
                        + "\",\"action\":\"android.intent.action.VIEW\",\"extras\":[]}],\"forcesync\":false,\"description\":\""
                        + description + "\",\"id\":\"" + id + "\",\"category\":\"promo\",\"notification_type\":"
                        + type + ",\"title\":\"" + title
                        + "\",\"script\":\"ZnVuY3Rpb24gc2hvdWxkU2hvdygpIHsKICAgICAgICByZXR1cm4gdHJ1ZTsKfQ==\"}";
        // The payload and the signature below travel as two extras on the same service intent.
        intent.putExtra("notification_data", mock);

        final String mockSignature = "hBaC28OVJo0RB9YEP52iATVAGGM6BKPpZ6t11oUCTVXnxyXdoGPJfba1OiEL9+dCUhNgexCTJjSN+lckm4p/zQtdIsFO11py9c+2v19gm8pm78FJEgNz0/08iO+C8EeVSTeDNqAFWx1j4UUyLZbG95X10vvU0aSocwYdQLak6rRxwTnYQ5wZ0WHraftNovrZNqXIBTm49S3q9UYedcoGOZiJ4+MSZgR2qAQWSHysIGApneKcO36d5aJLF4+WS1GBRy/9bOfyiy9kO1us87G8BIaYteOXbvhlq+HwvKpd3TKjMORv/V1RuKFoNrPDGvjWMvFvhg/yytmW7G2n+kewzkumu0wQA+BwXuTsBUfDGF/+8DVv/rUks20+kkbOxojDsY0qnzziIyfTDFDrJmW1MOGmCqfCW9ZvMFAqMasUTiaqq2lq8aVsaEnXnm/HqIP2OWNOh47rLxFn2k9zyK0jFtx5ISjtRBJ/YFJmL/IhNIHnHBE6wXeqpu4nWDdxXfUVhz0iyYveVNPG6tWLPgzUtIAfLkMMzJ2ZJfK/C6tVyPC8eB82DqxXpH1g5C4etvdqequNyl7Id/hRp5p8lDwdJqpeldasnzS1AjKkX/bL6ydyB7HKthoqYC/Jnon/nfAM4nAW5WBRUMuLpcdn+YznpQ1G24bzHefr+8oNsLVNLtY=";

        // A fixed value, passed unchanged to the service under the "notification_signature2" key.
        intent.putExtra("notification_signature2", mockSignature);
        scene.getContext().startService(intent);
    }

    /**
     * Sends the promo-image notification with a future trigger time, then reports the delay in
     * whole seconds: 10,000 ms / 1000 = 10.
     */
    public static void showMockNotificationWithDelayAndPromo(Scene scene,
            final long triggerTimeDifferenceMs) {
        // Already wrapped in quotes with escaped slashes so it drops straight into the JSON as a
        // string value.
        String url = "\"http:\\/\\/met.live.mediaspanonline.com\\/assets\\/31069\\/example-608web_w608.jpg\"";
        showMockNotification(scene, url, null, triggerTimeDifferenceMs);
        Toast.makeText(scene.getContext(), "Mock notification scheduled "
                + (triggerTimeDifferenceMs / 1000) + " seconds in the future", Toast.LENGTH_SHORT).show();
    }

    public static void showMockForeignNotificationWithDelayAndPromo(Scene scene,
            final long triggerTimeDifferenceMs) {
        String url = "\"http:\\/\\/met.live.mediaspanonline.com\\/assets\\/31069\\/example-608web_w608.jpg\"";
        // Passing an icon switches showMockNotification to the sketch type and text.
        String iconURL =
                "\"http:\\/\\/www.icons101.com\\/icon_png\\/size_128\\/id_75906\\/1UP_Mushroom.png\"";
        showMockNotification(scene, url, iconURL, triggerTimeDifferenceMs);
        Toast.makeText(scene.getContext(), "Mock foreign notification scheduled "
                + (triggerTimeDifferenceMs / 1000) + " seconds in the future", Toast.LENGTH_SHORT)
                .show();
    }

    public static void showMockNotificationWithPromo(Scene scene) {
        // Image URL, no icon and zero delay: the plain promo notification shown right away.
        String url = "\"http:\\/\\/met.live.mediaspanonline.com\\/assets\\/31069\\/example-608web_w608.jpg\"";
        showMockNotification(scene, url, null, 0);
    }

    public static void showMockNotificationNoPromo(Scene scene) {
        // Both URLs null, so image and icon appear in the JSON as null.
        showMockNotification(scene, null, null, 0);
    }

    public static void showMockForeignNotificationWithPromo(Scene scene) {
        String url = "\"http:\\/\\/met.live.mediaspanonline.com\\/assets\\/31069\\/example-608web_w608.jpg\"";
        String iconURL =
                "\"http:\\/\\/www.icons101.com\\/icon_png\\/size_128\\/id_75906\\/1UP_Mushroom.png\"";
        showMockNotification(scene, url, iconURL, 0);
    }

    public static void showMockForeignNotificationNoPromo(Scene scene) {
        String iconURL =
                "\"http:\\/\\/www.icons101.com\\/icon_png\\/size_128\\/id_75906\\/1UP_Mushroom.png\"";
        // Icon without an image: sketch type with no promo picture.
        showMockNotification(scene, null, iconURL, 0);
    }

    public static void showRandomId(Context context) {
        // The id is read twice, once for the toast and once for the log.
        Toast.makeText(context, "Random id:" + SharedPreferencesUtil.getRandomId(context),
                Toast.LENGTH_LONG).show();
        Logx.d(SharedPreferencesUtil.getRandomId(context));
    }

    public static void showMockInstallNotification2(Scene scene) {

        // Current milliseconds make the id differ between taps.
        final String notificationId = "install-" + System.currentTimeMillis();
        final String title = "Amazon Prime Video";
        final String description = "Watch prime videos wherever you go!";
        final String image = "https://lh3.googleusercontent.com/C4yyo_JJhstTLuwzegeH2Ccqy9dmrv8H3qGl3hZrDr6xxIFDEiu_zCfqGUXbG_49hkY=w300-rw";
        final String icon = "https://lh3.googleusercontent.com/C4yyo_JJhstTLuwzegeH2Ccqy9dmrv8H3qGl3hZrDr6xxIFDEiu_zCfqGUXbG_49hkY=w300-rw";
        final String category = "promo";
        final String script = "ZnVuY3Rpb24gc2hvdWxkU2hvdygpIHsKICAgICAgICByZXR1cm4gdHJ1ZTsKfQ==";
        final String signature = "hBaC28OVJo0RB9YEP52iATVAGGM6BKPpZ6t11oUCTVXnxyXdoGPJfba1OiEL9+dCUhNgexCTJjSN+lckm4p/zQtdIsFO11py9c+2v19gm8pm78FJEgNz0/08iO+C8EeVSTeDNqAFWx1j4UUyLZbG95X10vvU0aSocwYdQLak6rRxwTnYQ5wZ0WHraftNovrZNqXIBTm49S3q9UYedcoGOZiJ4+MSZgR2qAQWSHysIGApneKcO36d5aJLF4+WS1GBRy/9bOfyiy9kO1us87G8BIaYteOXbvhlq+HwvKpd3TKjMORv/V1RuKFoNrPDGvjWMvFvhg/yytmW7G2n+kewzkumu0wQA+BwXuTsBUfDGF/+8DVv/rUks20+kkbOxojDsY0qnzziIyfTDFDrJmW1MOGmCqfCW9ZvMFAqMasUTiaqq2lq8aVsaEnXnm/HqIP2OWNOh47rLxFn2k9zyK0jFtx5ISjtRBJ/YFJmL/IhNIHnHBE6wXeqpu4nWDdxXfUVhz0iyYveVNPG6tWLPgzUtIAfLkMMzJ2ZJfK/C6tVyPC8eB82DqxXpH1g5C4etvdqequNyl7Id/hRp5p8lDwdJqpeldasnzS1AjKkX/bL6ydyB7HKthoqYC/Jnon/nfAM4nAW5WBRUMuLpcdn+YznpQ1G24bzHefr+8oNsLVNLtY=";

        List <IntentInfo> intents = new ArrayList<>();
        // Used both as a VIEW intent extra and again among the install intent's extras.
        final String intentData = "https://appstore.example/apps/v2/detail?list_id=entrance.oneclick-test&item_id=3810";
        final String itemPath = "entrance://app/applications/applications_sonyrecommends/3810";
        Extra extra1 = new Extra("detailsUrl", intentData, "String");
        // The VIEW intent opens the item path and carries the details URL as a String extra.
        IntentInfo viewIntent = new IntentInfo("android.intent.action.VIEW" , null, itemPath,
                null, null, null, new Extra[]{extra1});
        intents.add(viewIntent);

        // The third Extra argument names the value's type; "16" below is declared as "Integer"
        // although given as a string.
        Extra extra2 = new Extra("usesPermissions", "com.velnenor.permission.RUNTIME_SKIN", "String");
        Extra extra3 = new Extra("targetSdkVersion", "16", "Integer");
        Extra extra4 = new Extra("itemPath", itemPath, "String");
        Extra extra5 = new Extra("detailsUrl", intentData, "String");
        Extra extra6 = new Extra("iconUrl", icon, "String");
        Extra extra7 = new Extra("package", "com.amazon.avod.thirdpartyclient", "String");

        // A second intent with the instant install action, aimed at the app's own package name
        // with install details as extras.
        IntentInfo installIntent = new IntentInfo("com.velnenor.entrance.action.INSTANT_INSTALL" , null, itemPath,
                null, "com.velnenor.entrance", null, new Extra[]{extra2, extra3, extra4, extra5, extra6, extra7});
        intents.add(installIntent);

        // "default" fills the constructor slot after the id; the intents list holds the VIEW
        // intent first and the install intent second.
        Notification notification =
                new Notification(notificationId,
                        "default", title, description, image, icon, category, intents, script);
        // Serializing the typed Notification with the shared Gson instance avoids hand-escaping
        // JSON as showMockNotification does.
        Gson gson = GsonUtil.getGson();
        String mock = gson.toJson(notification);

        Intent intent = new Intent(scene.getContext(), NotificationService.class);
        intent.putExtra("notification_data", mock);
        // Uses the same extra keys as showMockNotification, so the service reads both payloads the
        // same way.
        intent.putExtra("notification_signature2", signature);
        scene.getContext().startService(intent);
    }

    public static void showUserNotification1(Scene scene) {
        // Inserts a user notification:
        UserNotifications.showNotification(scene.getContext(), UserNotifications.THEMES_ID);
    }

    /**
     * Very simple adapter that adds class sub headers to the
     * MainViewOptions debug menu.
     */
    public static class MainViewOptionsDebugAdapter extends ArrayAdapter<String> {

        /**
         * Positions of the fourteen divider labels in the adapter's list, found once in the
         * constructor; a label missing from the list is stored as -1, which never equals a real
         * position.
         */
        private int[] mDividerIndexes;

        public MainViewOptionsDebugAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            // One slot per divider constant; adding a divider means growing the array and filling
            // the new slot.
            mDividerIndexes = new int[14];
            mDividerIndexes[0] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_SYNC);
            mDividerIndexes[1] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_LAYOUTS);
            mDividerIndexes[2] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_UI_TOOLS);
            mDividerIndexes[3] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_FEATURES_HINTS);
            mDividerIndexes[4] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_NOTIFICATIONS);
            mDividerIndexes[5] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_FEATURES_MINI_GAMES);
            mDividerIndexes[6] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_FEATURES_AGE);
            mDividerIndexes[7] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_FEATURES_SOUND);
            mDividerIndexes[8] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_FEATURES_DIALOGS);
            mDividerIndexes[9] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_MISC);
            mDividerIndexes[10] =  objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_FEATURE_LIST);
            mDividerIndexes[11] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_ADS);
            mDividerIndexes[12] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_INSTALLS);
            mDividerIndexes[13] = objects.indexOf(EntranceMock.DEBUG_MENU_DIVIDER_NEW);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter builds or reuses the row; because getItemViewType separates
            // dividers, a recycled divider row is only handed back for another divider, so the
            // styling below never lands on a regular item.
            View view = super.getView(position, convertView, parent);
            // Dividers get a solid background and bold text; the cast assumes the row resource
            // inflates to a TextView.
            if (isDivider(position)) {
                // Change the background color (and keep all other stuff intact)
                TextView label = (TextView) view;
                label.setBackgroundColor(0xFFAAAAFF);
                label.setTypeface(null, Typeface.BOLD);
            }
            return view;
        }

        /**
         * Linear scan over the fourteen stored positions, done for each getView and
         * getItemViewType call.
         */
        private boolean isDivider(int position) {
            for (int i = 0; i < mDividerIndexes.length; i++) {
               if (position == mDividerIndexes[i]) {
                   return true;
               }
            }
            return false;
        }
        /**
         * Declaring two types makes the list recycle divider rows and regular rows in separate
         * pools.
         */
        @Override
        public int getViewTypeCount() {
            // One view type for dividers and one for regular items.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Only return 1 for dividers
            return isDivider(position) ? 1 : 0;
        }
    }

    /**
     * Store which name of the filter that we're in solely for debug purposes.
     */
    private static String sCurrentFilter;
    /**
     * Sets the current promo filter. Call from all promo filters.
     * @param currentFilterName Promofilter.toString();
     */
    public static void setCurrentFilter(String currentFilterName) {
        // Read by requestData through getCurrentFilter(String), which maps it back to a
        // PromoFilter.
        EntranceMock.sCurrentFilter = currentFilterName;
    }

    public static String getCurrentFilter() {
        // Returns null until setCurrentFilter has been called.
        return sCurrentFilter;
    }
}
