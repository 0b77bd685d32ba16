package com.velnenor.entrance.landingpage.cards;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of the urls of webviews that have been hidden by the user, stored in the
 * shared preferences, so that they are not loaded again.
 */
public class WebViewVisibility {

    /**
     * The preference file and the key share the same string.
     */
    private static final String PREF_KEY = "webview.visibility";
    private static final String PREF_NAME = "webview.visibility";
    private final WebViewAppCache mWebViewAppCache;
    private final Context mContext;

    public WebViewVisibility(Context context) {
        mContext = context;
        mWebViewAppCache = new WebViewAppCache(mContext);
    }

    /**
     * A url should be loaded unless it has been marked as hidden.
     * @param url the url of the webview
     * @return true if the url has not been marked as hidden.
     */
    public boolean shouldBeLoaded(String url) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // When the key is absent, the empty default means every url is loaded.
        Set<String> hiddenWebviewUrls = sharedPref.getStringSet(PREF_KEY, new HashSet<String>());
        return !hiddenWebviewUrls.contains(url);
    }

    /**
     * @param url that is about to be loaded by the webview
     * @return true if the webview should be shown in the UI, we should not show a blank webview.
     */
    public boolean shouldBeVisible(String url) {
        // A url counts as visible only if it is not hidden and is already cached. An uncached url
        // would show a blank webview.
        return shouldBeLoaded(url) && mWebViewAppCache.urlIsCached(url);
    }

    public void setUrlAsHidden(String url) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> hiddenWebviewUrls = new HashSet<String>(sharedPref.getStringSet(PREF_KEY, new HashSet<String>()));
        if(!hiddenWebviewUrls.contains(url)) {
            hiddenWebviewUrls.add(url);
            // commit() writes synchronously. The url is written only when it is not already
            // stored.
            sharedPref.edit().putStringSet(PREF_KEY, hiddenWebviewUrls).commit();
        }
    }
}
