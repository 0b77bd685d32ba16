package com.velnenor.entrance.npam;

/**
 * Represents if a NP account is connected and ready to be used.
 */
public enum AccountStatus {

    /** Not yet initialized. */
    UNDEFINED,
    /**
     * NPAM is not installed or doesn't support the 3OC or other QR sign-in/create new account
     * methods.
     */
    NO_NPAM,
    /**
     * NPAM is installed and supports 3OC or other QR sign-in/create new account methods but
     * no account has been registered yet.
     */
    NO_ACCOUNT,
    /**
     * NPAM is installed and an account has been registered but it is not connected and ready
     * to be used.
     */
    NOT_CONNECTED,
    /**
     * NPAM is installed and an account has been registered and the user is in
     * the sign-in process.
     */
    SIGNING_IN,
    /**
     * NPAM is installed and an account has been registered and it is connected
     * and ready to be used.
     */
    CONNECTED;

    /**
     * The string must match a constant name exactly as toString wrote it, e.g. "CONNECTED";
     * "connected", null or a renamed constant all give UNDEFINED.
     */
    public static AccountStatus toAccountStatus(String myAccountStateString) {
        AccountStatus myAccountState;
        try {
            myAccountState = AccountStatus.valueOf(myAccountStateString);
        } catch (Exception e) {
            // (java.lang.IllegalArgumentException, java.lang.NullPointerException)
            // Something unknown stored in the preferences. Fallback to default...
            myAccountState = AccountStatus.UNDEFINED;
        }

        return myAccountState;
    }
}
