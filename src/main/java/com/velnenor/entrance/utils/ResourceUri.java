package com.velnenor.entrance.utils;

import android.content.ContentResolver;

import com.velnenor.entrance.R;

/**
 * URIs that name one of the app's own resources, so that a resource can stand where an image URL
 * is expected: {@code android.resource://<app package>/<resource id>}.
 */
public final class ResourceUri {

    private static final String PREFIX = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
            + R.class.getPackage().getName() + "/";

    private ResourceUri() {
    }

    public static boolean isResourceUri(String uri) {
        return uri != null && uri.startsWith(PREFIX);
    }

    /**
     * @return the resource id of a URI for which {@link #isResourceUri(String)} is true
     */
    public static int getId(String uri) {
        return Integer.parseInt(uri.substring(PREFIX.length()));
    }

    public static String create(int resId) {
        return PREFIX + resId;
    }
}
