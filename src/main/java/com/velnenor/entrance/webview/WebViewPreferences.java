package com.velnenor.entrance.webview;

import android.content.Context;
import android.content.SharedPreferences;

public class WebViewPreferences {

    protected static final String EMPTY_JSON = "{}";

    private static final String PREFERENCE_NAME = "webview.preferences";

    private final Context mContext;

    public WebViewPreferences(Context context) {
        mContext = context;
    }

    /**
     * Save target json to disk, with key as a key.
     *
     * @param key        identifying the preferences to be saved for target WebView
     * @param jsonString to be persisted
     */
    public void setWebViewData(String key, String jsonString) {
        String js = (jsonString == null || jsonString.isEmpty()) ? EMPTY_JSON : jsonString;
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(key, js).commit();
    }

    /**
     * Get the data saved for target key regarding a specific WebView.
     *
     * @param webViewIdentifier identifying target WebView preferences
     * @return The persisted data regarding a WebView
     */
    public String getWebViewData(String webViewIdentifier) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return preferences.getString(webViewIdentifier, EMPTY_JSON);
    }
}
