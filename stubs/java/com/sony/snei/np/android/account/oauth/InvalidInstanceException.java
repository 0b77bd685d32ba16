// Stand-in for the NP account manager client library (com.sony.snei.np.android.account.oauth),
// which no registry serves. A plain stand-in: only the members the app calls.
package com.sony.snei.np.android.account.oauth;

public class InvalidInstanceException extends Exception {

    public InvalidInstanceException(String message) {
        super(message);
    }
}
