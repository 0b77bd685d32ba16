/*
 * Holds the string names of the custom permissions Entrance declares, nested as permission so
 * callers write Manifest.permission.SETTINGS.
 */
package com.velnenor.entrance;

/**
 * Permissions declared by Entrance.
 */
public final class Manifest {

    public static final class permission {
        public static final String SETTINGS = "com.velnenor.entrance.permission.SETTINGS";
        public static final String INSTALL_APPLICATIONS = "com.velnenor.entrance.permission.INSTALL_APPLICATIONS";
        public static final String C2D_MESSAGE = "com.velnenor.entrance.permission.C2D_MESSAGE";
    }
}
