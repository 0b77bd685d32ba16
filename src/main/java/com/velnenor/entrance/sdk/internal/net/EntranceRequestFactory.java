package com.velnenor.entrance.sdk.internal.net;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.velnenor.entrance.sdk.data.Link;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A creator of {@link EntranceRequest} objects.
 *
 */
public class EntranceRequestFactory {
    private final AbstractSyncContext mSyncContext;
    private String mUserAgent;
    /**
     * Constructs a new instance with the specified sync context.
     *
     * @param syncContext the {@link AbstractSyncContext} used to get header and parameter values.
     */
    public EntranceRequestFactory(AbstractSyncContext syncContext) {
        mSyncContext = syncContext;
        // The user agent is built once here, so later changes to the sync context values it reads
        // are not reflected. Example: client "App", version "2.1", release "9" and model "X" give
        // "App/2.1 (Android 9; X) gzip".
        createUserAgent();
    }
    private void createUserAgent() {
        String clientName = mSyncContext.get("Client-Name");
        String clientVersion = mSyncContext.get("Client-Version");
        String systemVersion = Build.VERSION.RELEASE;
        String model = mSyncContext.get("model");

        mUserAgent = String.format("%s/%s (Android %s; %s) gzip", clientName, clientVersion,
                systemVersion,
                model);
    }
    /**
     * Creates the {@link com.velnenor.entrance.sdk.internal.net.EntranceRequest}
     * with the user agent and the headers and parameters required by the link.
     *
     * @param link Url of the request
     * @param context the context used to obtain the key store for TLS connections
     * @return EntranceRequest
     */
    public EntranceRequest createRequest(Link link,Context context) throws IOException {
        // Defaults to using the cache.
        return createRequest(link, true, context);
    }

    /**
     * Creates the {@link com.velnenor.entrance.sdk.internal.net.EntranceRequest}
     * with the user agent and the headers and parameters required by the link.
     *
     * @param link Url of the request
     * @param useCache true if the cache should be used
     * @param context the context used to obtain the key store for TLS connections
     * @return EntranceRequest
     */
    public EntranceRequest createRequest(Link link, boolean useCache,Context context)
            throws IOException {
        return createRequest(link, useCache, null, context);
    }

    /**
     * Creates the {@link com.velnenor.entrance.sdk.internal.net.EntranceRequest}
     * with the user agent and the headers and parameters required by the link.
     *
     * @param link Url of the request
     * @param useCache true if the cache should be used
     * @param buildUrlObject used when calling RequestManagers with arrays of URL-values
     * @param context the context used to obtain the key store for TLS connections
     * @return EntranceRequest
     * @throws java.io.IOException if any parameter or header is required, but isn't available.
     */
    public EntranceRequest createRequest(Link link, boolean useCache,
                                         Map<String, String[]> buildUrlObject,
                                         Context context) throws IOException {
        // Rejected up front as IOException so callers handle it like other request-building
        // failures.
        if (link == null) {
            throw new IOException("Link must not be null", new NullPointerException());
        }

        String url = buildUrl(link, buildUrlObject);
        Map<String, String> headers = buildHeaders(link);
        return new EntranceRequest(url, headers, useCache, context);
    }

    protected Map<String, String> buildHeaders(Link link) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();

        //always add user agent.
        headers.put("User-Agent", mUserAgent);

        // User-Agent is put first, so a link header with the same key replaces it.
        List<String> requiredHeaders = link.getRequiredHeaders();
        for (String key : requiredHeaders) {
            String val = getHeaderValue(key);
            // A missing required header aborts the whole request, while a missing optional one is
            // just left out.
            if (val == null) {
                throw new IOException("Couldn't add required header: " + key);
            }
            headers.put(key, val);
        }
        List<String> optionalHeaders = link.getOptionalHeaders();

        for (String key : optionalHeaders) {
            String val = getHeaderValue(key);
            if (val != null) {
                headers.put(key, val);
            }
        }

        return headers;
    }

    private String getHeaderValue(String key) {
        String val;
        String checkKeyForExistance = "has-";
        if (key == null) {
            return null;
        }
        // Keys starting with "has-", in any case, never resolve to null. They become "true" or
        // "false" depending on whether the rest of the key resolves, e.g. "Has-Token" yields
        // "true" when "Token" has a value. Such a required header therefore never fails.
        if (key.toLowerCase(Locale.ENGLISH).startsWith(checkKeyForExistance)) {
            String replaceKey = key.substring(checkKeyForExistance.length());
            val = Boolean.toString(getHeaderValue(replaceKey) != null);
        } else {
            val = mSyncContext.get(key);
        }
        return val;
    }

    private String buildUrl(Link link, Map<String, String[]> buildUrlObject) throws IOException {
        String href = link.getHref();
        Uri.Builder b = Uri.parse(href).buildUpon();

        List<String> requiredParams = link.getRequiredParams();
        for (String param : requiredParams) {
            // Caller-supplied values take precedence over the sync context and may repeat the
            // parameter, one query entry per non-null value. An empty or all-null array adds
            // nothing yet still counts as supplied, so the missing-value check is not applied.
            if (buildUrlObject != null && buildUrlObject.get(param) != null) {
                String[] values = buildUrlObject.get(param);
                for (String value : values) {
                    if (value != null) {
                        b.appendQueryParameter(param, value);
                    }
                }
            } else {
                String val = getParameterValue(param);
                if (val == null) {
                    throw new IOException("Couldn't add required parameter " + param);
                }
                b.appendQueryParameter(param, val);
            }
        }

        List<String> optionalParams = link.getOptionalParams();
        for (String param : optionalParams) {
            if (buildUrlObject != null && buildUrlObject.get(param) != null) {
                String[] values = buildUrlObject.get(param);
                for (String value : values) {
                    if (value != null) {
                        b.appendQueryParameter(param, value);
                    }
                }
            } else {
                String val = getParameterValue(param);
                if (val != null) {
                    b.appendQueryParameter(param, val);
                }
            }
        }

        return b.toString();
    }

    private String getParameterValue(String key) {
        String val;
        String checkKeyForExistance = "has_";
        if (key == null) {
            return null;
        } else if (key.toLowerCase(Locale.ENGLISH).startsWith(checkKeyForExistance)) {
            String replaceKey = key.substring(checkKeyForExistance.length());
            val = Boolean.toString(getParameterValue(replaceKey) != null);
        } else {
            val = mSyncContext.get(key);
        }

        return val;
    }
}
