/*
 * Shows the promo cards for the page's current filter and rebuilds the card list when the data
 * model delivers matching, non-empty cards. While data loads, the navigation drawer is disabled
 * under a loading key. The key is released once cards are shown, or when an update cannot produce
 * cards for this page. When the page is pushed, a single-use background task may fetch startup
 * dialog data and show it as a web dialog once its page has loaded off-screen; hiding the page,
 * pressing back or pausing the activity cancels that task. Widget resources are preloaded
 * alongside the cards, and helpers animate a reload button in and out under one shared scene task
 * tag.
 */
package com.velnenor.entrance.landingpage;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.InstalledPackageHelper;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.dialogs.WebViewDialog;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.sdk.data.DialogData;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.entrance.widget.WhatsNewAppWidgetProvider;
import com.velnenor.entrance.widget.WidgetDataDownloader;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Worker;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The landing page of the application presenting the promo cards of the current filter.
 * On first push it may also show a startup web dialog.
 */
public class LandingPage extends CardPage implements EntranceDataModel.EntranceDataListener {

    /**
     * Tag for every reload button animation, including the one started by a click inside
     * ReloadButton; removing tasks under this tag before adding a new one stops two animations
     * from fighting over alpha and scale.
     */
    public static final Object RELOAD_BUTTON = new Object();

    private static final boolean SHOW_RELOAD_BUTTON = false;
    /**
     * One thread shared by all instances, so the startup dialog lookup and every write that
     * records a dialog as seen run one after another, never in parallel.
     */
    private static ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private final WidgetDataDownloader mWidgetDataDownloader;
    /**
     * Null when no WebView was found at construction or after cleanup; an AsyncTask can be
     * executed only once, so once this is cleared the page never tries the startup dialog again.
     */
    private StartupDialogAsyncTask mStartupDialogTask;
    private ReloadButton mReloadButton;

    /**
     * @param scene                 The scene instance the pages use.
     * @param controller            The data controller.
     * @param imageHandler          The image handler.
     * @param widgetDataDownloader  Data downloader used for widget data
     */
    public LandingPage(Scene scene, EntranceController controller,
                        EntranceImageHandler imageHandler,
                        WidgetDataDownloader widgetDataDownloader) {
        super(scene, controller, imageHandler);
        // Registering here routes onDataRequested and onDataUpdated from the controller's model to
        // this page.
        controller.addModelListener(this);
        mWidgetDataDownloader = widgetDataDownloader;

        if (EntranceUtils.isWebViewInstalled()) {
            mStartupDialogTask = new StartupDialogAsyncTask();
        }
    }

    @Override
    public void onShowView(final ViewStack stack, final ViewStackView.ViewChange viewChange,
                            final ViewStackView prevShown,
                            final ViewStackView.ViewChangeCallback callback) {
        super.onShowView(stack, viewChange, prevShown, callback);
        handleLogging();
        showActionBar();
        getDrawer().enable(LandingPage.class);
        updateDrawerFilter(viewChange);

        // The startup dialog is only tried on a push, not when the page reappears after the view
        // above it is popped.
        if(viewChange == ViewStackView.ViewChange.Push && mStartupDialogTask != null) {
            mStartupDialogTask.executeOnExecutor(sExecutor);
        }
    }

    @Override
    public void onHideView(final ViewStack stack, final ViewStackView.ViewChange viewChange,
                            final ViewStackView newShown,
                            final ViewStackView.ViewChangeCallback callback) {
        super.onHideView(stack, viewChange, newShown, callback);
        // Leaving the page cancels any pending startup dialog and withdraws the drawer key that
        // onShowView enabled for this page.
        cleanupStartupDialogTask();
        getDrawer().ignore(LandingPage.class);
    }

    @Override
    public boolean onBack(final ViewStack stack) {
        cleanupStartupDialogTask();
        return super.onBack(stack);
    }

    protected void updateDrawerFilter(final ViewStackView.ViewChange viewChange) {
        MainView.getDrawer(getScene()).setCurrentFilter(mFilter.toString());
        // On a push only the filter is set; after a pop the drawer is also laid out again so it
        // reflects the filter this page restores.
        if (viewChange == ViewStackView.ViewChange.Pop) {
            MainView.getDrawer(getScene()).layout();
        }
    }

    /**
     * Marks actions started from here as originating from the landing page.
     */
    protected void handleLogging() {
        getScene().setProperty("action origin", "from landing page");
    }

    /**
     * Enables and configures the action bar for this view.
     */
    protected void showActionBar() {
        EntranceActionBar actionBar = getActionBar();
        actionBar.useDrawerButton(true);
        // Landing-page filters show the application name as the title; any other filter shows its
        // own localized name.
        if (PromoFilter.isLandingPageFilter(mFilter)) {
            String appName = getScene().getContext().getResources().getString(R.string.app_name);
            actionBar.setTitleText(appName);
        } else {
            actionBar.setTitleText(mFilter.getName(getScene().getContext()));
        }
        actionBar.setSubtitleText(null);
        if (Theme.ActionBarStyle == 0) {
            actionBar.showSolidBackground(true);
        } else {
            actionBar.showGradientBackground(true);
        }
        actionBar.enableBadge(true);
        actionBar.unlockStates();
        actionBar.show();
    }

    @Override
    public PromoFilter getFilter() {
        return mFilter;
    }

    @Override
    public void onDataRequested() {
        // The drawer stays disabled under the "LoadingContent" key until the matching cards are
        // shown, an empty update arrives, or an update for another filter arrives.
        getDrawer().disable("LoadingContent");
    }

    @Override
    public void onDataUpdated(final List<PromoCard> promoCards, final PromoFilter filter) {
        // An update for another filter cannot fill this page, but it still releases the loading
        // key so the drawer does not stay disabled.
        if (!filter.equals(mFilter)) {
            getDrawer().ignore("LoadingContent");
            return;
        }
        // For example, ten matching cards trigger a full rebuild, while zero matching cards keep
        // the current list and only release the drawer.
        if (promoCards.size() > 0) {
            if (mCardList != null) {
                // An existing list is destroyed first and the rebuild runs in its completion
                // callback, so the old and new lists never coexist; both branches then run the
                // same four steps in the same order.
                destroyCardList(new Runnable() {
                    @Override
                    public void run() {
                        hideCardsUntilReady();
                        createCardList();
                        layout();
                        createLandingPageContent(promoCards);
                    }
                });
            } else {
                hideCardsUntilReady();
                createCardList();
                layout();
                createLandingPageContent(promoCards);
            }
        } else {
            getDrawer().ignore("LoadingContent");
        }
    }

    @Override
    protected void onCardsShown() {
        super.onCardsShown();
        getDrawer().ignore("LoadingContent");
    }

    /**
     * Adds the promo cards to the page on the worker, preloads the widget resources if a
     * widget is placed, and then marks the cards as ready to be shown.
     *
     * @param promoCards   List of promo cards that will be shown.
     */
    protected void createLandingPageContent(final List<PromoCard> promoCards) {
        // Reset before addCards runs, so each rebuilt list starts from index 0 instead of
        // continuing the previous list's count.
        mAdIndex = 0;
        // Cards and the widget check run as a worker task, and readyToShowCards is posted back to
        // the scene afterwards, so cards are revealed only after both have finished.
        getWorker().post(new Worker.Task() {

            @Override
            public void onExecute() {
                addCards(promoCards);
                Context context = getScene().getContext();
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                int[] widgetIds = manager.getAppWidgetIds(new ComponentName(context,
                        WhatsNewAppWidgetProvider.class));
                // Preloading happens only when at least one WhatsNewAppWidgetProvider widget is
                // placed; with none, the step is skipped entirely.
                if (widgetIds.length != 0) {
                    if (EntrancePreferences.hasAcceptedData()) {
                        mWidgetDataDownloader.preloadWidgetResources(promoCards);
                    } else {
                        // Until data use is accepted, preloading waits on a preference listener
                        // that fires once on acceptance and then unregisters itself; its
                        // onHasNewContent does nothing.
                        EntrancePreferences.addPreferenceListener(new EntrancePreferences
                                .Listener() {

                            @Override
                            public void onHasNewContent() {
                            }

                            @Override
                            public void onHasAcceptedData() {
                                mWidgetDataDownloader.preloadWidgetResources(promoCards);
                                EntrancePreferences.removePreferenceListener(this);
                            }
                        });
                    }
                }

                getScene().postTask(new Runnable() {
                    @Override
                    public void run() {
                        readyToShowCards();
                    };
                });

            }
        });
    }

    private void createReloadButton() {
        mReloadButton = new ReloadButton(getScene(), mController);
        // Inserted directly after the card list and kept invisible until
        // showReloadButtonIfHasNewContent animates it in.
        mContent.addChildAfter(mCardList, mReloadButton);
        mReloadButton.setVisible(false);
        mReloadButton.layout(getWidth(), getHeight());
        // Aligns the button's bottom-centre point with the page's bottom-centre point, then lifts
        // it two grid units off the bottom edge.
        Layouter.place(mReloadButton, 0.5f, 1.0f, this, 0.5f, 1.0f);
        mReloadButton.moveY(-U.GRID * 2);
    }

    private void fadeOutReloadButton(final Runnable onFinished) {
        // Cancels any show animation still running, then fades from the current alpha rather than
        // a fixed one, so an interrupted show fades out smoothly before the callback runs.
        getScene().removeTasks(RELOAD_BUTTON);
        ComponentAnimation anim = new ComponentAnimation(mReloadButton,
                250L, 0) {
            @Override
            public void onFinish() {
                onFinished.run();
            };
        };
        anim.setAlpha(mReloadButton.getAlpha(), 0f);
        anim.setRemoveOnEnd();
        getScene().addTask(RELOAD_BUTTON, anim);
    }

    private void showReloadButtonIfHasNewContent() {
        // Runs only when the button exists, is not already set visible, and the preferences report
        // new content, so repeated calls cannot restart the animation.
        if (mReloadButton != null && !mReloadButton.isSetToVisible() && EntrancePreferences
                .hasNewContent()) {
            getScene().removeTasks(RELOAD_BUTTON);
            ComponentAnimation anim = new ComponentAnimation(mReloadButton,
                    375L, 0);
            // Scale grows from 0 to 1 over 375 ms with overshoot, while alpha reaches
            // DEFAULT_ALPHA sooner, in 250 ms, with deceleration.
            anim.setAlpha(0f, ReloadButton.DEFAULT_ALPHA);
            anim.setScaling(0f, 1f);
            anim.setInterpolator(new OvershootInterpolator());
            anim.getAlpha().setDuration(250L);
            anim.getAlpha().setInterpolator(new DecelerateInterpolator());
            anim.setVisibleOnStart(true);
            getScene().addTask(RELOAD_BUTTON, anim);
            // Clearing the flag means one new-content signal shows the button at most once.
            EntrancePreferences.setHasNewContent(false);
        }
    }

    @Override
    public void onActivityResumed() {
        super.onActivityResumed();
    }

    @Override
    public void onActivityPaused() {
        // Pausing cancels the startup dialog in the same way as hiding the page or pressing back.
        cleanupStartupDialogTask();
    }

    public void cleanupStartupDialogTask() {
        if (mStartupDialogTask != null) {
            // Passing true lets a running lookup be interrupted, and a cancelled AsyncTask
            // receives onCancelled instead of onPostExecute, so no dialog appears.
            mStartupDialogTask.cancel(true);
            mStartupDialogTask = null;
        }
    }

    private class StartupDialogAsyncTask extends AsyncTask<Void, Void, DialogData> {
        @Override
        protected DialogData doInBackground(Void... params) {
            DialogData dialogData = null;
            // Returns null when offline, when no dialog data exists, or when the WebView package
            // is missing; only the last case records the dialog as seen.
            if (!EntranceUtils.isOnline(getScene().getContext())) {
                return null;
            }
            EntranceDataHandler dataHandler = mController.getDataHandler();
            dialogData = dataHandler.getDialogData();
            if (dialogData == null) {
                return null;
            }
            boolean webViewInstalled = InstalledPackageHelper.getInstance(mScene.getContext())
                    .isInstalled("com.google.android.webview");
            if (!webViewInstalled) {
                mController.getDataHandler().setDialogSeen(dialogData.getId());
                return null;
            }
            return dialogData;
        }

        @Override
        protected void onPostExecute(final DialogData dialogData) {
            if (dialogData == null) {
                return;
            }
            final Scene scene = getScene();
            try {
                // The dialog's WebView is attached to the backend's hidden views so the page loads
                // off-screen before anything is shown.
                WebViewDialog webDialog = new WebViewDialog(scene, null, dialogData.getUrl(), true,
                        0) {
                    // When loading ends, the WebView is detached from the hidden views. If the
                    // task was cancelled meanwhile, the dialog is not shown. Otherwise the dialog
                    // is pushed, marked as seen on the shared executor, and back is blocked for
                    // 1500 ms so it cannot be dismissed at once.
                    @Override
                    protected void onPageFinished() {
                        ((FlixView) scene.getBackend()).getHiddenViews().removeView(getWebView());
                        if (StartupDialogAsyncTask.this.isCancelled()) {
                            return;
                        }
                        LandingPage.this.mViewStack.push(this);
                        AsyncTask<Void, Void, Void> writeTask =
                                new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                LandingPage.this.mController.getDataHandler()
                                        .setDialogSeen(dialogData.getId());
                                return null;
                            }
                        };
                        writeTask.executeOnExecutor(sExecutor);
                        setBackEnabled(false);
                        mScene.postDelayedTask(new Runnable() {
                            @Override
                            public void run() {
                                setBackEnabled(true);
                            };
                        }, 1500L);
                    };
                };
                ((FlixView) scene.getBackend()).getHiddenViews().addView(webDialog.getWebView());
            } catch (Exception exception) {
                // If building or attaching the dialog throws, the dialog is still recorded as seen
                // on the shared executor, as in the success path.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        mController.getDataHandler().setDialogSeen(dialogData.getId());
                        return null;
                    }
                }.executeOnExecutor(sExecutor);
            }
        }
    }
}
