// Stand-in for the AdGeneration SDK (com.socdm.d.adgeneration), which no registry serves: only
// the members the app calls.
package com.socdm.d.adgeneration;

public class ADGConsts {

    /** Why a load gave no ad. */
    public enum ADGErrorCode {
        EXCEED_LIMIT,
        NEED_CONNECTION,
        NO_AD
    }
}
