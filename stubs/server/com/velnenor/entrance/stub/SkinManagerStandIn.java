/*
 * Stands in for the skin manager service of the device (com.velnenor.runtimeskinning.core,
 * SkinManagerService, binder ISkinManager): it tells which skin is active, as it was given.
 */
package com.velnenor.entrance.stub;

import com.velnenor.runtimeskinning.ISkinManager;

public class SkinManagerStandIn extends ISkinManager.Stub {

    private volatile String mSkin;

    /** Makes the given package (or null for none) the active skin. */
    public void setSkin(String skinPackage) {
        mSkin = skinPackage;
    }

    @Override
    public String getSkin() {
        return mSkin;
    }
}
