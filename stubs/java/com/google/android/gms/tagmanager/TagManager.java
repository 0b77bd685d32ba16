/*
 * Stand-in for com.google.android.gms.tagmanager.TagManager (play-services-tagmanager, not served).
 * A plain stand-in: there is no Tag Manager service behind it. Containers are read from the app's
 * bundled default container resource, and pushes go to a data layer that only logs them and
 * sends nothing anywhere. Unlike the library, loadContainerPreferNonDefault answers at once with the
 * holder (no PendingResult), because play-services-basement, which defines PendingResult, is a
 * served library of its own.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TagManager {

    static final String TAG = "TagManager";

    private static TagManager sInstance;

    private final Context mContext;
    private final DataLayer mDataLayer;
    private boolean mVerbose;

    private TagManager(Context context) {
        mContext = context;
        mDataLayer = new DataLayer(this);
    }

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        mVerbose = enabled;
    }

    boolean isVerboseLoggingEnabled() {
        return mVerbose;
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }

    /**
     * Loads the container from the default container resource. The holder's status tells whether
     * the resource could be read.
     */
    public ContainerHolder loadContainerPreferNonDefault(String containerId,
            int defaultContainerResourceId) {
        byte[] data = null;
        try {
            InputStream in = mContext.getResources().openRawResource(defaultContainerResourceId);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            if (mVerbose) {
                Log.w(TAG, "Cannot read default container of " + containerId, e);
            }
        }
        return new ContainerHolder(data != null);
    }
}
