/*
 * Stand-in for com.google.android.gms.tagmanager.Container (play-services-tagmanager, not
 * served). Names the container it was loaded for.
 */
package com.google.android.gms.tagmanager;

public class Container {

    private final String mContainerId;

    Container(String containerId) {
        mContainerId = containerId;
    }

    public String getContainerId() {
        return mContainerId;
    }
}
