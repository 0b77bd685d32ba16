/*
 * Hosts one WebView for a URL as a scene component, sized to whatever width and height onLayout is
 * given rather than to an aspect ratio. The URL doubles as the id for the stored preferences and
 * the JS controller. The WebView is built by a task posted from the first layout. Each overridden
 * WebViewClient callback prints to standard output with the thread name, and onPageFinished is a
 * hook subclasses can override. By default, removal from a scene destroys the WebView; after
 * setDisposeOnRemoved(false) it lives on until disposeWebView is called.
 */
package com.velnenor.entrance.landingpage.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.velnenor.entrance.webview.WebViewFactory;
import com.velnenor.entrance.webview.WebViewJsController;
import com.velnenor.entrance.webview.WebViewPreferenceHelper;
import com.velnenor.entrance.webview.WebViewPreferences;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

public class WebViewItem extends Component implements ActivityLifeCycleListener {

    private WebViewPreferenceHelper mWebViewPreferenceHelper;
    private WebViewFactory.EntranceWebView mWebView;
    private ViewWrapper mWebViewWrapper;
    private String mId;
    private String mUrl;
    private boolean mTrusted;
    /**
     * True from construction. When false, onRemovedFromScene leaves both the WebView and its
     * wrapper alone.
     */
    private boolean mDisposeOnRemoved;

    public WebViewItem(Scene scene, String url, boolean trusted) {
        super(scene);

        Context c = scene.getContext();
        mUrl = url;
        mTrusted = trusted;
        mId = url;
        mWebViewPreferenceHelper = new WebViewPreferenceHelper(
                new WebViewPreferences(c), mId);
        mDisposeOnRemoved = true;
    }

    /**
     * Null until createWebView has run, normally from the task posted by the first onLayout.
     */
    public ViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    /**
     * Called to be notified that the page has finished loading. Does nothing by default.
     */
    protected void onPageFinished() {
    }

    /**
     * Reads the preference stored under the URL, the same id that is handed to the JS controller.
     */
    public boolean shouldBeLoaded() {
        return mWebViewPreferenceHelper.shouldBeLoaded();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public WebView createWebView() {
        Scene scene = getScene();
        WebViewFactory.EntranceWebView webView = WebViewFactory.create(scene.getActivity().getApplicationContext());

        webView.setWebViewClient(new WebViewFactory.EntranceWebViewClient() {

            @Override
            public void onReceivedError(WebView view,
                    WebResourceRequest request, WebResourceError error) {
                // This is the newer error callback. Its default implementation forwards main-frame
                // errors to the older overload below, so those failures are printed twice, once
                // here with the method and description and once there with the code and url.
                super.onReceivedError(view, request, error);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onReceivedError(): " + request.getMethod() + " " + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view,
                    WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP status failures, logged with the request method and the reason phrase only.
                super.onReceivedHttpError(view, request, errorResponse);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onReceivedHttpError(): " + request.getMethod() + " " + errorResponse.getReasonPhrase());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onPageStarted(): " + url + " " + favicon);
                // The display list is rebuilt both when loading starts and when it finishes, so
                // the wrapped view is redrawn at each stage.
                scene.requestBuildViewDisplayList(view);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Called for every resource the page requests, so this prints once per resource.
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onLoadResource(): " + url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                    HttpAuthHandler handler, String host, String realm) {
                // The default implementation cancels the auth request, so no credentials are
                // supplied; only the host and realm are printed.
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onReceivedHttpAuthRequest(): " + handler + " " + host + " " + realm);
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend,
                    Message resend) {
                // The default sends the dontResend message, so a form is never posted again.
                super.onFormResubmission(view, dontResend, resend);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onFormResubmission(): " + dontResend + " " + resend);
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm,
                    String account, String args) {
                super.onReceivedLoginRequest(view, realm, account, args);
                // The login arguments carry credentials and are not logged
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onReceivedLoginRequest(): " + realm + " " + account);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale,
                    float newScale) {
                // Scale changes are only logged; the wrapper's size does not follow them.
                super.onScaleChanged(view, oldScale, newScale);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onScaleChanged(): " + oldScale + " " + newScale);
            }

            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                super.onUnhandledKeyEvent(view, event);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onUnhandledKeyEvent(): " + event);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Fires when the new page's content first becomes visible, before onPageFinished.
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onPageCommitVisible(): " + url);
            }

            @Override
            public void onReceivedClientCertRequest(WebView view,
                    ClientCertRequest request) {
                // The default implementation cancels the request, so no client certificate is
                // sent.
                super.onReceivedClientCertRequest(view, request);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onReceivedClientCertRequest(): " + request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Older overload; it also receives the main-frame errors forwarded from the newer
                // callback above.
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onReceivedError(): " + errorCode + " " + failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view,
                    SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load on any SSL error; this override only
                // adds the log line.
                super.onReceivedSslError(view, handler, error);
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onReceivedSslError(): " + handler + " " + error);
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg,
                    Message continueMsg) {
                super.onTooManyRedirects(view, cancelMsg, continueMsg);
                // The default sends cancelMsg, so loading stops once the redirect limit is
                // reached.
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onTooManyRedirects(): " + cancelMsg + " " + continueMsg);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                scene.requestBuildViewDisplayList(view);
                // The subclass hook runs after the rebuild request. The log prints the stored
                // mUrl, not the url that finished, and the two can differ after redirects.
                WebViewItem.this.onPageFinished();
                System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.onPageFinished(): " + mUrl);
            }

        });

        webView.setWebChromeClient(new WebViewFactory.EntranceWebChromeClient(scene.getActivity(), scene.getContext()));

        if (mTrusted) {
            // Unlike WebViewCard, no listener is passed to the controller, only the helper and the
            // URL id.
            webView.addJavascriptInterface(new WebViewJsController(mScene, mWebViewPreferenceHelper, null, mId), "entranceController");
        }

        System.out.println("#### [" + Thread.currentThread().getName() + "] " + "WebViewItem.createWebView(): load: " + mUrl);

        webView.loadUrl(mUrl);
        mWebView = webView;

        // Pauses the WebView while the wrapper is off screen and resumes it when it returns.
        // Re-reading mWebView means a disposed view is left alone.
        mWebViewWrapper = new ViewWrapper(scene, webView) {
            @Override
            public void updateViewVisibility() {
                super.updateViewVisibility();
                WebViewFactory.EntranceWebView webView = mWebView;
                if (webView != null) {
                    if (isVisibleOnScreen()) {
                        webView.onResume();
                    } else {
                        webView.onPause();
                    }
                }
            }
        };
        mWebViewWrapper.setAutoUpdateViewBounds(true);
        // No pivot is set here, so the wrapper keeps its default pivot.
        mWebViewWrapper.setClippingEnabled(true);
        addChild(mWebViewWrapper);
        return webView;
    }

    @Override
    protected void onLayout(final float width, final float height) {
        // Both dimensions are taken as given. Unlike WebViewCard, no ratio is applied and creation
        // has no exception handling.
        setSize(width, height);
        // Creation is deferred to a posted task. The inner null check keeps two layouts queued
        // before either task runs from building two WebViews.
        if (mWebViewWrapper == null) {
            getScene().postTask(new Runnable() {
                @Override
                public void run() {
                    if (mWebViewWrapper == null) {
                        createWebView();
                    }
                    layoutWebView(width, height);
                }
            });
        } else {
            layoutWebView(width, height);
        }
    }

    private void layoutWebView(float width, float height) {
        // Expects the wrapper to exist; it is called only after createWebView.
        mWebViewWrapper.setSize(width, height);
    }

    public void setDisposeOnRemoved(boolean dispose) {
        // Read only when the component leaves a scene, so it must be set before then. With false,
        // the WebView is destroyed only by an explicit disposeWebView call.
        mDisposeOnRemoved = dispose;
    }

    public void disposeWebView() {
        if (mWebView != null) {
            // Nulling the field makes repeat calls no-ops and stops the wrapper's visibility
            // override from touching the destroyed view.
            mWebView.destroySafely();
            mWebView = null;
        }
    }

    @Override
    protected void onRemovedFromScene(Scene oldScene) {
        super.onRemovedFromScene(oldScene);
        if (mDisposeOnRemoved) {
            disposeWebView();
            if (mWebViewWrapper != null) {
                // Also sets the wrapper's own dispose flag, so the same choice is passed down to
                // it.
                mWebViewWrapper.setDisposeOnRemoved(true);
            }
        }
    }

    @Override
    public boolean shouldCatchUpToLifecycle() {
        return false;
    }

    @Override
    public void onActivityCreated() {
    }

    @Override
    public void onActivityStarted() {
        // Activity start and stop resume and pause the WebView; the other lifecycle callbacks do
        // nothing.
        if (mWebView != null) {
            mWebView.resume();
        }
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityStopped() {
        if (mWebView != null) {
            mWebView.pause();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityDestroyed() {
    }

}
