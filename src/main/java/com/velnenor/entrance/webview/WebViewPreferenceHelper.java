package com.velnenor.entrance.webview;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnenor.entrance.sdk.util.GsonUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class WebViewPreferenceHelper {

    private static final String TAG = WebViewPreferenceHelper.class.getSimpleName();

    public static final String HIDE_KEY = "hide";

    private static final Type MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    private final Gson mGson;
    private final WebViewPreferences mPreferences;
    private final String mWebViewId;

    public WebViewPreferenceHelper(WebViewPreferences preferences, String id) {
        mPreferences = preferences;
        mWebViewId = id;
        mGson = GsonUtil.getGson();
    }

    public boolean shouldBeLoaded() {
        boolean result = true;
        Map<String, Object> preferences = getJsonMap();
        boolean hideKeyFound = preferences.containsKey(HIDE_KEY);
        if (hideKeyFound) {
            Object value = preferences.get(HIDE_KEY);
            if (value instanceof Boolean) {
                result = !((Boolean) value);
            } else {
                result = false;
            }
        }

        return result;
    }

    public interface VisibilityListener {
        void onHide();
    }

    public void setWebViewAsHidden() {
        setPreferenceValue(HIDE_KEY, true);
    }

    /**
     * Set the data regarding this specific WebView.
     *
     * @param preferenceDataJson To be set
     */
    public void setWebViewData(String preferenceDataJson) {
        mPreferences.setWebViewData(mWebViewId, preferenceDataJson);
    }

    /**
     * Get the data saved regarding this specific WebView.
     *
     * @return Json saved for this WebView.
     */
    public String getWebViewData() {
        return mPreferences.getWebViewData(mWebViewId);
    }

    /**
     * Get data identified with the key, contained in target WebViews data.
     *
     * @param key To use for variable retrieval
     * @return The variable in object form
     */
    private Object getPreferenceValue(String key) {
        Map<String, Object> preferences = getJsonMap();
        return preferences.get(key);
    }

    /**
     * Set key to a value and save to disk.
     *
     * @param key   To access the value
     * @param value To store regarding this key
     */
    private void setPreferenceValue(String key, Object value) {
        Map<String, Object> preferences = getJsonMap();
        preferences.put(key, value);
        mPreferences.setWebViewData(mWebViewId, mapToJson(preferences));
    }

    /**
     * Get all preferences for the target WebView.
     *
     * @return Map representation of available preferences
     */
    private Map<String, Object> getJsonMap() {
        String jsonPreferenceData = mPreferences.getWebViewData(mWebViewId);
        return jsonToMap(jsonPreferenceData);
    }

    /**
     * Convert JSON data to a Map, or an empty HashMap if parsing fails.
     *
     * @param json to convert to Map
     * @return A map with objects
     */
    private Map<String, Object> jsonToMap(String json) {
        Map<String, Object> result;
        try {
            result = mGson.fromJson(json, MAP_TYPE);
        } catch (Exception e) {
            result = new HashMap<String, Object>();
        }
        if (result == null) {
            result = new HashMap<String, Object>();
        }
        return result;
    }

    /**
     * Converts a map to JSON.
     *
     * @param map to be converted to JSON
     * @return The resulting JSON structure as a string
     */
    private String mapToJson(Map<String, Object> map) {
        String result = "{}";
        try {
            result = mGson.toJson(map, MAP_TYPE);
        } catch (Exception e) {
        }

        return result;
    }
}
