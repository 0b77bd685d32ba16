package com.velnenor.entrance.sdk.internal.udlserver;

import android.content.Context;

import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.internal.model.UdlConfig;
import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;
import com.velnenor.entrance.sdk.util.GsonUtil;

/**
 * This class calls the updateUdlConfig http url when the personal data status has changed.
 */
public class UdlUpdater {

    private final EntranceSyncContext mSyncContext;
    private final UdlServer mUdlServer;

    public UdlUpdater(EntranceSyncContext syncContext) {
        mSyncContext = syncContext;
        mUdlServer = new UdlServer(syncContext, GsonUtil.getGson());
    }

    /**
     * Calls updateUdlConfig if the status has changed.
     *
     * @return If successful.
     */
    public boolean update(Link udlConfigLink, Context context) {
        boolean result = false;

        // A null config from a failed fetch or parse leaves the result false, with no post.
        UdlConfig udlConfig = mUdlServer.getUdlConfig(udlConfigLink, context);

        if (udlConfig != null) {
            // Personal data counts as allowed exactly when the sync context holds "accountId",
            // the account id that UdlServer posts.
            boolean allowed = mSyncContext.containsKey("accountId");

            // Posts only when the server's flag differs from local state, using the allow link
            // when allowed and the disallow link otherwise.
            if (allowed != udlConfig.isPersonalDataAllowed()) {
                Link postLink = allowed
                        ? udlConfig.getAllowLink()
                        : udlConfig.getDisallowLink();
                result = mUdlServer.updateUdlConfig(postLink, context);
            } else {
                // Nothing to do
                result = true;
            }
        }

        return result;
    }
}
