// Stand-in for Google Play services ads-identifier (com.google.android.gms:play-services-ads-identifier),
// which no registry here serves. Only the members the app calls: the advertising id of this install.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS = "gms-ads-identifier-standin";
    private static final String KEY_ID = "advertising-id";

    /**
     * Returns this install's advertising id, created on first use. Blocks; not for the main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id);
    }

    public static final class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
