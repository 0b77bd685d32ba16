/*
 * Bridges page JavaScript to the app. Each @JavascriptInterface method is called on the web view's
 * bridge thread, not the UI thread, so work that touches views is posted to the main looper, the
 * activity or the Scene. The Scene constructor calls the Activity one and then records the Scene,
 * which enables overlay launches and the view-stack methods. The Activity constructor leaves
 * mScene null. Stored per-id page data and the hidden flag go through WebViewPreferenceHelper, and
 * mId tags log entries, launched intents and that stored data.
 */
package com.velnenor.entrance.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ActivityOverlayLauncher;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.debug.Logx;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.Map;

public class WebViewJsController {

    private static final boolean DEBUG = false;

    /**
     * Value of the launch-start extra that marks intents opened from a page.
     */
    public static final String LAUNCH_START_EXTRA_WEBVIEW = "launch-from-webview";
    public static final String WEBVIEW_ID_EXTRA = "webview-id-extra";

    private final Context mContext;
    private final WebViewPreferenceHelper mWebViewPreferenceHelper;
    private Activity mActivity;
    private Scene mScene;
    private final String mId;
    private final WebViewPreferenceHelper.VisibilityListener mVisibilityListener;

    /**
     * Needs a Scene with an activity, since getActivity() supplies both the context and the
     * activity.
     */
    public WebViewJsController(Scene scene, WebViewPreferenceHelper helper,
                               WebViewPreferenceHelper.VisibilityListener listener, String id) {
        this(scene.getActivity(), helper, listener, id);
        mScene = scene;
    }

    public WebViewJsController(Activity activity, WebViewPreferenceHelper helper,
                               WebViewPreferenceHelper.VisibilityListener listener, String id) {
        mContext = activity.getApplicationContext();
        mActivity = activity;
        mWebViewPreferenceHelper = helper;
        mVisibilityListener = listener;
        mId = id;
    }

    /**
     * Returns false when no activity resolves the intent. With a Scene, the launch goes through
     * ActivityOverlayLauncher and true is returned whether or not the launch succeeds. Without
     * one, the ItemLauncher result is returned.
     */
    @JavascriptInterface
    public boolean launchViewIntent(String url, String mimetype) {
        boolean result = false;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null or empty mimetype sets only the data, and the type is left unset.
        if (mimetype == null || mimetype.isEmpty()) {
            intent.setData(Uri.parse(url));
        } else {
            intent.setDataAndType(Uri.parse(url), mimetype);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.velnenor.entrance.launch.start.EXTRA", LAUNCH_START_EXTRA_WEBVIEW);

        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            if (mScene != null) {
                new ActivityOverlayLauncher(mScene) {
                    @Override
                    protected boolean onLaunchActivity() {
                        return ItemLauncher.launchActivity(mContext, intent);
                    }
                }.launchActivity();
                result = true;
            } else {
                result = ItemLauncher.launchActivity(mContext, intent);
            }
        }
        return result;
    }

    /**
     * Builds an intent for this app that opens url in the full-screen web view activity, carrying
     * the parsed Extras as intent extras.
     */
    @JavascriptInterface
    public boolean launchWebViewFullscreenIntent(String url, String json) {
        boolean ok = false;

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            final Gson gson = GsonUtil.getGson();
            // A missing key keeps the Extras default. Null JSON makes extras null, and the
            // resulting exception is caught like any parse error and returns false.
            final Extras extras = gson.fromJson(json, Extras.class);
            if(extras.useTranslucentActivity()) {
                intent.setData(Uri.parse("entrance://webviewtranslucent/" + url));
            } else {
                intent.setData(Uri.parse("entrance://webview/" + url));
            }
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("EXTRA_ID", mId);
            intent.putExtra("EXTRA_BROWSER_BACK_BEHAVIOUR",
                    extras.useBrowserBackBehaviour());
            intent.putExtra("EXTRA_TRUSTED", extras.getTrusted());
            intent.putExtra("EXTRA_NAVIGATION_BAR", extras.useNavigationBar());
            intent.putExtra("EXTRA_STATUS_BAR", extras.useStatusBar());
            intent.putExtra("EXTRA_TRANSLUCENT_NAVIGATION_BAR",
                    extras.useTranslucentNavigationBar());
            intent.putExtra("EXTRA_TRANSLUCENT_STATUS_BAR",
                    extras.useTranslucentStatusBar());
            intent.putExtra("EXTRA_ORIENTATION", extras.getOrientation());
        } catch (Exception e) {
            Logx.w("Failed to launch View intent from javascript: url - " + url + " extras - " + json);
            return false;
        }

        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            if (mScene != null) {
                // The bar backgrounds are hidden before the full-screen activity starts and shown
                // again on return.
                new ActivityOverlayLauncher(mScene) {
                    @Override
                    protected void onPreLaunchActivity() {
                        MainView.getMainView(mScene).hideBarBackgrounds();
                    }

                    @Override
                    protected boolean onLaunchActivity() {
                        return ItemLauncher.launchActivity(mContext, intent);
                    }

                    @Override
                    protected void onReturnFromActivity() {
                        MainView.getMainView(mScene).showBarBackgrounds();
                    }
                }.launchActivity();

                ok = true;

            } else {
                ok = ItemLauncher.launchActivity(mContext, intent);
            }
        }

        return ok;
    }


    @SuppressWarnings("unused")
    @JavascriptInterface
    public void log(String jsonDataMap) {
        final Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        try {
            Gson gson = GsonUtil.getGson();
            Map<String, String> values = gson.fromJson(jsonDataMap, type);
            values.put("id", mId);

            UsageLogging.logGeneric("webcard-action", values);
        } catch (Exception e) {
            Logx.w("Failed to parse json Map value from javascript: " + jsonDataMap);
        }
    }

    @android.webkit.JavascriptInterface
    public String getAndroidId() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @android.webkit.JavascriptInterface
    public String getLocale() {
        Locale locale = Locale.getDefault();
        return locale.toString();
    }

    @android.webkit.JavascriptInterface
    public String getTheme() {
        return Theme.getCurrentTheme().getSimpleName();
    }

    @android.webkit.JavascriptInterface
    public void hideApp() {
        // Acts only while the card is not already hidden. The hide flag is stored first, then
        // onHide runs on the main thread, since this method is called on the bridge thread.
        if (mWebViewPreferenceHelper.shouldBeLoaded()) {
            mWebViewPreferenceHelper.setWebViewAsHidden();
            final Handler mainHandler = new Handler(mContext.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    mVisibilityListener.onHide();
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    @JavascriptInterface
    public void setWebViewData(String jsonData) {
        mWebViewPreferenceHelper.setWebViewData(jsonData);
    }

    @JavascriptInterface
    public String getWebViewData() {
        return mWebViewPreferenceHelper.getWebViewData();
    }

    @JavascriptInterface
    public void activityFinish() {
        if (mActivity != null) {
            // finish() is called directly on the bridge thread, unlike activityBack, which posts
            // onBackPressed to the UI thread.
            mActivity.finish();
        }
    }

    @JavascriptInterface
    public void activityBack() {
        final Activity activity = mActivity;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            });
        }
    }

    @JavascriptInterface
    public int getCookieVer() {
        // Returns the device API level.
        return Build.VERSION.SDK_INT;
    }

    @JavascriptInterface
    public boolean isPkgInstAvail(String packageName) {
        // The Scene context is used when present, and the application context otherwise.
        Context context = mScene != null ? mScene.getContext() : mContext;
        return EntranceUtils.isInstallAvailable(packageName, context);
    }

    @JavascriptInterface
    public void dialogClose() {
        // Needs the Scene constructor: mScene is used without a null check here, as in the
        // openDetailView and openFilterView forms.
        mScene.postTask(new Runnable() {
            @Override
            public void run() {
                MainView.getViewStack(mScene).pop();
            }
        });
    }

    @JavascriptInterface
    public void openDetailView(String gaid) {
        // Form for pages that do not pass close; it behaves as close false.
        openDetailView(gaid, false);
    }

    @JavascriptInterface
    public void openDetailView(final String url, final boolean close) {
        GaTrackingUtil.logOpenDetailsFromWeb(url);
        mScene.postTask(new Runnable() {
            @Override
            public void run() {
                // With close true, the top view is popped first, and the detail view opens only
                // once the pop has finished, so the two transitions do not overlap.
                if (close) {
                    MainView.getViewStack(mScene).pop(new ViewStackView.ViewChangeFinishedListener() {
                        @Override
                        public void onViewChangeFinished() {
                            MainView.getMainView(mScene).openDetailViewWithUrl(url, false);
                        }
                    });
                } else {
                    MainView.getMainView(mScene).openDetailViewWithUrl(url, false);
                }
            }
        });
    }

    @JavascriptInterface
    public void openFilterView(String filterId) {
        openFilterView(filterId, false);
    }

    @JavascriptInterface
    public void openFilterView(final String targetFilterId, final boolean close) {
        GaTrackingUtil.logOpenFilterFromWeb(targetFilterId);
        mScene.postTask(new Runnable() {
            @Override
            public void run() {
                final PromoFilter filter = PromoFilter.fromServerFilter(targetFilterId);
                // Nothing opens when the id maps to no filter or to one whose id is -1.
                if (filter != null && filter.getId() != -1) {
                    if (close) {
                        MainView.getViewStack(mScene).pop(new ViewStackView.ViewChangeFinishedListener() {
                            @Override
                            public void onViewChangeFinished() {
                                MainView.getMainView(mScene).openGenericFilterPage(filter);
                            }
                        });
                    } else {
                        MainView.getMainView(mScene).openGenericFilterPage(filter);
                    }
                }
            }
        });
    }

}
