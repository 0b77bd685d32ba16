// Stand-in for the NP account manager client library (com.sony.snei.np.android.account.oauth),
// which no registry serves. A plain stand-in: only the members the app calls.
package com.sony.snei.np.android.account.oauth;

/**
 * Whether the account app is on the device.
 */
public enum InstallationStatus {
    NOT_INSTALLED,
    INSTALLED_3
}
