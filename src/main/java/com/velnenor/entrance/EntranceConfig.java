package com.velnenor.entrance;

/**
 * This class has some build configurations.
 */
public class EntranceConfig {
    /** Set to true for debug builds of Entrance. */
    public static final boolean DEBUG = false;

    /** Set to true for generating notification signatures. */
    public static final boolean GENERATE_NOTIFICATION_SIGNATURE = false;

    /** Configuration for search. */
    public static final boolean SEARCH_ENABLED = false;

    /** Configuration for one click install. */
    public static final boolean ONE_CLICK_INSTALL_ENABLED = true;

    /** Configuration for theme. */
    public static final boolean THEMES_ENABLED = true;

    /** Set to true if UpdateCenter should be enabled. */
    public static final boolean UPDATE_CENTER_ENABLED = true;

    /** Set to true if Usage Data Logging should be enabled. */
    public static final boolean UDL_ENABLED = true;

    /** The version of the TOS. */
    public static final int TOS_VERSION = 1;
}
