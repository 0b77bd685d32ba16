package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Web pages: WebViewFullscreenActivity opens the page of an entrance://webview/ link, gives it the JS
 * bridge only when trusted, and shows the offline page when there is no connection.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingPageWebPageTest {
    private static final String PAGE = "http://127.0.0.1:8080/page.html";

    /**
     * Builds and sets up the activity, then takes the first child of webview_container as the
     * WebView, so the layout must keep the WebView in that slot.
     */
    private static ShadowWebView open(boolean trusted) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("entrance://webview/" + PAGE));
        intent.putExtra(WebViewFullscreenActivity.EXTRA_TRUSTED, trusted);
        Activity activity = Robolectric.buildActivity(WebViewFullscreenActivity.class, intent)
                .setup().get();
        ViewGroup container = activity.findViewById(R.id.webview_container);
        return shadowOf((WebView) container.getChildAt(0));
    }

    @Test
    public void untrustedPageLoadsWithoutBridge() {
        ShadowWebView webView = open(false);

        assertEquals(PAGE, webView.getLastLoadedUrl());
        assertNull(webView.getJavascriptInterface("entranceController"));
    }

    @Test
    public void offlineTrustedPageShowsOfflinePageWithBridge() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the connectivity manager reports no connection. With
        // EXTRA_TRUSTED set, the page is then replaced by NO_DATA_CONNECTION_URL and the bridge is
        // still added.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowWebView webView = open(true);

        assertEquals(WebViewFullscreenActivity.NO_DATA_CONNECTION_URL, webView.getLastLoadedUrl());
        assertNotNull(webView.getJavascriptInterface("entranceController"));
    }
}
