/*
 * Carries an action, categories, data, MIME type, target, target class and extras as plain values,
 * filled either by Gson from JSON or by the all-arguments constructor, and exposes them through
 * getters without checking them.
 */
package com.velnenor.entrance.sdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * Information describing an intent.
 */
public class IntentInfo {

    private String action;
    private String[] categories;
    private String data;
    /**
     * Hyphenated JSON keys cannot be Java field names, so mime-type and target-class are bound
     * here; the other fields bind by name.
     */
    @SerializedName("mime-type")
    private String mimeType;
    private String target;
    @SerializedName("target-class")
    private String targetClass;
    private Extra[] extras;

    public String getAction() {
        return action;
    }

    public String[] getCategories() {
        return categories;
    }

    public String getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getTarget() {
        return target;
    }

    public Extra[] getExtras() {
        return extras;
    }

    public String getTargetClass() {
        return targetClass;
    }

    /**
     * No-argument constructor used when Gson builds the object; any key missing from the JSON
     * leaves its field null.
     */
    public IntentInfo() {
    }

    /**
     * Stores the arrays as given, so later changes to them show through getCategories() and
     * getExtras().
     */
    public IntentInfo(String action, String[] categories, String data,
                      String mimeType, String target, String targetClass, Extra[] extras) {
        this.action = action;
        this.categories = categories;
        this.data = data;
        this.mimeType = mimeType;
        this.target = target;
        this.targetClass = targetClass;
        this.extras = extras;
    }
}
