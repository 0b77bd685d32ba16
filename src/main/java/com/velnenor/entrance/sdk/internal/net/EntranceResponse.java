package com.velnenor.entrance.sdk.internal.net;

import com.velnenor.entrance.sdk.internal.util.HttpHeaderUtil;
import com.velnenor.entrance.sdk.internal.util.StringUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The status code, body and headers of one HTTP response.
 */
public class EntranceResponse {
    /**
     * The server has accepted the request but the resource is not ready yet.
     */
    private static final int STATUS_PENDING = 202;
    /**
     * Used when a pending response names no usable Retry-After; it must be above 0 or a retrying
     * request would never run out of time.
     */
    private static final int DEFAULT_RETRY_AFTER_SECONDS = 5;

    /**
     * Header names are compared ignoring case, as HTTP defines them; the status line has the null
     * name.
     */
    private static final Comparator<String> HEADER_NAME_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            if (a == null || b == null) {
                return a == b ? 0 : a == null ? -1 : 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(a, b);
        }
    };

    private final int mStatusCode;
    private final String mContent;
    private final Map<String, List<String>> mHeaders;

    public EntranceResponse(int statusCode, String content, Map<String, List<String>> headers) {
        mStatusCode = statusCode;
        mContent = content;
        mHeaders = new TreeMap<>(HEADER_NAME_ORDER);
        if (headers != null) {
            mHeaders.putAll(headers);
        }
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getContent() {
        return mContent;
    }

    public boolean hasContent() {
        return mContent != null && mContent.length() > 0;
    }

    public boolean hasSuccessStatusCode() {
        return mStatusCode >= 200 && mStatusCode < 300;
    }

    public boolean hasPendingStatusCode() {
        return mStatusCode == STATUS_PENDING;
    }

    /**
     * Client and server errors, 400 and above.
     */
    public boolean hasAnyErrorStatusCode() {
        return mStatusCode >= 400;
    }

    /**
     * @return the seconds to wait before asking again, always above 0.
     */
    public int getRetryAfterHeader() {
        List<String> values = mHeaders.get("Retry-After");
        int seconds = -1;
        if (values != null && !values.isEmpty()) {
            seconds = StringUtils.parseInt(values.get(values.size() - 1).trim(), -1);
        }
        return seconds > 0 ? seconds : DEFAULT_RETRY_AFTER_SECONDS;
    }

    /**
     * @return how many seconds the content may be cached, 0 if the headers allow no caching.
     */
    public int getCacheTime() {
        return HttpHeaderUtil.getCacheTime(mHeaders);
    }
}
