// Stand-in for the AdGeneration SDK (com.socdm.d.adgeneration): the listener of an ADG.
package com.socdm.d.adgeneration;

public abstract class ADGListener {

    public abstract void onReceiveAd();

    /** The ad's parts, when parts responses are used. */
    public void onReceiveAd(Object ad) {
    }

    public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode code);

    /** The user opened the ad's link. */
    public void onOpenUrl() {
    }
}
