/*
 * A static facade that turns app events into GA events. Each log method picks a category, an
 * action and a label and forwards them to GaTrackingUtilImpl.sendEvent. Labels are often a
 * constant prefix joined with the argument. The numeric value is 0 except for ad positions and
 * indices and the welcome-screen acceptance flag. setup initializes the helper that both sendEvent
 * and trackScreenView push through.
 */
package com.velnenor.entrance.logging;

import android.content.Context;

import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.flix.util.Utils;

public class GaTrackingUtil {

    /**
     * Mirrors the implementation's flag, so both classes read one switch.
     */
    static final boolean DEBUG = GaTrackingUtilImpl.DEBUG;

    // ---------------------------------------
    // Public actions and labels strings
    // ---------------------------------------
    public static final String ACTION_OPEN_DETAIL_VIEW = "Open detail view action";
    /**
     * Several log methods share one action and differ only in label; for example,
     * ACTION_PLAY_OR_GET is the action for logPlay, logGet, logAdClicked, logOpenCardItem and
     * logGetAd.
     */
    public static final String ACTION_PLAY_OR_GET = "Play or get action";
    public static final String ACTION_FUNCTION_FOUND = "Function found action";
    public static final String ACTION_LINK = "Link action";
    public static final String ACTION_CHANGED_FILTER = "Filter chosen";
    public static final String ACTION_SETTINGS = "Settings";

    public static final String ACTION_OPEN_EXTERNAL_DETAIL = "Open external detail action";
    public static final String ACTION_WEBVIEW_FULLSCREEN_STARTED = "Start WebView fullscreen";
    public static final String ACTION_WHATS_NEW_STARTED = "Start whatsnew";
    /**
     * Categories are private, so callers can only reach them through the log methods below; each
     * method fixes its own category.
     */
    private static final String CATEGORY_STARTS = "category_starts";
    private static final String CATEGORY_NAVIGATION = "category_navigation";
    private static final String CATEGORY_GET_PLAY = "category_get_play";
    private static final String CATEGORY_WELCOME_SCREEN = "category_welcome_screen";
    private static final String CATEGORY_HINTS = "category_hints";
    private static final String CATEGORY_SETTINGS = "category_settings";
    private static final String CATEGORY_NOTIFICATIONS = "category_notifications";
    private static final String CATEGORY_MINI_GAMES = "category_mini_games";
    private static final String CATEGORY_INSTALLS = "category_installs";
    private static final String CATEGORY_REFERRALS = "category_referrals";
    private static final String CATEGORY_UPDATED = "category_updated";
    private static final String CATEGORY_UPDATE_CENTER = "category_update_center";
    private static final String CATEGORY_STARTUP_DIALOG = "category_startup_dialog";

    public static final String WELCOME_SCREEN_A = "Welcome screen A";
    public static final String LABEL_ACCEPT_DIALOG = "Accept welcome screen";
    public static final String LABEL_DISCOVER_LINK = "Discover link clicked";
    /**
     * Constants ending in ": " are prefixes joined with a value; LABEL_PERSONAL_DATA_CHANGED +
     * true gives "Personal data changed: true".
     */
    public static final String LABEL_PERSONAL_DATA_CHANGED = "Personal data changed: ";
    public static final String LABEL_NOTIFICATIONS_CHANGED = "Notifications changed: ";
    public static final String LABEL_XPERIA_SERVICES_ACTIVATION_CHANGED = "Xperia services activation changed: ";
    public static final String LABEL_XPERIA_SERVICES_UDL_CHANGED = "Xperia services UDL changed: ";
    public static final String LABEL_UPDATED_STATS = "What's New app updated stats";
    public static final String LABEL_HAS_ACCEPTED_PERSONAL_DATA = "Has accepted personal data: ";
    public static final String LABEL_THEMES_LINK = "Themes link clicked";
    public static final String LABEL_SHOWING_NOTIFICATIONS = "Showing notifications: ";
    public static final String LABEL_REFRESH_UC = "UC refresh clicked";
    public static final String LABEL_CLEAR_HIDDEN_UC = "UC clear hidden";

    /**
     * Synchronized so that concurrent setup calls don't initialize the helper twice at once.
     */
    public static synchronized void setup(Context context) {
        GaTrackingUtilImpl.setup(context);
    }

    public static void logWhatsNewStarts(String extra) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_STARTS, ACTION_WHATS_NEW_STARTED, extra, 0);
    }

    public static void logWebViewFullscreenStarts(String extra) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_NAVIGATION, ACTION_WEBVIEW_FULLSCREEN_STARTED, extra, 0);
    }

    public static void logViewDetails(String mediaType) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_NAVIGATION, ACTION_OPEN_DETAIL_VIEW, mediaType, 0);
    }

    /**
     * Shares category and action with logViewDetails; only the "OPEN STACKED DETAIL VIEW: " label
     * prefix tells the two apart.
     */
    public static void logOpenStackedDetailView(String viewType) {
        String debugString = "OPEN STACKED DETAIL VIEW: " + viewType;
        GaTrackingUtilImpl.sendEvent(CATEGORY_NAVIGATION, ACTION_OPEN_DETAIL_VIEW, debugString, 0);
    }

    /**
     * filter must be non-null because toString is called on it; the drawer variant differs from
     * logFilterChosen only by its label prefix.
     */
    public static void logDrawerFilterChosen(PromoFilter filter) {
        String debugString = "Filter chosen from drawer: " + filter.toString();
        GaTrackingUtilImpl.sendEvent(CATEGORY_NAVIGATION, ACTION_CHANGED_FILTER, debugString, 0);
    }

    public static void logFilterChosen(PromoFilter filter) {
        String debugString = "Filter chosen: " + filter.toString();
        GaTrackingUtilImpl.sendEvent(CATEGORY_NAVIGATION, ACTION_CHANGED_FILTER, debugString, 0);
    }

    /**
     * The label is "PLAY " plus the item type's toString. Trailer items also send a referral event
     * with the title, so one play can produce two events.
     */
    public static void logPlay(PromoItem card) {
        String actionName = "PLAY " + card.getType().toString();
        GaTrackingUtilImpl.sendEvent(CATEGORY_GET_PLAY, ACTION_PLAY_OR_GET, actionName, 0);
        if (card.isTrailerItem()) {
            logTrailers(card.getTitle());
        }
    }

    /**
     * The label here is the bare type name with no prefix. One call can send up to three events:
     * the base event, an install event under the update-center category, and an app-and-games
     * referral.
     */
    public static void logGet(PromoItem card) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_GET_PLAY, ACTION_PLAY_OR_GET, card.getType().toString(), 0);
        if (card.isUpdateCenterItem()) {
            logUCInstall(card.getPackageName());
        }
        if(card.isAppOrGameItem()) {
            logAppGamesReferrals(card.getPackageName());
        }
    }

    /**
     * The ad position goes into the numeric value field rather than the label, so reports can
     * aggregate by position.
     */
    public static void logAdClicked(int position, String source) {
        String actionName = "AD FROM: " + source;
        GaTrackingUtilImpl.sendEvent(CATEGORY_GET_PLAY, ACTION_PLAY_OR_GET, actionName, position);
    }

    public static void logOpenCardItem(String source) {
        String actionName = "OPEN CARD ITEM: " + source;
        GaTrackingUtilImpl.sendEvent(CATEGORY_GET_PLAY, ACTION_PLAY_OR_GET, actionName, 0);
    }

    /**
     * The acceptance choice is encoded in the value as 1 or 0, unlike the settings methods, which
     * append the boolean to the label.
     */
    public static void logAcceptedWelcomeScreenA(boolean isPersonalDataAllowed) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_WELCOME_SCREEN, WELCOME_SCREEN_A, LABEL_ACCEPT_DIALOG, isPersonalDataAllowed ? 1 : 0);
    }

    public static void logThemesLink() {
        GaTrackingUtilImpl.sendEvent(CATEGORY_HINTS, ACTION_LINK, LABEL_THEMES_LINK, 0);
    }

    /**
     * A change to false sends the label "Personal data changed: false" with value 0.
     */
    public static void logPersonalDataSettingsChanged(boolean isPersonalDataAllowed) {
        String label = LABEL_PERSONAL_DATA_CHANGED + isPersonalDataAllowed;
        GaTrackingUtilImpl.sendEvent(CATEGORY_SETTINGS, ACTION_SETTINGS, label, 0);
    }

    public static void logNotificationsSettingsChanged(boolean allowNotifications) {
        String label = LABEL_NOTIFICATIONS_CHANGED + allowNotifications;
        GaTrackingUtilImpl.sendEvent(CATEGORY_SETTINGS, ACTION_SETTINGS, label, 0);

    }

    public static void logXperiaServicesActivationChanged(boolean isActivated) {
        String label = LABEL_XPERIA_SERVICES_ACTIVATION_CHANGED + isActivated;
        GaTrackingUtilImpl.sendEvent(CATEGORY_SETTINGS, ACTION_SETTINGS, label, 0);
    }

    public static void logXperiaServicesUDLChanged(boolean isPersonalDataAllowed) {
        String label = LABEL_XPERIA_SERVICES_UDL_CHANGED + isPersonalDataAllowed;
        GaTrackingUtilImpl.sendEvent(CATEGORY_SETTINGS, ACTION_SETTINGS, label, 0);
    }

    /**
     * The action is a literal string, and the label repeats it with the id appended.
     */
    public static void logNotificationShown(String videoOrGetId){
        String label = "Notification shown: " + videoOrGetId;
        GaTrackingUtilImpl.sendEvent(CATEGORY_NOTIFICATIONS, "Notification shown", label, 0);
    }

    public static void logNotificationClicked(String videoOrGetId){
        String label = "Notification clicked: " + videoOrGetId;
        GaTrackingUtilImpl.sendEvent(CATEGORY_NOTIFICATIONS, "Notification clicked", label, 0);
    }

    /**
     * All mini-game events share the category and the action "Mini Games"; only the label prefix
     * distinguishes started, timer, played, completed and prize events.
     */
    public static void logMiniGameCompetitionStarted(String competitionId) {
        String label = "Competition started: " + competitionId;
        GaTrackingUtilImpl.sendEvent(CATEGORY_MINI_GAMES, "Mini Games", label, 0);
    }
    public static void logMiniGameCompetitionTimerStarted(String competitionId) {
        String label = "Competition timer started: " + competitionId;
        GaTrackingUtilImpl.sendEvent(CATEGORY_MINI_GAMES, "Mini Games", label, 0);
    }
    public static void logMiniGameCompetitionTimerStopped(String competitionId) {
        String label = "Competition timer stopped: " + competitionId;
        GaTrackingUtilImpl.sendEvent(CATEGORY_MINI_GAMES, "Mini Games", label, 0);
    }

    public static void logMiniGamePlayed(String competitionId) {
        String label = "Game played: " + competitionId;
        GaTrackingUtilImpl.sendEvent(CATEGORY_MINI_GAMES, "Mini Games", label, 0);
    }

    public static void logMiniGameCompleted(String competitionId) {
        String label = "Game completed: " + competitionId;
        GaTrackingUtilImpl.sendEvent(CATEGORY_MINI_GAMES, "Mini Games", label, 0);
    }

    public static void logMiniGamePrizeShown(String competitionId) {
        String label = "Prize shown: " + competitionId;
        GaTrackingUtilImpl.sendEvent(CATEGORY_MINI_GAMES, "Mini Games", label, 0);
    }

    /**
     * The package name becomes the action, falling back to "package not set" when
     * Utils.isTextEmpty reports it empty. The item id goes into the label unchanged.
     */
    public static void logInstallApplication(String packageName, String itemId) {
        String category = CATEGORY_INSTALLS;
        String action = Utils.isTextEmpty(packageName) ? "package not set" : packageName;

        GaTrackingUtilImpl.sendEvent(category, action, itemId, 0);
    }

    /**
     * The same empty-package fallback applies, but here the package name goes into the label, not
     * the action.
     */
    public static void logAppGamesReferrals(String packageName){
        GaTrackingUtilImpl.sendEvent(CATEGORY_REFERRALS, "App and games referrals", Utils.isTextEmpty(packageName) ? "package not set" : packageName, 0);
    }

    public static void logTrailers(String itemName){
        GaTrackingUtilImpl.sendEvent(CATEGORY_REFERRALS, "Play trailer", itemName, 0);
    }

    /**
     * EntranceUpdatedService passes the client version here, or "N/A" when none was found.
     */
    public static void logEntranceUpdated(String oldVersion) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_UPDATED, "What's New app updated", oldVersion, 0);
    }

    /**
     * The label constant LABEL_UPDATED_STATS is used as the action, so this event and the
     * notifications one group together under CATEGORY_UPDATED.
     */
    public static void logHasAcceptedPersonalDataWhenUpdated(boolean hasAcceptedPersonalData) {
        String label = LABEL_HAS_ACCEPTED_PERSONAL_DATA + hasAcceptedPersonalData;
        GaTrackingUtilImpl.sendEvent(CATEGORY_UPDATED, LABEL_UPDATED_STATS, label, 0);
    }

    public static void logShowingNotificationsWhenUpdated(boolean showingNotifications) {
        String label = LABEL_SHOWING_NOTIFICATIONS + showingNotifications;
        GaTrackingUtilImpl.sendEvent(CATEGORY_UPDATED, LABEL_UPDATED_STATS, label, 0);
    }

    /**
     * The package name is sent as the label unchanged, without the empty-text fallback that
     * logAppGamesReferrals applies.
     */
    public static void logUCInstall(String packageN) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_UPDATE_CENTER, "UC Installs", packageN, 0);
    }

    public static void logAcceptedPermissionsDialog(boolean hasAccepted) {
        String label = "Has accepted permission dialog: " + hasAccepted;
        GaTrackingUtilImpl.sendEvent(CATEGORY_UPDATE_CENTER, "Permission dialog", label, 0);
    }

    /**
     * The no-argument overload further down sends the same event with the fallback label "package
     * not set".
     */
    public static void logHideUCItem(String packageName) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_UPDATE_CENTER, "Action hide", packageName, 0);
    }

    public static void logOpenFilterFromWeb(String filterId) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_STARTUP_DIALOG, "Open filter", filterId, 0);
    }

    public static void logOpenDetailsFromWeb(String contentId) {
        GaTrackingUtilImpl.sendEvent(CATEGORY_STARTUP_DIALOG, "Open detail view", contentId, 0);
    }
    /**
     * Records a screen view rather than an event, through the helper's app-view push.
     */
    public static void trackScreenView(String view) {
        GaTrackingUtilImpl.trackScreenView(view);
    }

    /**
     * The ad lifecycle events share the action "Ads" and differ only in their fixed labels.
     */
    public static void logAdAdded() {
        GaTrackingUtilImpl.sendEvent(CATEGORY_GET_PLAY, "Ads", "Ad added", 0);
    }

    public static void logAdLoaded() {
        GaTrackingUtilImpl.sendEvent(CATEGORY_GET_PLAY, "Ads", "Ad loaded", 0);
    }

    public static void logAdFailed() {
        GaTrackingUtilImpl.sendEvent(CATEGORY_GET_PLAY, "Ads", "Ad failed", 0);
    }

    /**
     * As in logAdClicked, the index travels in the value field and the origin filter in the label.
     */
    public static void logGetAd(int index, String filterOrigin) {
        String label = "GET AD FROM: " + filterOrigin;
        GaTrackingUtilImpl.sendEvent(CATEGORY_GET_PLAY, ACTION_PLAY_OR_GET, label, index);
    }

    public static void logSearchHint() {
        GaTrackingUtilImpl.sendEvent(CATEGORY_HINTS, ACTION_FUNCTION_FOUND, "Search hint shown", 0);
    }

    /**
     * Filed under the update-center category, whereas the opt-in below uses the settings category
     * with the same "Games club" action.
     */
    public static void logGamesClubItemNoThanks() {
        GaTrackingUtilImpl.sendEvent(CATEGORY_UPDATE_CENTER, "Games club", "No thanks", 0);
    }

    public static void logHideUCItem() {
        GaTrackingUtilImpl.sendEvent(CATEGORY_UPDATE_CENTER, "Action hide", "package not set", 0);
    }

    public static void logXmasSpecialOptIn() {
        GaTrackingUtilImpl.sendEvent(CATEGORY_SETTINGS, "Games club", "Xmas special opt in", 0);
    }
}
