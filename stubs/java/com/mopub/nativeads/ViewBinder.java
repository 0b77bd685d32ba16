// Stand-in for the MoPub native ads SDK (com.mopub.nativeads): the layout an ad view is made
// from.
package com.mopub.nativeads;

public class ViewBinder {

    final int mLayoutId;

    private ViewBinder(int layoutId) {
        mLayoutId = layoutId;
    }

    public static class Builder {
        private final int mLayoutId;

        public Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        public ViewBinder build() {
            return new ViewBinder(mLayoutId);
        }
    }
}
