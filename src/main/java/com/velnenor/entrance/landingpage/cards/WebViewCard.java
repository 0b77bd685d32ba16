/*
 * Shows a promo card as a web page inside the scene graph. The constructor reads the url, id,
 * ratio, dismissable and trusted settings from the PromoCard, adds an optional title and progress
 * dots, and hides the content at alpha 0. The first onLayout posts a task that builds the WebView,
 * its wrapper and the optional dismiss plate, so the page loads only once the card has a width.
 * Loading drives the reveal: after 750 ms the dots appear if nothing is shown yet, and either page
 * finish or a 3000 ms timeout fades the content in, once. Dismissal, removal and activity start
 * and stop persist, destroy, resume or pause the WebView.
 */
package com.velnenor.entrance.landingpage.cards;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.landingpage.DismissEnablingPlate;
import com.velnenor.entrance.landingpage.DismissableCardListener;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ProgressIndicatorDots;
import com.velnenor.entrance.webview.WebViewFactory;
import com.velnenor.entrance.webview.WebViewJsController;
import com.velnenor.entrance.webview.WebViewPreferenceHelper;
import com.velnenor.entrance.webview.WebViewPreferences;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Utils;

public class WebViewCard extends CardListCard implements DismissEnablingPlate.DismissListener,
        WebViewPreferenceHelper.VisibilityListener, ActivityLifeCycleListener {

    /**
     * Height-to-width ratio used when the card sets no "height-width-ratio"; a 300-wide card then
     * gets a page 200 high.
     */
    protected static final float DEFAULT_CARD_RATIO = 0.667f;

    public static final String TAG = "webview";

    /**
     * Key for the progress fade tasks. Being static, it is shared by every WebViewCard in a scene,
     * so removing it cancels the pending progress fades of all of them.
     */
    protected static final Object PROGRESS_TASK = new Object();
    protected static final Object REVEAL_TASK = new Object();

    private boolean mDismissable = false;
    private boolean mTrusted = false;
    private WebViewFactory.EntranceWebView mWebView;
    private ViewWrapper mWebViewWrapper;
    private DismissableCardListener mDismissableCardListener;
    private DismissEnablingPlate mDismissPlate;
    private WebViewPreferenceHelper mWebViewPreferenceHelper;

    protected CardTitle mTitle;
    protected ProgressIndicatorDots mProgressBar;

    private String mUrlToLoad;
    private String mId;
    private float mAspectRatio;
    /**
     * Set once the content starts fading in. It makes showContent reveal only once and stops the
     * 750 ms task from bringing up the dots afterwards.
     */
    private boolean mShown;
    /**
     * Task key handed in by the creator, removed from the scene if building or sizing the WebView
     * throws.
     */
    private final Object mTaskToCancel;

    public WebViewCard(Scene scene, PromoCard card, LayoutChangeListener layoutChangeListener,
            DismissableCardListener dismissableCardListener, Object toCancel) {
        super(scene, layoutChangeListener);
        mTaskToCancel = toCancel;

        Context c = scene.getContext();
        mUrlToLoad = (String)card.getProperty("url");
        mId = (String) card.getProperty("id");
        // Without an id, the url keys the stored preferences and the JS controller, so two cards
        // with the same url and no id share that state.
        if (mId == null || mId.isEmpty()) {
            mId = mUrlToLoad;
        }
        mAspectRatio = card.getProperty("height-width-ratio", DEFAULT_CARD_RATIO);
        mDismissable = card.getProperty("dismissable", false);
        mTrusted = card.getProperty("trusted", false);
        mDismissableCardListener = dismissableCardListener;
        mWebViewPreferenceHelper = new WebViewPreferenceHelper
                (new WebViewPreferences(c), mId);
        String title = (String) card.getProperty("title");
        if (!TextUtils.isEmpty(title)) {
            mTitle = new CardTitle(scene);
            addChildBefore(getContent(), mTitle);
            mTitle.setText(title);
            mTitle.getTitleLabel().setTextColor(Theme.CardTitleTextArgb);
            mTitle.setBackgroundGradientColor(Utils.ColorUtils.setAlpha(Theme.CardTitleGradientRgb, Theme.CardTitleGradientAlpha));
        }

        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            mProgressBar = new ProgressIndicatorDots(getScene(), false);
            // On the light theme the dots are darkened by multiplying their colour with a grey,
            // applied recursively to their children.
            mProgressBar.addModifier(new LightingModifier().setMultiply(0x8f8f8f).setRecursive());
        } else {
            mProgressBar = new ProgressIndicatorDots(getScene(), true);
        }
        addChild(mProgressBar);
        mProgressBar.setCullingEnabled(true);

        // The content stays transparent until showContent fades it in; the title is a sibling and
        // is not affected.
        getContent().setAlpha(0f);
    }

    /**
     * Asks the preference helper keyed by mId; onDismiss writes the hidden state through the same
     * helper.
     */
    public boolean shouldBeLoaded() {
        return mWebViewPreferenceHelper.shouldBeLoaded();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void createWebView() {
        Scene scene = getScene();
        // Built on the application context, not on the activity.
        WebViewFactory.EntranceWebView webView = WebViewFactory.create(scene.getActivity().getApplicationContext());

        webView.setWebViewClient(new WebViewFactory.EntranceWebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // This is the older error overload; on newer platforms WebView calls it only for
                // main-frame failures. The card then reports itself dismissed with false, on the
                // scene's task queue.
                scene.postTask(new Runnable() {
                    @Override
                    public void run() {
                        mDismissableCardListener.onDismissed(WebViewCard.this, false);
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Once the page has finished, the wrapped view's display list is rebuilt and the
                // content is revealed, which also cancels both timers.
                scene.requestBuildViewDisplayList(view);
                showContent();
            }
        });
        // Both timers are keyed by the WebView, so showContent and onRemovedFromScene can cancel
        // them with removeTasks(mWebView).
        scene.postDelayedTask(webView, new Runnable() {
            @Override
            public void run() {
                if (!mShown) {
                    showProgressBar();
                }
            }
        }, 750L);
        // Fallback reveal: a page that never reports finishing is still shown after 3000 ms.
        scene.postDelayedTask(webView, new Runnable() {
            @Override
            public void run() {
                showContent();
            }
        }, 3000L);
        webView.setWebChromeClient(new WebViewFactory.EntranceWebChromeClient(scene.getActivity(), scene.getContext()));

        if (mTrusted) {
            // Only cards whose "trusted" property is true expose the controller to page
            // JavaScript, under the name entranceController.
            webView.addJavascriptInterface(new WebViewJsController(mScene, mWebViewPreferenceHelper, this, mId), "entranceController");
        }

        webView.loadUrl(mUrlToLoad);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Stored before the wrapper is made, because the wrapper's visibility override reads
        // mWebView.
        mWebView = webView;

        mWebViewWrapper = new ViewWrapper(scene, webView) {
            @Override
            public void updateViewVisibility() {
                super.updateViewVisibility();
                // Re-read on every update. After disposeWebView nulls the field, visibility
                // changes no longer touch the destroyed view.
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
        // Pivot at the top centre, the same as the dismiss plate's.
        mWebViewWrapper.setPivotPoint(0.5f, 0f);
        mWebViewWrapper.setClippingEnabled(true);

        if (mDismissable) {
            setupDismissPlate(scene, mWebViewWrapper);
        }

        getContent().addChild(mWebViewWrapper);
    }

    private void showContent() {
        if (null != mWebView) {
            // Cancels the pending 750 ms and 3000 ms tasks, so a reveal by either path ends both
            // timers.
            getScene().removeTasks(mWebView);
        }

        if (!mShown) {
            mShown = true;
            hideProgressBar();

            // Only the content fades; the title is placed above it and is not part of this
            // animation.
            ComponentAnimation anim = new ComponentAnimation(getContent(),
                    250L, 100L);
            anim.setVisibleOnStart();
            anim.setAlpha(0f, 1f);
            getScene().addTask(anim);
        }
    }

    private void setupDismissPlate(Scene scene, ViewWrapper wrapper) {
        mDismissPlate = new DismissEnablingPlate(scene, wrapper, null, this, false);
        mDismissPlate.setPivotPoint(0.5f, 0f);
        mDismissPlate.addModifier(new ResizeModifier(wrapper));
        wrapper.addChild(mDismissPlate);
    }

    private void showProgressBar() {
        mProgressBar.start();
        // Cancels a progress fade still in flight before starting a new one.
        getScene().removeTasks(PROGRESS_TASK);

        EntranceEffects.fadeIn(PROGRESS_TASK, mProgressBar, 250L);
    }

    private void hideProgressBar() {
        getScene().removeTasks(PROGRESS_TASK);

        // Fades out only dots that were made visible, so a page that finishes within 750 ms never
        // animates them.
        if (mProgressBar.isSetToVisible()) {
            EntranceEffects.fadeOut(mProgressBar, 250L);
        }
    }

    /**
     * Expects the wrapper to exist; onLayout calls it only after createWebView has run.
     */
    public void layoutWebView(float width, float height) {
        mWebViewWrapper.setSize(width, height);
    }

    @Override
    protected void onLayout(final float width, final float ignored) {
        super.onLayout(width, ignored);

        if (mTitle != null) {
            mTitle.layout(width, ignored);
            Layouter.place(mTitle, 0, 1f, getContent(), 0, 0);
            Layouter.snapDescendantsToPixel(mTitle);
        }

        // Truncated to whole pixels: a width of 301 with ratio 0.667 gives 200.767, so 200.
        final float height = (int) (width * mAspectRatio);

        // On the first layout, creation is posted rather than done inline. The inner null check
        // stops a second queued layout from making a second WebView, and each task sizes the view
        // with the width and height its own layout captured.
        if (mWebViewWrapper == null) {
            getScene().postTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mWebViewWrapper == null) {
                            createWebView();
                        }
                        layoutWebView(width, height);
                    } catch (Exception e) {
                        // If creation or sizing fails, the creator's task is cancelled and the
                        // content stays transparent.
                        getScene().removeTasks(mTaskToCancel);
                    }
                }
            });
        } else {
            layoutWebView(width, height);
        }

        // The content height is set at once, even though the WebView is sized later, so the card
        // has its final height from the first layout.
        getContent().setHeight(height);
        Layouter.place(mProgressBar, 0.5f, 0.5f, getContent(), 0.5f, 0.5f);
        Layouter.envelopChildren(this);
    }

    @Override
    public void onDismiss() {
        // Persists the hidden state under mId before the listener is told.
        mWebViewPreferenceHelper.setWebViewAsHidden();
        if (mDismissableCardListener != null) {
            mDismissableCardListener.onDismissed(this, false);
        }
    }

    @Override
    public void onHide() {
        removeCard();
    }

    private void disposeWebView() {
        if (mWebView != null) {
            // Nulling the field after destroySafely turns repeat calls into no-ops; both
            // onRemovedFromScene and onRemoved call this method.
            mWebView.destroySafely();
            mWebView = null;
        }
    }

    @Override
    protected void onRemovedFromScene(Scene oldScene) {
        super.onRemovedFromScene(oldScene);
        if (mWebView != null && oldScene != null) {
            // The timers are keyed by the WebView, so they are removed from the old scene before
            // the reference is dropped.
            oldScene.removeTasks(mWebView);
        }
        disposeWebView();
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        disposeWebView();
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
        if (null != mWebView) {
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
        if (null != mWebView) {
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
