// Stand-in for Google Play services instance id (com.google.android.gms:play-services-iid), which
// no registry here serves. Only the members the app calls: the tokens of this install, kept in
// its own preferences, one per sender and scope, until the instance id is deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "gms-iid-standin";
    private static final String KEY_ID = "instance-id";

    private static InstanceID sInstance;

    private final SharedPreferences mPrefs;

    private InstanceID(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context);
        }
        return sInstance;
    }

    /**
     * Returns this install's token for the sender and scope, made on first request.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras)
            throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null) {
            token = getId() + ":" + UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString(key, token).commit();
        }
        return token;
    }

    /**
     * Drops the instance id and every token made from it.
     */
    public synchronized void deleteInstanceID() throws IOException {
        mPrefs.edit().clear().commit();
    }

    private String getId() {
        String id = mPrefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            mPrefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
