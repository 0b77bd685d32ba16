// Stand-in for the MoPub native ads SDK (com.mopub.nativeads): makes the view of a native ad from
// its ViewBinder layout, reusing the given view when there is one.
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdapterHelper {

    private final Context mContext;

    public AdapterHelper(Context context, int start, int interval) {
        mContext = context;
    }

    public View getAdView(View convertView, ViewGroup parent, NativeResponse nativeResponse,
            ViewBinder viewBinder, Object listener) {
        if (convertView != null) {
            return convertView;
        }
        return LayoutInflater.from(mContext).inflate(viewBinder.mLayoutId, parent, false);
    }
}
