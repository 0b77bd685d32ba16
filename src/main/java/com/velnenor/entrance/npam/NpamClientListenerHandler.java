package com.velnenor.entrance.npam;

import android.os.Handler;

import com.velnenor.entrance.utils.ListenerHandler;

/**
 * Class to handle {@link NpamClientListener}s and notify the
 * listeners when the account changes.
 */
public class NpamClientListenerHandler extends ListenerHandler<NpamClientListener> {

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void fire(ListenerFirerer<NpamClientListener> listenerFirerer) {
        // Overridden only to add synchronization, so two threads never run this fire call at the
        // same time.
        super.fire(listenerFirerer);
    }

    /**
     * Creates an instance with the provided {@link Handler}.
     */
    public NpamClientListenerHandler(Handler handler) {
        super(handler);
    }

    /**
     * The status is final so the anonymous firerer can capture it and pass the same value to every
     * listener it is invoked with.
     */
    void fireAccountStatusChanged(final AccountStatus status) {
        fire(new ListenerFirerer<NpamClientListener>() {

            @Override
            public void onFire(NpamClientListener listener) {
                listener.onAccountChanged(status);
            }
        });
    }
}
