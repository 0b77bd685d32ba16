/*
 * Holds a card's type and a string-keyed property map that the card factories fill with values
 * under the KEY_ constants. Properties are read back with an unchecked generic cast, so the caller
 * picks the result type, and a wrong choice only fails where the value is used.
 */
package com.velnenor.entrance.data;

import java.util.Collections;
import java.util.Map;

/**
 * PromoCard represents card data used for card creation and management.
 * Each card should have an associated type and a properties map. Actual
 * card behavior and layout depend on these two fields.
 *
 */
public class PromoCard {

    public static final String KEY_DATA = "data";
    public static final String KEY_LAYOUT = "layout";
    public static final String KEY_CATEGORY_LAYOUT = "category-layout";
    public static final String KEY_NBR_ELEMENTS = "number";
    public static final String KEY_ID = "id";
    public static final String KEY_EXTRALABEL = "extra-label";
    public static final String KEY_EXTRALABEL_COLOR = "extra-label-color";
    public static final String KEY_DISMISSABLE = "dismissable";
    public static final String KEY_URL = "url";
    public static final String KEY_AD_UNIT = "ad_unit";
    public static final String KEY_AD_PLACEMENTS = "ad_placements";
    public static final String KEY_AD_COUNT = "ad_count";
    public static final String KEY_TITLE_LOGO = "title-logo";
    public static final String KEY_TITLE = "title";
    public static final String KEY_HIDE_PKG_CONDITION = "hide-pkg-condition";
    public static final String KEY_HEIGHT_WIDTH_RATIO = "height-width-ratio";
    public static final String KEY_TRUSTED = "trusted";
    public static final String KEY_SHOW_NEW_ITEMS = "show-new-items";
    public static final String KEY_TARGET_FILTER = "target-filter";

    public enum Type {
        BACKGROUND, INFOCUS_BACKGROUND, MEDIA_ITEMS, WEBVIEW, ERROR, HINT, LINK, QUESTION,
        ACTION_DIALOG, ADVERTISEMENT, CHOICE_DIALOG, MINIGAME, COMPETITION
    }

    private PromoCard.Type mType;
    private Map<String, Object> mProperties;

    /**
     * Uses the shared immutable empty map, so setProperty on a card built this way throws
     * UnsupportedOperationException.
     */
    public PromoCard(Type type) {
        this(type, Collections.<String, Object> emptyMap());
    }

    public PromoCard(Type type, Map<String, Object> properties) {
        mType = type;
        // The map is stored as given, so later changes made through the caller's reference show up
        // in the card.
        mProperties = properties;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Convenience method equivalent to calling getProperty(KEY_DATA)
     */
    public <T extends Object> T getData() {
        return getProperty(KEY_DATA);
    }

    public boolean hasProperty(String key) {
        return mProperties.containsKey(key);
    }

    public <T> T getProperty(String key) {
        return getProperty(key, null);
    }

    /**
     * def is returned both for a missing key and for a key mapped to null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key, T def) {
        Object prop = mProperties.get(key);
        return (T) (prop != null ? prop : def);
    }

    public void setProperty(String key, Object value) {
        mProperties.put(key, value);
    }

    @Override
    public String toString() {
        // Prints the type, a dash, then Object's default class name and hash code.
        return mType + "-" + super.toString();
    }
}
