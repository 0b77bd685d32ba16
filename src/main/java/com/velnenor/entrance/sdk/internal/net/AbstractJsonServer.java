package com.velnenor.entrance.sdk.internal.net;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.sdk.data.Link;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A server which deserializes the JSON content of links and assets using Gson.
 */
public class AbstractJsonServer extends AbstractServer {
    /**
     * Shared by getLinkAs and getAssetAs, and exposed to subclasses through getGson.
     */
    private final Gson mGson;

    /**
     * Constructs a new instance with the specified request factory and Gson object.
     *
     * The Gson object is used to deserialize the input from the server to the correct formats.
     *
     * @param requestFactory the factory to use for creating requests to the entrance servers.
     * @param gson a {@link Gson} object used for deserialization.
     */
    public AbstractJsonServer(EntranceRequestFactory requestFactory, Gson gson) {
        super(requestFactory);
        mGson = gson;
    }

    /**
     * Gets the {@link Gson} object used by this instance to deserialize data.
     *
     * @return the {@link Gson} object used to deserialize data.
     */
    protected Gson getGson() {
        return mGson;
    }

    /**
     * Fetches the content of a {@link com.velnenor.entrance.sdk.data.Link} deserializing it to
     * the {@link java.lang.Class} specified.
     *
     * @param link The Link to fetch.
     * @param clazz The Class to deserialize data into.
     * @param cache true to use cached data, false otherwise.
     * @param context Context that is used to retrieve the correct CA keystore for TLS connections.
     * @param <T> The kind of object expected from the server.
     * @return the deserialized data.
     * @throws IOException in case of I/O errors.
     * @throws JsonParseException in case of parsing errors.
     */
    protected <T> T getLinkAs(Link link, Class<T> clazz, boolean cache,
                              Context context)
            throws IOException, JsonParseException {
        // getLink throws IOException before any parsing when the status is not 2xx or the body is
        // empty, so parsing only ever sees a successful body.
        EntranceResponse response = getLink(link, cache, context);
        T target;
        try {
            target = mGson.fromJson(response.getContent(), clazz);
        } catch (JsonParseException jpe) {
            // The response does not carry its URL, so the request is rebuilt from the same link,
            // cache flag and context only to log where the unparsable body came from. The original
            // exception is then rethrown unchanged.
            String url = getRequestFactory().createRequest(link, cache, context).getUrl();
            UsageLogging.logFailedParseJson(url);
            throw jpe;
        }
        return target;
    }
    /**
     * Load a file from assets and parse it to the specified class using GSON.
     *
     * @param filePath The path to the file in assets.
     * @param clazz The class to deserialize the data to.
     * @param context The context used to resolve the assets.
     * @return The parsed file or null if the file could not be read.
     * @throws IOException Declared for callers; read failures are ignored.
     * @throws JsonParseException In case of parsing errors.
     */
    protected <T> T getAssetAs(String filePath, Class<T> clazz, Context context)
            throws IOException, JsonParseException {
        T target = null;
        // Only IOException is swallowed here, yielding null. A JsonParseException from malformed
        // asset content still reaches the caller.
        try (InputStream inputStream = context.getAssets().open(filePath)) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            new DataInputStream(inputStream).readFully(buffer);
            String json = new String(buffer);
            // Gson yields null for an empty document, so callers must handle null even when the
            // asset opened.
            target = mGson.fromJson(json, clazz);

        } catch (IOException e) {
            // Ignore: return null targets.
        }
        return target;
    }
}
