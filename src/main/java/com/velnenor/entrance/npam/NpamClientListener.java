package com.velnenor.entrance.npam;

import com.velnenor.entrance.utils.Listener;

/**
 * Interface for a NpamClient listener.
 */
public interface NpamClientListener extends Listener {
    /**
     * Called when the account status has changed.
     *
     * @param newAccountStatus New AccountStatus
     */
    void onAccountChanged(AccountStatus newAccountStatus);
}
