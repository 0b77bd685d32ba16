/*
 * Builds and runs the main view's side drawer: a scrolling column with a header, one button per
 * promo filter from the controller, and a settings entry, drawn over a blurred screenshot that
 * shifts and scales as the drawer slides. The constructor creates the parts that persist
 * (background clip, edge line, shadow, background handler) and registers a data listener whose
 * every update calls layout(). onLayout then throws away and rebuilds the scroll list, header,
 * buttons and badges. Filter clicks select one button, call disable with this class and ask the
 * main view to open that filter's page, then call ignore with this class once the drawer has
 * closed. Badge counts are computed on a background worker and applied through the scene's task
 * queue, and an item-count listener is registered only while the drawer is attached to a scene.
 */
package com.velnenor.entrance.mainview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.mock.EntranceMock;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.settings.SettingsActivity;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceScreenshotCreator;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.Badge;
import com.velnenor.entrance.view.Drawer;
import com.velnenor.entrance.view.animatedbars.AnimatedLauncherIcon;
import com.velnenor.entrance.view.buttons.ListButton;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.ColorGradient;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawer is DRAWER_WIDTH wide, and everything is a child of getContent(). The blurred
 * background, the edge line and the shadow are created once, while the list inside the scroll
 * container is recreated on each layout pass.
 */
public class MainViewDrawer extends Drawer {
    /** Name for drawer button containers */
    protected static final String BUTTON_CONTAINER_NAME = "BUTTON_CONTAINER";

    /**
     * Alpha given to the theme ripple RGB in createDrawerListButton.
     */
    protected static final float RIPPLE_ALPHA = 0.4f;
    /**
     * Alpha given to the theme selection RGB in createDrawerListButton, so a selected row is only
     * lightly tinted.
     */
    protected static final float SELECTED_ITEM_ALPHA = 0.2f;

    protected static final float TITLE_TEXT_SIZE_SP = 20f;
    protected static final float TITLE_TEXT_SIZE_SP_SMALL = 14;

    /** Draws overlays for tweaking the drawer background when debugging */
    private static final boolean DEBUG_TWEAKING_OVERLAYS = false;

    /** Keyboard focus group name for widgets in the drawer */
    public static final String KEYBOARD_FOCUS_GROUP_DRAWER = "focus.group.drawer";

    /**
     * Passed to the Drawer constructor as the drawer width.
     */
    public static final float DRAWER_WIDTH = U.xdpi(912.0f, 0.3f);

    /**
     * Height of every list button; the animated header icon is 80% of it.
     */
    protected static final float BUTTON_HEIGHT = U.adp(50);

    /**
     * Subtracted from the measured free width so that titles stop short of the button's right
     * edge.
     */
    protected static final float EXTRA_MARGIN = U.adp(12);
    /**
     * Part of the title offset: titles start at GRID + ICON_SIZE + 2 * GRID from the button's left
     * edge.
     */
    protected static final float ICON_SIZE = U.dpi(72);
    /**
     * Padding for dividers; half of it also pushes the header texts down.
     */
    protected static final int DIVIDER_PADDING = U.xdpi(24);

    /**
     * Source of filters, badge counts and the data handler; it is set once in the constructor.
     */
    private final EntranceController mController;
    /**
     * Recreated on each onLayout, so references to it are only valid until the next layout.
     */
    private LinearLayoutContainer mLinearLayoutDrawer;
    private ScrollContainer mScrollContainer;
    private final Rectangle mDrawerLine;
    private final DrawerBlurredBackgroundHandler mDrawerBlurredBackgroundHandler;
    /**
     * Holds the filter buttons and then the settings button, in display order. It is cleared on
     * relayout, and its first element serves as the first button and the first focusable.
     */
    protected ArrayList<ListButton> mFilterButtons = new ArrayList<ListButton>();
    /**
     * Compared with each filter's toString() during layout to decide which button starts out
     * selected.
     */
    private String mCurrentFilter;
    private final Component mDrawerBackgroundClip;
    private final Image mDrawerBackground;
    private ColorGradient mDrawerShadow;

    /**
     * Registered in onAddedToScene and removed in onRemovedFromScene.
     */
    private EntranceDataHandler.ItemStateListener mBadgeUpdateCountListener;
    /**
     * Stays null until a layout creates the updates button, which is why both listeners check it
     * before use.
     */
    private Badge mUpdateCenterBadge;
    private Component mHeader;
    /**
     * Keyed by filter, so a relayout that recreates a badge replaces the earlier entry for the
     * same filter.
     */
    private Map<PromoFilter, Badge> mFilterBadges;

    public MainViewDrawer(Scene scene, EntranceScreenshotCreator screenshotCreator,
            EntranceController controller) {
        super(scene, DRAWER_WIDTH);
        // This runs before mController is set; it only stores the name, so the initial selection
        // is the ALL filter.
        setCurrentFilter(PromoFilter.ALL.toString());
        mController = controller;
        // Each data update rebuilds the drawer through layout() and then refreshes the updates
        // badge from the controller's unseen-update count.
        mController.addModelListener(new EntranceDataModel.EntranceDataListener() {

            @Override
            public void onDataUpdated(final List<PromoCard> list, PromoFilter currentFilter) {
                layout();
                if (mUpdateCenterBadge != null) {
                    mUpdateCenterBadge.setBadgeValue(mController.getNrOfUnseenUpdates());
                }
            }

            // Ignore
            @Override
            public void onDataRequested() {
            }

            @Override
            public PromoFilter getFilter() {
                return null;
            }
        });

        // Clipping keeps the screenshot image, which is shifted and scaled while the drawer moves,
        // inside the drawer content bounds.
        mDrawerBackgroundClip = new Component(scene);
        mDrawerBackgroundClip.setName("DrawerBackgroundClip");
        getContent().addChild(mDrawerBackgroundClip);
        mDrawerBackgroundClip.setClippingEnabled(true);

        mDrawerBackground = new Image(scene);
        mDrawerBackground.setName("DrawerBackground");
        mDrawerBackgroundClip.addChild(mDrawerBackground);

        mDrawerLine = new Rectangle(scene, Theme.DrawerLineArgb);
        // With the ADD transfer mode the line's color is added to the pixels beneath it, so it
        // brightens the area instead of covering it.
        mDrawerLine.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        getContent().addChild(mDrawerLine);
        // The shadow is a child of the line, so it moves together with the line.
        mDrawerShadow = new ColorGradient(scene).setToLeftGradient();
        mDrawerShadow.setAlpha(0.33f);
        mDrawerLine.addChild(mDrawerShadow);

        // As a drawer listener, the handler receives open, move and close callbacks for the
        // parallax and screenshot refresh.
        mDrawerBlurredBackgroundHandler = new DrawerBlurredBackgroundHandler(screenshotCreator,
                mDrawerBackground);
        addListener(mDrawerBlurredBackgroundHandler);
        mFilterBadges = new HashMap<PromoFilter, Badge>();
    }

    /**
     * Brightness as last computed from the drawer position; it goes from 1 when closed to 0.4 when
     * fully open.
     */
    public float getBackgroundBrightness() {
        return mDrawerBlurredBackgroundHandler.getBackgroundBrightness();
    }

    public void updateBackgroundBrightness(float brightness) {
        mDrawerBlurredBackgroundHandler.updateBackgroundBrightness(brightness);
    }

    /**
     * Takes a new screenshot into the drawer background, as also happens on every open.
     */
    public void updateBackgroundScreenshot() {
        mDrawerBlurredBackgroundHandler.updateScreenshot();
    }

    @Override
    protected void onDrawerOpen() {
        // The scroller is stopped and reset to the top so that each opening starts at the header;
        // the badge counts are then refreshed.
        mScrollContainer.getScrollHelper().abort();
        mScrollContainer.getScrollHelper().moveTo(0);
        updateFilterBadges();
    }

    @Override
    protected void onLayout(float width, float height) {
        super.onLayout(width, height);

        Scene scene = getScene();
        // Measured first, because measuring needs a throwaway button and every title label uses
        // the result.
        final float maxWidth = calculateMaxWidthLabels(scene);

        Component content = getContent();
        // The previous container and its buttons are discarded so that repeated layouts do not
        // stack duplicate lists.
        if (mScrollContainer != null) {
            mScrollContainer.removeFromScene();
            mFilterButtons.clear();
        }
        mScrollContainer = new ScrollContainer(scene);
        content.addChild(mScrollContainer);
        mScrollContainer.setSizeTo(content);
        // The scroll bounds are padded by the navigation bar height.
        mScrollContainer.setScrollBoundsPadding(0, Utils.getNavigationBarHeight());
        mScrollContainer.getScrollHelper().setRubberbandEnabled(false, false);
        mScrollContainer.setPerpendicularDraggingEnabled(false);

        mLinearLayoutDrawer = new LinearLayoutContainer(scene);
        mLinearLayoutDrawer.setAutoLayout(false);
        mScrollContainer.getScrollContent().addChild(mLinearLayoutDrawer);

        // add filters
        mHeader = createHeader(mDrawerWidth, mDrawerWidth * 0.22f);
        mLinearLayoutDrawer.addCell(mHeader);
        mLinearLayoutDrawer.addCell(createDivider());

        ArrayList<DrawerItem> items = createListOfFilterItems();
        // Only filters in this list can get a "new items" badge.
        ArrayList<PromoFilter> filtersWithNew = mController.getFilterListWithNewEnabled();
        int nbrItems = items.size();
        for (int i = 0; i < nbrItems; i++) {
            DrawerItem item = items.get(i);
            ListButton button = createDrawerListButton(scene, item.mListener);
            button.setId(item.mId);
            button.setName(item.mName.toString());
            // A divider goes before the updates button, which separates it from the filters above.
            if (item.mId == R.id.drawer_filter_updates) {
                mLinearLayoutDrawer.addCell(createDivider());
            }
            mLinearLayoutDrawer.addCell(button);
            mFilterButtons.add(button);

            Image icon = new Image(scene, item.mResId);
            button.addChild(icon);

            // The icon's left-centre point is pinned to the button's left-centre point, then moved
            // in by one GRID.
            Layouter.place(icon, 0, 0.5f, button, 0, 0.5f);
            icon.moveX(U.GRID);
            Layouter.snapToPixel(icon);

            Label title = createListLabel(scene, item.mName, maxWidth, Theme.DrawerTextArgb,
                    EntranceEffects.DRAWER_ITEM_TITLE);

            button.addChild(title);
            Layouter.place(title, 0, 0.5f, button, 0, 0.5f);
            // For example, with a GRID of 8 and an ICON_SIZE of 72 the title starts 96 pixels from
            // the left, which matches the offset used in calculateMaxWidthLabels.
            title.moveX(U.GRID + ICON_SIZE + U.GRID * 2);
            Layouter.snapToPixel(title);

            //Update the header width to keep it from trying to fill from x=0
            mHeader.setWidth(mDrawerWidth);
            mHeader.layout();

            // Selection comes from comparing with mCurrentFilter in createListOfFilterItems; at
            // most the matching filter starts selected.
            if (item.mSelectedFilter) {
                button.setSelected(true);
            }

            //Add badge after UPDATES to show number or new items
            if (item.mId == R.id.drawer_filter_updates) {
                // A dark translucent badge; its value is set by the data listener and by
                // mBadgeUpdateCountListener, not here.
                mUpdateCenterBadge = new Badge(getScene(), U.aspi(10f),
                        Color.WHITE, 0xAF2F2F2F);

                button.addChild(mUpdateCenterBadge);
                // The badge's right edge sits at 95% of the button width, vertically centred.
                Layouter.place(mUpdateCenterBadge,
                        1, 0.5f, button, 0.95f, 0.5f);
            }
            //Add badges after NEW to show if there are any new items for these items
            if (filtersWithNew.contains(item.mFilter) && mController.getDataHandler().isShowNewItemBadgeEnabled()) {
                // An orange badge, added only when the filter supports "new" counts and the data
                // handler has new-item badges enabled. Its count is filled in asynchronously by
                // updateFilterBadges.
                Badge badge = new Badge(getScene(), U.aspi(10f),
                        Color.WHITE, 0xFFED6940);
                button.addChild(badge);
                mFilterBadges.put(item.mFilter, badge);
                Layouter.place(badge,
                        1, 0.5f, button, 0.95f, 0.5f);
            }
        }
        // Runs after all badges exist, so the newly created ones get their counts.
        updateFilterBadges();

        // The settings row is added after every filter button, as the last cell.
        addDrawerItem(scene, R.drawable.drawer_settings, maxWidth, new Runnable() {
            @Override
            public void run() {
                startSettings(getScene().getContext());
            }
        });
        // Cells are laid out explicitly because auto layout was turned off; the scroll bounds are
        // then recomputed from the new content.
        mLinearLayoutDrawer.layout();
        Layouter.place(mLinearLayoutDrawer, 0, 0, content, 0, 0);
        mScrollContainer.updateScrollBounds();
        // Scrolling is enabled only when the list is taller than the container.
        mScrollContainer.setScrollingEnabled(mScrollContainer.isScrollingNeeded());

        //Drawer background
        mDrawerBackgroundClip.setSize(content.getWidth(),
                scene.getHeight() + 2f);

        //Line between drawer and information feed
        mDrawerLine.setSize(1, mDrawerBackgroundClip.getHeight());
        // The line's right edge is aligned to the drawer content's right edge, at the border with
        // the feed.
        Layouter.place(mDrawerLine, 1, 0.5f, content, 1, 0.5f);

        //Shadow along the drawer edge
        mDrawerShadow.setSize(U.dpi(12), mDrawerBackgroundClip.getHeight());
        mDrawerShadow.setFlipWhenMirrored(true);
        // The shadow's left edge starts at the content's right edge, so it falls outside the
        // drawer; it flips when the layout is mirrored.
        Layouter.place(mDrawerShadow, 0, 0.5f, content, 1, 0.5f);

        // Everything is placed left-to-right first, and for bidirectional locales the whole layout
        // is then mirrored.
        if (EntranceUtils.isBidi(scene.getContext())) {
            mirrorLayout();
        }

        if (DEBUG_TWEAKING_OVERLAYS) {
            mDrawerBlurredBackgroundHandler.addDebugTweakingOverlays();
        }
    }

    /**
     * Does nothing when new-item badges are disabled or the scene has no worker. For each badge,
     * the count is read on the worker thread and then handed to the scene as a task that sets the
     * badge value, so the data handler query stays off the scene's update path. The filter and
     * badge are copied into final locals for each entry so that each task keeps its own pair.
     */
    public void updateFilterBadges() {
        if (mController.getDataHandler().isShowNewItemBadgeEnabled()) {
            Worker worker = MainView.getWorker(mScene);
            if (worker != null) {
                for (Map.Entry<PromoFilter, Badge> entry : mFilterBadges.entrySet()) {
                    final PromoFilter filter = entry.getKey();
                    final Badge badge = entry.getValue();
                    worker.post(new Worker.Task() {
                        @Override
                        public void onExecute() throws InterruptedException {
                            EntranceDataHandler dataHandler = mController.getDataHandler();
                            final int numberOfNewItems = dataHandler.getNumberOfNewItems(filter);
                            mScene.addTask(new Scheduler.Task() {
                                @Override
                                public boolean onUpdate(long timeStamp) {
                                    badge.setBadgeValue(numberOfNewItems);
                                    return false;
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a row like the filter rows, but its label is always the settings string, whatever
     * icon is passed. It relies on mHeader, so it must run after createHeader in the same layout
     * pass.
     */
    private void addDrawerItem(Scene scene, int iconResId, float maxWidth, final Runnable command) {
        ListButton button = createDrawerListButton(scene, new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float fingerX, float fingerY) {
                // Only ListButtons are expected here; any other button type is rejected with a
                // RuntimeException.
                if (!(button instanceof ListButton)) {
                    throw new RuntimeException("Illegal button");
                }
                // The command is deferred until the drawer has closed, and ignore is called after
                // it runs.
                disable(MainViewDrawer.class);
                runOnDrawerClosed(new Runnable() {
                    @Override
                    public void run() {
                        command.run();
                        ignore(MainViewDrawer.class);
                    }
                });
            }
        });
        mLinearLayoutDrawer.addCell(button);
        mFilterButtons.add(button);

        Image icon = new Image(scene, iconResId);
        button.addChild(icon);

        Layouter.place(icon, 0, 0.5f, button, 0, 0.5f);
        icon.moveX(U.GRID);
        Layouter.snapToPixel(icon);

        Label title = createListLabel(scene,
                getScene().getContext().getText(R.string.menu_item_settings), maxWidth,
                Theme.DrawerTextArgb,
                EntranceEffects.DRAWER_ITEM_TITLE);

        button.addChild(title);
        Layouter.place(title, 0, 0.5f, button, 0, 0.5f);
        title.moveX(U.GRID + ICON_SIZE + U.GRID * 2);
        Layouter.snapToPixel(title);

        //Update the header width to keep it from trying to fill from x=0
        mHeader.setWidth(mDrawerWidth);
        mHeader.layout();
    }

    /**
     * Starts the settings activity through an explicit component. FLAG_ACTIVITY_NEW_TASK lets this
     * work from a context that is not an Activity.
     */
    public static void startSettings(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ComponentName compName = new ComponentName(context, SettingsActivity.class);
        intent.setComponent(compName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * A 1-pixel-tall line across the full drawer width, with DIVIDER_PADDING padding so the linear
     * layout leaves space around it.
     */
    private Component createDivider() {
        Rectangle divider = new Rectangle(getScene(), mDrawerWidth, 1, Theme.DividerArgb);
        divider.setPadding(0, DIVIDER_PADDING, 0, DIVIDER_PADDING);
        return divider;
    }

    /**
     * The container is the status bar height taller than the button, and the button is
     * bottom-aligned, so the header content sits below the status bar. From left to right, the
     * button holds the title with the subtitle under it, the animated icon, a vertical divider and
     * the logo, each placed relative to the one before.
     */
    private Component createHeader(float width, float height) {
        Scene scene = getScene();
        Component container = new Component(scene);
        container.setSize(width, Utils.getStatusBarHeight() + height);

        final AccessibleButton button = new AccessibleButton(scene);
        button.setSize(width, height);
        container.addChild(button);
        Layouter.place(button, 0, 1, container, 0, 1);

        Component texts = new Component(scene);
        button.addChild(texts);

        Label title = new Label(scene, R.string.app_name, EntranceEffects.DRAWER_ITEM_TITLE2);
        title.setTextColor(Theme.DrawerTextArgb);
        texts.addChild(title);

        Label subtitle = new Label(scene, R.string.app_description_en_only,
                EntranceEffects.CAPTION_LIGHT);
        subtitle.setTextTypefaceStyle(Typeface.ITALIC);
        subtitle.setTextColor(Theme.DrawerTextArgb);
        texts.addChild(subtitle);

        Layouter.place(subtitle, 0, 0, title, 0, 1);
        // Sizes the texts component to enclose both labels, so that it can be centred as one
        // block.
        Layouter.envelopChildren(texts);

        Layouter.place(texts, 0, 0.5f, button, 0, 0.5f);
        float spacing = U.xdpi(6);
        // Moves the text block in from the left by GRID plus spacing and down by half the divider
        // padding.
        texts.move(U.GRID + spacing, DIVIDER_PADDING * 0.5f);
        Layouter.snapDescendantsToPixel(texts);

        //Animated launcher icon
        final AnimatedLauncherIcon icon = new AnimatedLauncherIcon(scene, BUTTON_HEIGHT * 0.8f, false);
        button.addChild(icon);
        Layouter.place(icon, 0, 0.5f, texts, 1, 0.5f);
        icon.moveX(U.GRID);
        Layouter.snapToPixel(icon);

        button.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float fingerX, float fingerY) {
                // A click animates the icon's bars and reports the tap position.
                icon.animateBars(0);
                ExploreCompetition.registerDrawerLogoClicked(getScene(),
                        button.getSourceEvent().getX(), button.getSourceEvent().getY());
            }
        });

        // The vertical divider matches the icon's height and sits one GRID to its right.
        Rectangle divider = new Rectangle(getScene(), 1, icon.getHeight(), Theme.DividerArgb);
        button.addChild(divider);
        Layouter.place(divider, 0, 0.5f, icon, 1, 0.5f);
        divider.moveX(U.GRID);

        //Xperia logo
        Image logo = new Image(scene, R.drawable.xperia_logo);
        button.addChild(logo);
        // The logo gets the width left after the title, the icon, the spacing and five GRIDs. For
        // example, with a width of 400, a title of 150, an icon of 40, a spacing of 6 and a GRID
        // of 8, that is 164.
        float logoWidth = width - (title.getWidth() + icon.getWidth() + spacing + U.GRID * 5);
        float logoSpacing = U.GRID;
        // On tablets the logo is fixed at twice the icon width, and half of the leftover width
        // becomes extra spacing. With the numbers above, the width is 80 and the spacing is (164 -
        // 80) / 2 + 8 = 50.
        if (EntranceUtils.isTablet(scene.getContext())) {
            logoSpacing = (logoWidth - icon.getWidth() * 2f) * 0.5f + U.GRID;
            logoWidth = icon.getWidth() * 2f;
        }
        logo.setSizeToFitWidth(logoWidth);
        Layouter.place(logo, 0, 0.5f, divider, 1, 0.5f);
        logo.moveX(logoSpacing);
        Layouter.snapToPixel(logo);

        // Under the light theme the logo's colors are inverted so it stays visible on a light
        // background.
        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            logo.getPaint().setColorFilter(new ColorMatrixColorFilter(Utils.ColorUtils.INVERT_COLOR_MATRIX));
        }

        return container;
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        // Only the item count is used: it becomes the updates badge value, and state changes are
        // ignored.
        mBadgeUpdateCountListener = new EntranceDataHandler.ItemStateListener() {

            @Override
            public void onStateChanged(final PromoItem.InstallState state, final long currentSize,
                    final long totalSize) {
            }

            @Override
            public void onItemsChanged(final int nbrUninstalledItems) {
                if (mUpdateCenterBadge != null) {
                    mUpdateCenterBadge.setBadgeValue(nbrUninstalledItems);
                }
            }
        };
        //Register Listener for badge on UPDATES button
        EntranceDataHandler.addNbrItemsChangeListener(getScene().getContext(),
                mBadgeUpdateCountListener);
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        //Unregister Listener for badge on UPDATES button
        EntranceDataHandler.removeNbrItemsChangeListener(getScene().getContext(),
                mBadgeUpdateCountListener);
    }

    /**
     * Throws IndexOutOfBoundsException before the first layout, because the list is empty until
     * then.
     */
    public Button getFirstButton() {

        return mFilterButtons.get(0);
    }

    protected Component getFirstFocusable() {

        return mFilterButtons.get(0);
    }

    /**
     * Places an empty label inside a throwaway button exactly where real titles go, then measures
     * from the label to the button's right side and subtracts EXTRA_MARGIN. For example, a
     * 400-pixel button with titles at 96 gives 304 - 12 = 292.
     */
    private float calculateMaxWidthLabels(Scene scene) {
        ListButton button = createDrawerListButton(scene, null);
        Label mock = new Label(scene);
        button.addChild(mock);
        Layouter.place(mock, 0, 0.5f, button, 0, 0.5f);
        mock.move(U.GRID + ICON_SIZE + U.GRID * 2, 0);
        return Layouter.measureBetweenX(mock, 0, 2,
                button, 1, 2) - EXTRA_MARGIN;
    }

    /**
     * Only stores the name and copies it to EntranceMock; button selection follows it at the next
     * layout.
     */
    public void setCurrentFilter(String filterName) {
        mCurrentFilter = filterName;
        EntranceMock.setCurrentFilter(filterName);
    }

    /**
     * Creates one item per controller filter, in the controller's order. An item is marked
     * selected when the filter's toString() equals mCurrentFilter.
     */
    private ArrayList<DrawerItem> createListOfFilterItems() {
        ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();

        ArrayList<PromoFilter> filters = mController.getFilterList();

        for (PromoFilter filter : filters) {
            DrawerItem item = new DrawerItem(filter, mCurrentFilter.equals(filter.toString()));
            items.add(item);
        }

        return items;
    }

    /**
     * Also clears the settings button, since that button is in the same list.
     */
    private void clearButtonSelections() {
        for (ListButton button : mFilterButtons) {
            button.setSelected(false);
        }
    }

    /**
     * Colors are derived from the theme each time, so every new button picks up the current theme.
     * The listener may be null, as it is for the throwaway button used in measuring.
     */
    protected ListButton createDrawerListButton(Scene scene, ButtonListener.Adapter listener) {
        final int selectedColor = Utils.ColorUtils.setAlpha(Theme.DrawerSelectedRgb,
                SELECTED_ITEM_ALPHA);

        final int rippleColor = Utils.ColorUtils.setAlpha(Theme.DrawerRippleRgb, RIPPLE_ALPHA);

        ListButton button = new ListButton(scene, selectedColor, rippleColor, listener);
        button.layout(mDrawerWidth, BUTTON_HEIGHT);
        return button;
    }

    /**
     * The label is limited to one line within maxWidth, which keeps long filter names inside the
     * row.
     */
    protected static Label createListLabel(Scene scene, CharSequence text,
            float maxWidth, int textColorArgb, TextAppearance textAppearance) {
        Label label = new Label(scene, text, false, textAppearance);
        label.setTextColor(textColorArgb);
        label.setTextMaxWidth(maxWidth);
        label.setTextMaxLines(1);
        label.setAutoRefreshLayout(true);
        return label;
    }

    /**
     * Copies the filter's id, name and icon at layout time; the name is resolved from the scene's
     * context.
     */
    private class DrawerItem {
        protected final CharSequence mName;
        protected final int mId;
        protected final int mResId;
        protected final ButtonListener.Adapter mListener;
        protected final boolean mSelectedFilter;
        /** Reference to the filter the button represents*/
        protected final PromoFilter mFilter;

        public DrawerItem(PromoFilter filter, boolean selectedFilter) {
            mFilter = filter;
            mId = filter.getId();
            mName = filter.getName(getScene().getContext());
            mResId = filter.getIconId();
            mSelectedFilter = selectedFilter;
            mListener = new FilterButtonListener(filter);
        }
    }

    private class FilterButtonListener extends ButtonListener.Adapter {

        private final PromoFilter mFilter;

        private FilterButtonListener(PromoFilter filter) {
            mFilter = filter;
        }

        @Override
        public void onClick(Button button, float fingerX, float fingerY) {
            if (!(button instanceof ListButton)) {
                throw new RuntimeException("Illegal button");
            }
            ListButton filterButton = (ListButton) button;
            if (filterButton.isSelected()) {
                return;
            }
            ExploreCompetition.registerDrawerItemOpened(button,
                    button.getSourceEvent().getX(), button.getSourceEvent().getY());
            clearButtonSelections();
            filterButton.setSelected(true);
            disable(MainViewDrawer.class);
            MainView.getMainView(getScene()).openFilterPage(mFilter);

            GaTrackingUtil.logDrawerFilterChosen(mFilter);

            runOnDrawerClosed(new Runnable() {
                @Override
                public void run() {
                    ignore(MainViewDrawer.class);
                }
            });
        }
    }

    /** Handler to set the global background to a blurred screenshot of the drawer background. */
    protected static class DrawerBlurredBackgroundHandler implements Drawer.Listener {

        /** The minimum brightness of the background (0..1) */
        private static final float DRAWER_BACKGROUND_BRIGHTNESS = 0.4f;

        /** Relative offset of the blurred screenshot to make parallax effect */
        private static final float DRAWER_TRANSITION_OFFSET = 0.08f;

        /** Scaling of the blurred screenshot to make zoom effect */
        private static final float DRAWER_TRANSITION_SCALING = 0.9f;

        /**
         * Supplies both the bitmap shown in the drawer and the component that is moved with the
         * same offset and scale.
         */
        private final EntranceScreenshotCreator mScreenshotCreator;
        private final Image mDrawerBackground;
        /**
         * Recomputed on every drawer move: it is 1 when closed and falls linearly to
         * DRAWER_BACKGROUND_BRIGHTNESS when fully open.
         */
        private float mBackgroundBrightness;
        private LightingModifier mBackgroundLighting;


        public DrawerBlurredBackgroundHandler(EntranceScreenshotCreator screenshotCreator,
                Image drawerBackground) {
            mScreenshotCreator = screenshotCreator;
            mDrawerBackground = drawerBackground;
            mBackgroundLighting =
                    new LightingModifier()
                        .setMultiplyAdd(Theme.DrawerTranslucencyMinRgb, Theme.DrawerColorRgb,
                        Theme.DrawerTranslucencyMaxRgb, Theme.DrawerColorRgb);

            // The lighting modifier is attached to the drawer image, so it tints the screenshot
            // rather than the feed behind it.
            drawerBackground.addModifier(mBackgroundLighting);

            mBackgroundLighting.apply(Utils.invmult(0.5f, 0.5f));

            updateBackgroundBrightness(1);
        }

        public float getBackgroundBrightness() {
            return mBackgroundBrightness;
        }

        public void updateBackgroundBrightness(float brightness) {
        }

        @Override
        public void onDrawerOpen(Drawer drawer) {
            // A new screenshot is taken on every opening, so the blurred image shows the current
            // feed.
            updateScreenshot();
            EntrancePreferences.registerDrawerOpened();
            Scene scene = drawer.getScene();
            ExploreCompetition.registerDrawerOpened(scene);
        }

        @Override
        public void onDrawerMoved(Drawer drawer, float drawerPosition) {
            final float drawerWidth = drawer.getDrawerWidth();
            // p is the open fraction of the drawer. For example, a position of 200 in a 400-pixel
            // drawer gives p = 0.5, an offset of 0.5 * 400 * 0.08 = 16 (or -16 when mirrored) and
            // a brightness of 1 - 0.6 * 0.5 = 0.7.
            float p = drawerPosition / drawerWidth;

            float offset = p * drawerWidth * DRAWER_TRANSITION_OFFSET;
            if (drawer.isLayoutMirrored()) {
                offset = -offset;
            }

            // Scaling goes from 1 when closed down to DRAWER_TRANSITION_SCALING when open, with
            // the decelerate curve shaping the transition.
            final float scaling = 1 - (1 - DRAWER_TRANSITION_SCALING)
                    * Utils.decelerate(p, 0.25f);
            final Component backgroundContent = mScreenshotCreator.getComponent();

            backgroundContent.setX(offset);
            backgroundContent.setScaling(scaling);

            // The drawer image subtracts the drawer position from the shared offset.
            mDrawerBackground.setX(offset - drawer.getDrawerPosition());
            mDrawerBackground.setScaling(scaling);

            mBackgroundBrightness = 1 - (1 - DRAWER_BACKGROUND_BRIGHTNESS) * p;
        }

        @Override
        public void onDrawerClosed(Drawer drawer) {
        }

        /**
         * The image is resized to the screenshot's own dimensions each time the bitmap is
         * replaced.
         */
        public void updateScreenshot() {
            Bitmap screenshot = mScreenshotCreator.createScreenshot();
            mDrawerBackground.setBitmap(screenshot);
            mDrawerBackground.setSize(mScreenshotCreator.getScreenshotWidth(),
                    mScreenshotCreator.getScreenshotHeight());
        }

        /**
         * Add graphics-components to visually represent all debugging-parameters there if
         * debugging-parameters exists
         */
        private void addDebugTweakingOverlays() {
        }

        /** Translucency tweak. */
        int mDebugTweakingTranslucency;
        /** Brightness tweak. */
        int mDebugTweakingBrightness;
    }
}
