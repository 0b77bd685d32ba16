/*
 * Builds and manages the app's embedded web views. create() returns an EntranceWebView with a
 * transparent, scroll-bar-free surface, JavaScript, DOM storage and an app cache in the cache
 * directory. hasMinWebViewVersion decides whether the installed web view is new enough for native
 * pause; when it is not, the view falls back to loading a blank page while paused. All instances
 * share one static flag, sResumeTimers, because the timers they pause apply to the whole process.
 * The nested clients handle alerts, pop-up windows, the video poster and the offline error text.
 */
package com.velnenor.entrance.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.InstalledPackageHelper;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.flix.util.SharedBoolean;

import java.io.File;
import java.lang.ref.WeakReference;

public final class WebViewFactory {

    /**
     * A 1x1 ARGB bitmap whose pixels are all transparent; returning it as the video poster means
     * no visible default poster is drawn.
     */
    private static final Bitmap TINY_TRANS = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    public static final String WEBVIEW_PACKAGE = "com.google.android.webview";
    /**
     * Shared by every EntranceWebView, because pauseTimers and resumeTimers act on all web views
     * in the process; each view takes part under its own token.
     */
    private static SharedBoolean sResumeTimers = new SharedBoolean(0);
    /**
     * Cached version code of the web view package: 0 means not looked up yet, and -1 means the
     * package was not found.
     */
    private static int sWebViewVersionCode = 0;

    /**
     * This class is not intended to be instantiated.
     */
    private WebViewFactory() {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static EntranceWebView create(Context appContext) {
        EntranceWebView result = new EntranceWebView(appContext);

        result.setBackgroundColor(Color.TRANSPARENT);
        result.setVerticalScrollBarEnabled(false);
        result.setHorizontalScrollBarEnabled(false);
        result.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        WebSettings settings = result.getSettings();
        settings.setAppCacheEnabled(true);
        File cacheDir = appContext.getCacheDir();
        if (cacheDir != null) {
            settings.setAppCachePath(cacheDir.getPath());
        }
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // With multiple windows enabled, window.open and new-window links go to
        // EntranceWebChromeClient.onCreateWindow instead of loading in place.
        settings.setSupportMultipleWindows(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        return result;
    }

    /**
     * From Android N up the check always passes without a lookup. Below N the version is read once
     * and cached. For example, with minVersionCode 100, an installed 90 or a missing package (-1)
     * gives false, while 100 or more gives true.
     */
    public static boolean hasMinWebViewVersion(Context context, int minVersionCode) {
        boolean currentVersionStatus = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (sWebViewVersionCode == 0) {
                sWebViewVersionCode = InstalledPackageHelper.getPackageVersionNumber(context,
                        WEBVIEW_PACKAGE);
            }
            if (sWebViewVersionCode == -1 || sWebViewVersionCode < minVersionCode) {
                // WebView missing or older than the required version
                currentVersionStatus = false;
            }
        }
        return currentVersionStatus;
    }

    public static class EntranceWebView extends WebView {

        public static final String EMPTY_URL = "about:blank";
        /**
         * Minimum WebView version code that supports pause and resume.
         **/
        private static final int WEBVIEW_VERSION_PAUSE_SUPPORT = 252602600;
        private static boolean sHasPauseSupport;
        private Object mResumeTimerClient = new Object();
        private String mStartUrl;
        /**
         * Set by every pause call, even one that changes nothing, and never cleared; resume reads
         * it before reloading the start URL.
         */
        private boolean mHasBeenPaused;
        private boolean mSafePauseEnabled;

        public EntranceWebView(Context appContext) {
            super(appContext);
            sHasPauseSupport = hasMinWebViewVersion(appContext,
                    WEBVIEW_VERSION_PAUSE_SUPPORT);
        }

        @Override
        public void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Only GONE pauses and only VISIBLE resumes, so INVISIBLE leaves the state as it is;
            // nothing happens unless safe pause is enabled.
            if (mSafePauseEnabled) {
                if (visibility == View.GONE) {
                    pause();
                } else if (visibility == View.VISIBLE) {
                    resume();
                }
            }
        }

        public void setSafePauseEnabled(boolean safePauseEnabled) {
            mSafePauseEnabled = safePauseEnabled;
        }

        public void setStartUrl(String url) {
            mStartUrl = url;
        }

        /**
         * The activated state marks a running view. A freshly built view is not activated, so
         * pause has no effect until resume has run once.
         */
        public void pause() {
            mHasBeenPaused = true;
            if (isActivated()) {
                setActivated(false);
                // Without native pause support, the page is swapped for about:blank so its scripts
                // and media stop; resume reloads mStartUrl.
                if (mSafePauseEnabled && !sHasPauseSupport) {
                    loadUrl(EMPTY_URL);
                }
                onPause();
                // pauseTimers stops JavaScript timers for every web view in the process, which is
                // why the call is gated on the shared flag.
                if (sResumeTimers.unsetAndCompare(mResumeTimerClient)) {
                    pauseTimers();
                }
            }
        }

        public void resume() {
            if (!isActivated()) {
                setActivated(true);
                if (sResumeTimers.setAndCompare(mResumeTimerClient, true)) {
                    resumeTimers();
                }
                onResume();
                // The reload happens only in blank-page mode, after an earlier pause, and when
                // setStartUrl has supplied a URL; otherwise the blank page stays.
                if (mSafePauseEnabled && !sHasPauseSupport && mHasBeenPaused && mStartUrl != null) {
                    //Reload URL
                    loadUrl(mStartUrl);
                }
            }
        }

        /**
         * Releases the view only while it is attached to a ViewGroup. When detached, it just drops
         * its timer token and does not call destroy. removeAllViews on the parent detaches every
         * child of the parent, not only this view.
         */
        public void destroySafely() {
            sResumeTimers.unset(mResumeTimerClient);

            if (getParent() instanceof ViewGroup) {
                stopLoading();
                loadUrl(EMPTY_URL);

                ((ViewGroup)getParent()).removeAllViews();
                removeAllViews();
                destroy();
            }
        }
    }

    /**
     * Holds the activity only weakly, so a web view that outlives it does not keep it in memory;
     * the application context is used for pop-ups and external launches.
     */
    public static class EntranceWebChromeClient extends WebChromeClient {
        WeakReference<Activity> mWeakActivity;
        Context mAppContext;

        public EntranceWebChromeClient(Activity wrappedActivity, Context appContext) {
            super();
            mWeakActivity = new WeakReference<Activity>(wrappedActivity);
            mAppContext = appContext;
        }

        @Override
        public boolean onJsAlert(WebView view, String url,
                final String message, final JsResult result) {

            boolean status = false;

            Activity activity = mWeakActivity.get();
            if (activity != null) {
                // The dialog cannot be cancelled, so the page's script stays blocked until the OK
                // button confirms the result.
                final AlertDialog dialog =
                        new AlertDialog
                                .Builder(activity)
                                .setMessage(message)
                                .setPositiveButton(R.string.dialog_ok_button,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                    int which) {
                                                result.confirm();
                                            }
                                        })
                                .setCancelable(false)
                                .create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();
                status = true;
            } else {
                status = super.onJsAlert(view, url, message, result);
            }
            return status;
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture,
                Message resultMsg) {
            // Pop-ups are not shown in the app. A throwaway WebView is handed back through the
            // transport message, and the first page it starts is sent out as an ACTION_VIEW
            // intent, after which that view is destroyed.
            final WebView newView = new WebView(mAppContext);
            newView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // When no app can open the URL, the exception is swallowed and the pop-up is
                    // simply dropped.
                    try {
                        mAppContext.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }

                    newView.destroy();
                }
            });
            WebView.WebViewTransport trans = (WebView.WebViewTransport)resultMsg.obj;
            trans.setWebView(newView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return TINY_TRANS;
        }
    }

    /**
     * Client for the offline page: links load in place, and after every finished load the page's
     * showErrorText function receives the localized no-network message.
     */
    public static class OfflineWebViewClient extends WebViewClient {
        Context mApplicationContext;

        public OfflineWebViewClient(Context applicationContext) {
            mApplicationContext = applicationContext;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            int noNetworkId = EntrancePreferences.isWifiOnly()
            ? R.string.no_wifi_network_text_main_view
            : R.string.no_network_text_main_view;
            // Escaped for use inside a single-quoted JavaScript string
            String noNetworkText = mApplicationContext.getString(noNetworkId)
                    .replace("\\", "\\\\").replace("'", "\\'");

            // Backslashes are doubled before quotes are escaped; in the other order, the backslash
            // added for a quote would itself be doubled. For example, it's becomes it\'s inside
            // the quoted argument.
            view.loadUrl("javascript:showErrorText('" + noNetworkText + "')");
        }
    }

    public static class EntranceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

}
