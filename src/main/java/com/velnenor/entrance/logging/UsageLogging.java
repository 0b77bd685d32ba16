/*
 * Turns user actions in the app (opening details, playing, getting, installing, app starts,
 * notifications, ads, errors) into named usage events sent through one shared Logger. Event
 * methods outside the nested class first check allowLogging, then build an entry with
 * getLogBuilder, which adds the device set to every entry, then add key/value attributes and
 * submit. Item-based methods read the id, category and package from a PromoItem. Those tied to an
 * Action go through logAction, which copies that action's own log values onto the entry before the
 * method adds its own fields. logPlay and logGet pick a per-type helper from the item's content
 * type, and the nested AnonymousLogging sends a few of the same events only when personal-data
 * logging is off.
 */
package com.velnenor.entrance.logging;

import android.app.ActivityManager;
import android.content.Context;

import com.velnenor.entrance.data.DetailIntentItemListCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.data.Action;
import com.velnenor.entrance.settings.EntrancePreferences;

import java.util.Map;
import java.util.Set;

public class UsageLogging {

    /**
     * These origin and start-trigger strings are the literal text recorded in submitted entries
     * when passed as an origin or trigger, so changing one changes the logged data, not just a
     * label.
     */
    public static final String ACTION_ORIGIN_LANDING = "from landing page";
    public static final String ACTION_ORIGIN_CATEGORY = "from category page";
    public static final String ACTION_ORIGIN_FILTER = "from filter page";
    public static final String ACTION_ORIGIN_FROM_MAIN = "from detail view";
    public static final String ACTION_ORIGIN_FROM_WIDGET = "detail view from widget";
    public static final String ACTION_ORIGIN_FROM_UC = "detail view from UC";
    public static final String ACTION_ORIGIN_FROM_NOTIFICATION =
            "detail view from notification";
    public static final String ACTION_ORIGIN_FROM_DETAIL_VIEW =
            "detail view from other detail view";
    public static final String ACTION_ORIGIN = "action origin";
    public static final String START_MAIN_VIEW_FROM_WIDGET = "widget to main";
    public static final String START_APP_WITH_FILTER = "start with filter: ";
    public static final String START_DETAIL_VIEW_FROM_WIDGET = "widget to detail";
    public static final String START_DETAIL_VIEW_FROM_UC_NOTIFICATIONS = "UC notification to detail";
    public static final String START_MAIN_VIEW_FROM_WEBVIEW = "webview";
    public static final String START_MAIN_VIEW_FROM_GCM_PUSH_NOTIFICATION =
            "push message notification";
    public static final String START_MAIN_VIEW_FROM_GCM_PUSH_NOTIFICATION_INSTALL =
            "push message notification install";
    public static final String START_APP_NORMAL = "normal start";
    public static final String START_CTA = "china type approval screen";
    public static final String START_WELCOME = "welcome screen";
    public static final String START_MAIN_VIEW_FROM_WIDGET_OUTOFBOX = "widget out of box";
    /**
     * Attribute key that getLogBuilder adds to every entry this class builds, including the
     * anonymous ones.
     */
    public static final String LOG_KEY_DEVICE_SET = "device_set";
    private static final boolean DEBUG = false;
    /**
     * One Logger serves all methods here and in AnonymousLogging; initLogging hands it the
     * Context.
     */
    private static final Logger LOGGER = new Logger();
    /**
     * Public mutable flag read only by logViewDetails, which writes it as "true" or "false"
     * through string concatenation; the value logged is whatever the last writer left.
     */
    public static boolean sClickedOnBigItem;

    /**
     * The item and its raw item must be non-null even when logging is off, because all fields are
     * read before the consent check.
     */
    public static void logViewDetails(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String mediaType = item.getRawItem().getType().getId();
        String categoryName = item.getCategoryId();
        // The "detail" action may be null; logAction then adds no action values and the entry
        // keeps only the fields below.
        Action action = item.getRawItem().getAction("detail");
        String packageName = item.getPackageName();

        if (allowLogging()) {
            // Action log values go on first, then item-size-big, which turns the boolean flag into
            // text, for example false becomes "false".
            logAction("view-details", action)
                    .with("item-id", itemId)
                    .with("media-type", mediaType)
                    .with("package", packageName)
                    .with("category", categoryName)
                    .with("item-size-big", "" + sClickedOnBigItem)
                    .with("origin", actionOrigin)
                    .submit();
        }

    }

    /**
     * Chooses the event from the content type: MUSIC gives "play-song", TRAILER gives
     * "preview-trailer", MOVIES, PLAYSTATION and APPS_AND_GAMES give "preview-movie", and any
     * other type gives "default-play".
     */
    public static void logPlay(PromoItem item, String actionOrigin) {
        switch (item.getContentType()) {
            case MUSIC:
                logPlaySong(item, actionOrigin);
                break;
            case MOVIES:
            // These fall through to the MOVIES case, so their plays are logged as "preview-movie"
            // with the item's "trailer" action.
            case PLAYSTATION:
            case APPS_AND_GAMES:
                logPreviewMovie(item, actionOrigin);
                break;
            case TRAILER:
                logPreviewTrailer(item, actionOrigin);
                break;
            default:
                logDefaultPlay(item, actionOrigin);
                break;
        }
    }

    /**
     * No Action is consulted, so the entry holds only the device set and the four fields below.
     */
    private static void logDefaultPlay(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        // Media type comes from getType().toString() here, whereas logViewDetails uses the raw
        // item's type id, so the two events can carry different spellings for one item.
        String mediaType = item.getType().toString();

        if (allowLogging()) {
            getLogBuilder("default-play")
                    .with("media-type", mediaType)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin)
                    .submit();
        }
    }

    /**
     * Every entry passes through here, so device_set is always its first attribute. The preference
     * is read on each call, so a changed device set shows from the next event on.
     */
    private static LogEntry.Builder getLogBuilder(String event) {
        LogEntry.Builder logBuilder = LOGGER.log(event);
        String deviceSet = EntrancePreferences.getDeviceSet();
        logBuilder.with(LOG_KEY_DEVICE_SET, deviceSet);
        return logBuilder;
    }

    /**
     * Built the same way as logPreviewTrailer except for the event name; both take the item's
     * "trailer" action.
     */
    private static void logPreviewMovie(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        String mediaType = item.getType().toString();
        Action action = item.getRawItem().getAction("trailer");

        if (allowLogging()) {
            logAction("preview-movie", action)
                    .with("media-type", mediaType)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin)
                    .submit();
        }

    }

    private static void logPreviewTrailer(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        String mediaType = item.getType().toString();
        Action action = item.getRawItem().getAction("trailer");

        if (allowLogging()) {
            logAction("preview-trailer", action)
                    .with("media-type", mediaType)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin)
                    .submit();
        }

    }

    /**
     * Unlike the other play events, no media type is added.
     */
    private static void logPlaySong(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        Action action = item.getRawItem().getAction("play");
        if (allowLogging()) {
            logAction("play-song", action)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin)
                    .submit();
        }
    }

    /**
     * Second dispatch for acquire actions. Example: an APPS_AND_GAMES item of type GAME goes to
     * logGetAppsGames, then logGetGame, and submits "get-game"; UPDATE_APP submits
     * "install-update-center" and WEB_GAMES submits "play-game".
     */
    public static void logGet(PromoItem item, String actionOrigin) {
        switch (item.getContentType()) {
            case APPS_AND_GAMES:
                logGetAppsGames(item, actionOrigin);
                break;
            case MOVIES:
                logGetMovie(item, actionOrigin);
                break;
            case PLAYSTATION:
            case XPERIENCE:
                // Nothing is logged for these types
                break;
            case UPDATE_APP:
                logInstallUpdate(item, actionOrigin);
                break;
            case WEB_GAMES:
                logPlayHtml5Game(item, actionOrigin);
                break;
            default:
                logDefaultGet(item, actionOrigin);
                break;
        }
    }

    /**
     * Branches on the item type, not the content type, so an apps-and-games item that is neither
     * APP nor GAME is logged as "default-get".
     */
    private static void logGetAppsGames(PromoItem item, String actionOrigin) {
        switch (item.getType()) {
            case APP:
                logGetApplication(item, actionOrigin);
                break;
            case GAME:
                logGetGame(item, actionOrigin);
                break;
            default:
                logDefaultGet(item, actionOrigin);
        }
    }

    /**
     * Same shape as logDefaultPlay, with the event name "default-get".
     */
    private static void logDefaultGet(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        String mediaType = item.getType().toString();

        if (allowLogging()) {
            getLogBuilder("default-get")
                    .with("media-type", mediaType)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin)
                    .submit();
        }
    }

    /**
     * Logs an ad click.
     */
    public static void logAdClicked(String title, int index, String name, String adNetwork) {
        // The index becomes decimal text by concatenation, for example 3 gives "3". This shares
        // the "get-ad" event name with logGetAd but uses the keys filter and provider instead of
        // heading and origin.
        if (allowLogging()) {
            getLogBuilder("get-ad")
                    .with("index", "" + index)
                    .with("filter", name)
                    .with("provider", adNetwork)
                    .submit();
        }
    }

    /**
     * The event name "install-update-center" differs from the action key "install-update" it
     * reads.
     */
    private static void logInstallUpdate(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        Action action = item.getRawItem().getAction("install-update");
        String packageName = item.getPackageName();
        if (allowLogging()) {
            logAction("install-update-center", action)
                    .with("package", packageName)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin)
                    .submit();
        }
    }

    /**
     * Events from web games use the "play-game" action of the raw item.
     */
    private static void logPlayHtml5Game(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        String name = item.getRawItem().getName();
        Action action = item.getRawItem().getAction("play-game");
        if (allowLogging()) {
            LogEntry.Builder logEntry = logAction("play-game", action)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin);
            // The name attribute is added only when the raw item has one; otherwise the entry is
            // the same without it.
            if (name != null) {
                logEntry.with("name", name);
            }
            logEntry.submit();
        }

    }

    /**
     * Reads the "get-movie" action, whose log values go on before the item fields.
     */
    private static void logGetMovie(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        Action action = item.getRawItem().getAction("get-movie");
        if (allowLogging()) {
            logAction("get-movie", action)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin)
                    .submit();
        }

    }

    /**
     * Mirrors logGetApplication except for the event name; both read the raw item's "get" action.
     */
    private static void logGetGame(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        String packageName = item.getPackageName();
        Action action = item.getRawItem().getAction("get");
        if (allowLogging()) {
            LogEntry.Builder logBuilder = logAction("get-game", action)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin);
            // The package attribute is added only when the item has a package name.
            if (packageName != null) {
                logBuilder.with("package", packageName);
            }
            logBuilder.submit();
        }
    }

    /**
     * The package attribute is optional here too, added by the null check below.
     */
    private static void logGetApplication(PromoItem item, String actionOrigin) {
        String itemId = item.getRawItem().getId();
        String categoryName = item.getCategoryId();
        String packageName = item.getPackageName();
        Action action = item.getRawItem().getAction("get");
        if (allowLogging()) {
            LogEntry.Builder logBuilder = logAction("get-application", action)
                    .with("item-id", itemId)
                    .with("category", categoryName)
                    .with("origin", actionOrigin);
            if (packageName != null) {
                logBuilder.with("package", packageName);
            }
            logBuilder.submit();
        }
    }

    /**
     * Card items carry their own Action, and the media type comes from the caller rather than the
     * item.
     */
    public static void logOpenCardItem(DetailIntentItemListCard.IntentItem item, String mediaType) {
        String itemName = item.getName();
        Action action = item.getAction();
        if (allowLogging()) {
            logAction("open-card-item", action)
                    .with("item-name", itemName)
                    .with("media-type", mediaType)
                    .submit();
        }

    }

    /**
     * Logs a completed installation and the time it took.
     *
     * @param itemId        The item Id.
     * @param mediaType     The media type.
     * @param category      The category.
     * @param packageName   The package name of the item.
     * @param timeToInstall The time to install
     */

    public static void logInstallApplication(
            String itemId, String mediaType, String category, String packageName,
            long timeToInstall) {

        // Duration is logged as plain decimal text, for example 4200 gives "4200". Its keys
        // packageName and timeToInstall differ from the "package" key other events use, so
        // anything reading these entries must use these names.
        if (allowLogging()) {
            String time = Long.toString(timeToInstall);
            getLogBuilder("install-application")
                    .with("item-id", itemId)
                    .with("media-type", mediaType)
                    .with("category", category)
                    .with("packageName", packageName)
                    .with("timeToInstall", time)
                    .submit();
        }

    }

    /**
     * AnonymousLogging has an identical event; their opposite gates mean at most one of the pair
     * submits.
     */
    public static void logNotificationShown(String notificationId) {
        if (allowLogging()) {
            getLogBuilder("notification-shown")
                    .with("notification-id", notificationId)
                    .submit();
        }
    }

    /**
     * "app-start" is shared with logNotificationAppStart and logWebViewAppStart, which differ only
     * by adding notification-id or webview-id.
     */
    public static void logAppStart(String trigger) {
        if (allowLogging()) {
            getLogBuilder("app-start")
                    .with("trigger", trigger)
                    .submit();
        }
    }

    public static void logNotificationAppStart(String trigger, String notificationId) {
        if (allowLogging()) {
            getLogBuilder("app-start")
                    .with("trigger", trigger)
                    .with("notification-id", notificationId)
                    .submit();
        }
    }

    public static void logNotificationScript(String json) {
        if (allowLogging()) {
            getLogBuilder("notification-script")
                    .with("text", json)
                    .submit();
        }
    }

    public static void logWebViewAppStart(String trigger, String url) {
        if (allowLogging()) {
            getLogBuilder("app-start")
                    .with("trigger", trigger)
                    .with("webview-id", url)
                    .submit();
        }
    }

    /**
     * The shortcut flag is logged as "true" or "false".
     */
    public static void logWebViewFullscreenAppStart(String url, boolean shortcut) {
        if (allowLogging()) {
            getLogBuilder("app-start-webview")
                    .with("webview-id", url)
                    .with("started-from-shortcut", String.valueOf(shortcut))
                    .submit();
        }
    }

    /**
     * Carries only the device set attribute.
     */
    public static void logEntranceUpdated() {
        if (allowLogging()) {
            getLogBuilder("entrance-updated")
                    .submit();
        }
    }

    /**
     * Same event as AnonymousLogging.logGcmRegId, sent here only when personal-data logging is
     * allowed.
     */
    public static void logGcmRegId() {
        if (allowLogging()) {
            getLogBuilder("gcm-reg-id")
                    .submit();
        }
    }

    /**
     * Handle parsing of log attributes
     *
     * @return a logger configured with parameters from an Action
     */
    private static LogEntry.Builder logAction(String logEvent, Action action) {
        // Starts from the device-set builder, then copies each action log value in the map's
        // iteration order; a null action or a null value map leaves only the base builder. Callers
        // add their fields afterwards.
        LogEntry.Builder logBuilder = getLogBuilder(logEvent);
        if (action != null && action.getLogValues() != null) {
            Set<Map.Entry<String, String>> entrySet = action.getLogValues().entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                logBuilder.with(entry.getKey(), entry.getValue());
            }
        }
        return logBuilder;
    }

    /**
     * Records the ad heading and position under the same "get-ad" event as logAdClicked.
     */
    public static void logGetAd(String heading, int index, String filterOrigin) {
        if (allowLogging()) {
            getLogBuilder("get-ad")
                    .with("heading", heading)
                    .with("index", "" + index)
                    .with("origin", filterOrigin)
                    .submit();
        }
    }

    /**
     * Item fields are read only after the consent check, so a non-null item is needed only when
     * logging is allowed.
     */
    public static void logGamesClubItemNoThanks(PromoItem item) {
        if (allowLogging()) {
            getLogBuilder("games-club-no-thanks")
                    .with("item-id", item.getRawItem().getId())
                    .with("package", item.getPackageName())
                    .submit();
        }
    }

    /**
     * Carries only the device set attribute.
     */
    public static void logXmasSpecialOptIn() {
        if (allowLogging()) {
            getLogBuilder("xmas-special-opt-in")
                    .submit();
        }
    }

    /**
     * Records the URL whose JSON could not be parsed.
     */
    public static void logFailedParseJson(String jsonUrl) {
        if (allowLogging()) {
            getLogBuilder("failed-parse-json")
                    .with("url", jsonUrl)
                    .submit();
        }
    }

    /**
     * Records a free-text error description.
     */
    public static void logClientError(String errorDescription) {
        if (allowLogging()) {
            getLogBuilder("client-error")
                    .with("error", errorDescription)
                    .submit();
        }
    }

    /**
     * The event name comes from the caller. A null extras map submits only the device set;
     * otherwise every extra is copied in iteration order.
     */
    public static void logGeneric(String actionName, Map<String, String> extras) {
        if (allowLogging()) {
            LogEntry.Builder logBuilder = getLogBuilder(actionName);
            if (extras != null) {
                Set<Map.Entry<String, String>> entries = extras.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    logBuilder.with(entry.getKey(), entry.getValue());
                }
            }

            logBuilder.submit();
        }

    }

    /**
     * The same Logger is used by AnonymousLogging, so this one call covers both paths.
     */
    public static void initLogging(Context context) {
        LOGGER.init(context);
    }

    /**
     * Check to determine whether the user wants us to log usage.
     *
     * @return true if we are ok to collect data.
     */
    private static boolean allowLogging() {
        if (ActivityManager.isUserAMonkey()) {
            // No logging while the UI is driven by the monkey
            return false;
        }
        // Consent comes from EntrancePreferences on each call, so a changed setting applies from
        // the next event.
        return EntrancePreferences.usePersonalData();
    }

    /**
     * Sends three of the outer class's events, with the same names and keys, through the same
     * getLogBuilder, so these entries still carry the device set; only the gate differs.
     */
    public static class AnonymousLogging {

        /**
         * Anonymous logging is allowed only when allowLogging() is false, so for any moment at most
         * one of the two paths submits. It is also false while the monkey drives the UI, like
         * allowLogging().
         */
        private static boolean allowAnonymousLogging() {
            // The explicit monkey check is needed because allowLogging itself returns false under
            // the monkey, which alone would make this return true. Trace: monkey gives false; no
            // monkey with consent on gives false; no monkey with consent off gives true.
            return !ActivityManager.isUserAMonkey() && !allowLogging();
        }

        /**
         * Submits only the device set attribute.
         */
        public static void logGcmRegId() {
            if (allowAnonymousLogging()) {
                getLogBuilder("gcm-reg-id")
                        .submit();
            }
        }

        /**
         * Same keys as the outer logNotificationShown.
         */
        public static void logNotificationShown(String notificationId) {
            if (allowAnonymousLogging()) {
                getLogBuilder("notification-shown")
                        .with("notification-id", notificationId)
                        .submit();
            }
        }

        /**
         * Same event and keys as the outer logNotificationAppStart.
         */
        public static void logNotificationAppStart(String trigger, String notificationId) {
            if (allowAnonymousLogging()) {
                getLogBuilder("app-start")
                        .with("trigger", trigger)
                        .with("notification-id", notificationId)
                        .submit();
            }
        }
    }
}
