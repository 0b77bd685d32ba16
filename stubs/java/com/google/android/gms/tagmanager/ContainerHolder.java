/*
 * Stand-in for com.google.android.gms.tagmanager.ContainerHolder (play-services-tagmanager, not
 * served). Holds the container that TagManager loaded and whether the load succeeded.
 */
package com.google.android.gms.tagmanager;

public class ContainerHolder {

    private final Container mContainer;
    private final boolean mSuccess;

    ContainerHolder(Container container, boolean success) {
        mContainer = container;
        mSuccess = success;
    }

    public Container getContainer() {
        return mContainer;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
