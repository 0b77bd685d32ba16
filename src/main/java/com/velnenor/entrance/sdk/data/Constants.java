/*
 * Groups the string constants shared across the data model, each in a nested interface named for
 * its role. The roles are card layout styles, card kinds, internal rel and filter values, update
 * center list ids, a key name, item, card and action type names, intent extra type names, URL
 * query parameter and header names, service ids, and server filter ids. Every field is implicitly
 * public, static and final, so callers read them as, for example, Constants.Type.ITEM_APP_UPDATE.
 * Action.type is documented against Type, and ApplicationUpdateItem builds its ItemType from
 * ServiceId.UPDATECENTER and Type.ITEM_APP_UPDATE.
 */
package com.velnenor.entrance.sdk.data;

/**
 * This class defines some constants.
 *
 */
public interface Constants {

    /**
     * Layout styles for a card; EntranceCard.Layout.style starts out as COLUMNS until another
     * value is set.
     */
    interface CardStyle {
        String LIST = "list";
        String COLUMNS = "columns";
        /**
         * These two values contain a space, so any string compared against them must carry it too.
         */
        String THREE_PLUS_TWO = "three plus two";
        String TWO_PLUS_THREE ="two plus three";
    }

    /**
     * Card kind names, kept separate from the Type card names below.
     */
    interface CardType {
        String LINK = "link";
        String IMAGE = "image";
        String HINT = "hint";
        String ACTION_DIALOG = "action_dialog";
        String MINIGAME = "minigame";
        String WEBVIEW = "webview";
        String MEDIA_ITEMS = "media_items";
        String COMPETITION = "competition";
        String IN_FOCUS = "in_focus";
        String AD = "ad";
    }

    /**
     * Values used internally for list filters and for rel attributes, such as the update center
     * extended metadata rel and the two publisher logo variants.
     */
    interface InternalType {
        String FILTER_MIX_LIST = "mix";
        String FILTER_LIST_REF = "list";
        String DETAIL_ITEM_UPDATECENTER_REL = "uc-extended-metadata";

        /**
         * Rel value for publisher or operator logo used in detail view.
         */
        String PUBLISHER_LOGO_SIMPLE_REL = "simple";
        String PUBLISHER_LOGO_DETAILED_REL = "detailed";
    }

    /**
     * List ids within the update center; UPDATECENTER_OPERATOR is the same literal that
     * ApplicationUpdateItemFactory compares an app type against.
     */
    interface ListId {
        String UPDATECENTER_ALL = "all";
        String UPDATECENTER_OPERATOR = "operator";
        String UPDATECENTER_NON_OPERATOR = "non_operator";
    }

    interface Key {
        String RECOMMENDATION_CALLBACK_URL = "on_view_recommendation_feedback_url";
    }

    /**
     * Type names for cards, items and actions, plus the names of intent extra value types; an
     * Action's type is matched against the action names here by DataUtil.
     */
    interface Type {

        // Card types
        String CARD_TEXT_LIST = "text-list";
        String CARD_ITEM_LIST = "item-list";
        String CARD_IMAGE_LIST = "image-list";
        String CARD_TEXT = "text";

        // Item types
        String ITEM_ARTIST = "artist";
        String ITEM_SONG = "song";
        String ITEM_TRAILER_SONG = "trailer-song";
        String ITEM_ALBUM = "release";
        String ITEM_APP = "app";
        String ITEM_HTML5_GAME = "html5-game";
        String ITEM_GAME = "game";
        String ITEM_TRAILER_GAME = "trailer-game";
        String ITEM_APP_UPDATE = "app-update";
        String ITEM_MOVIE = "movie";
        String ITEM_TRAILER_MOVIE = "trailer-movie";
        String ITEM_SERIES = "series";
        String ITEM_SEASON = "season";
        String ITEM_EPISODE = "episode";
        String ITEM_PLAYSTATION = "playstation";
        String ITEM_AUDIO_BOOK = "audible";
        String ITEM_XPERIENCE = "experience";
        String ITEM_ADS = "add";

        // Action types
        String ACTION_DETAIL = "detail";
        String ACTION_TRAILER = "trailer";
        String ACTION_GET = "get";
        String ACTION_GET_MOVIE = "get-movie";
        String ACTION_GET_PS_GAME = "get-game";
        String ACTION_INSTALL = "install";
        String ACTION_PLAY = "play";
        String ACTION_PLAY_GAME = "play-game";
        String ACTION_GET_XPERIENCE = "get-experience";
        String ACTION_CANCEL_INSTALL = "cancel-install";
        String ACTION_INSTALL_UC_APP = "install-update";
        String ACTION_CANCEL_UC_APP = "cancel-update";

        // Dual Choice Card
        String TWO_CHOICES = "two-choices";

        /**
         * Each value is the simple name of the matching boxed Java type, for example "Integer" for
         * an int extra.
         */
        String INTENT_EXTRA_STRING = "String";
        String INTENT_EXTRA_INTEGER = "Integer";
        String INTENT_EXTRA_LONG = "Long";
        String INTENT_EXTRA_FLOAT = "Float";
        String INTENT_EXTRA_DOUBLE = "Double";
        String INTENT_EXTRA_BOOLEAN = "Boolean";
    }

    /**
     * Parameter holds query parameter names added to request URLs; Header holds HTTP header names.
     */
    interface Url {
        interface Parameter {
            String CLIENT_API_VERSION = "client_api_version";
            String CLIENT_VERSION = "client_version";
            String ALLOW_EXPLICIT_CONTENT = "allow_explicit_content";
            String LOCALE = "locale";
            String MODEL = "model";
            String MANUFACTURER = "manufacturer";
            String BUILD_FINGERPRINT = "build_fingerprint";
            String BUILD_TYPE = "androidbuildtype";
            String DEVICE_SET = "device_set";
            String ON_SYSTEM = "on_system";
            String ACCOUNT_ID = "account_id";
            String SPN = "spn";
            String CMNC = "cmnc";
            String CMCC = "cmcc";
            String MNC = "mnc";
            String MCC = "mcc";
            String SIM_CONFIG_ID = "sim_config_id";
            String IS_SWIFT = "is_swift";
            String SPOTIFY_INSTALLED ="spotify_installed";
            String SEARCH_QUERY = "query";
            String SEARCH_OBJECT_KIND = "object_kind";
            String SEARCH_LIMIT = "limit";
            String UDL_ACCOUNT_ID = "accountId";
        }

        interface Header {
            String API_KEY = "Api-Key";
            String CLIENT_VERSION = "Client-Version";
            String CLIENT_NAME = "Client-Name";
        }
    }

    /**
     * Several values differ from their constant names, for example MOVIE is "videos" and XPERIENCE
     * is "lounge", so code must compare against the constant and not against a literal built from
     * the name.
     */
    interface ServiceId {
        String APPS_AND_GAMES = "apps";
        String PLAYSTATION = "playstation";
        String MOVIE = "videos";
        String MUSIC = "music";
        String XPERIENCE = "lounge";
        String AUDIBLE = "audible";
        String UPDATECENTER = "updatecenter";
    }

    /**
     * Server-side filter ids; FILTER_ID_UPDATE_CENTER is "application_updates", which differs from
     * ServiceId.UPDATECENTER.
     */
    interface ServerFilters {
        String FILTER_ID_LANDINGPAGE = "landingpage";
        String BOOKMARKS = "bookmarks";
        String FILTER_ID_THEMES = "themes";
        String FILTER_ID_MUSIC = "music";
        String FILTER_ID_AUDIO_BOOKS = "audio_books";
        String FILTER_ID_APPSANDUPDATES = "applications";
        String FILTER_ID_WEBGAMES = "web_games";
        String FILTER_ID_PLAYSTATION = "playstation";
        String FILTER_ID_MOVIES = "movies";
        String FILTER_ID_LOUNGE = "lounge";
        String FILTER_ID_REWARD = "reward_themes";
        String FILTER_ID_UPDATE_CENTER = "application_updates";
    }

    /**
     * Declared directly on Constants rather than in a nested group, so it is read as
     * Constants.WN_OCI_TAG.
     */
    String WN_OCI_TAG = "WhatsNew";
}
