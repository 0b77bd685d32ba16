package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

/**
 * A link of the user data (personal data) configuration.
 */
public class UdlLink extends Link {

    public UdlLink() {
    }
}
