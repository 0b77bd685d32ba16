package com.sonyericsson.updatecenter.api;

import android.net.Uri;
import android.provider.BaseColumns;

import com.sonyericsson.updatecenter.UpdateContract;

/**
 * Contract between content providers and WhatsNew app. Contains definitions that are only needed
 * in some injecting apps.
 */
public class UpdateContractExtensions {

    /**
     * Update Center Open History Action name.
     */
    public static final String ACTION_OPEN_HISTORY =
            "com.sonyericsson.updatecenter.action.OPEN_HISTORY";

    /**
     * Permission for opening update center application history information page.
     */
    public static final String PERMISSION_OPEN_HISTORY =
            "com.sonyericsson.updatecenter.permission.OPEN_HISTORY";

    /**
     * Permission for reading firmware updates.
     */
    public static final String PERMISSION_READ_FIRMARE_UPDATES =
            "com.sonyericsson.updatecenter.permission.READ_FIRMWARE_UPDATES";

    /**
     * Permission for reading api version.
     */
    public static final String PERMISSION_READ_API_VERSION =
            "com.sonyericsson.updatecenter.permission.READ_API_VERSION";

    /**
     * The content:// style URL for generic updates. Same as
     * {@link UpdateContract.GenericUpdate#CONTENT_URI}
     */
    public static final Uri CONTENT_URI = UpdateContract.GenericUpdate.CONTENT_URI;

    /** UpdateCenter package name. */
    public static final String PACKAGE_NAME_OPEN_HISTORY_SERVICE = "com.sonyericsson.updatecenter";

    /** UpdateCenter class name for open history service. */
    public static final String CLASS_NAME_OPEN_HISTORY_SERVICE =
            "com.sonyericsson.updatecenter.content.core.OpenHistoryService";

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
     * Can be used in projections, selections for database.
     *
     * Not possible to define database column for content provider and this field is part of
     * database.
     *
     * <P>
     * Type: INTEGER
     * </P>
     */
    public static final String COLUMN_IS_AUTO_INSTALLABLE = "is_auto_installable";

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
    public static final String COLUMN_APPLICATION_UPDATE_MIN_SDK_VERSION = "min_sdk_version";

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
    public static final String COLUMN_APPLICATION_UPDATE_TARGET_SDK_VERSION = "target_sdk_version";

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
    public static final String COLUMN_UEP_ID = "uep_id";

    /**
     * Columns defined for firmware updates.
     */
    public static final class FirmwareUpdate implements BaseColumns {

        /**
         * Unique name to identify update.
         *
         * Can differ from package name in common data interface
         * where it is used for title for String resource.
         *
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COLUMN_NAME = "name";

        /**
         * As per spec, the version name might be different from version code.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COLUMN_VERSION = "version";

        /**
         * The name field the current size for sum of updates.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_SUM_CURRENT_SIZE = "sum_current_size";

        /**
         * The name field the total size for sum of updates.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_SUM_TOTAL_SIZE = "sum_size";

        /**
         * Check for accepted network types.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";

        /**
         * The State field of the data based on the {@link UpdateContract.State} enumeration.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String COLUMN_STATE = "state";

        /**
         * Path name for updates.
         */
        public static final String PATH = "firmwareUpdate";

        /**
         * View name.
         */
        public static final String VIEW_NAME = "firmware_updates";

        /**
         * The extended_meta_data field.
         * It will contain a meta_string that can be used by generic update
         *      with type source for debug reasons.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String COLUMN_EXTENDED_META_DATA = "extended_meta_data";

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
         * The MIME type of {@link #CONTENT_URI} providing a directory of updates.
         */
        public static final String CURSOR_DIR_TYPE =
                "vnd.android.cursor.dir/vnd.sonymobile.firmwareupdate";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI;
        /**
         * UpdateContract's own base URI is private, so this class rebuilds one from the same
         * AUTHORITY. Unlike that base, this one is parsed from a string that ends in "/". If
         * AUTHORITY changes, both bases follow it.
         */
        private static final Uri BASE_URI = Uri.parse("content://" +
                UpdateContract.AUTHORITY + "/");

        static {
            // CONTENT_URI is declared above BASE_URI but assigned here. This block runs after
            // BASE_URI's initializer only because it comes after it in the source. Keep the block
            // below BASE_URI so it never reads the field before it is set.
            CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);
        }
    }

    /**
     * Interface exposed by WhatsNew for providing platform API version.
     */
    public static final class ApiVersion implements BaseColumns {

        /**
         * Column name for exposing API version.
         */
        public static final String COLUMN_API_VERSION = "api_version";

        /**
         * Path name for exposing API version.
         */
        public static final String PATH = "apiversion";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI;

        static {
            CONTENT_URI = Uri.parse("content://" + UpdateContract.AUTHORITY + "/" + PATH + "/");
        }
    }
}
