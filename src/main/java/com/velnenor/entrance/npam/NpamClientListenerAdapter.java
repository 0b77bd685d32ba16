package com.velnenor.entrance.npam;

/**
 * An Adapter implementation of {@link NpamClientListener}.
 */
public class NpamClientListenerAdapter implements NpamClientListener {

    /** {@inheritDoc} */
    @Override
    public void onAccountChanged(AccountStatus status) {
    }

}
