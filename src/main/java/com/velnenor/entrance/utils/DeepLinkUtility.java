package com.velnenor.entrance.utils;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * A utility to identify Entrance deep links.
 */
public class DeepLinkUtility {

    /**
     * Boolean extra to be passed along with the intent to identify that it's a deep link.
     */
    public static final String EXTRA_IS_DEEP_LINK = "EXTRA_IS_DEEP_LINK";

    /**
     * A string extra to be passed along with the intent, specifying which url to launch the web
     * app.
     */
    public static final String EXTRA_LAUNCH_WEB_APP_URL = "EXTRA_LAUNCH_WEB_APP_URL";

    /** Update center URI host. */
    private static final String UPDATE_CENTER_LAUNCH_HOST = "com.sonyericsson.updatecenter.provider";

    /** Entrance URI scheme. */
    private static final String ENTRANCE_SCHEME = "entrance";

    /** URI host for deep links to launch apps. */
    private static final String APP_HOST = "app";

    /** URI host for deep links to launch web shortcuts. */
    private static final String WEB_HOST = "webview";

    /** URI host for launching a webapp. */
    private static final String WEBAPP_HOST = "webapp";

    /**
     * Checks if a given Intent contains a deep-link for Updatecenter.
     *
     * @param intent the intent to check
     * @return true if it contains a deep-link for Updatecenter
     */
    public static boolean isUpdateCenterDeepLink(Intent intent) {
        // The intent must not be null. Only the host is compared, so any scheme matches.
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        final String host = uri.getHost();
        return UPDATE_CENTER_LAUNCH_HOST.equals(host);
    }

    /**
     * Checks if a given Intent contains a deep link that sets up 1-click
     * mode. Which means a genericUpdate URI.
     *
     * @param intent the intent to check
     * @return true if it contains a deep link for One click, otherwise false
     */
    public static boolean isOneClickInstallDeepLink(Intent intent) {
        boolean oneClickInstall = false;
        Uri uri = intent.getData();
        if (uri != null && UPDATE_CENTER_LAUNCH_HOST.equals(uri.getHost())) {
            List<String> segments = uri.getPathSegments();
            if (segments != null && !segments.isEmpty()) {
                // Only the first path segment counts, for example ".../genericUpdate123/x" gives
                // true. A URI with no path segments gives false.
                oneClickInstall = segments.get(0).startsWith("genericUpdate");
            }
        }
        return oneClickInstall;
    }

    /**
     * Check if the intent is a deep link for this application.
     *
     * @param intent the intent to check
     * @return true if it contains a deep link for this application, otherwise false
     */
    public static boolean isFilterDeepLink(Intent intent) {
        Uri uri = intent.getData();
        boolean deepLink = false;
        if (uri != null) {
            List<String> parts = uri.getPathSegments();
            int pathSize = parts.size();
            deepLink = ENTRANCE_SCHEME.equals(uri.getScheme())
                    && APP_HOST.equals(uri.getHost())
                    && pathSize >= 1 && pathSize <= 3;
        }
        return deepLink;
    }

    /**
     * Create a deep link Uri to be used in a deep link intent for this application.
     *
     * @param filterId the id of the filter the deep link shall point to.
     * @return an Uri as a deep link for this application.
     */
    public static Uri createFilterDeepLinkUri(String filterId) {
        // filterId is inserted as given, so "a/b" yields two path segments. That still passes
        // isFilterDeepLink, which allows up to 3.
        return Uri.parse(ENTRANCE_SCHEME + "://" + APP_HOST + "/" + filterId);
    }

    /**
     * Create a deep link Uri for a web view.
     *
     * @param urlOrShortcutId The web url or the web shortcut id
     * @return An uri with the deep link
     */
    public static Uri createWebViewShortcutLinkUri(String urlOrShortcutId) {
        // This uses the "webview" host, which differs from the "webapp" host that
        // isWebappShortcutLinkUri checks.
        return Uri.parse(ENTRANCE_SCHEME + "://" + WEB_HOST + "/" + urlOrShortcutId);
    }

    /**
     * Check if the given Intent is for the WebView.
     *
     * @param intent the intent to check
     * @return true if it contains a deep link for the WebView, otherwise false
     */
    public static boolean isWebappShortcutLinkUri(Intent intent) {
        Uri data = intent.getData();
        // The URL extra only has to be present. Its value is not read here.
        return data != null && ENTRANCE_SCHEME.equals(data.getScheme())
                && WEBAPP_HOST.equals(data.getHost())
                && intent.hasExtra(EXTRA_LAUNCH_WEB_APP_URL);
    }

}
