package com.velnenor.entrance.logging.dispatch;

import android.content.Context;

import com.velnenor.entrance.logging.util.SharedPreferencesUtil;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes one request body of the log server: an envelope naming the client and device, around the
 * stored entries, e.g.
 * {"client_version":"1.0","device_id":"..","ad_id":"..","random_id":"..","entries":[{..},{..}]}
 */
public class DispatcherHelper {

    private Writer mWriter;
    private boolean mFirstEntry;

    /**
     * Starts a body on the given stream: the envelope fields and the opening of the entry list.
     */
    public void prepareForSendingLogEntries(Context context, OutputStream stream, DispatchInfo info)
            throws IOException {
        mWriter = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        mFirstEntry = true;
        mWriter.write("{\"client_version\":" + JSONObject.quote(info.clientVersion)
                + ",\"device_id\":" + JSONObject.quote(info.deviceId)
                + ",\"ad_id\":" + JSONObject.quote(info.adId)
                + ",\"random_id\":" + JSONObject.quote(SharedPreferencesUtil.getRandomId(context))
                + ",\"entries\":[");
        mWriter.flush();
    }

    /**
     * Appends one stored entry (a JSON object) to the list. Each entry is flushed through, so the
     * bytes written can be counted as the body grows.
     */
    public void sendLogEntry(String entry, boolean isLastInTable) throws IOException {
        if (!mFirstEntry) {
            mWriter.write(',');
        }
        mWriter.write(entry);
        mFirstEntry = false;
        mWriter.flush();
    }

    /**
     * Closes the list and the envelope and flushes the body through.
     */
    public void doneSendingLogEntries() throws IOException {
        mWriter.write("]}");
        mWriter.flush();
        mWriter = null;
    }
}
