package com.velnenor.entrance.sdk.internal.util;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Null-safe closing of streams and connections.
 */
public class StreamUtils {

    public static void closeSilently(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more can be done with it.
            }
        }
    }
}
