/*
 * The root component of the app's scene. It builds a screenshot container that holds the page
 * container run by a view stack, plus the status and navigation bar backgrounds, the drawer and
 * the action bar. When the scene is created it pushes the landing page and then, depending on the
 * start info, a filter page, a deep-linked detail view and the welcome view, before showing the
 * stack. Activity callbacks create the worker and preloader, start and stop the preloader, and
 * close both at the end. Data-model callbacks keep a count of pending requests that drives the
 * action bar's loading indicator. Static helpers find the MainView in a scene and return its
 * parts.
 */
package com.velnenor.entrance.mainview;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.velnenor.entrance.EntranceActivity;
import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.detailview.DetailView;
import com.velnenor.entrance.dialogs.WelcomeView;
import com.velnenor.entrance.landingpage.CardPage;
import com.velnenor.entrance.landingpage.LandingPage;
import com.velnenor.entrance.landingpage.cards.HintCardHolder;
import com.velnenor.entrance.landingpage.cards.MediaGridItem;
import com.velnenor.entrance.landingpage.categorypage.CategoryPage;
import com.velnenor.entrance.landingpage.filterpages.FilterPage;
import com.velnenor.entrance.landingpage.filterpages.GenericFilterPage;
import com.velnenor.entrance.landingpage.filterpages.ThemesFilterPage;
import com.velnenor.entrance.landingpage.filterpages.UpdatesFilterPage;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.sdk.data.Action;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceScreenshotCreator;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.view.ActionBar;
import com.velnenor.entrance.view.Drawer;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.FullscreenProgressIndicator;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.entrance.view.hints.DiscoverHintAnimationArea;
import com.velnenor.entrance.view.hints.DrawerHintAnimationArea;
import com.velnenor.entrance.widget.SonyEntranceItemAnimationInfo;
import com.velnenor.entrance.widget.WidgetDataDownloader;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.ColorGradient;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Fill;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.FlixDebug;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SharedFloat;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * Main component of the app.
 * <ul>
 * <li>placing main components</li>
 * <li>handle callbacks from model</li>
 * </ul>
 */
public class MainView extends Component implements EntranceDataModel.EntranceDataListener,
        Scene.LifeCycleListener, ActivityLifeCycleListener {

    /**
     * Property set on the grid item whose detail view is open. closeDetailView looks the item up
     * by this property to animate back to its bounds, then removes it.
     */
    public static final String PROPERTY_OPENED_ITEM = "MainView.OpenedItem";
    /**
     * Component names used with findByName. The getters below depend on these exact strings, so a
     * bar that is renamed without updating them can no longer be found.
     */
    public static final String NAVIGATION_BAR = "NavigationBar";
    public static final String STATUS_BAR = "StatusBar";
    public static final String ACTION_BAR = "ActionBar";

    /**
     * Also used as the drawer's client key when it reports brightness through setBrightness.
     */
    protected static final String DRAWER = "Drawer";
    protected static final String LOCK_CATEGORY_RESOURCES_LOADED = "LockCategoryResourcesLoaded";
    protected static final String LOCK_CATEGORY_CONTENT_LOADED = "LockCategoryContentLoaded";
    protected static final String LICENSE_DIALOG = "LicenseDialog";
    protected static final String OPTIONS_MENU = "OptionsMenu";
    protected static final String NO_DATA_CONNECTION_HINT = "NoDataConnectionHint";
    protected static final String NO_DATA_CONNECTION_TEXT = "NoDataConnection";
    /**
     * Delay in milliseconds before a loading indicator appears. A data request answered within 500
     * ms, or a detail fetch that finishes within it when delayed, never shows an indicator.
     */
    protected static final long LOADING_INDICATOR_DELAY = 500;

    /**
     * Dialog animation delay given to a deep-linked detail view, but only when it has source
     * bounds taken from the start info.
     */
    protected static final long FROM_WIDGET_ANIM_DELAY = 100;
    protected static final Object TASK_LOAD_CATEGORY = "TaskLoadCategory";
    protected static final String TASK_NO_DATA_CONNECTION = "TaskNoDataConnection";
    protected static final boolean DEBUG = false;
    protected final EntranceController mController;
    protected final EntranceActivity.AppStartInfo mAppStartInfo;
    protected final EntranceImageHandler mImageHandler;
    private final WidgetDataDownloader mWidgetDataDownloader;
    protected ViewStack mViewStack;
    protected Worker mWorker;
    protected Component mScreenshotContainer;
    protected Preloader mPreloader;
    protected EntranceScreenshotCreator mScreenshotCreator;
    /**
     * Brightness combined from several clients. setBrightness stores one client's value and uses
     * the combined result to set the fade fill's alpha as 1 minus brightness.
     */
    protected SharedFloat mForegroundBrightness;
    protected Fill mForegroundFadeFill;
    protected boolean mShowingExplicitContent;
    /**
     * Cached personal-data preference. onActivityResumed compares it with the stored preference to
     * detect a change made while the activity was away.
     */
    protected boolean mUsePersonalData;
    /**
     * Read only when an options menu is constructed, so changing it affects only menus opened
     * afterwards.
     */
    protected boolean mShowRefreshOption;
    /**
     * Non-null only while an update-center refresh is running. Its identity also lets the timeout
     * task in refreshUpdates tell whether the refresh it was scheduled for is still the current
     * one.
     */
    protected EntranceController.UpdateCenterSyncListener mUpdatesRefreshListener;
    /**
     * Number of data requests that have not been answered yet. Every read and write happens while
     * holding mRequestCountLock.
     */
    protected int mRequestCount;
    protected Object mRequestCountLock = new Object();
    /**
     * Theme flag captured at construction. A different stored value on resume triggers restart.
     */
    protected boolean mIsLightTheme;
    /**
     * Chooses whether the options menu is anchored to the left or the right edge of the action
     * bar.
     */
    protected boolean mIsBidi;
    private boolean mDebugDrawn;
    protected ActionBar.ActionBarButton mDebugOptionsButton;
    /**
     * Task token shared by the bar fade effects, so that show and hide can cancel each other's
     * pending fades.
     */
    private final Object BAR_BACKGROUND_TASK = new Object();

    /**
     * Creates the main view.
     *
     * @param scene  The main scene.
     * @param imageHandler Handles the delivery of images to components.
     * @param controller The controller.
     * @param appStartInfo The appStartInfo.
     * @param widgetDataDownloader the widget downloader.
     */
    public MainView(Scene scene, EntranceImageHandler imageHandler,
            EntranceController controller, EntranceActivity.AppStartInfo appStartInfo,
            WidgetDataDownloader widgetDataDownloader) {
        // The order of additions sets the child order. Assuming each addChildBefore inserts ahead
        // of its reference, the final order is screenshot container, drawer, action bar, status
        // bar, navigation bar. onSceneCreated later inserts the fade fill ahead of the drawer.
        super(scene);

        mImageHandler = imageHandler;
        mWidgetDataDownloader = widgetDataDownloader;
        mController = controller;
        mIsBidi = EntranceUtils.isBidi(scene.getContext());
        mAppStartInfo = appStartInfo;
        // Registers for model callbacks before onSceneCreated makes the first data request, so its
        // onDataRequested is not missed.
        mController.addModelListener(this);
        mShowingExplicitContent = EntrancePreferences.showExplicitContent();
        mUsePersonalData = EntrancePreferences.usePersonalData();
        mIsLightTheme = EntrancePreferences.isLightTheme();
        mRequestCount = 0;

        // The screenshot creator receives only this container, which holds the pages. The bars and
        // drawer are siblings and sit outside what it wraps.
        mScreenshotContainer = new Component(scene).setName("ScreenshotContainer");
        addChild(mScreenshotContainer);

        mScreenshotCreator = new EntranceScreenshotCreator(mScreenshotContainer);

        Component viewContainer = new Component(scene).setName("ViewContainer");
        mScreenshotContainer.addChild(viewContainer);

        // Add the view stack for holding views
        mViewStack = new EntranceViewStack(scene, viewContainer);
        // The stack is built on viewContainer, and resizeScene later sizes that container through
        // getViewContainer.
        mViewStack.setBackgroundColor(Theme.AppBackgroundArgb);
        mViewStack.setBackgroundMaxPageCount(1);

        // Setup and add the status bar
        Component statusBar = null;
        // Style 0 gives a solid rectangle. Any other style gives an upward gradient whose vertical
        // scale is 1.4, so it extends past the bar height that resizeScene sets.
        if (Theme.StatusBarStyle == 0) {
            statusBar = new Rectangle(scene);
            ((Rectangle)statusBar).setColorRgb(Theme.StatusBarRgb);
        } else {
            statusBar = new ColorGradient(scene).setToTopGradient();
            ((ColorGradient)statusBar).setColorRgb(Theme.StatusBarRgb);
            // The scaling keeps a 1.0 horizontal scale, so only the height is stretched.
            statusBar.setScaling(1f, 1.4f);
        }
        // This is the undimmed alpha. The action bar listener below blends between it and the
        // dimmed alpha.
        statusBar.setAlpha(Theme.StatusBarAlpha);
        statusBar.setName(STATUS_BAR);
        addChild(statusBar);

        // Setup and add the navigation bar
        Component navigationBar = null;
        // Same choice as for the status bar, except the gradient fades downward and is scaled 2
        // times vertically.
        if (Theme.NavigationBarStyle == 0) {
            navigationBar = new Rectangle(scene);
            ((Rectangle)navigationBar).setColorRgb(Theme.NavigationBarRgb);
        } else {
            navigationBar = new ColorGradient(scene).setToBottomGradient();
            ((ColorGradient)navigationBar).setColorRgb(Theme.NavigationBarRgb);
            navigationBar.setScaling(1f, 2f);
        }
        navigationBar.setAlpha(Theme.NavigationBarAlpha);
        navigationBar.setName(NAVIGATION_BAR);
        addChild(navigationBar);

        // Add the drawer
        MainViewDrawer drawer = createDrawer();
        // The drawer goes in ahead of the status bar, so the bars stay after it in the child
        // order.
        addChildBefore(statusBar, drawer);

        // Setup and add the ActionBar
        final EntranceActionBar actionBar = new EntranceActionBar(scene, mController);
        actionBar.setName(ACTION_BAR);
        actionBar.showGradientBackground(false);
        actionBar.setOptionContainersVisible(false);
        // The action bar receives the same model callbacks as this view.
        mController.addModelListener(actionBar);
        // A final copy of statusBar so the anonymous listener can capture it.
        final Component statusBarView = statusBar;
        actionBar.addListener(new ActionBar.Listener() {
            @Override
            public void onActionBarVisibility(ActionBar actionBar, float progress) {
                // Linear blend from the normal to the dimmed alpha. Progress 0 gives
                // StatusBarAlpha, 1 gives StatusBarAlphaDimmed, and 0.5 gives the midpoint of the
                // two.
                statusBarView.setAlpha(Utils.linear(
                        Theme.StatusBarAlpha,
                        Theme.StatusBarAlphaDimmed,
                        progress));
            }
        });
        addChildBefore(statusBar, actionBar);

        // setupActionBar looks the action bar up by name, so it must run after the action bar has
        // been added above.
        setupActionBar();

        prepareForDrawing();
    }

    @Override
    public void onSceneCreated(Scene scene, int scrWidth, int scrHeight) {
        FlixDebug.stopTiming("Time until scene is created");

        // Sizing happens before any page is pushed, so each layoutToParent below uses the final
        // container size.
        resizeScene(scene, scrWidth, scrHeight);

        MainViewDrawer drawer = getDrawer();

        // Add brightness component
        mForegroundBrightness = new SharedFloat(4, 1f);
        mForegroundFadeFill = (Fill)new Fill(scene, Color.BLACK).setName("MainViewFade");
        mForegroundFadeFill.setAlpha(1f - mForegroundBrightness.get());
        // Placed ahead of the drawer in the child order, between the screenshot container and the
        // drawer.
        addChildBefore(drawer, mForegroundFadeFill);
        // Each change of the combined brightness is also passed to the drawer.
        mForegroundBrightness.addListener(new SharedFloat.Listener() {
            @Override
            public void onValueChanged(SharedFloat sharedFloat, float progress) {
                drawer.updateBackgroundBrightness(progress);
            }
        });

        LandingPage landingPage = new LandingPage(
            scene, mController, mImageHandler, mWidgetDataDownloader);
        // Pushed with false, as are all startup pages here, so the stack is assembled without
        // transitions before show() is called.
        mViewStack.push(landingPage, false);
        landingPage.layoutToParent();

        // Requests data for the ALL filter. This goes through onDataRequested, which increments
        // the pending count.
        mController.requestDataForFilter(false, PromoFilter.ALL);
        FlixDebug.stopTiming("Time until data is requested");

        // handle start with filter
        FilterPage filterPage = null;
        // A start filter adds a page only when it isn't a landing-page filter. The page type is
        // chosen as in createAndPushFilterPage, except that the themes page gets an extra true
        // argument here.
        if (mAppStartInfo != null && mAppStartInfo.mFilter != null) {
            if (!PromoFilter.isLandingPageFilter(mAppStartInfo.mFilter)) {
                if (PromoFilter.isUpdatesFilter(mAppStartInfo.mFilter)) {
                    filterPage = new UpdatesFilterPage(
                        scene, mController, mImageHandler, mAppStartInfo.mFilter);
                } else if (PromoFilter.isThemeFilter(mAppStartInfo.mFilter)) {
                    filterPage = new ThemesFilterPage(
                        scene, mController, mImageHandler, mAppStartInfo.mFilter, true);
                } else {
                    filterPage = new FilterPage(
                        scene, mController, mImageHandler, mAppStartInfo.mFilter);
                }
                mViewStack.push(filterPage, false);
                filterPage.layoutToParent();
            }
        }
        // handle start with details view active
        if (mAppStartInfo != null) {
            DetailView detailView = createDeepLinkedDetailView(scene);
            if (detailView != null) {
                mViewStack.push(detailView, false);
                // The blur is applied to the topmost page under the detail view: the filter page
                // if one was pushed, otherwise the landing page.
                CardPage page = (filterPage != null) ? filterPage : landingPage;
                page.setBlurredScreenshotVisibility(
                    Theme.BehindDefaultRgb,
                    Theme.BehindDefaultVisibility);
                page.prepareToShowInBack();
                getActionBar().setToHidden();
            } else if (mAppStartInfo.mBackupDetailsUrl != null
                && mAppStartInfo.mBackupDetailsUrl.length() > 0) {
                openDetailViewWithUrl(mAppStartInfo.mBackupDetailsUrl);
                landingPage.cleanupStartupDialogTask();
                if (!EntrancePreferences.hasAcceptedData() && filterPage != null) {
                    mViewStack.removeFromStack(filterPage);
                }
            }
        }

        // present welcome view
        if (!EntrancePreferences.hasAcceptedData()) {
            WelcomeView welcomeView = new WelcomeView(scene, mController);
            mViewStack.push(welcomeView, false);
            getActionBar().setToHidden();
        }
        // Called once after all startup pushes, so the stack first appears in its final
        // arrangement.
        mViewStack.show();
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight,
        int scrWidth, int scrHeight) {
        // Any later size change reruns the same layout as the initial one.
        resizeScene(scene, scrWidth, scrHeight);
    }

    /**
     * Handle screen resize by placing all the sub components correctly.
     */
    protected void resizeScene(Scene scene, float scrWidth, int scrHeight) {
        setSizeTo(scene);
        mScreenshotContainer.setSizeTo(scene);
        // The screenshot creator is prepared again after its container has taken the new scene
        // size.
        mScreenshotCreator.prepareScreenshot();

        final int statusBarHeight = Utils.getStatusBarHeight();
        final int navigationBarHeight = Utils.getNavigationBarHeight();
        final int navigationBarWidth = Utils.getNavigationBarWidth();

        // resize status bar
        final Component statusBar = getStatusBar();
        statusBar.setSize(scrWidth, statusBarHeight);
        // The status bar's top-center anchor is matched to the scene's top center. The navigation
        // bar below uses the bottom-center anchors instead.
        Layouter.place(statusBar, 0.5f,0, scene,  0.5f,0);
        Layouter.snapToPixel(statusBar);
        // resize navigation bar
        final Component navigationBar = getNavigationBar();
        navigationBar.setSize(scrWidth, navigationBarHeight);
        Layouter.place(navigationBar, 0.5f,1, scene,  0.5f,1);
        Layouter.snapToPixel(navigationBar);

        // resize view container
        final Component viewContainer = mViewStack.getViewContainer();
        if (EntranceUtils.hasBottomNavigationBar(scene.getContext())) {
            // Bottom navigation bar
            viewContainer.setSize(scrWidth, scrHeight - statusBarHeight - navigationBarHeight);
            navigationBar.setVisible(true);
        } else {
            // Right side navigation bar (probably on a tablet)
            viewContainer.setSize(scrWidth - navigationBarWidth, scrHeight - statusBarHeight);
            navigationBar.setVisible(false);
        }
        // The container is placed at the scene's top-left and then shifted down by the status bar
        // height.
        Layouter.place(viewContainer, 0,0, scene,  0,0);
        viewContainer.moveY(statusBarHeight);
        Layouter.snapToPixel(viewContainer);

        MainViewDrawer drawer = getDrawer();
        // The drawer is laid out over the whole main view, bars included.
        drawer.layout(getWidth(), getHeight());

        // Update action bar
        EntranceActionBar actionBar = getActionBar();
        // Width comes from the container, so with a side navigation bar the action bar stops short
        // of it. The action bar's top-left is then placed at the status bar's bottom-left.
        actionBar.layout(viewContainer.getWidth(), 0);
        Layouter.place(actionBar, 0,0, statusBar, 0,1);
        Layouter.snapToPixel(actionBar);
    }

    /**
     * Create the worker and the preloader.
     */
    @Override
    public void onActivityCreated() {
        mWorker = new Worker("MainView Worker", 0);
        // 48 MiB, which is 50,331,648 bytes.
        long memorySizeInByte = 48L * 1024 * 1024;
        mPreloader = new Preloader(memorySizeInByte);
        // A Handler built with no arguments binds to the current thread's Looper, so preloader
        // callbacks are posted to the thread that ran onActivityCreated.
        mPreloader.setHandlerForCallbacks(new Handler());
        mPreloader.getWorker().setName("MainView Preloader");
        mPreloader.setContinuousUpdating(false);
        // The instance isn't kept. Its constructor is given this component and the preloader root.
        new ComponentResourceGroup(this, mPreloader.getRoot(), 0);
    }

    @Override
    public void onActivityStarted() {
    }

    @Override
    public void onActivityResumed() {
        // Uses the same tag that onActivityPaused passes to stop.
        mPreloader.start("ActivityLifeCycle");

        // When the personal-data preference changed while the activity was away, the ads handler
        // is re-checked, the cached flag is flipped to match the stored value, and a sync is
        // started. A second resume without another change does nothing.
        boolean startDataSync = EntrancePreferences.usePersonalData() != mUsePersonalData;
        if (startDataSync) {
            mController.getAdsHandler().checkAndSetAllowed();
            mUsePersonalData = !mUsePersonalData;
        }
        if (startDataSync) {
            startDataSync();
        }
        boolean isLightTheme = EntrancePreferences.isLightTheme();
        // Theme colours are read when components are built, so a changed theme is applied by
        // restarting the activity.
        if (mIsLightTheme != isLightTheme) {
            mIsLightTheme = isLightTheme;
            restart();
        }
    }

    private void startDataSync() {
        mController.startSync();
    }

    @Override
    public void onActivityPaused() {
        mPreloader.stop("ActivityLifeCycle");
    }

    @Override
    public void onActivityStopped() {
        // Cancels any running update refresh but keeps the refresh option for the next options
        // menu.
        stopUpdatesRefresh(false);
    }

    /**
     * Destroy the worker and the preloader.
     */
    @Override
    public void onActivityDestroyed() {
        // Pending worker tasks are cancelled before the worker is closed.
        mWorker.cancelAll();
        mWorker.close();
        mPreloader.close();
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {

    }

    @Override
    public boolean shouldCatchUpToLifecycle() {
        return true;
    }

    /**
     * Setup the Action Bar.
     */
    private void setupActionBar() {
        final Scene scene = getScene();

        EntranceActionBar actionBar = getActionBar();
        actionBar.getBackActionButton().setId(R.id.actionbar_drawer_button);

        // create the option menu button
        Component optionsContainer = actionBar.getFirstOptionContainer();
        Image optionsIcon = new Image(scene, R.drawable.actionbar_options);
        optionsContainer.addChild(optionsIcon);
        ActionBar.ActionBarButton optionsButton = new ActionBar.ActionBarButton(scene);
        optionsContainer.addChild(optionsButton);
        optionsButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // Opens a menu only when none exists and the UI isn't being driven by the monkey
                // test tool. getOptionsMenu searches the action bar, where this menu is added.
                if (!ActivityManager.isUserAMonkey() && getOptionsMenu() == null) {
                    MainViewOptionsMenu menu = new MainViewOptionsMenu(
                        scene, mController, mShowRefreshOption,
                        new MainViewOptionsMenu.OptionsMenuListener() {
                            @Override
                            public void onClosed(MainViewOptionsMenu menu) {
                                // Removing the menu on close makes getOptionsMenu return null
                                // again, which allows the next click to open a new menu.
                                menu.removeFromScene();
                            }
                        });
                    menu.setName(OPTIONS_MENU);
                    getActionBar().addChild(menu);
                    // The menu is anchored to the action bar's top-left in bidi layouts and to its
                    // top-right otherwise. It is nudged 12 dp inward and 5 dp down.
                    if (mIsBidi) {
                        Layouter.place(menu, 0, 0, getActionBar(), 0, 0);
                        menu.move(U.xdpi(12), U.xdpi(5));
                    } else {
                        Layouter.place(menu, 1, 0, getActionBar(), 1, 0);
                        menu.move(U.xdpi(-12), U.xdpi(5));
                    }
                    // Stops the action bar's timeout while the menu is open. The drawer's close
                    // listener is one place that restarts it.
                    getActionBar().stopTimeout();
                }
            }
        });
    }

    /**
     * Builds an options button whose menu never shows the refresh option and is added to the scene
     * root. The button is inserted ahead of the action bar in the action bar's parent.
     */
    private void createDebugOptionsButton() {
        final Scene scene = getScene();

        mDebugOptionsButton = new ActionBar.ActionBarButton(scene);
        mDebugOptionsButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                if (!ActivityManager.isUserAMonkey() && getOptionsMenu() == null) {
                    MainViewOptionsMenu menu = new MainViewOptionsMenu(
                        getScene(), mController, false,
                        new MainViewOptionsMenu.OptionsMenuListener() {
                        @Override
                        public void onClosed(MainViewOptionsMenu menu) {
                            menu.removeFromScene();
                        }
                    });
                    menu.setName(OPTIONS_MENU);
                    getScene().addChild(menu);
                    if (mIsBidi) {
                        Layouter.place(menu, 0, 0, getActionBar(), 0, 0);
                        menu.move(U.xdpi(12), U.xdpi(5));
                    } else {
                        Layouter.place(menu, 1, 0, getActionBar(), 1, 0);
                        menu.move(U.xdpi(-12), U.xdpi(5));
                    }
                }
            }
        });

        getActionBar().getParent().addChildBefore(getActionBar(), mDebugOptionsButton);
    }

    /**
     * Create the drawer to setup.
     *
     * @return the drawer created.
     */
    private MainViewDrawer createDrawer() {
        final Scene scene = getScene();
        MainViewDrawer drawer = new MainViewDrawer(scene, mScreenshotCreator, mController);
        drawer.setName(DRAWER);
        drawer.setEnabledByDefault(false);

        drawer.addListener(new Drawer.Listener() {
            @Override
            public void onDrawerOpen(Drawer drawer) {
                getActionBar().hide();
            }
            @Override
            public void onDrawerMoved(Drawer drawer, float offset) {
                // Brightness is forwarded only for a MainViewDrawer, since only that type provides
                // getBackgroundBrightness.
                if (drawer instanceof MainViewDrawer) {
                    float brightness = ((MainViewDrawer)drawer).getBackgroundBrightness();
                    setBrightness(DRAWER, brightness);
                }
            }
            @Override
            public void onDrawerClosed(Drawer drawer) {
                getActionBar().show();
                getActionBar().startTimeout();
            }
        });

        return drawer;
    }

    /**
     * Request an dialog with personal data agreements.
     * @param hintCardHolder - card showing the hint
     */
    public void openPersonalDataDialog(HintCardHolder hintCardHolder) {
        EntrancePreferences.setHasAcceptedData(false);
        restart();
    }

    /**
     * Set brightness of the screen.
     *
     * @param client the component which is handeling the brightness.
     * @param progress the progress of the brightness.
     */
    public void setBrightness(Object client, float progress) {
        mForegroundFadeFill.setAlpha(1f - mForegroundBrightness.set(client, progress));
    }

    /**
     * Get the status bar.
     * @return the status bar.
     */
    protected Component getStatusBar() {
        // These instance getters look children up by name. The status, navigation and action bar
        // names match the constants assigned in the constructor.
        return findByName(STATUS_BAR);
    }

    /**
     * Get the navigation bar.
     * @return the navigation bar.
     */
    protected Component getNavigationBar() {
        return findByName(NAVIGATION_BAR);
    }

    /**
     * Get the drawer.
     *
     * @return the drawer.
     */
    protected MainViewDrawer getDrawer() {
        return (MainViewDrawer) findByName(DRAWER);
    }

    /**
     * Get the action bar.
     *
     * @return the action bar.
     */
    protected EntranceActionBar getActionBar() {
        return (EntranceActionBar) findByName(ACTION_BAR);
    }

    /**
     * Get the options menu.
     * @return the options menu.
     */
    protected MainViewOptionsMenu getOptionsMenu() {
        // Searches only the action bar subtree, which is where setupActionBar adds its menu.
        return (MainViewOptionsMenu) getActionBar().findByName(OPTIONS_MENU);
    }

    /**
     * Returns the preloader.
     * @return the preloader.
     */
    protected Preloader getPreloader() {
        return mPreloader;
    }

    /**
     * Returns the worker that is used in the MainView.
     * @return the worker.
     */
    protected Worker getWorker() {
        return mWorker;
    }

    /**
     * Returns the viewStack.
     * @return the viewStack.
     */
    protected ViewStack getViewStack() {
        return mViewStack;
    }

    /**
     * Returns the main view of a scene.
     *
     * @param scene Scene owning the main view.
     * @return The main view.
     */
    public static MainView getMainView(Scene scene) {
        // Finds the MainView by class. The static getters below return null when no MainView is
        // found.
        return scene.findByClass(MainView.class);
    }

    /**
     * Returns the status bar of a scene.
     *
     * @param scene  The scene containing the status bar.
     * @return The status bar component.
     */
    public static Component getStatusBar(Scene scene) {
        MainView view = getMainView(scene);
        return (view != null) ? view.getStatusBar() : null;
    }

    /**
     * Returns the navigation bar of a scene.
     *
     * @param scene  The scene containing the navigation bar.
     * @return The navigation bar component.
     */
    public static Component getNavigationBar(Scene scene) {
        MainView view = getMainView(scene);
        return (view != null) ? view.getNavigationBar() : null;
    }

    /**
     * Returns the action bar of a scene.
     *
     * @param scene  The scene containing the action bar.
     * @return The action bar.
     */
    public static EntranceActionBar getActionBar(Scene scene) {
        MainView view = getMainView(scene);
        return (view != null) ? view.getActionBar() : null;
    }

    /**
     * Returns the drawer of a scene.
     *
     * @param scene  The scene containing the drawer.
     * @return The drawer.
     */
    public static MainViewDrawer getDrawer(Scene scene) {
        MainView view = getMainView(scene);
        return (view != null) ? view.getDrawer() : null;
    }

    /**
     * Returns the preloader of a scene.
     *
     * @param scene  The scene containing the preloader.
     * @return The preloader.
     */
    public static Preloader getPreloader(Scene scene) {
        MainView view = getMainView(scene);
        return (view != null) ? view.getPreloader() : null;
    }

    /**
     * Returns the worker of a scene.
     *
     * @param scene  The scene containing the worker.
     * @return The worker.
     */
    public static Worker getWorker(Scene scene) {
        MainView view = getMainView(scene);
        return (view != null) ? view.getWorker() : null;
    }

    /**
     * Returns the view stack of a scene.
     *
     * @param scene  The scene containing the view stack.
     * @return The view stack.
     */
    public static ViewStack getViewStack(Scene scene) {
        MainView view = getMainView(scene);
        return (view != null) ? view.getViewStack() : null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Removing the pending tasks first stops an unfinished fade in from competing with this fade
     * out. All three bars fade over 250 ms.
     */
    public void hideBarBackgrounds() {
        getScene().removeTasks(BAR_BACKGROUND_TASK);
        EntranceEffects.fadeOut(BAR_BACKGROUND_TASK, getStatusBar(), 250);
        EntranceEffects.fadeOut(BAR_BACKGROUND_TASK, getNavigationBar(), 250);
        EntranceEffects.fadeOut(BAR_BACKGROUND_TASK, getActionBar(), 250);
    }

    /**
     * Mirror of hideBarBackgrounds, fading the same three bars back in.
     */
    public void showBarBackgrounds() {
        getScene().removeTasks(BAR_BACKGROUND_TASK);
        EntranceEffects.fadeIn(BAR_BACKGROUND_TASK, getStatusBar(), 250);
        EntranceEffects.fadeIn(BAR_BACKGROUND_TASK, getNavigationBar(), 250);
        EntranceEffects.fadeIn(BAR_BACKGROUND_TASK, getActionBar(), 250);
    }

    /**
     * Priority order: an open drawer is closed first, then an open options menu, then the stack
     * steps back if it is ready. While the drawer is open, a running drawer or discover hint also
     * steps the stack back, and the discover hint is turned off as well.
     */
    public void onBackPressed() {
        Drawer drawer = getDrawer();
        MainViewOptionsMenu menu = getOptionsMenu();
        if (drawer != null && drawer.isOpen()) {
            // Move back in showcase when drawerHint is on
            DrawerHintAnimationArea drawerHint = (DrawerHintAnimationArea)
                getScene().findByName("DrawerHint");
            if (drawerHint != null && drawerHint.isAnimating()) {
                if (mViewStack.isReady()) {
                    mViewStack.back();
                }
            }
            // Same in showcase when discoverHint is on
            DiscoverHintAnimationArea discoverHint = (DiscoverHintAnimationArea)
                getScene().findByName("DiscoverHint");
            if (discoverHint != null && discoverHint.isAnimating()) {
                discoverHint.turnOff();
                if (mViewStack.isReady()) {
                    mViewStack.back();
                }
            }
            drawer.close();
        } else if (menu != null) {
            menu.close();
        } else if (mViewStack.isReady()) {
            mViewStack.back();
        }
    }

    /**
     * Returns null when there is no deep-linked item, or when an update item has no qualified
     * update-center entry. It also records in a scene property whether the open came from the
     * widget, the update center or a notification.
     */
    private DetailView createDeepLinkedDetailView(Scene scene) {
        PromoItem promoItem = mAppStartInfo.mDetailViewPromoItem;
        DetailView detailView = null;
        if (promoItem != null) {
            String origin = "detail view from widget";
            if (promoItem.getType() == PromoItem.Type.UPDATE_APP) {
                origin = "detail view from UC";
            } else if (mAppStartInfo.mFromNotification) {
                origin = "detail view from notification";
            }
            scene.setProperty("action origin", origin);
            if (promoItem.getType() == PromoItem.Type.UPDATE_APP) {
                // Update items are swapped for the data handler's qualified update-center item
                // built from the raw item.
                promoItem = mController.getDataHandler()
                    .getQualifiedUpdateCenterItem(promoItem.getRawItem());
                if (promoItem == null) {
                    return detailView;
                }
            }
            Bitmap bitmap = null;
            // Loads the medium image with the same arguments that openDetailView uses.
            EntranceImage entranceImage = mImageHandler.loadImage(
                promoItem.getImageUrl(ImageSize.MEDIUM), ImageSize.MEDIUM, ImageSize.MEDIUM, 1000);
            bitmap = entranceImage.getBitmap();
            RectF sourceBounds = null;
            SonyEntranceItemAnimationInfo sourceBoundsFromWidget
                    = mAppStartInfo.mDetailViewAnimationInfo;
            if (sourceBoundsFromWidget != null) {
                Rect windowRect = EntranceUtils.getScreenBounds((FlixView) scene.getBackend());
                // Converts the bounds from screen to window coordinates in place on the start-info
                // object. For example, a screen y of 500 with a window top of 60 becomes 440.
                sourceBoundsFromWidget.mY -= windowRect.top;
                sourceBoundsFromWidget.mX -= windowRect.left;

                // The source rectangle is built from the adjusted origin plus the given width and
                // height.
                sourceBounds = new RectF(sourceBoundsFromWidget.mX, sourceBoundsFromWidget.mY,
                    sourceBoundsFromWidget.mX + sourceBoundsFromWidget.mWidth,
                    sourceBoundsFromWidget.mY + sourceBoundsFromWidget.mHeight);
            }
            detailView = new DetailView(scene, mImageHandler, mController,
                bitmap, sourceBounds, promoItem);
            if (sourceBounds != null) {
                detailView.setDialogAnimDelay(FROM_WIDGET_ANIM_DELAY);
            }
        }
        return detailView;
    }

    /**
     * Opens the detail view for a given item.
     *
     * @param gridItem GridItem representing the item.
     * @param promoCard Card containing the item.
     */
    public void openDetailView(MediaGridItem gridItem, PromoCard promoCard) {
        gridItem.setProperty(PROPERTY_OPENED_ITEM);
        RectF sourceBounds = gridItem.getSourceBounds();
        PromoItem promoItem = gridItem.getItemData();
        Bitmap bitmap = gridItem.getBitmap();

        // A recycled bitmap can't be drawn, so the medium image is loaded again.
        if (bitmap != null && bitmap.isRecycled()) {
            EntranceImage entranceImage = mImageHandler.loadImage(
                promoItem.getImageUrl(ImageSize.MEDIUM), ImageSize.MEDIUM, ImageSize.MEDIUM, 1000);
            bitmap = entranceImage.getBitmap();
        }
        // Items that need app scaling always load the medium image, replacing the grid item's
        // bitmap.
        if (promoItem.needsAppScaling()) {
            // Load a new priority version of the image
            EntranceImage entranceImage = mImageHandler.loadImage(
                promoItem.getImageUrl(ImageSize.MEDIUM), ImageSize.MEDIUM, ImageSize.MEDIUM, 1000);
            bitmap = entranceImage.getBitmap();
        }
        DetailView detailView = new DetailView(getScene(), mImageHandler, mController,
            bitmap, sourceBounds, gridItem.getItemData(), promoCard);
        mViewStack.push(detailView);
    }

    /**
     * Closed the detail view.
     *
     * @param detailView The detail view being closed.
     * @param callback Callback to receive when the view is ready.
     */
    public void closeDetailView(final DetailView detailView,
            final ViewStackView.ViewChangeCallback callback) {
        final MediaGridItem gridItem = (MediaGridItem)findByProperty(PROPERTY_OPENED_ITEM);

        if (gridItem != null) {
            callback.notReady();
            RectF sourcePosition = gridItem.getSourceBounds();
            detailView.closeDialog(sourcePosition, new Runnable() {
                @Override
                public void run() {
                    gridItem.removeProperty(PROPERTY_OPENED_ITEM);
                    callback.ready();
                }
            });
            callback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                }
            });
        } else {
            detailView.closeDialog(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
        }
    }

    /**
     * Opens a filter page based on a filter.
     *
     * @param filter The filter.
     */
    public void openFilterPage(final PromoFilter filter) {
        getMainView(getScene()).stopUpdatesRefresh(true);

        if (mViewStack.getStackDepth() == 2) {
            mViewStack.pop(new ViewStackView.ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                    if (!PromoFilter.isLandingPageFilter(filter)) {
                        createAndPushFilterPage(filter);
                    }
                }
            });
            return;
        } else if (!PromoFilter.isLandingPageFilter(filter)) {
            createAndPushFilterPage(filter);
            return;
        }
    }

    /**
     * Opens a filter page based on a specified {@link PromoFilter}.
     *
     * @param filter the filter for the page.
     */
    public void openGenericFilterPage(PromoFilter filter) {
        // Always uses GenericFilterPage, whatever kind the filter is.
        FilterPage filterPage = new GenericFilterPage(getScene(), mController,
            mImageHandler, filter);
        mViewStack.push(filterPage);
        filterPage.layoutToParent();
    }

    /**
     * Opens a view with a given detail url.
     *
     * @param detailsLink Url to fetch data from.
     */
    public void openDetailViewWithUrl(String detailsLink) {
        openDetailViewWithUrl(detailsLink, false);
    }

    /**
     * Opens a view with a given detail url.
     *
     * @param detailsLink Url to fetch data from.
     * @param delayProgressIndicator Show the progress indicator with delay.
     */
    public void openDetailViewWithUrl(String detailsLink, boolean delayProgressIndicator) {
        ArrayList<String> headers = new ArrayList<String>();
        // These are header and parameter names attached to the link. Their values are not set
        // here.
        headers.add("Api-Key");

        ArrayList<String> params = new ArrayList<String>();
        params.add("country_code");
        params.add("locale");

        Link detailLink = new Link(detailsLink, "detailed",
            headers, params);
        Action action = new Action(detailLink, "detail");
        Item item = new Item();
        item.addAction(action);
        final PromoItem promoItem = new PromoItem(item);

        final FullscreenProgressIndicator fullscreenProgressIndicator
            = new FullscreenProgressIndicator(getScene());
        // Added hidden. It is shown either immediately or through a named delayed task that
        // onFinish can cancel.
        getScene().addChild(fullscreenProgressIndicator);
        fullscreenProgressIndicator.setVisible(false);
        if (delayProgressIndicator) {
            getScene().postDelayedTask("FullscreenProgressIndicator", new Runnable() {
                @Override
                public void run() {
                    fullscreenProgressIndicator.show(true);
                }
            }, LOADING_INDICATOR_DELAY);
        } else {
            fullscreenProgressIndicator.show(false);
        }

        // onExecute does the fetch as a worker task. onFinish cancels the pending show task, hides
        // the indicator, and then either pushes a detail view or shows a short no-content toast
        // when the result is null.
        mWorker.post(new Worker.Task("TaskLoadDetails") {
            PromoItem newPromoItem = null;
            @Override
            public void onExecute() {
                newPromoItem = mController.getDetailItem(promoItem);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                getScene().removeTasks("FullscreenProgressIndicator");
                fullscreenProgressIndicator.hide(true, true);
                if (newPromoItem != null) {
                    DetailView stackedDetailView = new DetailView(
                        getScene(), mImageHandler, mController, null, null, newPromoItem, null);
                    mViewStack.push(stackedDetailView);
                    if (!EntrancePreferences.hasAcceptedData()) {
                        // When data hasn't been accepted, the preloader is told to ignore
                        // WelcomeView.
                        getPreloader(getScene()).ignore(WelcomeView.class);
                    }
                } else {
                    String text = getScene().getContext().getResources().getString(
                        R.string.no_content_found);
                    Toast.makeText(getScene().getContext(), text, Toast.LENGTH_SHORT).show();
                }
            }
        }, true);
    }

    /**
     * Chooses the page type: updates filters get UpdatesFilterPage, theme filters
     * ThemesFilterPage, and all others FilterPage. The page is pushed animated and then laid out
     * to its parent.
     */
    private void createAndPushFilterPage(PromoFilter filter) {
        FilterPage filterPage;
        if (PromoFilter.isUpdatesFilter(filter)) {
            filterPage = new UpdatesFilterPage(getScene(), mController, mImageHandler, filter);
        } else if (PromoFilter.isThemeFilter(filter)) {
            filterPage = new ThemesFilterPage(getScene(), mController, mImageHandler, filter);
        } else {
            filterPage = new FilterPage(getScene(), mController, mImageHandler, filter);
        }
        mViewStack.push(filterPage);
        filterPage.layoutToParent();
    }

    /**
     * Opens a filter page from a card based on the filter contained in the card. In the special
     * case where the card should open a category page, create the category page and show it.
     *
     * @param card The card.
     */
    public void openFilterOrCategoryPage(PromoCard card) {
        // A card with a target-filter property opens that filter and logs the choice. A card
        // without one opens a category page for the card.
        PromoFilter filter = card.getProperty("target-filter", null);
        if (filter != null) { // The target is a filter
            GaTrackingUtil.logFilterChosen(filter);
            openFilterPage(filter);
        } else { // The special case: The target is a category page
            CategoryPage categoryPage = new CategoryPage(getScene(), card, mController,
                mImageHandler);
            mViewStack.push(categoryPage);
        }
        return;
    }

    @Override
    public PromoFilter getFilter() {
        return null;
    }

    @Override
    public void onDataRequested() {
        synchronized (mRequestCountLock) {
            mRequestCount += 1;
        }
        getScene().postDelayedTask(new Runnable() {
            @Override
            public void run() {
                synchronized (mRequestCountLock) {
                    if (mRequestCount > 0) {
                        showLoadingIndicator();
                    }
                }
            }
        }, LOADING_INDICATOR_DELAY);
    }

    @Override
    public void onDataUpdated(List<PromoCard> content, PromoFilter filter) {
        checkResurfaceOfWelcomeScreen();
        FlixDebug.stopTiming("Time until data is loaded");
        synchronized (mRequestCountLock) {
            mRequestCount -= 1;
            if (mRequestCount <= 0) {
                hideLoadingIndicator();
            }
        }
    }

    private void checkResurfaceOfWelcomeScreen() {
        // When resurfacing is enabled and the number of app starts is a multiple of the configured
        // frequency, the accepted flag can be cleared. For example, with frequency 5 it is cleared
        // at start 10. This happens only if personal data is off, data was accepted and the click
        // count is under 5, and the welcome view then returns on the next scene creation.
        FeatureConfig.WelcomScreenResurfaceConfig welcomeScreenConfig
            = mController.getDataHandler().getWelcomScreenResurfaceConfig();
        if (welcomeScreenConfig != null) {
            boolean shouldResurface = welcomeScreenConfig.isEnabled()
                && (EntrancePreferences.getNumberOfAppStarts() % welcomeScreenConfig.getFreq() == 0);

            if (shouldResurface && !EntrancePreferences.usePersonalData()
                && EntrancePreferences.hasAcceptedData()
                && EntrancePreferences.getNumberOfSackBoyClicks() < 5) {
                EntrancePreferences.setHasAcceptedData(false);
            }
        }
    }

    /**
     * Starts at most one refresh at a time, and only when the controller allows a sync. A
     * successful sync requests fresh UPDATES data and ends the refresh.
     */
    public void refreshUpdates() {
        if (mController.canTriggerUpdateCenterSync() && mUpdatesRefreshListener == null) {
            mUpdatesRefreshListener = new EntranceController.UpdateCenterSyncListener() {
                @Override
                public void onSyncSuccessful() {
                    mController.requestDataForFilter(false, PromoFilter.UPDATES);
                    stopUpdatesRefresh(false);
                }
            };
            final EntranceController.UpdateCenterSyncListener refreshListener =
                mUpdatesRefreshListener;
            // A 10-second timeout ends the refresh only if the listener is still the one created
            // here. This keeps a stale timeout from stopping a newer refresh.
            mScene.addDelayedTask(new Scheduler.Task() { // Stop refresh after timeout
                @Override
                public boolean onUpdate(long frameDeltaTime) {
                    if (mUpdatesRefreshListener == refreshListener) {
                        stopUpdatesRefresh(false);
                    }
                    return false;
                }
            }, 10000);
            mController.registerUpdateCenterSyncListener(mUpdatesRefreshListener);
            mController.triggerUpdateCenterSync();

            // Shown directly rather than through the delayed path, and hidden by
            // stopUpdatesRefresh.
            showLoadingIndicator();
            getActionBar().unlockStates();
        }
    }

    public void showUpdatesRefreshOption() {
        mShowRefreshOption = true;
    }

    public void hideUpdatesRefreshOption() {
        mShowRefreshOption = false;
    }

    /**
     * When no refresh is running, only the optional hiding of the refresh option happens, so
     * calling this repeatedly does nothing more.
     */
    public void stopUpdatesRefresh(boolean hideRefreshOption) {
        if (hideRefreshOption) {
            hideUpdatesRefreshOption();
        }
        if (mUpdatesRefreshListener != null) {
            hideLoadingIndicator();
            mController.unregisterUpdateCenterSyncListener(mUpdatesRefreshListener);
            mUpdatesRefreshListener = null;
        }
    }

    private void showLoadingIndicator() {
        getActionBar().showLoadingIndicator();
    }

    /**
     * Besides hiding the indicator, this also unlocks the action bar's states.
     */
    private void hideLoadingIndicator() {
        EntranceActionBar actionBar = getActionBar();
        actionBar.hideLoadingIndicator();
        actionBar.unlockStates();
    }

    /**
     * Restarts current activity
     */
    public void restart() {
        Activity activity = getScene().getActivity();
        Intent i = activity.getIntent();
        activity.finish();
        activity.startActivity(i);
    }

    /**
     * Restart activity from app with filter
     *
     *
     * @param filter The filter to restart with.
     */
    public void restartWithIntent(PromoFilter filter) {
        // Builds a VIEW intent whose URI path is the filter's server filter string, then finishes
        // and relaunches the activity with it.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
            "entrance://app/" + filter.getServerFilter()));
        Activity activity = getScene().getActivity();
        activity.finish();
        activity.startActivity(i);
    }

    /**
     * ViewStack that disables touch while views change.
     */
    public class EntranceViewStack extends ViewStack {

        protected static final String CLIENT_VIEW_STACK = "EntranceViewStack";

        private final Scene mScene;

        public EntranceViewStack(Scene scene, Component viewContainer) {
            super(viewContainer);
            mScene = scene;
        }

        @Override
        public void onPush() {
            mScene.disableTouch(CLIENT_VIEW_STACK);
        }

        @Override
        public void onPop() {
            mScene.disableTouch(CLIENT_VIEW_STACK);
        }

        @Override
        public void onViewChangeFinished() {
            mScene.enableTouch(CLIENT_VIEW_STACK);
        }

        @Override
        public void onExit() {
            mController.getActivity().finish();
        }
    }
}
