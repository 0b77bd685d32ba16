/*
 * Sends one POST per batch. open() sets up the connection and returns the request body stream to
 * write into, and close() ends the request, checks the status and lets the connection go. open()
 * must be called before close(). The fields hold the one request in flight between the two calls.
 */
package com.velnenor.entrance.logging.dispatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each batch of log entries as one HTTP POST of JSON to the log server, with the api key as
 * the Api-Key header. A batch counts as delivered only when the server answers 2xx.
 */
public class Network implements LoggDestination {

    private static final int TIMEOUT_MS = 30000;

    private final String mRootUrl;
    private final String mApiKey;
    private HttpURLConnection mConnection;
    private OutputStream mOut;

    public Network(String rootUrl, String apiKey) {
        mRootUrl = rootUrl;
        mApiKey = apiKey;
    }

    @Override
    public OutputStream open() throws IOException {
        mConnection = (HttpURLConnection) new URL(mRootUrl).openConnection();
        mConnection.setConnectTimeout(TIMEOUT_MS);
        mConnection.setReadTimeout(TIMEOUT_MS);
        mConnection.setRequestMethod("POST");
        mConnection.setDoOutput(true);
        // A chunk length of 0 picks the default chunk size. The body streams out as it is written
        // instead of being buffered to learn its length.
        mConnection.setChunkedStreamingMode(0);
        mConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (mApiKey != null) {
            mConnection.setRequestProperty("Api-Key", mApiKey);
        }
        mOut = mConnection.getOutputStream();
        return mOut;
    }

    @Override
    public void close() throws IOException {
        try {
            mOut.close();
            int code = mConnection.getResponseCode();
            // The response body is closed unread, only so the connection can be released. Codes of
            // 400 and up give their body through getErrorStream, which may be null.
            InputStream in = code < 400 ? mConnection.getInputStream() : mConnection.getErrorStream();
            if (in != null) {
                in.close();
            }
            if (code < 200 || code >= 300) {
                throw new IOException("Log server answered " + code);
            }
        } finally {
            // Runs even when the status check throws, so no connection or stream outlives a failed
            // batch.
            mConnection.disconnect();
            mConnection = null;
            mOut = null;
        }
    }
}
