package com.velnenor.entrance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnenor.entrance.data.NetworkConnectivityListener;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.utils.ConnectivityUtils;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.webview.WebViewFactory;
import com.velnenor.entrance.webview.WebViewJsController;
import com.velnenor.entrance.webview.WebViewPreferenceHelper;
import com.velnenor.entrance.webview.WebViewPreferences;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows a web page fullscreen in an Entrance WebView.
 */
public class WebViewFullscreenActivity extends Activity implements WebViewPreferenceHelper.VisibilityListener {

    /**
     * Link prefixes accepted by isWebViewUri and stripped in onCreate to leave the page URL.
     */
    public static final String URL_PREFIX = "entrance://webview/";
    public static final String URL_PREFIX_TRANSLUCENT = "entrance://webviewtranslucent/";

    /**
     * Bundled page that loadStartPage shows while there is no data connection.
     */
    public static final String NO_DATA_CONNECTION_URL = "file:///android_asset/no-data-connection.html";

    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_BROWSER_BACK_BEHAVIOUR = "EXTRA_BROWSER_BACK_BEHAVIOUR";
    public static final String EXTRA_TRUSTED = "EXTRA_TRUSTED";
    public static final String EXTRA_NAVIGATION_BAR = "EXTRA_NAVIGATION_BAR";
    public static final String EXTRA_STATUS_BAR = "EXTRA_STATUS_BAR";
    public static final String EXTRA_ORIENTATION = "EXTRA_ORIENTATION";
    public static final String EXTRA_TRANSLUCENT_STATUS_BAR = "EXTRA_TRANSLUCENT_STATUS_BAR";
    public static final String EXTRA_TRANSLUCENT_NAVIGATION_BAR = "EXTRA_TRANSLUCENT_NAVIGATION_BAR";

    private static final String TAG = WebViewFullscreenActivity.class.getSimpleName();

    private static final String LANDSCAPE = "landscape";
    private static final String PORTRAIT = "portrait";

    private NetworkConnectivityListener mNetworkConnectivityListener;

    private WebViewFactory.EntranceWebView mWebView;
    private WebViewFactory.EntranceWebChromeClient mEntranceWebChromeClient;
    private WebViewFactory.EntranceWebViewClient mEntranceWebViewClient;
    private WebViewFactory.OfflineWebViewClient mOfflineWebViewClient;
    /**
     * Set in onPause once a finishing activity has loaded about:blank, which lets onDestroy
     * destroy the view at once.
     */
    private boolean isEmptied;

    /**
     * Written by the web view client's onPageStarted and read on the timer thread, so it is
     * atomic.
     */
    private AtomicBoolean mPageStartedReceived = new AtomicBoolean(false);

    private String mUrl;
    private String mId;
    private boolean mBrowserBackBehaviour;
    private String mOrientation;
    private boolean mStatusBar;
    private boolean mNavigationBar;
    private Timer mErrorCheckTimer;
    private boolean mTrusted;

    private boolean mTranslucentStatusBar;
    private boolean mTranslucentNavigationBar;

    private Handler mHandler;
    /**
     * Guards showContent so the fade-in runs at most once per activity.
     */
    private boolean mShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_fullscreen);
        EntranceUtils.setupTransparentSystemUi(findViewById(android.R.id.content));
        EntranceSdk entranceSdk = new EntranceSdk(getApplicationContext());
        // Closes at once when the feature configuration disables the web activity.
        if (!entranceSdk.getFeatureConfig().getWebActivity().isEnabled()) {
            finish();
            return;
        }
        Intent intent = getIntent();
        mUrl = intent.getDataString();
        // A null data string or any other scheme fails this check and the activity finishes.
        if (!isWebViewUri(mUrl)) {
            finish();
            return;
        }
        final Context context = getApplicationContext();

        mNetworkConnectivityListener = new NetworkConnectivityListener(context);
        mNetworkConnectivityListener.addListener(new NetworkConnectivityListener.Listener() {
            @Override
            public void onConnectionChanged(NetworkConnectivityListener.State state,
                    NetworkConnectivityListener.State prevState) {
                // Only a change between NOT_CONNECTED and CONNECTED or WIFI reloads; a switch
                // between CONNECTED and WIFI leaves the page as it is.
                if ((state == NetworkConnectivityListener.State.CONNECTED
                        || state == NetworkConnectivityListener.State.WIFI)
                        && prevState == NetworkConnectivityListener.State.NOT_CONNECTED) {
                    loadStartPage(true);
                } else if ((prevState == NetworkConnectivityListener.State.CONNECTED
                        || prevState == NetworkConnectivityListener.State.WIFI)
                        && state == NetworkConnectivityListener.State.NOT_CONNECTED) {
                    loadStartPage(false);
                }
            }
        });

        mUrl = mUrl.replaceFirst(URL_PREFIX_TRANSLUCENT, "");
        mUrl = mUrl.replaceFirst(URL_PREFIX, "");
        mId = intent.getStringExtra(EXTRA_ID);
        // A missing or empty id falls back to the stripped URL, which is then used in logging and
        // preferences.
        if (mId == null || mId.isEmpty()) {
            mId = mUrl;
        }
        mBrowserBackBehaviour = intent.getBooleanExtra(EXTRA_BROWSER_BACK_BEHAVIOUR, false);
        mTrusted = intent.getBooleanExtra(EXTRA_TRUSTED, false);
        // Without extras, both bars are shown and translucent, back closes the activity, and the
        // page is untrusted.
        mNavigationBar = intent.getBooleanExtra(EXTRA_NAVIGATION_BAR, true);
        mStatusBar = intent.getBooleanExtra(EXTRA_STATUS_BAR, true);
        mOrientation = intent.getStringExtra(EXTRA_ORIENTATION);
        mTranslucentStatusBar = intent.getBooleanExtra(EXTRA_TRANSLUCENT_STATUS_BAR, true);
        mTranslucentNavigationBar = intent.getBooleanExtra(EXTRA_TRANSLUCENT_NAVIGATION_BAR, true);
        boolean isFromShortcut = intent.getBooleanExtra("EXTRA_IS_DEEP_LINK", false);

        UsageLogging.logWebViewFullscreenAppStart(mId, isFromShortcut);
        GaTrackingUtil.logWebViewFullscreenStarts(mId);

        setupScreenOptions();

        mWebView = WebViewFactory.create(context);
        mWebView.setSafePauseEnabled(true);
        ViewGroup container = findViewById(R.id.webview_container);
        container.addView(mWebView);

        // The entranceController script interface is added only for trusted pages; it gets this
        // activity as listener, so onHide can close it.
        if (mTrusted) {
            WebViewPreferenceHelper webViewPreferences = new WebViewPreferenceHelper(new WebViewPreferences(context), mId);
            mWebView.addJavascriptInterface(new WebViewJsController(this, webViewPreferences, this, mId), "entranceController");
        }

        mOfflineWebViewClient = new WebViewFactory.OfflineWebViewClient(context);
        mEntranceWebViewClient = new WebViewFactory.EntranceWebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Marks the page start that the error-check timer waits for.
                mPageStartedReceived.set(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (isTranslucentActivity()) {
                    showContent();
                }
            }
        };

        // Translucent variant: the view starts fully transparent, and showContent is posted as a
        // fallback after 3000 ms in case onPageFinished comes later.
        if (isTranslucentActivity()) {
            mWebView.setAlpha(0);
            mWebView.setVisibility(View.VISIBLE);
            mHandler = new Handler();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showContent();
                }
            }, 3000);
        }

        mEntranceWebChromeClient = new WebViewFactory.EntranceWebChromeClient(this, context);

        loadStartPage(ConnectivityUtils.hasDataConnection(context));
    }

    public boolean isTranslucentActivity() {
        return false;
    }

    private void showContent() {
        mHandler.removeCallbacksAndMessages(mHandler);
        if (!mShown) {
            mShown = true;
            // Fades to full opacity over 250 ms after a 200 ms delay.
            mWebView.animate().alpha(1).setDuration(250).setStartDelay(200);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.resume();
        if (mNetworkConnectivityListener != null) {
            mNetworkConnectivityListener.startListening();
        }
        setupScreenOptions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNetworkConnectivityListener != null) {
            mNetworkConnectivityListener.stopListening();
        }
        // A finishing activity blanks the page and is marked emptied; otherwise the view is only
        // paused so it can resume.
        if (isFinishing()) {
            mWebView.loadUrl("about:blank");
            isEmptied = true;
        } else {
            mWebView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        if (mNetworkConnectivityListener != null) {
            mNetworkConnectivityListener.destroy();
            mNetworkConnectivityListener = null;
        }
        if (mWebView != null) {
            if (isEmptied) {
                mWebView.destroySafely();
                mWebView = null;
            } else {
                // Without an earlier blank load, the view is destroyed only once about:blank
                // finishes; this client replaces the online and offline clients.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        mWebView.destroySafely();
                        mWebView = null;
                    }
                });
                mWebView.loadUrl("about:blank");
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Navigates back in the page history only when the intent asked for browser back behaviour
        // and history exists; otherwise it closes.
        if (mBrowserBackBehaviour && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onHide() {
        finish();
    }

    /**
     * Static check used before the activity starts its work; a null URI gives false.
     */
    public static boolean isWebViewUri(String uri) {
        return uri != null && (uri.startsWith(URL_PREFIX) || uri.startsWith(URL_PREFIX_TRANSLUCENT));
    }

    private void loadStartPage(boolean hasConnection) {
        // Online: installs the page clients, restarts the error-check timer, records the start URL
        // and clears the background.
        if (hasConnection) {
            mWebView.setWebViewClient(mEntranceWebViewClient);
            mWebView.setWebChromeClient(mEntranceWebChromeClient);
            setupErrorCheckTimer();
            mWebView.setStartUrl(mUrl);
            mWebView.loadUrl(mUrl);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // Offline: uses the offline client with no chrome client and cancels the timer, so
            // loading the bundled page cannot trigger the process kill.
            mWebView.setWebViewClient(mOfflineWebViewClient);
            mWebView.setWebChromeClient(null);
            removeErrorCheckTimer();
            mWebView.setStartUrl(NO_DATA_CONNECTION_URL);
            mWebView.loadUrl(NO_DATA_CONNECTION_URL);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setupScreenOptions() {
        // Example: navigation bar hidden and status bar shown gives LAYOUT_STABLE,
        // LAYOUT_HIDE_NAVIGATION, HIDE_NAVIGATION, IMMERSIVE_STICKY and LOW_PROFILE.
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!mNavigationBar) {
            visibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (!mStatusBar) {
            visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (!mStatusBar || !mNavigationBar) {
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        // Matching ignores case; a null or unknown value selects sensor orientation.
        if (LANDSCAPE.equalsIgnoreCase(mOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (PORTRAIT.equalsIgnoreCase(mOrientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        Window window = getWindow();
        // setFlags with value 0 clears the translucent flag, and this happens only for a shown bar
        // that asked not to be translucent.
        if (mNavigationBar && !mTranslucentNavigationBar) {
            window.setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (mStatusBar && !mTranslucentStatusBar) {
            window.setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Opaque activities get a white or black window background to match the current theme.
        if (!isTranslucentActivity()) {
            if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
                window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            } else {
                window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            }
        }

        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(visibility);
    }

    private void setupErrorCheckTimer() {
        // Cancels any earlier timer and resets the flag, so only this load is watched.
        removeErrorCheckTimer();
        mPageStartedReceived.set(false);
        final Timer timer = new Timer("DeadWebViewTimer");
        mErrorCheckTimer = timer;
        // Kills the process if the page has not started loading within the delay
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!mPageStartedReceived.get()) {
                    // No page start within 3000 ms ends the whole process; in either case the
                    // timer is cancelled after its single check.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                timer.cancel();
                mPageStartedReceived.set(false);
            }
        }, 3000);
    }

    private void removeErrorCheckTimer() {
        if (mErrorCheckTimer != null) {
            mErrorCheckTimer.cancel();
            mErrorCheckTimer = null;
        }
    }

}
