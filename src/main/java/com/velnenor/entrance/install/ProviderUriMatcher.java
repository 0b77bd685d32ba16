/*
 * Maps provider URIs to codes: the installs path gives INSTALL_ELEMENTS, installs followed by a
 * slash and a number gives INSTALL_ELEMENTS_ID, and anything else gives NO_MATCH.
 */
package com.velnenor.entrance.install;

import android.content.UriMatcher;

public class ProviderUriMatcher extends UriMatcher {

    public static final int INSTALL_ELEMENTS = 1;

    public static final int INSTALL_ELEMENTS_ID = 2;

    public ProviderUriMatcher() {
        super(NO_MATCH);

        String authority = Installs.AUTHORITY;
        String installElementsPath = Installs.InstallRecord.DIR;

        addURI(authority, installElementsPath, INSTALL_ELEMENTS);
        addURI(authority, installElementsPath + "/#", INSTALL_ELEMENTS_ID);
    }
}
