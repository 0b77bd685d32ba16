package com.velnenor.entrance.logging;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One usage log entry: an event name, the time it happened and its key/value fields. Stored and
 * sent as a JSON object, e.g. {"event":"view-details","timestamp":1500000000000,"item-id":"42"}.
 */
public class LogEntry {

    private static final String KEY_EVENT = "event";
    private static final String KEY_TIMESTAMP = "timestamp";

    private LogEntry() {
    }

    /**
     * Collects the fields of one entry. submit() hands it to LoggingService, which stores it
     * unless the dynamic logging level drops its event.
     */
    public static class Builder {

        private final Context mContext;
        private final String mEvent;
        private final JSONObject mJson = new JSONObject();

        Builder(Context context, String event) {
            mContext = context;
            mEvent = event;
            try {
                mJson.put(KEY_EVENT, event);
                mJson.put(KEY_TIMESTAMP, System.currentTimeMillis());
            } catch (JSONException e) {
                // Cannot happen for a non-null key
            }
        }

        /**
         * Adds a field; a null value leaves the key out.
         */
        public Builder with(String key, String value) {
            try {
                mJson.put(key, value);
            } catch (JSONException e) {
                // Cannot happen for a non-null key
            }
            return this;
        }

        /**
         * Sends the entry to LoggingService, with the event name as the tag.
         */
        public void submit() {
            if (mContext == null) {
                return;
            }
            Intent intent = new Intent(mContext, LoggingService.class);
            intent.putExtra(LoggingService.DATA, mJson.toString());
            intent.putExtra(LoggingService.DATA_TAG, mEvent);
            mContext.startService(intent);
        }
    }
}
