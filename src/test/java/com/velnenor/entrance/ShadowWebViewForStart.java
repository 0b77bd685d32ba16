package com.velnenor.entrance;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the WebView's engine in the start: Robolectric's WebView loads and draws nothing and never
 * tells its client; here a load is reported to the client as started and finished on the main thread, as
 * the engine does once a page has loaded. The page itself is not drawn (the start prints what was loaded).
 */
@Implements(WebView.class)
public class ShadowWebViewForStart extends ShadowWebView {

    @RealObject
    private WebView mWebView;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        if (url.startsWith("javascript:")) {
            // A script runs in the page that is already there: no page loads, and the client is told of none.
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageStarted(mWebView, url, null);
                    client.onPageFinished(mWebView, url);
                }
            }
        });
    }
}
