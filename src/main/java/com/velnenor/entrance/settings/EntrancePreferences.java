package com.velnenor.entrance.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.R;
import com.velnenor.entrance.dialogs.ExploreCompetitionDialog;
import com.velnenor.entrance.logging.LoggingService;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.flix.debug.Logx;
import com.velnenor.udl.UploadService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Application settings of Entrance.
 */
public class EntrancePreferences {
    /**
    * Callbacks for preference changes.
    */
    public interface Listener {
        /**
         * Updates that the user has accepted agreeing to data collection.
         */
        void onHasAcceptedData();
        /**
         * Updates that new content is available.
         */
        void onHasNewContent();
    }

    /**
     * Autoplay always.
     */
    public static final String AUTOPLAY_ALWAYS = "ALWAYS";
    /**
     * Autoplay over WIFI only.
     */
    public static final String AUTOPLAY_WIFI_ONLY = "WIFI";
    /**
     * Autoplay never.
     */
    public static final String AUTOPLAY_NEVER = "NEVER";
    /**
     * Download always.
     */
    public static final String DOWNLOAD_ALWAYS = "ALWAYS";
    /**
     * Download over WIFI only.
     */
    public static final String DOWNLOAD_WIFI_ONLY = "WIFI";
    /**
     * Light theme.
     */
    public static final String LIGHT_THEME = "LIGHT";
    /**
     * Dark theme.
     */
    public static final String DARK_THEME = "DARK";

    private static final String USER_RANDOM = "USER_RANDOM";
    private static final String HAS_ACCEPTED_DATA = "DATA_USAGE";
    private static final String HAS_LOADED_DATA = "DATA_LOADED";
    private static final String HAS_ACCEPTED_CTA = "ACCEPTED_CTA";
    private static final String ADS_ALLOWED = "ADS_ALLOWED";
    private static final String LAST_LANGUAGE = "LAST_LANGUAGE";
    private static final String NUMBER_OF_APP_STARTS = "NUMBER_OF_APP_STARTS";
    private static final String NUMBER_OF_CARDS_DISMISSED = "NUMBER_OF_CARDS_DISMISSED";
    private static final String NUMBER_OF_MORE_CLICKED = "NUMBER_OF_MORE_CLICKED";
    private static final String NUMBER_OF_DRAWER_OPEN = "NUMBER_OF_DRAWER_OPEN";
    private static final String NUMBER_OF_SETTINGS_OPENED = "NUMBER_OF_SETTINGS_OPENED";
    private static final String NUMBER_OF_PERSONAL_DATA_HINT_DISMISSED = "NUMBER_OF_PERSONAL_DATA_HINT_DISMISSED";
    private static final String LAST_DISMISS_OF_PERSONAL_DATA_HINT = "LAST_DISMISS_OF_PERSONAL_DATA_HINT";
    private static final String SHOW_DISCOVER_HINT = "SHOW_DISCOVER_HINT";
    private static final int MAX_NBR_DRAWER_OPEN = 2;
    private static final int MAX_NBR_SETTINGS_OPENED = 3;
    private static final int MAX_NBR_MORE_CLICKED = 2;
    private static final int MAX_NBR_DISMISS_CLICKED = 1;
    private static final int MAX_NBR_PERSONAL_DATA_HINT_DISMISSED = 5;
    private static final int MIN_NBR_STARTS_DRAWER = 2;
    private static final int MIN_NBR_STARTS_PERSONAL_DATA = 1;
    private static final int MIN_NBR_STARTS_MORE = 4;
    private static final int MIN_NBR_STARTS_DISMISS = 6;
    private static final int MIN_NBR_STARTS_THEME = 9;
    private static final int DAYS_BETWEEN_DISMISS = 15;
    private static final String LAST_ACCEPTED_TOS = "LAST_ACCEPTED_TOS";

    private static final String USER_AGE = "USER_AGE";
    private static final String DEVICE_SET = "DEVICE_SET";
    private static final String MOCKED_DEVICE_SET = "MOCKED_DEVICE_SET";

    private static final String NUMBER_OF_SACK_BOYS_CLICKS = "NUMBER_OF_SACK_BOYS_CLICKS";
    private static final String NUMBER_OF_SPACE_TUBE_COMPETITION_COMPLETED = "NUMBER_OF_SPACE_TUBE_COMPETITION_COMPLETED";
    private static final String NUMBER_OF_ARTIC_RESCUE_COMPLETED = "NUMBER_OF_ARTIC_RESCUE_COMPLETED";
    private static final String NUMBER_OF_SPACE_TUBE_COMPLETED = "NUMBER_OF_SPACE_TUBE_COMPLETED";
    private static final String NUMBER_OF_COMPETITION_POINTS = "NUMBER_OF_COMPETITION_POINTS";
    private static final String COMPETITION_TIME = "COMPETITION_TIME";

    private static final String COMPETITION_STATUS = "COMPETITION_STATUS";
    private static final int EXPLICIT_CONTENT_AGE_LIMIT = 17;
    private static final int DEFAULT_AGE = -1;

    private static final String WIDGET_HAS_LOADED_DATA = "WIDGET_HAS_LOADED_DATA";
    private static final String SERVER_VERSION_NAME = "SERVER_VERSION_NAME";

    private static final String NBR_ISSUED_INACTIVE_USER_NOTIFICATIONS
            = "NBR_ISSUED_INACTIVE_USER_NOTIFICATIONS";
    private static final String CHINA_TYPE_APPROVAL_PACKAGE = "com.velnenor.cta";
    private static final String HAS_NEW_CONTENT = "HAS_NEW_CONTENT";
    private static final String GCM_REGISTRATION_TOKEN = "gcm-instanceid-token";
    private static final String OPTED_IN_FOR_GAMES_CLUB = "opted-in-for-games-club";
    private static final String SHOULD_MIGRATE_NEW_ITEM_DATABASE = "should-migrate-new-item-database";

    private static String sPrefKeyWifiOnly;
    private static String sPrefKeyPersonalData;
    private static String sPrefKeyNotifications;
    private static String sPrefKeyAutoPlay;
    private static String sPrefKeyThemes;
    private static String sPrefKeyUseUdl;

    private static boolean sUsePersonalData;
    private static boolean sNotifications;
    private static String sAutoPlayOption;
    private static boolean sWifiOnly;
    private static boolean sLightTheme;

    private static float sUserRandom;

    private static boolean sHasAcceptedData;
    private static boolean sHasLoadedData;
    private static boolean sHasAcceptedChinaTypeApproval;
    private static boolean sIsAdsAllowed;
    private static String sLanguage;
    private static int sNumberOfAppStarts;
    private static int sNumberOfCardsDismissed;
    private static int sNumberOfDrawerOpen;
    private static int sNumberOfMoreClicked;
    private static int sNumberOfSettingsOpened;
    private static int sNumberOfPersonalDataHintDismissed;
    private static long sLastDismissOfPersonalDataHint;

    private static String sDeviceSet = "";
    /**
     * The mocked device set, empty if none has been set.
     */
    private static String sMockedDeviceSet = "";
    private static boolean sShowDiscoverHint;

    private static boolean sWidgetHasLoadedData;
    private static String sServerVersion;
    private static String sDefaultRootUrl;

    private static int sNbrIssuedInactiveUserNotifications;

    private static int sNumberOfSackBoyClicks;
    private static int sNumberOfSpaceTubeCompetitionCompleted;
    private static int sNumberOfArticRescueCompleted;
    private static int sNumberOfSpaceTubeCompleted;
    private static int sNumberOfCompetitionPoints;
    private static long sCompetitionTime;

    private static int sCompetitionStatus;
    private static long sUserAge;

    private static List<Listener> sPreferenceListeners;
    private static int sLastAcceptedTosVersion;


    private static SharedPreferences sSharedPreferences;

    private static boolean isInitialized = false;

    private static boolean sHasTemporarilyAcceptedChinaTypeApproval;
    private static boolean sDoesChinaTypeApprovalExist;
    private static boolean sHasNewContent;
    private static String sGcmRegistrationToken;
    private static boolean sDoUpgradeNewItemDatabase;

    private static SharedPreferences getSharedPreferences() {
        return sSharedPreferences;
    }

    /**
     * Retrieves the entrance setting values of this device.
     *
     * @param context Context used to create the shared preferences.
     */
    public static synchronized void init(final Context context) {
        // Must run on the main thread; any other thread gets a RuntimeException before anything is
        // read. Every other accessor relies on the fields loaded here, and getSharedPreferences()
        // returns null until this has run.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException(
                    "EntrancePreferences#init may only be called from main thread");
        }

        // A second call returns without re-reading storage, so values written elsewhere since the
        // first call are seen only through the setters and the change listener.
        if (!isInitialized) {
            // A copy-on-write list lets setHasAcceptedData and setHasNewContent iterate a snapshot
            // while other threads add or remove listeners. The list exists only after init, so
            // listeners cannot be added before it.
            sPreferenceListeners = new CopyOnWriteArrayList<>();

            // The user-facing setting keys come from string resources so that the change listener
            // can compare them with the keys it is handed.
            sPrefKeyWifiOnly = context.getResources().getString(R.string.wifi_only2);
            sPrefKeyPersonalData = context.getResources().getString(R.string.personal_data);
            sPrefKeyUseUdl = context.getResources().getString(R.string.use_udl);
            sPrefKeyNotifications = context.getResources().getString(R.string.notifications);
            sPrefKeyAutoPlay = context.getResources().getString(R.string.autoplay_videos2);
            sPrefKeyThemes = context.getResources().getString(R.string.themes);

            sSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // -1 marks "never stored". Math.random() returns a value in [0, 1), so any stored
            // value of 0 or more is a real one.
            sUserRandom = sSharedPreferences.getFloat(USER_RANDOM, -1.0f);
            // setUserRandom writes through sSharedPreferences, so this must stay after the line
            // that assigns it.
            if (sUserRandom < 0) {
                // No stored value yet, generate one
                setUserRandom((float) Math.random());
            }
            // Only the exact string "WIFI" maps to true. The default "ALWAYS", or any other stored
            // string, means not Wi-Fi only.
            sWifiOnly = translateWifiOnly(sSharedPreferences.getString(sPrefKeyWifiOnly,
                    AUTOPLAY_ALWAYS));

            sUsePersonalData = sSharedPreferences.getBoolean(sPrefKeyPersonalData, false);
            sNotifications = sSharedPreferences.getBoolean(sPrefKeyNotifications, true);
            sAutoPlayOption = sSharedPreferences.getString(sPrefKeyAutoPlay, AUTOPLAY_ALWAYS);
            // With nothing stored the default "LIGHT" gives the light theme. Anything other than
            // "LIGHT" means dark.
            sLightTheme = translateTheme(sSharedPreferences.getString(sPrefKeyThemes,
                    LIGHT_THEME));
            sHasAcceptedData = sSharedPreferences.getBoolean(HAS_ACCEPTED_DATA, false);
            sHasLoadedData = sSharedPreferences.getBoolean(HAS_LOADED_DATA, false);
            // A missing key counts as accepted. Only an explicit stored false makes China Type
            // Approval block hasAcceptedData().
            sHasAcceptedChinaTypeApproval = sSharedPreferences.getBoolean(HAS_ACCEPTED_CTA, true);
            sIsAdsAllowed = sSharedPreferences.getBoolean(ADS_ALLOWED, false);
            // 0 is below the accepted terms version checked in shouldResurfaceLegalText, so a
            // fresh install must accept the legal text.
            sLastAcceptedTosVersion = sSharedPreferences.getInt(LAST_ACCEPTED_TOS, 0);
            sLanguage = sSharedPreferences.getString(LAST_LANGUAGE, null);
            sNumberOfDrawerOpen = sSharedPreferences.getInt(NUMBER_OF_DRAWER_OPEN, 0);
            sShowDiscoverHint = sSharedPreferences.getBoolean(SHOW_DISCOVER_HINT, true);
            sNumberOfMoreClicked = sSharedPreferences.getInt(NUMBER_OF_MORE_CLICKED, 0);
            sNumberOfCardsDismissed = sSharedPreferences.getInt(NUMBER_OF_CARDS_DISMISSED, 0);
            sNumberOfSettingsOpened = sSharedPreferences.getInt(NUMBER_OF_SETTINGS_OPENED, 0);
            sNumberOfPersonalDataHintDismissed = sSharedPreferences
                    .getInt(NUMBER_OF_PERSONAL_DATA_HINT_DISMISSED, 0);
            sLastDismissOfPersonalDataHint = sSharedPreferences.
                    getLong(LAST_DISMISS_OF_PERSONAL_DATA_HINT, 0);
            sNumberOfAppStarts = sSharedPreferences.getInt(NUMBER_OF_APP_STARTS, 0);

            sNumberOfSackBoyClicks = sSharedPreferences
                    .getInt(NUMBER_OF_SACK_BOYS_CLICKS, 0);
            sNumberOfArticRescueCompleted = sSharedPreferences
                    .getInt(NUMBER_OF_ARTIC_RESCUE_COMPLETED, 0);
            sNumberOfSpaceTubeCompleted = sSharedPreferences
                    .getInt(NUMBER_OF_SPACE_TUBE_COMPLETED, 0);
            sNumberOfSpaceTubeCompetitionCompleted = sSharedPreferences
                    .getInt(NUMBER_OF_SPACE_TUBE_COMPETITION_COMPLETED, 0);
            // -1 is the "no points yet" value. resetMiniGamesCompleted writes the same value back.
            sNumberOfCompetitionPoints = sSharedPreferences
                    .getInt(NUMBER_OF_COMPETITION_POINTS, -1);
            sCompetitionTime = sSharedPreferences
                    .getLong(COMPETITION_TIME, 0);
            sCompetitionStatus = sSharedPreferences.getInt(COMPETITION_STATUS, 0);

            // -1 (DEFAULT_AGE) means the age has not been set; see isUserAgeSet.
            sUserAge =  sSharedPreferences.getLong(USER_AGE, DEFAULT_AGE);
            sDeviceSet = sSharedPreferences.getString(DEVICE_SET, "");
            sMockedDeviceSet = sSharedPreferences.getString(MOCKED_DEVICE_SET, "");

            sNbrIssuedInactiveUserNotifications = sSharedPreferences.getInt(
                    NBR_ISSUED_INACTIVE_USER_NOTIFICATIONS, 0);

            sWidgetHasLoadedData = sSharedPreferences.getBoolean(WIDGET_HAS_LOADED_DATA, false);
            // The base URL that getRootUrl rewrites whenever a server version is stored.
            sDefaultRootUrl = context.getResources().getString(R.string.entrance_root_url);
            sServerVersion =  sSharedPreferences.getString(SERVER_VERSION_NAME, "");
            // Registered only after every field is loaded, so a callback never sees unset keys.
            // SharedPreferences keeps its listeners weakly, which is why the listener is held in a
            // static field.
            sSharedPreferences
                    .registerOnSharedPreferenceChangeListener(sSharedPreferenceChangeListener);
            // Checked once per process. Installing or removing the package later is not seen until
            // the next process start.
            sDoesChinaTypeApprovalExist = doesChinaTypeApprovalExist(context);
            sHasNewContent = sSharedPreferences.getBoolean(HAS_NEW_CONTENT, false);

            sGcmRegistrationToken = sSharedPreferences.getString(GCM_REGISTRATION_TOKEN, "");

            // Defaults to true until the migration has been carried out.
            sDoUpgradeNewItemDatabase = sSharedPreferences
                    .getBoolean(SHOULD_MIGRATE_NEW_ITEM_DATABASE, true);

            // Set last, so a failure while loading leaves the class uninitialized and a later call
            // retries.
            isInitialized = true;
        }
    }

    /**
     * Gets the auto play option.
     *
     * @return the auto play option
     */
    public static synchronized String autoPlayOption() {
        return EntrancePreferences.AUTOPLAY_WIFI_ONLY;
    }

    /**
     * Should only use Wi-Fi.
     */
    public static synchronized boolean isWifiOnly() {
        return sWifiOnly;
    }
    /**
     * option must not be null; equals is called on it.
     */
    private static boolean translateWifiOnly(final String option) {
        return option.equals(AUTOPLAY_WIFI_ONLY);
    }

    /**
     * Should light theme be used instead of dark theme.
     */
    public static synchronized boolean isLightTheme() {
        return sLightTheme;
    }
    /**
     * Should light theme be used instead of dark theme.
     */
    public static boolean translateTheme(final String option) {
        // option must not be null. Any value other than "LIGHT", such as "DARK", gives false.
        return option.equals(LIGHT_THEME);
    }

    /**
     * Gets the user random value.
     */
    public static synchronized float getUserRandom() {
        return sUserRandom;
    }

    /**
     * Sets the user random value.
     */
    public static synchronized void setUserRandom(final float userRandom) {
        // Exact float comparison. Storage is written only when the value actually changes.
        if (sUserRandom != userRandom) {
            sUserRandom = userRandom;
            getSharedPreferences().edit().putFloat(USER_RANDOM, sUserRandom).apply();
        }
    }

    /**
     * Use personal data?
     * If shouldResurfaceLegalText is true, then we can not use personal data even if it is enabled.
     * @return Will return true if the user has enabled personal data and has not
     *         resurfaced legal text
     */
    public static synchronized boolean usePersonalData() {
        // A version of the terms that has not been accepted overrides the user's switch;
        // getUsePersonalData returns the raw switch.
        return sUsePersonalData && !shouldResurfaceLegalText();
    }

    /**
     * Gets the personal data settings, not taking account of whether the user
     * has accepted the legal text resurface.
     *
     * @return Whether the user has enabled use of personal-data, without taking into
     *          account whether the user has re-accepted the legal text.
     */
    public static synchronized boolean getUsePersonalData() {
        return sUsePersonalData;
    }

    /**
     * Sets if personal data should be used.
     *
     * @param usePersonalData True if personal data should be used. False otherwise.
     */
    public static synchronized void setUsePersonalData(final Context context,
            final boolean usePersonalData) {
        // Side effects only happen on a real change. Repeating the current value writes nothing,
        // touches no provider and clears no log.
        if (sUsePersonalData != usePersonalData) {
            sUsePersonalData = usePersonalData;
            getSharedPreferences().edit().putBoolean(sPrefKeyPersonalData,
                    sUsePersonalData).apply();
            updateUserPersonalDataProvider(context);
            clearUsageLoggingDatabase(context, sUsePersonalData);
        }
    }
    /**
     * Sets if udl should be used.
     *
     * @param context for updating the content provider
     * @param useUdl if udl should be used
     */
    public static synchronized void setUseUdl(final Context context, final boolean useUdl) {
        // No cached field and no change check: every call writes and notifies the provider.
        getSharedPreferences().edit().putBoolean(sPrefKeyUseUdl, useUdl).apply();
        updateUserPersonalDataProvider(context);
    }
    /**
     * Updates the preference in the content provider.
     *
     * @param context Context to use.
     */
    public static void updateUserPersonalDataProvider(final Context context) {
        // The provider update runs on a background thread, so the caller does not wait on the
        // content resolver.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The update carries no values and an empty selection, so its only effect is to
                // reach SettingsProvider.
                ContentValues cv = new ContentValues();
                String selection = "";
                context.getContentResolver().update(SettingsProvider.SETTINGS_URI,
                        cv, selection, null);
            }
        });
        executor.shutdown();

    }

    /**
     * When the user decides to turn off personal data, the logging service erases the table.
     */
    public static void clearUsageLoggingDatabase(final Context context,
                                                 final boolean usePersonalData) {
        // Only turning personal data off clears the log. Passing true does nothing.
        if (!usePersonalData) {
            Intent clearIntent = new Intent(context, LoggingService.class);
            // The "clear" extra tells LoggingService to erase its table rather than log.
            clearIntent.putExtra("clear", true);
            context.startService(clearIntent);
        }
    }

    /**
     * Should get updates?
     */
    public static synchronized boolean allowNotifications() {
        return sNotifications;
    }

    /**
     * Sets that the widget has loaded data.
     */
    public static void setWidgetHasLoadedData() {
        // Writes to storage only on the first call. Later calls change nothing.
        if (!sWidgetHasLoadedData) {
            sWidgetHasLoadedData = true;
            getSharedPreferences().edit().putBoolean(WIDGET_HAS_LOADED_DATA, true).apply();
        }
    }

    /**
     * Gets if the widget has loaded data.
     */
    public static boolean getWidgetHasLoadedData() {
        return sWidgetHasLoadedData;
    }

    /**
     * Has the user accepted data?
     */
    public static synchronized boolean hasAcceptedData() {
        // All three must hold: the stored acceptance, China Type Approval (stored or temporary),
        // and acceptance of the current terms version.
        final boolean hasAcceptedData = sHasAcceptedData && hasAcceptedChinaTypeApproval()
                                        && !shouldResurfaceLegalText();
        return hasAcceptedData;
    }

    /**
     * Sets if the user has accepted data.
     */
    public static void setHasAcceptedData(final boolean hasAcceptedData) {
        // Only the state change is under the class lock. Listeners are called after the lock is
        // released.
        synchronized (EntrancePreferences.class) {
            if (sHasAcceptedData != hasAcceptedData) {
                sHasAcceptedData = hasAcceptedData;
                getSharedPreferences().edit().putBoolean(HAS_ACCEPTED_DATA, sHasAcceptedData)
                        .apply();
            }
        }
        // Listeners are told whenever the combined check passes, even if the stored value did not
        // change. Setting true while China Type Approval or the terms are still pending notifies
        // nobody.
        if (hasAcceptedData()) {
            for (Listener listener : sPreferenceListeners) {
                listener.onHasAcceptedData();
            }
        }
    }

    /**
     * Has the app loaded data successfully?
     */
    public static synchronized boolean hasLoadedData() {
        return sHasLoadedData;
    }

    /**
     * Sets if the data has been loaded successfully from the server.
     */
    public static synchronized void setHasLoadedData(final boolean hasLoadedData) {
        if (sHasLoadedData != hasLoadedData) {
            sHasLoadedData = hasLoadedData;
            getSharedPreferences().edit().putBoolean(HAS_LOADED_DATA, sHasLoadedData).apply();
            // Any change of the flag, either way, restarts the app-start count, so every
            // start-count hint has to wait for its threshold again.
            resetAppStarts();
        }
    }

    /**
     * Has accepted data regardless of whether ChinaTypeApproval is used?
     *
     * @return True if ToS has been accepted
     */
    public static synchronized boolean hasAcceptedGlobalData() {
        return sHasAcceptedData;
    }

    /**
     * Returns true if we should show legal text again.
     * @return True if legalText should be resurfaced.
     */
    public static synchronized boolean shouldResurfaceLegalText() {
        // 1 is the current terms of service version
        return sLastAcceptedTosVersion < 1;
    }

    /**
     * Sets value to Tell shared preferences the legal text has been accepted.
     */
    public static synchronized void setResurfaceLegalTextCompleted() {
        // Must match the threshold in shouldResurfaceLegalText. Raising the terms version means
        // changing both places.
        sLastAcceptedTosVersion = 1;
        getSharedPreferences().edit().putInt(LAST_ACCEPTED_TOS, sLastAcceptedTosVersion).apply();
    }

    /**
     * Has the user accepted China Type Approval?
     *
     * @return True if China Type Approval has been accepted.
     */
    public static synchronized boolean hasAcceptedChinaTypeApproval() {
        // The temporary acceptance lives only in memory; clearTemporaryState or a process restart
        // drops it.
        return sHasAcceptedChinaTypeApproval || hasTemporarilyAcceptedChinaTypeApproval();
    }

    /**
     * Sets if the China Type Approval has been accepted.
     *
     * @param hasAcceptedChinaTypeApproval is true if China Type Approval has been accepted.
     */
    public static void setHasAcceptedChinaTypeApproval(final boolean hasAcceptedChinaTypeApproval) {
        synchronized (EntrancePreferences.class) {
            if (sHasAcceptedChinaTypeApproval != hasAcceptedChinaTypeApproval) {
                sHasAcceptedChinaTypeApproval = hasAcceptedChinaTypeApproval;
                getSharedPreferences().edit().putBoolean(HAS_ACCEPTED_CTA,
                        sHasAcceptedChinaTypeApproval).apply();
            }
        }
        // Same rule as setHasAcceptedData: notify whenever the combined check passes, outside the
        // lock.
        if (hasAcceptedData()) {
            for (Listener listener : sPreferenceListeners) {
                listener.onHasAcceptedData();
            }
        }
    }

    /**
     * Has the user made a choice regarding personal data collection?
     *
     * @return True if personal data collection choice has been made
     */
    public static boolean haveMadePersonalDataChoice() {
        // Tests whether the key exists, not its value. A stored false still counts as a choice.
        // setHasAcceptedData(false) on a fresh install writes nothing, because the cached value is
        // already false, so the key stays absent.
        return getSharedPreferences().contains(HAS_ACCEPTED_DATA);
    }

    /**
     * Are Ads allowed?
     */
    public static synchronized boolean isAdsAllowed() {
        return sIsAdsAllowed;
    }

    /**
     * Sets if Ads are allowed.
     */
    public static synchronized void setIsAdsAllowed(final boolean isAdsAllowed) {
        if (sIsAdsAllowed != isAdsAllowed) {
            sIsAdsAllowed = isAdsAllowed;
            getSharedPreferences().edit().putBoolean(ADS_ALLOWED, sIsAdsAllowed).apply();
        }
    }

    /**
     * Gets the number of inactive user notifications that have been issued to the user.
     *
     * @return The number of notifications issued
     */
    public static synchronized int getNbrIssuedInactiveUserNotifications() {
        return sNbrIssuedInactiveUserNotifications;
    }

    /**
     * Sets the number of notifications that have been issued to the user.
     *
     * @param nbrIssued
     *         The new notification total that have been issued.
     */
    public static synchronized void setNbrIssuedInactiveUserNotifications(final int nbrIssued) {
        // Overwrites the stored count rather than adding to it.
        sNbrIssuedInactiveUserNotifications = nbrIssued;
        getSharedPreferences().edit()
                .putInt(NBR_ISSUED_INACTIVE_USER_NOTIFICATIONS,
                        sNbrIssuedInactiveUserNotifications)
                .apply();
    }

    /**
     * Gets last used language.
     */
    public static synchronized String getLanguage() {
        return sLanguage;
    }

    /**
     * Sets the language to use.
     */
    public static synchronized void setLanguage(final String language) {
        // TextUtils.equals accepts null on either side, so a null language can be compared and
        // stored.
        if (!TextUtils.equals(language, sLanguage)) {
            sLanguage = language;
            getSharedPreferences().edit().putString(LAST_LANGUAGE, sLanguage).apply();
        }
    }

    /**
     * Should show drawer hint?
     */
    public static synchronized boolean showDrawerHint() {
        // Strictly greater: with a threshold of 2, the hint first appears on the third start. Two
        // drawer openings hide it for good.
        return (sNumberOfAppStarts > MIN_NBR_STARTS_DRAWER
                && sNumberOfDrawerOpen < MAX_NBR_DRAWER_OPEN);
    }

    /**
     * Registers that the drawer has been opened.
     */
    public static synchronized void registerDrawerOpened() {
        // Counting stops at the maximum, so the stored value never goes above it.
        if (sNumberOfDrawerOpen < MAX_NBR_DRAWER_OPEN) {
            sNumberOfDrawerOpen++;
            setDrawerHint(sNumberOfDrawerOpen);
        }
    }

    /**
     * Set value for drawer hint.
     *
     * @param nbr New value for drawer hint.
     */
    private static void setDrawerHint(final int nbr) {
        // Not synchronized itself. Every caller is a synchronized method that already holds the
        // class lock.
        sNumberOfDrawerOpen = nbr;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_DRAWER_OPEN, sNumberOfDrawerOpen).apply();
    }

    /**
     * Prevents the drawer hint to be shown.
     */
    public static synchronized void preventDrawerHint() {
        // Setting the count to the maximum is what hides the hint; showDrawerHint then fails its
        // second condition.
        setDrawerHint(MAX_NBR_DRAWER_OPEN);

    }

    /**
     * Should show discover card hint?
     */
    public static boolean showDiscoverHint() {
        return sShowDiscoverHint;
    }

    /**
     * Prevents the discover card hint to be shown.
     */
    public static synchronized void preventDiscoverHint() {
        sShowDiscoverHint = false;
        getSharedPreferences().edit().putBoolean(SHOW_DISCOVER_HINT, sShowDiscoverHint).apply();
    }

    /**
     * Allows the discover card hint to be shown again.
     */
    private static synchronized void unPreventDiscoverHint() {
        sShowDiscoverHint = true;
        getSharedPreferences().edit().putBoolean(SHOW_DISCOVER_HINT, sShowDiscoverHint).apply();
    }

    /**
     * Should show more hint?
     */
    public static boolean showMoreHint() {
        // Needs at least 5 starts, and hides after 2 clicks on More.
        return (sNumberOfAppStarts > MIN_NBR_STARTS_MORE
                && sNumberOfMoreClicked < MAX_NBR_MORE_CLICKED);
    }

    /**
     * Registers that the More button has been clicked.
     */
    public static synchronized void registerMoreClicked() {
        if (sNumberOfMoreClicked < MAX_NBR_MORE_CLICKED) {
            sNumberOfMoreClicked++;
            setMoreHint(sNumberOfMoreClicked);
        }
    }

    /**
     * Sets value for the More Hint.
     * @param nbr the new value for the More Hint
     */
    private static void setMoreHint(final int nbr) {
        sNumberOfMoreClicked = nbr;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_MORE_CLICKED, sNumberOfMoreClicked).apply();
    }

    /**
     * Prevents the More hint to be shown.
     */
    public static synchronized void preventMoreHint() {
        setMoreHint(MAX_NBR_MORE_CLICKED);
    }

    /**
     * Should show dismiss hint?
     */
    public static boolean showDismissHint() {
        // Needs at least 7 starts, and hides after a single card dismissal.
        return (sNumberOfAppStarts > MIN_NBR_STARTS_DISMISS
                && sNumberOfCardsDismissed < MAX_NBR_DISMISS_CLICKED);
    }

    /**
     * Registers that a card has been dismissed.
     */
    public static synchronized void registerDismissClicked() {
        if (sNumberOfCardsDismissed < MAX_NBR_DISMISS_CLICKED) {
            sNumberOfCardsDismissed++;
            setDismissHint(sNumberOfCardsDismissed);
        }
    }

    /**
     * Sets value for the Dismiss Hint.
     * @param nbr the new value of the Dismiss Hint
     */
    private static void setDismissHint(final int nbr) {
        sNumberOfCardsDismissed = nbr;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_CARDS_DISMISSED, sNumberOfCardsDismissed).apply();
    }

    /**
     * Prevents the dismiss hint to be shown.
     */
    public static synchronized void preventDismissHint() {
        setDismissHint(MAX_NBR_DISMISS_CLICKED);
    }

    /**
     * Should show theme hint?
     */
    public static boolean showThemeHint() {
        // Needs at least 10 starts, and hides after the settings have been opened 3 times.
        return (sNumberOfAppStarts > MIN_NBR_STARTS_THEME
                && sNumberOfSettingsOpened < MAX_NBR_SETTINGS_OPENED);
    }

    /**
     * Registers that the application settings has been opened.
     */
    public static synchronized void registerSettingsOpened() {
        if (sNumberOfSettingsOpened < MAX_NBR_SETTINGS_OPENED) {
            sNumberOfSettingsOpened++;
            setSettingsOpened(sNumberOfSettingsOpened);
        }
    }

    /**
     * Sets value for the settings opening hint.
     * @param nbr the new value for the settings opening hint
     */
    private static void setSettingsOpened(final int nbr) {
        sNumberOfSettingsOpened = nbr;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_SETTINGS_OPENED, sNumberOfSettingsOpened).apply();
    }

    /**
     * Prevents the theme hint to be shown.
     */
    public static synchronized void preventThemeHint() {
        setSettingsOpened(MAX_NBR_SETTINGS_OPENED);
    }

    /**
     * Should show hint about and show them the setting for using personal data?
     */
    public static boolean showPersonalDataHint() {
        // Shown only to users who accepted data but have personal data off, from the second start
        // on, fewer than 5 times, and spaced by checkTimeInterval.
        return !usePersonalData() && hasAcceptedData()
                && sNumberOfAppStarts > MIN_NBR_STARTS_PERSONAL_DATA
                && sNumberOfPersonalDataHintDismissed < MAX_NBR_PERSONAL_DATA_HINT_DISMISSED
                && checkTimeInterval();
    }

    /**
     * Updates that a dialog about personal data usage has been dismissed.
     */
    public static synchronized void registerPersonalDataDismissed() {
        if (sNumberOfPersonalDataHintDismissed < MAX_NBR_PERSONAL_DATA_HINT_DISMISSED) {
            sNumberOfPersonalDataHintDismissed++;
            setPersonalDataHintDismissed(sNumberOfPersonalDataHintDismissed);

            // The timestamp is updated only while below the cap, so after the fifth dismissal it
            // stays at that dismissal.
            sLastDismissOfPersonalDataHint = Calendar.getInstance().getTimeInMillis();
            getSharedPreferences().edit().putLong(LAST_DISMISS_OF_PERSONAL_DATA_HINT,
                    sLastDismissOfPersonalDataHint).apply();
        }
    }

    /**
     * Timer to check if it is more then 15 days since the user has dismissed the dialog.
     * @return true if it has been more than 15 days, false otherwise
     */
    private static boolean checkTimeInterval() {
        // The first showing skips the interval. After that, the day count from
        // EntranceUtils.calculateDays must exceed 15: a hint dismissed on day 0 stays hidden at 15
        // days and may return once the count reaches 16.
        return sNumberOfPersonalDataHintDismissed == 0 ||
                (EntranceUtils.calculateDays(sLastDismissOfPersonalDataHint)
                        > DAYS_BETWEEN_DISMISS);
    }

    /**
     * Sets value for showing dialog containing information about personal data usage.
     * @param nbr the new value for showing the personal data usage message
     */
    private static void setPersonalDataHintDismissed(final int nbr) {
        sNumberOfPersonalDataHintDismissed = nbr;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_PERSONAL_DATA_HINT_DISMISSED,
                        sNumberOfPersonalDataHintDismissed)
                .apply();

    }

    /**
     * Prevents future dialogs about personal data usage to be shown.
     */
    public static synchronized void preventPersonalDataHint() {
        // Leaves the timestamp as it is. The count at its maximum is enough to hide the hint.
        setPersonalDataHintDismissed(MAX_NBR_PERSONAL_DATA_HINT_DISMISSED);
    }

    /**
     * How many times has the app been started?
     *
     * @return Number of app starts.
     */
    public static synchronized int getNumberOfAppStarts() {
        return sNumberOfAppStarts;
    }

    /**
     * Registers that the application has been started.
     */
    public static synchronized void registerAppStart() {
        // No cap. The count only returns to 0 through resetAppStarts.
        sNumberOfAppStarts++;
        getSharedPreferences().edit().putInt(NUMBER_OF_APP_STARTS, sNumberOfAppStarts).apply();
    }

    /**
     * Sets amount of appStarts to 0 after loading data from the web. In this way, all the
     * hints that are dependent on the appStarts, will be shown again.
     */
    private static void resetAppStarts() {
        // Called from setHasLoadedData, which already holds the class lock.
        sNumberOfAppStarts = 0;
        getSharedPreferences().edit().putInt(NUMBER_OF_APP_STARTS, sNumberOfAppStarts).apply();
    }

    /**
     * Returns the number of times the sack boys have been clicked.
     * @return how many times the sack boys have been clicked
     */
    public static synchronized int getNumberOfSackBoyClicks() {
        return sNumberOfSackBoyClicks;
    }

    /**
     * Increases number of times the sack boys have been clicked by 1.
     */
    public static synchronized void registerSackBoyClicked() {
        sNumberOfSackBoyClicks++;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_SACK_BOYS_CLICKS, sNumberOfSackBoyClicks).apply();
    }

    /**
     * Returns the number of collected competition points.
     * @return the number of collected competition points
     */
    public static synchronized int getNumberOfCompetitionPoints() {
        return sNumberOfCompetitionPoints;
    }

    /**
     * Registers collected competition points.
     * @param CompetitionPoints The points to be registered
     */
    public static synchronized void registerCompetitionPoints(final int CompetitionPoints) {
        // Adds to the running total, and a negative argument lowers it. The total starts at -1,
        // not 0.
        sNumberOfCompetitionPoints += CompetitionPoints;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_COMPETITION_POINTS, sNumberOfCompetitionPoints).apply();
    }

    /**
     * Returns the time of the competition.
     * @return the competition time
     */
    public static synchronized long getCompetitionTime() {
        return sCompetitionTime;
    }

    /**
     * Sets a new competition time.
     * @param time The new time of the competition
     */
    public static synchronized void setCompetitionTime(final long time) {
        // Overwrites without any check of the value.
        sCompetitionTime = time;
        getSharedPreferences().edit().putLong(COMPETITION_TIME, sCompetitionTime).apply();
    }

    /**
     * Gets the status of the competition.
     * @return The status of the competition
     */
    public static synchronized long getCompetitionStatus() {
        return sCompetitionStatus;
    }

    /**
     * Sets the status of the competition
     * @param status The new status
     */
    public static synchronized void setCompetitionStatus(final int status) {
        sCompetitionStatus = status;
        getSharedPreferences().edit().putInt(COMPETITION_STATUS, sCompetitionStatus).apply();
    }

    /**
     * Returns how many times the space tube competition has been completed
     * @return completed space tube competitions
     */
    public static synchronized int getNumberOfSpaceTubeCompetitionCompleted() {
        return sNumberOfSpaceTubeCompetitionCompleted;
    }

    /**
     * Register a completion of the space tube competition
     */
    public static synchronized void registerSpaceTubeCompetitionCompleted() {
        sNumberOfSpaceTubeCompetitionCompleted++;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_SPACE_TUBE_COMPETITION_COMPLETED,
                        sNumberOfSpaceTubeCompetitionCompleted).apply();
    }

    /**
     * Returns how many times the space tube mini game has been completed
     * @return space tube mini game completions
     */
    public static synchronized int getNumberOfSpaceTubeCompleted() {
        return sNumberOfSpaceTubeCompleted;
    }

    /**
     * Register a completion of space tube
     */
    public static synchronized void registerSpaceTubeCompleted() {
        sNumberOfSpaceTubeCompleted++;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_SPACE_TUBE_COMPLETED,
                        sNumberOfSpaceTubeCompleted).apply();
    }

    /**
     * Returns how many times the artic rescue mini game has been completed
     * @return artic rescue mini game completions
     */
    public static synchronized int getNumberArticRescueCompleted() {
        return sNumberOfArticRescueCompleted;
    }

    /**
     * Register a completion of artic rescue
     */
    public static synchronized void registerArticRescueCompleted() {
        sNumberOfArticRescueCompleted++;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_ARTIC_RESCUE_COMPLETED,
                        sNumberOfArticRescueCompleted).apply();
    }

    /**
     * Resets all mini games completed
     */
    public static void resetMiniGamesCompleted() {
        // Puts every mini-game counter back to the value init uses when nothing is stored: 0 for
        // counts and time, -1 for points. Each value is written with its own apply.
        sNumberOfArticRescueCompleted = 0;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_ARTIC_RESCUE_COMPLETED,
                        sNumberOfArticRescueCompleted).apply();

        sNumberOfSpaceTubeCompleted = 0;
        getSharedPreferences().edit().putInt(NUMBER_OF_SPACE_TUBE_COMPLETED,
                sNumberOfSpaceTubeCompleted).apply();

        sNumberOfSpaceTubeCompetitionCompleted = 0;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_SPACE_TUBE_COMPETITION_COMPLETED,
                        sNumberOfSpaceTubeCompetitionCompleted).apply();

        sNumberOfCompetitionPoints = -1;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_COMPETITION_POINTS,
                        sNumberOfCompetitionPoints).apply();

        sCompetitionTime = 0;
        getSharedPreferences().edit()
                .putLong(COMPETITION_TIME,
                        sCompetitionTime).apply();

        sCompetitionStatus = 0;
        getSharedPreferences().edit().putInt(COMPETITION_STATUS, sCompetitionStatus).apply();

        // Competition state is also held outside these preferences and is reset there too.
        ExploreCompetition.resetCompetitionValues();
        ExploreCompetitionDialog.resetMoreTime();

        sNumberOfSackBoyClicks = 0;
        getSharedPreferences().edit()
                .putInt(NUMBER_OF_SACK_BOYS_CLICKS, sNumberOfSackBoyClicks).apply();
    }

    /**
     * Returns the user's age in milliseconds.
     * @return age in millis
     */
    public static synchronized long getUserAgeInMillis() {
        return sUserAge;
    }

    /**
     * Set user's age.
     * @param timeInMillis age in millis
     */
    public static synchronized void setUserAgeInMillis(final long timeInMillis) {
        // Any value is accepted. Storing -1 makes the age count as unset again.
        sUserAge = timeInMillis;
        getSharedPreferences().edit().putLong(USER_AGE, sUserAge).apply();
    }

    /**
     * Checks if the user's age is set
     */
    public static synchronized boolean isUserAgeSet() {
        // -1 is the "unset" marker, so a real value of -1 ms cannot be told apart from it.
        return sUserAge != DEFAULT_AGE;
    }

    /**
     * Resets the useAge to the default age.
     */
    public static synchronized void resetUserAge() {
        // Goes through the setter, so -1 is written to storage rather than the key being removed.
        setUserAgeInMillis(DEFAULT_AGE);
    }

    /**
     * Tells if explicit content should be shown.
     *
     * @return True if explicit content should be shown
     */
    public static synchronized boolean showExplicitContent() {
        return true;
    }

    /**
     * Allows previously shown hints to be shown again.
     */
    public static synchronized void resetHints() {
        // Resets only the per-hint counters. The app-start count is left alone, so a hint whose
        // start threshold is already met can show at once. The personal data hint also skips its
        // interval, because its dismissal count becomes 0.
        setDrawerHint(0);
        setMoreHint(0);
        setDismissHint(0);
        setSettingsOpened(0);
        setPersonalDataHintDismissed(0);
        // The discover hint is a plain flag rather than a counter, so it is turned back on
        // directly.
        unPreventDiscoverHint();
    }

    /**
     * Prints all preferences for debugging purpose.
     */
    public static synchronized void printPreferences() {
        // Logs the combined results (for example hasAcceptedData with its CTA and terms checks),
        // not the raw stored flags.
        Logx.Short.i("Preferences:");
        Logx.Short.i("  USER_RANDOM = " + getUserRandom());
        Logx.Short.i("  HAS_ACCEPTED_DATA = " + hasAcceptedData());
        Logx.Short.i("  HAS_LOADED_DATA = " + hasLoadedData());
        Logx.Short.i("  HAS_ACCEPTED_CTA = " + hasAcceptedChinaTypeApproval());
        Logx.Short.i("  ADS_ALLOWED = " + isAdsAllowed());
        Logx.Short.i("  LAST_LANGUAGE = " + getLanguage());
        Logx.Short.i("  NUMBER_OF_APP_STARTS = " + sNumberOfAppStarts);
        Logx.Short.i("");
        Logx.Short.i("Settings:");
        Logx.Short.i("  WIFI_ONLY = " + isWifiOnly());
        Logx.Short.i("  PERSONAL_DATA = " + usePersonalData());
        Logx.Short.i("  EXPLICIT_CONTENT = " + showExplicitContent());
        // With no age set this converts the -1 marker.
        Logx.Short.i("  USER_AGE = "
                + EntranceUtils.calculateYears(getUserAgeInMillis()));
        Logx.Short.i("");
        Logx.Short.i("Number of...");
        Logx.Short.i("  NUMBER_OF_DRAWER_OPEN = " + sNumberOfDrawerOpen);
        Logx.Short.i("  NUMBER_OF_MORE_CLICKED = " + sNumberOfMoreClicked);
        Logx.Short.i("  NUMBER_OF_CARDS_DISMISSED = " + sNumberOfCardsDismissed);
        Logx.Short.i("  NUMBER_OF_SETTINGS_OPENED = " + sNumberOfSettingsOpened);
        Logx.Short.i("  NUMBER_OF_PERSONAL_DATA_HINT_DISMISSED = "
                + sNumberOfPersonalDataHintDismissed);
        Logx.Short.i("  LAST_DISMISS_OF_PERSONAL_DATA_HINT = "
                + sLastDismissOfPersonalDataHint);
        Logx.Short.i("  SHOW_DISCOVER_HINT = " + sShowDiscoverHint);
        Logx.Short.i("");
        Logx.Short.i("Number of mini-games...");
        Logx.Short.i("  NUMBER_OF_SPACE_TUBE_COMPLETED = "
                + sNumberOfSpaceTubeCompleted);
        Logx.Short.i("  NUMBER_OF_ARTIC_RESCUE_COMPLETED = "
                + sNumberOfArticRescueCompleted);
        Logx.Short.i("  NUMBER_OF_SPACE_TUBE_COMPETITION_COMPLETED = "
                + sNumberOfSpaceTubeCompetitionCompleted);
    }

    /**
     * Get the device set.
     * @return The device set or the mocked version of the device set.
     */
    public static synchronized String getDeviceSet() {
        // A non-empty mocked set overrides the real one. Null and empty both fall back to
        // sDeviceSet.
        if (sMockedDeviceSet != null && sMockedDeviceSet.length() > 0) {
            return sMockedDeviceSet;
        }
        return sDeviceSet;
    }

    /**
     * Set the device set
     * @param catalogId The device set
     */
    public static synchronized void setDeviceSet(final String catalogId) {
        // Written on every call, with no change check.
        sDeviceSet = catalogId;
        getSharedPreferences().edit().putString(DEVICE_SET, catalogId).apply();
    }


    /**
     * Get the mocked device set if any has been set.
     * @return The catalog ID.
     */
    public static synchronized String getMockedDeviceSet() {
        return sMockedDeviceSet;
    }
    /**
     * Set the mocked device set.
     * @param catalogId The catalog ID to set.
     */
    public static synchronized void setMockedDeviceSet(final String catalogId) {
        // Storing an empty string turns the override off again.
        sMockedDeviceSet = catalogId;
        getSharedPreferences().edit().putString(MOCKED_DEVICE_SET, catalogId).apply();
    }

    /**
     * Sees if a mocked catalog ID is set.
     * @return True if a mocked catalog ID has been set.
     */
    public static synchronized boolean hasMockedDeviceSet() {
        return (sMockedDeviceSet != null && sMockedDeviceSet.length() > 0);
    }

    /**
     * Set whether the user has temporarily accepted China Type Approval.
     * @param hasTemporarilyAcceptedChinaTypeApproval
     *          have temporarily accepted China Type Approval
     */
    public static synchronized void setHasTemporarilyAcceptedChinaTypeApproval
            (final boolean hasTemporarilyAcceptedChinaTypeApproval) {
        // Memory only; never written to storage.
        sHasTemporarilyAcceptedChinaTypeApproval = hasTemporarilyAcceptedChinaTypeApproval;
    }

    /**
     * Has the user temporarily accepted China Type Approval?
     * @return true if China Type Approval has been temporarily accepted
     */
    public static synchronized boolean hasTemporarilyAcceptedChinaTypeApproval() {
        return sHasTemporarilyAcceptedChinaTypeApproval;
    }

    /**
     * Clear the temporary variables.
     */
    public static synchronized void clearTemporaryState() {
        sHasTemporarilyAcceptedChinaTypeApproval = false;
    }

    /**
     * Adds listener for preference changes.
     *
     * @param listener Listener to add
     */
    public static synchronized void addPreferenceListener(final Listener listener) {
        // Requires init, which creates the list.
        sPreferenceListeners.add(listener);
    }

    /**
     * Removes listener listening for preference changes.
     *
     * @param listener Listener to remove
     */
    public static synchronized void removePreferenceListener(final Listener listener) {
        sPreferenceListeners.remove(listener);
    }

    /**
     * Clears listener listening for preference changes.
     */
    public static synchronized void clearPreferenceListeners() {
        sPreferenceListeners.clear();
    }

    /**
     * Returns the rootUrl specific for this version of the app.
     *
     * @return the url
     */
    public static String getRootUrl() {
        // A missing or empty server version leaves the default root URL exactly as it is.
        if (sServerVersion == null || sServerVersion.length() == 0) {
            return sDefaultRootUrl;
        }
        // The server version becomes a host prefix. For example, version "v2" gives the host
        // "v2-dot-content-server.example".
        String authority = sServerVersion + "-" + "dot-content-server.example";

        URI defaultUri;
        // An unparseable default URL is returned unchanged instead of failing the call.
        try {
            defaultUri = new URI(sDefaultRootUrl);
        } catch (URISyntaxException e) {
            return sDefaultRootUrl;
        }

        Uri.Builder ub = new Uri.Builder();
        ub.scheme(defaultUri.getScheme());
        ub.authority(authority);
        ub.path(defaultUri.getPath());

        return ub.build().toString();
    }

    /**
     * Set the version of the server.
     * @param versionName The server version.
     */
    public static void setServerVersion(final String versionName) {
        // Takes effect on the next getRootUrl call. An empty string returns to the default URL.
        sServerVersion = versionName;
        EntrancePreferences.getSharedPreferences().edit()
                .putString(EntrancePreferences.SERVER_VERSION_NAME, versionName).apply();
    }

    /**
     * Get the server version.
     */
    public static String getServerVersion() {
        return sServerVersion;
    }

    /**
     * Check whether China type approval should be used or not.
     * @return true If and only if CTA is appropriate.
     */
    public static boolean shouldUseChinaTypeApproval() {
        return sDoesChinaTypeApprovalExist;
    }

    /**
     * Checks if the package containing the China Type Approval page exists.
     *
     * @param context The context
     * @return true if it does
     */
    private static boolean doesChinaTypeApprovalExist(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean exists = false;
        try
        {
            // Flags 0: only whether the package exists matters, not its details.
            pm.getPackageInfo(CHINA_TYPE_APPROVAL_PACKAGE, 0);
            exists = true;
        }
        catch(PackageManager.NameNotFoundException e) {}
        return exists;
    }

    /**
     * Is new content available for the app?
     *
     * @return does new content exist
     */
    public static synchronized boolean hasNewContent() {
        return sHasNewContent;
    }

    /**
     * Set whether new content is available for the app.
     *
     * @param hasNewContent Does new content exist
     */
    public static synchronized void setHasNewContent(final boolean hasNewContent) {
        // Always written. Listeners are told only when the value is true, and they run while the
        // class lock is held, unlike in setHasAcceptedData.
        sHasNewContent = hasNewContent;

        EntrancePreferences.getSharedPreferences().edit()
                .putBoolean(EntrancePreferences.HAS_NEW_CONTENT, hasNewContent).apply();

        if (sHasNewContent) {
            for (Listener listener : sPreferenceListeners) {
                listener.onHasNewContent();
            }
        }
    }

    /**
     * Gets the stored GCM registration token.
     *
     * @return GCM registration token, empty string if not set.
     */
    public static synchronized String getGcmRegistrationToken() {
        return sGcmRegistrationToken;
    }

    /**
     * Stores the GCM registration token.
     *
     * @param token GCM registration token
     */
    public static synchronized void setGcmRegistrationToken(final String token) {
        // Stored as given, with no check for null or empty.
        sGcmRegistrationToken = token;

        EntrancePreferences.getSharedPreferences()
                .edit()
                .putString(EntrancePreferences.GCM_REGISTRATION_TOKEN, sGcmRegistrationToken)
                .apply();
    }

    /**
     * Check whether the items needs to be migrated to the new item database.
     *
     * @return true if the items needs to be migrated.
     */
    public static boolean shouldMigrateToNewItemDatabase() {
        // True until it is explicitly set to false, including on fresh installs.
        return sDoUpgradeNewItemDatabase;
    }

    /**
     * Sets whether the items needs to be migrated to the new item database.
     *
     * @param shouldMigrateNewItemDatabase true if the items needs to be migrated.
     */
    public static void setShouldMigrateNewItemDatabase(final boolean shouldMigrateNewItemDatabase) {
        sDoUpgradeNewItemDatabase = shouldMigrateNewItemDatabase;

        EntrancePreferences.getSharedPreferences()
                .edit()
                .putBoolean(EntrancePreferences.SHOULD_MIGRATE_NEW_ITEM_DATABASE,
                        sDoUpgradeNewItemDatabase)
                .apply();
    }

    /**
     * Has the user opted in for the games club?
     */
    public static boolean hasOptedInForGamesClub() {
        return getSharedPreferences().getBoolean(OPTED_IN_FOR_GAMES_CLUB, false);
    }

    /**
     * Sets whether the user has opted in for the games club.
     */
    public static void setOptInForGamesClub(final boolean optIn) {
        getSharedPreferences().edit().putBoolean(OPTED_IN_FOR_GAMES_CLUB, optIn).apply();
    }

    /**
     * Kept in a static field so that a strong reference outlives init.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener sSharedPreferenceChangeListener
            = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            // Takes the same lock as the synchronized accessors, so a reader never sees a
            // half-updated field.
            synchronized (EntrancePreferences.class) {
                if (TextUtils.equals(sPrefKeyWifiOnly, key)) {
                    sWifiOnly = translateWifiOnly(
                            prefs.getString(
                                    sPrefKeyWifiOnly,
                                    AUTOPLAY_ALWAYS));
                } else if (TextUtils.equals(sPrefKeyPersonalData, key)) {
                    // setUsePersonalData updates the field before it writes, so when its own write
                    // reaches here the old and new values match and the log is not cleared a
                    // second time.
                    final boolean oldValue = sUsePersonalData;
                    sUsePersonalData = prefs
                        .getBoolean(sPrefKeyPersonalData,
                                true);
                    if (oldValue != sUsePersonalData) {
                        clearUsageLoggingDatabase(EntranceApplication.getAppContext(),
                                                    sUsePersonalData);
                    }
                    // Logging is re-initialized on every write of this key, even if the value is
                    // unchanged. It is skipped while the application context is still null.
                    Context context = EntranceApplication.getAppContext();
                    if (context != null) {
                        UploadService.initLogging(sUsePersonalData, context);
                    }
                } else if (TextUtils.equals(sPrefKeyNotifications, key)) {
                    sNotifications = prefs.getBoolean(sPrefKeyNotifications,
                            true);
                } else if (TextUtils.equals(sPrefKeyAutoPlay, key)) {
                    sAutoPlayOption = prefs.getString(sPrefKeyAutoPlay,
                            AUTOPLAY_NEVER);
                } else if (TextUtils.equals(sPrefKeyThemes, key)) {
                    sLightTheme = translateTheme(
                            prefs.getString(
                                    sPrefKeyThemes,
                                    LIGHT_THEME));
                }
            }
        }
    };
}
