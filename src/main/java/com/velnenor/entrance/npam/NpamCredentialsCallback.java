package com.velnenor.entrance.npam;

import com.velnenor.entrance.utils.Listener;

/**
 * A {@link Listener} subclass. Passes the credentials acquired
 * through the NPAM API when appropriate via a callback method.
 */
public interface NpamCredentialsCallback extends Listener {
    /**
     * Called when credentials have been received.
     *
     * @param npamCredentials
     *          the credentials acquired through NPAM
     */
    void onCredentials(SenCredentials npamCredentials);
}
