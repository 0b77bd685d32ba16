// Stand-in for the AdGeneration SDK (com.socdm.d.adgeneration): the title part of a native ad.
package com.socdm.d.adgeneration.nativead;

public class ADGTitle {

    private final String mText;

    public ADGTitle(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
