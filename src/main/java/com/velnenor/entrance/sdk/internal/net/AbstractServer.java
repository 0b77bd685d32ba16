package com.velnenor.entrance.sdk.internal.net;

import android.content.Context;

import com.velnenor.entrance.sdk.data.Link;

import java.io.IOException;

/**
 * An abstract base class for the servers.
 */
public class AbstractServer {
    /**
     * Set once. Every request made by this server and its subclasses is built through this
     * factory.
     */
    private final EntranceRequestFactory mRequestFactory;

    /**
     * Constructs a new instance with the specified request factory.
     *
     * @param requestFactory the factory to use for creating requests to the entrance servers.
     */
    public AbstractServer(EntranceRequestFactory requestFactory) {
        mRequestFactory = requestFactory;
    }

    /**
     * Gets the {@link EntranceRequestFactory} object used by this instance
     * to create requests.
     *
     * @return the {@link EntranceRequestFactory} object.
     */
    protected EntranceRequestFactory getRequestFactory() {
        return mRequestFactory;
    }

    /**
     * Fetches the raw content of a {@link com.velnenor.entrance.sdk.data.Link}.
     *
     * @param link The Link to fetch.
     * @param cache true to use cached data, false otherwise.
     * @param context Context that is used to retrieve the correct CA keystore for TLS connections.
     * @return the raw response data.
     * @throws IOException in case of I/O errors or an unexpected response.
     */
    protected EntranceResponse getLink(Link link, boolean cache,
                                       Context context) throws IOException {
        // get(true) blocks while the server answers with a pending status, up to the retry limit
        // in EntranceRequest.
        EntranceResponse response = getRequestFactory()
                .createRequest(link, cache, context).get(true);

        // A 2xx code alone is not enough, because an empty body is also rejected. The message
        // carries the status code and the body, which for failed codes comes from the error
        // stream.
        if (!response.hasSuccessStatusCode() || !response.hasContent()) {
            throw new IOException("Unexpected response code: "
                    + response.getStatusCode() + "\n" + response.getContent());
        }

        return response;
    }

}
