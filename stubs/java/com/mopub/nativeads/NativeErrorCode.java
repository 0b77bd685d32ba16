// Stand-in for the MoPub native ads SDK (com.mopub.nativeads), which no registry serves: only the
// members the app calls. Why a request gave no ad.
package com.mopub.nativeads;

public enum NativeErrorCode {
    CONNECTION_ERROR,
    NETWORK_NO_FILL
}
