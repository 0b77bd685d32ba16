/*
 * Stand-in for com.google.android.gms.tagmanager.ContainerHolder (play-services-tagmanager, not
 * served). Holds whether TagManager's container load succeeded.
 */
package com.google.android.gms.tagmanager;

public class ContainerHolder {

    private final boolean mSuccess;

    ContainerHolder(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
