// Stand-in for the MoPub native ads SDK (com.mopub.nativeads): one loaded native ad.
package com.mopub.nativeads;

public class NativeResponse {

    private String mTitle;
    private String mMainImageUrl;

    NativeResponse(String title, String mainImageUrl) {
        mTitle = title;
        mMainImageUrl = mainImageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMainImageUrl() {
        return mMainImageUrl;
    }

    public void destroy() {
        mTitle = null;
        mMainImageUrl = null;
    }
}
