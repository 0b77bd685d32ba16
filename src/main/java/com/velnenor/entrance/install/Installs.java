/*
 * Defines the contract of the install-record content provider. It gives the authority, the records
 * URI, MIME types for a single row and for a set of rows, and the table and column names.
 */
package com.velnenor.entrance.install;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Installs {

    public static final String AUTHORITY = "com.velnenor.entrance.install.provider";

    private static final Uri BASE_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .build();

    private Installs() {
        // Utility class
    }

    /**
     * Columns of one install record. BaseColumns adds the _ID column, and CONTENT_URI followed by
     * a numeric row id addresses a single record.
     */
    public static final class InstallRecord implements BaseColumns {

        public static final String DIR = "installs";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, DIR);

        public static final String MIME_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/install";

        public static final String MIME_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE + "/install";

        public static final String TABLE_NAME = "install";

        public static final String COLUMN_DETAILS_URL = "detailsUrl";

        public static final String COLUMN_PACKAGE = "package";

        public static final String COLUMN_MODIFIED_TIME = "modifiedTime";

        public static final String COLUMN_ITEM_ID = "itemId";

        public static final String COLUMN_ITEM_PATH = "itemPath";

        public static final String COLUMN_NAME = "name";

        public static final String COLUMN_VERSION_NAME = "versionName";

        public static final String COLUMN_VERSION_CODE = "versionCode";

        private InstallRecord() {
            // Utility class
        }
    }
}
