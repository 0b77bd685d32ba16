// Stand-in for the AdGeneration SDK (com.socdm.d.adgeneration): an image part of a native ad.
package com.socdm.d.adgeneration.nativead;

public class ADGImage {

    private final String mUrl;
    private final int mWidth;
    private final int mHeight;

    public ADGImage(String url, int width, int height) {
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
