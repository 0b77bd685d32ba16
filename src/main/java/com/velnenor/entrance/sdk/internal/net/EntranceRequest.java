package com.velnenor.entrance.sdk.internal.net;

import android.content.Context;
import android.os.SystemClock;

import com.velnenor.entrance.sdk.internal.net.tls.TLS;
import com.velnenor.entrance.sdk.internal.net.tls.TLSException;
import com.velnenor.entrance.sdk.internal.util.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Holds a fully built URL and headers and performs one blocking HTTP GET or POST per call. Each
 * call opens and closes its own connection.
 */
public class EntranceRequest {

    private final String mUrl;
    private final Map<String,String> mHeaders;
    private final boolean mUseCache;
    /**
     * Upper bound on accumulated waiting in get(true). The connect and read timeouts apply to each
     * single attempt.
     */
    private final static int RETRY_TIMEOUT_MILLIS = 60 * 1000;
    private final static int CONNECTION_TIMEOUT_MILLIS = 30 * 1000;
    private final static int READ_TIMEOUT_MILLIS = 30 * 1000;
    private static final String SSL_PROTOCOL = "TLS";
    private final Context mContext;
    /**
     * Creates a new {@link EntranceRequest} with full URL and the headers to add
     * in the request.
     *
     * @param url The URL to connect to.
     * @param headers The headers to add to the request, can be null.
     * @param useCache true if the cache should be used.
     * @param context the context used to obtain the key store for TLS connections.
     */
    EntranceRequest(String url, Map<String,String> headers, boolean useCache,
                    Context context) {
        mUrl = url;
        mHeaders = headers;
        mUseCache = useCache;
        mContext = context;
    }

    /**
     * Gets the URL associated with this request.
     *
     * @return the URL.
     */
    public String getUrl() {
        return mUrl;
    }
    /**
     * Gets the headers to include with this request.
     *
     * @return a {@link Map} mapping headers to their values, may be null.
     */
    public Map<String, String> getHeaders() {
        return mHeaders;
    }


    /**
     * Sends a HTTP POST request with the specified JSON content to the URL.
     *
     * @param postData The content to send, can be null.
     * @return the HTTP response
     */
    public EntranceResponse post(String postData) throws IOException {
        HttpURLConnection connection = null;
        String response;
        int statusCode;

        try {
            connection = connectToServer("POST");
            // Request properties must be set before writeData opens the output stream, because the
            // connection rejects them once connected.
            connection.addRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (postData != null) {
                writeData(connection, postData);
            }

            statusCode = connection.getResponseCode();
            response = getContentBody(connection);
            return new EntranceResponse(statusCode, response, connection.getHeaderFields());
        } catch (Exception e) {
            // Every failure, including runtime exceptions, is wrapped in an IOException. The
            // connection is closed either way.
            throw new IOException("Got exception in POST request to server.", e);
        } finally {
            StreamUtils.closeSilently(connection);
        }
    }
    /**
     * Sends a HTTP GET request to the URL currently associated with with the instance, and reads
     * its response.
     *
     * @param retry if true, the request is repeated while the server reports the response as
     *     pending, meaning that the request will block until the response is ready
     *
     * @return the HTTP response
     *
     * @throws IOException if an I/O error occurs while communicating with the server.
     */
    public EntranceResponse get(boolean retry) throws IOException {
        if (retry) {
            int retryTimeTotal = 0;
            EntranceResponse response;

            do {
                // While the response is pending it may take some time before the resource
                // is ready.
                response = get();
                // Stops on the first non-pending response, or once accumulated waiting has passed
                // the limit. The limit is checked after a request, so one final request is always
                // made after the last wait.
                if (!response.hasPendingStatusCode() || retryTimeTotal > RETRY_TIMEOUT_MILLIS) {
                    break;
                }
                // Retry-After is in seconds. The wait is capped at the time left plus 100 ms, so
                // the total ends up strictly above the limit. Example: with Retry-After 5, twelve
                // waits reach exactly 60000 ms, which is not over the limit. The thirteenth is
                // capped at 100 ms, giving 60100, and the next pending response ends the loop.
                int timeoutMillis = 1000 * response.getRetryAfterHeader();
                timeoutMillis = Math.min(timeoutMillis,
                        RETRY_TIMEOUT_MILLIS - retryTimeTotal + 100);
                waitMs(timeoutMillis);

                retryTimeTotal += timeoutMillis;
            } while (true);

            // Only a response still pending after the limit is an error. Any other status,
            // including failures, is returned for the caller to check.
            if (response.hasPendingStatusCode() && retryTimeTotal > RETRY_TIMEOUT_MILLIS) {
                throw new IOException("Too long retry time");
            }
            return response;
        } else {
            return get();
        }
    }

    private void waitMs(int ms) {
        if (ms > 0) {
            SystemClock.sleep(ms);
        }
    }

    public EntranceResponse get() throws IOException {
        HttpURLConnection connection = null;
        String response;
        int statusCode;

        try {
            connection = connectToServer("GET");
            // Reading the status code sends the request. For non-2xx codes the body is then read
            // from the error stream.
            statusCode = connection.getResponseCode();

            response = getContentBody(connection);
            return new EntranceResponse(statusCode, response, connection.getHeaderFields());
        } catch (Exception e) {
            throw new IOException("Got exception in GET request to server.", e);
        } finally {
            StreamUtils.closeSilently(connection);
        }
    }

    private HttpURLConnection connectToServer(String requestMethod)
            throws IOException {
        URL url = new URL(mUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Per-request switch for the platform response cache. The factory's two-argument
        // createRequest defaults it to true.
        connection.setUseCaches(mUseCache);

        connection.setRequestMethod(requestMethod);
        connection.setConnectTimeout(CONNECTION_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);

        // Plain HTTP URLs skip this and get no custom trust setup.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsCon = (HttpsURLConnection) connection;
            try {
                configureSecureConnection(mContext, httpsCon);
            } catch(EntranceRequestException e) {
                throw new IOException(e);
            }
        }

        if (mHeaders != null) {
            for (Map.Entry<String,String> entrySet : mHeaders.entrySet()) {
                connection.addRequestProperty(entrySet.getKey(), entrySet.getValue());
            }
        }
        return connection;
    }

    private static void configureSecureConnection(Context context, HttpsURLConnection httpsCon)
            throws EntranceRequestException {
        boolean socketFactorySet = false;
        try {
            // Trust is limited to the certificates in the key store from TLS. No client key
            // managers are supplied, and the default randomness source is used.
            TLS tls = TLS.getInstance(context);
            KeyStore keyStore = tls.getKeyStore();
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            SSLContext sc = SSLContext.getInstance(SSL_PROTOCOL);
            sc.init(null, tmf.getTrustManagers(), null);
            httpsCon.setSSLSocketFactory(sc.getSocketFactory());
            socketFactorySet = true;
        } catch (KeyStoreException e) {
            throw new EntranceRequestException(
                    "Exception while accessing key store.", e);
        } catch (NoSuchAlgorithmException e) {
            throw new EntranceRequestException(
                    "Exception while loading the key store.", e);
        } catch (KeyManagementException e) {
            throw new EntranceRequestException(
                    "Exception when initializing the ssl context.", e);
        } catch (TLSException e) {
            throw new EntranceRequestException(
                    "Failed to obtain cert key store.", e);
        } finally {
            // Any failure leaves the connection without the keystore-backed socket factory, so it
            // is disconnected before the exception propagates.
            if (!socketFactorySet) {
                httpsCon.disconnect();
            }
        }
    }

    private void writeData(HttpURLConnection connection, String postData)
            throws IOException {
        OutputStreamWriter wr = null;
        // Must precede getOutputStream, which otherwise will not open for a request body.
        connection.setDoOutput(true);
        try {
            wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            wr.append(postData);
            wr.flush();
        } finally {
            StreamUtils.closeSilently(wr);
        }
    }

    private String getContentBody(HttpURLConnection connection)
            throws IOException {
        BufferedReader reader = null;
        try {
            StringBuilder content = new StringBuilder();
            int responseCode = connection.getResponseCode();
            if (!hasSuccessStatusCode(responseCode)) {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream == null) {
                    return "";
                }
                reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));

            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
                        "UTF-8"));

            }

            String line = "";
            // readLine drops line terminators, so multi-line bodies are joined without newlines.
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
            return content.toString();
        } finally {
            StreamUtils.closeSilently(reader);
        }

    }

    /**
     * Codes 200 through 299 are read from the input stream, and all others from the error stream.
     */
    private boolean hasSuccessStatusCode(int statusCode) {
        return (statusCode >= 200) && (statusCode < 300);
    }


}
