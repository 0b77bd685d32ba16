/*
 * Derives how many seconds an HTTP response may be cached from its headers. getCacheTime first
 * tries the max-age directive of Cache-Control, falls back to the Expires date minus the Date
 * header, and returns 0 when neither gives a non-negative value. When a header has several values
 * the last one is used, and dates are parsed by trying three formats in GMT.
 */
package com.velnenor.entrance.sdk.internal.util;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class HttpHeaderUtil {

    private static final String TAG = HttpHeaderUtil.class.getName();

    private static final String PATTERN_RFC1123 = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final String PATTERN_RFC1036 = "EEE, dd-MMM-yy HH:mm:ss zzz";
    private static final String PATTERN_ASCTIME = "EEE MMM d HH:mm:ss yyyy";
    private static final String[] SUPPORTED_HEADER_PATTERNS = {
        PATTERN_RFC1123, PATTERN_RFC1036, PATTERN_ASCTIME
    };
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");
    /**
     * Pivot for two-digit years: "06-Nov-94" in the RFC 1036 form is read as 2094, since yy falls
     * in 2000 to 2099.
     */
    private static final Date TWO_DIGIT_YEAR_START;

    static {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(GMT);
        calendar.set(2000, 0, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        TWO_DIGIT_YEAR_START = calendar.getTime();
    }

    /**
     * For example, "no-cache, max-age=600" gives 600; with no Cache-Control but Expires one hour
     * after Date it gives 3600; Expires before Date gives 0. A max-age of 0 is kept and does not
     * trigger the fallback, since only negative values do.
     */
    public static int getCacheTime(Map<String, List<String>> headers) {
        int cacheTime = getHttp11CacheTime(headers);
        if (cacheTime < 0) {
            cacheTime = getHttp10CacheTime(headers);
        }
        if (cacheTime < 0) {
            cacheTime = 0;
        }
        return cacheTime;
    }

    private static int getHttp11CacheTime(Map<String, List<String>> headers) {
        int cacheTimeInSeconds = -1;

        final String cacheControl = getLastHeader(headers, "Cache-Control");
        if (cacheControl != null) {
            cacheTimeInSeconds = getMaxAgeValue(cacheControl);
        }

        return cacheTimeInSeconds;
    }

    private static int getMaxAgeValue(String cacheControlValue) {
        int valueInSeconds = -1;
        if (cacheControlValue != null) {
            String maxAgeItem = getMaxAgeItem(cacheControlValue);
            if (maxAgeItem != null) {
                valueInSeconds = getValueFromMaxAgeItem(maxAgeItem);
            }
        }
        return valueInSeconds;
    }

    /**
     * When several items start with max-age, the last one wins; the item is returned untrimmed.
     */
    private static String getMaxAgeItem(String cacheControlValue) {
        String result = null;
        final String[] items = cacheControlValue.split(",");
        for (String item : items) {
            if (item.trim().startsWith("max-age")) {
                result = item;
            }
        }
        return result;
    }

    /**
     * "max-age=600" splits into "max-age" and "600" and gives 600; an item without "=" gives -1.
     */
    private static int getValueFromMaxAgeItem(String maxAgeItem) {
        int maxAgeValue = -1;
        final String[] nameValuePair = maxAgeItem.split("=");
        if (nameValuePair.length >= 2) {
            maxAgeValue = StringUtils.parseInt(nameValuePair[1].trim(), -1);
        }
        return maxAgeValue;
    }

    /**
     * Both dates must parse to non-zero milliseconds; their difference is divided by 1000,
     * truncating, then narrowed to int.
     */
    private static int getHttp10CacheTime(Map<String, List<String>> headers) {
        int cacheTimeInSeconds = -1;

        final long expiration = getExpiration(headers);
        final long serverDate = getServerDate(headers);
        if (expiration != 0 && serverDate != 0) {
            cacheTimeInSeconds = (int)((expiration - serverDate) / 1000);
        }

        return cacheTimeInSeconds;
    }

    private static long getExpiration(Map<String, List<String>> headers) {
        return getTimeInfoHeader(headers, "Expires");
    }

    private static long getServerDate(Map<String, List<String>> headers) {
        return getTimeInfoHeader(headers, "Date");
    }

    /**
     * A new formatter is built for each pattern because SimpleDateFormat is not thread-safe;
     * Locale.US makes the English day and month names parse. Patterns are tried in order and the
     * first success wins.
     */
    private static final Date getDateFromExpirationHeader(String expirationHeader) {
        for (String pattern : SUPPORTED_HEADER_PATTERNS) {
            final SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
            dateFormat.setTimeZone(GMT);
            dateFormat.set2DigitYearStart(TWO_DIGIT_YEAR_START);

            try {
                final Date date = dateFormat.parse(expirationHeader);
                if (date != null) {
                    return date;
                }
            } catch (ParseException pe) {
                Log.d(TAG, "Failed to parse expirationHeader: " + expirationHeader);
            }
        }
        return null;
    }

    /**
     * 0 stands for a header that is absent or cannot be parsed, which getHttp10CacheTime checks
     * for.
     */
    private static long getTimeInfoHeader(Map<String, List<String>> headers, String header) {
        long time = 0;
        final String expirationHeader = getLastHeader(headers, header);
        if (expirationHeader != null) {
            Date expirationDate = getDateFromExpirationHeader(expirationHeader);
            if (expirationDate != null) {
                time = expirationDate.getTime();
            }
        }
        return time;
    }

    /**
     * The name must match a key exactly as the map stores it; a null or empty value list gives
     * null.
     */
    private static String getLastHeader(Map<String, List<String>> headers, String name) {
        String result = null;
        if (headers.containsKey(name)) {
            final List<String> values = headers.get(name);
            final int size = values == null ? 0 : values.size();
            if (size > 0) {
                result = values.get(size - 1);
            }
        }
        return result;
    }
}
