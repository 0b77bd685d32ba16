package com.velnenor.entrance.sdk.internal.util;

/**
 * Small string helpers.
 */
public class StringUtils {

    public static String[] toArray(String... strings) {
        return strings;
    }

    /**
     * @return the parsed value, or the default for null or unparsable text.
     */
    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the parsed value, or the default for null or unparsable text.
     */
    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return true when the text has at least one character that is not whitespace.
     */
    public static boolean isNotBlank(String value) {
        return value != null && value.trim().length() > 0;
    }
}
