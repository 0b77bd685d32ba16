// Stand-in for the AdGeneration SDK (com.socdm.d.adgeneration): a text part of a native ad.
package com.socdm.d.adgeneration.nativead;

public class ADGData {

    private final String mValue;

    public ADGData(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
