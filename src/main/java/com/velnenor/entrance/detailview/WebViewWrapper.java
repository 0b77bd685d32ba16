package com.velnenor.entrance.detailview;

import android.net.Uri;

import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.webview.WebViewFactory;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.debug.Logx;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A component that wraps a WebView in a flix component.
 */
public class WebViewWrapper extends Component {
    private static final String NO_RELATED_NO_CONTROLS_NO_INFO =
            "?rel=0&amp;controls=0&amp;showinfo=0";

    private String mUrlToLoad;
    private ViewWrapper mViewWrapper;

    private static final String YOUTUBE_HOST = "www.youtube.com";

    private WebViewFactory.EntranceWebView mWebView;

    /**
     * Instantiates a new WebViewWrapper
     *
     * @param scene the scene in which this component will live.
     * @param promoItem the item whose play intent holds the trailer URL
     */
    public WebViewWrapper(Scene scene, PromoItem promoItem) {
        super(scene);
        // Load extra webpage from play intent
        Uri uri = promoItem.getPlayIntent().getData();
        if (uri == null) {
            // Without a URI, no web view or wrapper is created and hasValidUrl() returns false.
            // onLayout checks for the null wrapper.
            return;
        }

        try {
            // The URL is rebuilt from scheme, host and path only, so any query, fragment or port
            // in the URI is dropped.
            URL url = new URL(uri.getScheme(), uri.getHost(), uri.getPath());
            if (!YOUTUBE_HOST.equals(url.getHost())) {
                return;
            }
            mUrlToLoad = url.toExternalForm();
        } catch (MalformedURLException e) {
            Logx.e("Could not parse URL to trailer resource");
            return;
        }

        // TODO Suggestions on how to set the params and remove the &amp; hack.
        mUrlToLoad += NO_RELATED_NO_CONTROLS_NO_INFO;

        // Create a WebView host object for the WebView.
        mWebView = WebViewFactory.create(scene.getActivity().getApplicationContext());

        // Connectivity is checked once, at construction. Going online later does not reload the
        // page.
        if (EntranceUtils.isOnline(scene.getContext())) {
            mWebView.setWebViewClient(new WebViewFactory.EntranceWebViewClient());
            mWebView.setWebChromeClient(new WebViewFactory.EntranceWebChromeClient(scene.getActivity(),
                    scene.getContext()));
            mWebView.loadUrl(mUrlToLoad);

            // Transparent background.
            mWebView.setBackgroundColor(0);
        } else {
            // TODO Handle the case where there is no internet connection better
            // (remove the usage of WebView in that case?)
            mWebView.setWebViewClient(new WebViewFactory.OfflineWebViewClient(scene.getContext()));
            mWebView.setWebChromeClient(null);
            mWebView.loadUrl("file:///android_asset/no-data-connection.html");
        }


        // Create a ViewWrapper to show the WebView object in a flix component.
        mViewWrapper = new ViewWrapper(scene, mWebView) {
            @Override
            public void updateViewVisibility() {
                super.updateViewVisibility();

                // This reads the outer field, which stays null when the constructor returned
                // early.
                WebViewFactory.EntranceWebView webView = WebViewWrapper.this.mWebView;

                if (webView != null) {
                    // The web view runs only while the wrapper is on screen and is paused
                    // otherwise.
                    if (isVisibleOnScreen()) {
                        webView.onResume();
                    } else {
                        webView.onPause();
                    }
                }
            }
        };

        mViewWrapper.setAutoUpdateViewBounds(true);
        mViewWrapper.setClippingEnabled(true);

        addChild(mViewWrapper);

        setCullingEnabled(true);
    }

    /**
     * Returns true if a URL to load is computed
     * @return true if it has a valid url.
     */
    public boolean hasValidUrl() {
        // This is false when the URI is missing, the host is not YouTube or parsing failed.
        return (mUrlToLoad != null);
    }

    @Override
    protected void onLayout(float width, float height) {
        super.onLayout(width, height);

        if (mViewWrapper != null) {
            mViewWrapper.setSizeToParent();
        }
    }
}
