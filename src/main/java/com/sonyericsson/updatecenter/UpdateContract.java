package com.sonyericsson.updatecenter;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract between content providers and WhatsNew app. Contains definitions for content interfaces,
 * permissions and data structures.
 */
public final class UpdateContract {

    /**
     * Update center Action name.
     */
    public static final String ACTION_CANCEL = "com.sonyericsson.updatecenter.action.CANCEL";

    /**
     * Action for triggering a sync.
     */
    public static final String ACTION_SYNC = "com.sonyericsson.updatecenter.action.SYNC";

    /**
     * Update center Action name.
     */
    public static final String ACTION_INSTALL = "com.sonyericsson.updatecenter.action.INSTALL";

    /**
     * Action name for the broadcast that should be sent when sync has been successfully performed.
     */
    public static final String ACTION_SYNC_SUCCESS =
            "com.sonyericsson.updatecenter.action.SYNC_SUCCESS";

    /**
     * Permission needed to receive broadcasts on sync success.
     */
    public static final String PERMISSION_RECEIVE_SYNC_SUCCESS =
            "com.sonyericsson.updatecenter.permission.RECEIVE_SYNC_SUCCESS";

    /**
     * The name of the timestamp parameter for broadcasts.
     */
    public static final String EXTRA_TIMESTAMP = "timestamp";

    /** Intent action used to start UpdateCenter Activity. */
    public static final String UPDATE_CENTER_ACTION_START =
            "com.sonyericsson.updatecenter.action.START";

    /** UpdateCenter package name. */
    public static final String PACKAGE_NAME_INTERACTION_SERVICE = "com.sonyericsson.updatecenter";

    /** UpdateCenter class name for interaction service. */
    public static final String CLASS_NAME_INTERACTION_SERVICE =
            "com.sonyericsson.updatecenter.content.core.ExternalActionService";

    /**
     * The name of the update id parameter for the interaction service. If the corresponding column
     * is provided in the Intent the service will use that directly. If it is absent but
     * {@link #EXTRA_TIMESTAMP} is provided they items that were added with that timestamp will be
     * affected. The value should be java long.
     */
    public static final String EXTRA_ID = "id";

    /**
     * Required WhatsNew permission for receiving application updates.
     */
    public static final String PERMISSION_READ_UPDATES =
            "com.sonyericsson.updatecenter.permission.READ_APPLICATION_UPDATES";

    /**
     * Required WhatsNew permission for receiving generic updates.
     */
    public static final String PERMISSION_READ_GENERIC_UPDATES =
            "com.sonyericsson.updatecenter.permission.READ_GENERIC_UPDATES";

    /**
     * Update Center Contract permission that can be used by handlers with permissions to change
     * the settings of WhatsNew.
     */
    public static final String PERMISSION_HANDLE_UPDATE_CENTER_SETTINGS =
            "com.sonyericsson.updatecenter.permission.HANDLE_UPDATE_CENTER_SETTINGS";

    /**
     * Permission needed to start installs.
     */
    public static final String PERMISSION_INSTALL_APPLICATIONS =
            "com.sonyericsson.updatecenter.permission.INSTALL_APPLICATIONS";

    /**
     * Permission that is used on outgoing sync success broadcast.
     */
    public static final String PERMISSION_SEND_SYNC_SUCCESS =
            "com.sonyericsson.updatecenter.permission.SEND_SYNC_SUCCESS";

    /**
     * MIME type for one item.
     *
     * @deprecated use {@link ApplicationUpdate} for application updates and {@link GenericUpdate}
     *             for other generic type of updates
     */
    @Deprecated
    public static final String MIME_ITEM = "vnd.android.cursor.item/update";

    /**
     * Authority of the update center content provider.
     */
    public static final String AUTHORITY = "com.sonyericsson.updatecenter.provider";

    /**
     * URI scheme for content.
     */
    private static final String SCHEME = "content";

    /**
     * Path name for updates.
     *
     * @deprecated use {@link ApplicationUpdate} for application updates and {@link GenericUpdate}
     *             for other generic type of updates
     */
    @Deprecated
    public static final String PATH = "updates";

    private static final Uri BASE_URI =
            new Uri.Builder().scheme(SCHEME).authority(AUTHORITY).build();

    /**
     * The content:// style URL for this table.
     * @deprecated use {@link ApplicationUpdate} for application updates and {@link GenericUpdate}
     *             for other generic type of updates
     */
    @Deprecated
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

    /**
     * {@link UpdateContract} can not be instantiated.
     */
    private UpdateContract() {
    }

    /**
     * The known update states enumeration.
     */
    public interface State {
        /**
         * State for identifying idle.
         */
        int STATE_IDLE = 0;

        /**
         * Failed download.
         */
        int STATE_DOWNLOAD_FAILURE = 100;

        /**
         * Failed download: no SD card.
         */
        int STATE_DOWNLOAD_FAIL_NO_SD_CARD = 101;

        /**
         * Failed download: not enough space.
         */
        int STATE_DOWNLOAD_FAIL_NO_SPACE = 102;

        /**
         * Download cancelled.
         */
        int STATE_CANCELLED = 103;

        /**
         * Failed due to network problem.
         */
        int STATE_DOWNLOAD_NETWORK_ERROR = 104;

        /**
         * Failed to move file to SD card (generic file access error).
         * @deprecated the final target is internal storage...
         */
        @Deprecated
        int STATE_DOWNLOAD_FAIL_MOVING_FILE = 105;

        /**
         * Download pending and included in download service queue.
         */
        int STATE_DOWNLOAD_PENDING = 301;

        /**
         * Download running. Downloading file.
         */
        int STATE_DOWNLOAD_RUNNING = 300;

        /**
         * Download paused. No action currently available for user.
         */
        int STATE_DOWNLOAD_PAUSED = 302;

        /**
         * Download success.
         */
        int STATE_DOWNLOAD_SUCCESS = 200;

        /**
         * Pending to be queued and started just when network is Wi-Fi.
         */
        int STATE_DOWNLOAD_QUEUEING_WIFI = 303;

        /**
         * Pending to be started when network is available.
         */
        int STATE_DOWNLOAD_WAITING_NETWORK = 304;

        /**
         * Pending to be started when preferred network is available.
         */
        int STATE_DOWNLOAD_WAITING_WIFI_NETWORK = 306;

        /**
         * Download will be retried.
         */
        int STATE_DOWNLOAD_RETRYING = 305;

        /**
         * Download will be retried, using preferred network.
         */
        int STATE_DOWNLOAD_RETRYING_WIFI = 307;

        /**
         * The install success state. The file has been installed to the system.
         */
        int STATE_INSTALLATION_SUCCESS = 400;

        /**
         * Installation failed with generic error.
         */
        int STATE_INSTALLATION_GENERAL_FAILURE = 500;

        /**
         * Installation failed: no space.
         */
        int STATE_INSTALLATION_NO_SPACE_FAILURE = 501;

        /**
         * Installation is running. It cannot be stopped.
         */
        int STATE_INSTALLATION_RUNNING = 600;

        /**
         * (Security) Verification is running.
         */
        int STATE_VERIFICATION_RUNNING = 700;

        /**
         * (Security) Verification failed.
         */
        int STATE_VERIFICATION_FAILED = 800;

        /**
         * (Security) Verification successful.
         */
        int STATE_VERIFICATION_VERIFIED = 900;
    }

    /**
     * Columns defined that resides on {@link UpdateContract} in UpdateCenter.
     */
    public interface UpdateColumns extends BaseColumns {

        /**
         * Unique name to identify update. Can differ from package name in common data interface
         * where it is used for title for String resource.
         * <P>
         * Type: TEXT
         * </P>
         */
        String COLUMN_NAME = "name";

        /**
         * The package name of the application to be updated.
         * <P>
         * Type: TEXT
         * </P>
         */
        String COLUMN_PACKAGE = "package";

        /**
         * As per spec, the version name might be different from version code.
         * <P>
         * Type: TEXT
         * </P>
         */
        String COLUMN_VERSION = "version";

        /**
         * The severity level of the update.
         * <P>
         * Type: INTEGER
         * </P>
         */
        @Deprecated
        String COLUMN_SEVERITY_LEVEL = "severity_level";

        /**
         * Defines severity to be OPTIONAL.
         *
         * If an update has severity level optional, it will be shown in list in UI with the normal
         * UI design. There will be a way to individually install the update. The update is also
         * shown in download and installations. Optional means that the user has the option to
         * download and install the software.
         * @deprecated This constant is deprecated. Use the same constant from entrance API:
         *             com.velnenor.entrance.sdk.api.UpdateCenterConstants.SEVERITY_OPTIONAL
         */
        @Deprecated
        int SEVERITY_OPTIONAL = 0;

        /**
         * Defines severity to be RECOMMENDED.
         *
         * Same as OPTIONAL with the exception that the UI will show 'recommended' text next to the
         * name of the update and that the item will be bold in the list. The update is also shown
         * in download and installations.
         * @deprecated This constant is deprecated. Use the same constant from entrance API:
         *             com.velnenor.entrance.sdk.api.UpdateCenterConstants.SEVERITY_RECOMMENDED
         */
        @Deprecated
        int SEVERITY_RECOMMENDED = 1;

        /**
         * Defines severity to be MANDATORY.
         * An MANDATORY update is an update that must be downloaded and installed as it will
         * fix important issues and make the update center work in an expected way. If an update
         * has severity MANDATORY the UI should behave as following. Item in the list will be shown
         * with a red text, a counter for MANDATORY updates are shown and an icon in the status
         * bar will be present to show that there are MANDATORY updates that needs to be installed.
         * @deprecated This constant is deprecated. Use the same constant from entrance API:
         *             com.velnenor.entrance.sdk.api.UpdateCenterConstants.SEVERITY_MANDATORY
         */
        @Deprecated
        int SEVERITY_MANDATORY = 2;

        /**
         * Defines severity to be FORCED.
         * A forced software update will be shown to the user when installed, and when they open up
         * the application the software update will be forced to be downloaded and installed
         * immediately.
         * @deprecated This constant is deprecated. Use the same constant from entrance API:
         *             com.velnenor.entrance.sdk.api.UpdateCenterConstants.SEVERITY_FORCED
         */
        @Deprecated
        int SEVERITY_FORCED = 3;

        /**
         * Defines severity to be FORCED_NEW_APP.
         * A forced new app update will be shown to the user in the same way as FORCED updates.
         * The difference is that a FORCED_NEW_APP update will be considered to be a new application
         * and will thus not support auto-updates. This means that forced new apps should not be
         * affected by the "never/wifi-only/always" setting on the "Auto-download" preferences.
         * @deprecated This constant is deprecated. Use the same constant from entrance API:
         *             com.velnenor.entrance.sdk.api.UpdateCenterConstants.SEVERITY_FORCED_NEW_APP
         */
        @Deprecated
        int SEVERITY_FORCED_NEW_APP = 4;

        /**
         * The name field the current size for sum of updates.
         * <P>
         * Type: INTEGER
         * </P>
         */
        String COLUMN_SUM_CURRENT_SIZE = "sum_current_size";

        /**
         * The name field the total size for sum of updates.
         * <P>
         * Type: INTEGER
         * </P>
         */
        String COLUMN_SUM_TOTAL_SIZE = "sum_size";

        /**
         * The total permissions of update.
         * <P>
         * Type: Text
         * </P>
         */
        String COLUMN_TOTAL_PERMISSIONS = "total_permissions";

        /**
         * Check for accepted network types.
         * <P>
         * Type: INTEGER
         * </P>
         */
        String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";

        /**
         * The state field of the data based on the {@link State} enumeration.
         * <P>
         * Type: INTEGER
         * </P>
         */
        String COLUMN_STATE = "state";

        /**
         * The extended_meta_data field.
         * It will contain a meta_string that can be used by generic update
         *      with type source for debug reasons.
         * <P>
         * Type: TEXT
         * </P>
         */
        String COLUMN_EXTENDED_META_DATA = "extended_meta_data";

    }

    /**
     * Columns defined for application updates.
     */
    public static final class ApplicationUpdate implements UpdateColumns {

        /**
         * Can be used in projections, selections for database.
         *
         * Not possible to define database column for content provider and this field is part of
         * database.
         *
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_UPDATE_TYPE = "update_type";

        /**
         * {@link #COLUMN_UPDATE_TYPE} value indicating that the update was created as an
         * application update, e.g. the package name opens up an already installed application.
         */
        public static final int TYPE_APPLICATION_UPDATE = 0;

        /**
         * {@link #COLUMN_UPDATE_TYPE} value indicating that the update was created as a new
         * application update e.g. the package name is for an application that is not already
         * installed.
         */
        public static final int TYPE_APPLICATION_NEW = 2;

        /**
         * Path name for application updates.
         */
        public static final String PATH = "applicationUpdate";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of updates.
         */
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.sonymobile.applicationupdate";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a single update.
         */
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.sonymobile.applicationupdate";
    }

    /**
     * Columns defined for generic updates.
     */
    public static final class GenericUpdate implements UpdateColumns {

        /**
         * Path name for generic updates.
         */
        public static final String PATH = "genericUpdate";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of updates.
         */
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.sonymobile.genericupdate";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a single update.
         */
        public static final String CURSOR_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.sonymobile.genericupdate";
    }

    /**
     * Column set for settings.
     */
    public static final class Settings implements BaseColumns {
        /**
         * Path name for settings.
         */
        public static final String PATH = "settings";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

        /**
         * The auto_update_setting field.
         *
         * Describes if and how automatic downloads are allowed to be performed.
         *
         * Represents the user settings. The downloads should not automatically start
         * independently on this, but choose different state.
         * <P>
         * Type: INTEGER
         * </P>
         *
         * @see #ALLOW_AUTOMATIC_DOWNLOADS_NEVER
         * @see #ALLOW_AUTOMATIC_DOWNLOADS_ALWAYS
         * @see #ALLOW_AUTOMATIC_DOWNLOADS_OVER_WIFI_ONLY
         */
        public static final String COLUMN_AUTOMATIC_DOWNLOADS_FOR_APPLICATIONS =
                "auto_update_setting_for_applications";

        /**
         * Constant for describing if the automatic downloads is enabled or not.
         * @see #COLUMN_AUTOMATIC_DOWNLOADS_FOR_APPLICATIONS
         */
        public static final int ALLOW_AUTOMATIC_DOWNLOADS_NEVER = 0;

        /**
         * Constant for describing if the automatic downloads is always enabled, meaning
         * without regards of available network connection type.
         * @see #COLUMN_AUTOMATIC_DOWNLOADS_FOR_APPLICATIONS
         */
        public static final int ALLOW_AUTOMATIC_DOWNLOADS_ALWAYS = 1;

        /**
         * Constant for describing if the automatic downloads is over Wi-Fi only, meaning in the
         * presence of such network connection.
         * @see #COLUMN_AUTOMATIC_DOWNLOADS_FOR_APPLICATIONS
         */
        public static final int ALLOW_AUTOMATIC_DOWNLOADS_OVER_WIFI_ONLY = 2;
    }
}
