/*
 * Reads two kinds of data from links through the shared JSON server base: extended metadata parsed
 * into ExtendedMetaDataInfo, and release notes returned as raw text. Both methods return null on
 * failure instead of throwing. Only the release-notes path logs the error. The constructor is
 * package-private.
 */
package com.velnenor.entrance.sdk.internal.uepserver;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velnenor.entrance.sdk.data.ExtendedMetaDataInfo;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.internal.net.AbstractJsonServer;
import com.velnenor.entrance.sdk.internal.net.EntranceRequestFactory;
import com.velnenor.entrance.sdk.internal.net.EntranceResponse;

import java.io.IOException;

/**
 * A class that can communicate with an Entrance Ext. M. D. providers URL that uses the UEP
 * protocol.
 */
public class UepServer extends AbstractJsonServer {

    private static final String LOG_TAG = UepServer.class.getSimpleName();

    UepServer(EntranceRequestFactory requestFactory, Gson gson) {
        super(requestFactory, gson);
    }

    public ExtendedMetaDataInfo getExtendedMetaDataInfo(Link link, Context context) {
        ExtendedMetaDataInfo extendedMetaDataInfo = null;
        try {
            // A JSON or I/O failure silently leaves this null.
            extendedMetaDataInfo = getLinkAs(link, ExtendedMetaDataInfo.class, true, context);
        } catch (JsonParseException e) {
            // Just return null
        } catch (IOException e) {
            // Just return null
        }

        return extendedMetaDataInfo;
    }

    public String getReleaseNotes(Link link, Context context) {
        String releaseNotesXml = null;
        try {
            EntranceResponse response = getLink(link, true, context);
            // The content is returned as an unparsed string.
            releaseNotesXml = response.getContent();
        } catch (IOException e) {
            // The error is logged under the class's simple name, and null is returned.
            Log.e(LOG_TAG, "Problem getting release notes", e);
        }
        return releaseNotesXml;
    }
}
