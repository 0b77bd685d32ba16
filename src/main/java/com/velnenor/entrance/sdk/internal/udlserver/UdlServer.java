/*
 * Fetches a UDL configuration as JSON from one link and posts an account id to another, turning
 * parse and I/O failures into a null or false result instead of an exception. Requests come from a
 * UdlRequestFactory built on the same sync context that supplies the posted "accountId" value.
 */
package com.velnenor.entrance.sdk.internal.udlserver;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.internal.model.UdlConfig;
import com.velnenor.entrance.sdk.internal.net.AbstractJsonServer;
import com.velnenor.entrance.sdk.internal.net.EntranceRequest;
import com.velnenor.entrance.sdk.internal.net.EntranceResponse;
import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;

import java.io.IOException;

/**
 * A class that can communicate with an configUrl.
 */
public class UdlServer extends AbstractJsonServer {

    /**
     * Read again at post time to get the current account id.
     */
    private final EntranceSyncContext mSyncContext;

    public UdlServer(EntranceSyncContext syncContext, Gson gson) {
        super(new UdlRequestFactory(syncContext), gson);
        mSyncContext = syncContext;
    }

    public UdlConfig getUdlConfig(Link link, Context context) {
        UdlConfig udlConfig = null;
        try {
            // Any JSON or I/O failure leaves this null, so callers must check for null.
            udlConfig = getLinkAs(link, UdlConfig.class, false, context);
        } catch (JsonParseException e) {
            // Just return null
        } catch (IOException e) {
            // Just return null
        }
        return udlConfig;
    }

    /**
     * @return If the posting succeeded.
     */
    public boolean updateUdlConfig(Link postLink, Context context) {
        boolean result = false;

        try {
            EntranceRequest request = getRequestFactory().createRequest(postLink, context);
            // The body is an object with a single field, for example {"accountId":"abc"}; if the
            // value is null, Gson's default settings omit the field and send {}.
            String posting = getGson().toJson(new UdlAccountIdData(mSyncContext.get
                    ("accountId")));
            EntranceResponse response = request.post(posting);
            // An error status becomes an IOException so that it takes the same catch path and
            // returns false.
            if (response.hasAnyErrorStatusCode()) {
                throw new IOException("Unexpected response code: " + response.getStatusCode()
                    + "\n" + response.getContent());
            }
            result = true;
        } catch (IOException e) {
            // Will return false
        }

        return result;
    }

    /**
     * Needed by GSON to parse the data to POST as JSON.
     */
    private static final class UdlAccountIdData {
        /**
         * The field name is the JSON key, so renaming it changes what is posted.
         */
        private String accountId;

        public UdlAccountIdData(String accountId) {
            this.accountId = accountId;
        }
    }
}
