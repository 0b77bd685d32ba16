package com.velnenor.entrance.npam;

import android.os.Bundle;

/**
 * Contains credentials for the SEN account.
 */
public class SenCredentials {

    private final String mDigest;
    private final long mExpiresTime;
    private final String mIdToken;

    /**
     * Constructs an instance.
     *
     * @param bundle
     *            the parameters
     */
    SenCredentials(Bundle bundle) {
        // A missing string key yields null, and a missing long key yields 0 from Bundle.getLong,
        // so an empty bundle gives null tokens and expiry 0.
        mDigest = bundle.getString("pl1");
        mExpiresTime = bundle.getLong("SRQ");
        mIdToken = bundle.getString("V4e");
    }

    /** @return the digest */
    public String getDigest() {
        return mDigest;
    }

    /** @return the time when the credentials expire */
    public long getExpiresTime() {
        return mExpiresTime;
    }

    /** @return the id token */
    public String getIdToken() {
        return mIdToken;
    }

}
