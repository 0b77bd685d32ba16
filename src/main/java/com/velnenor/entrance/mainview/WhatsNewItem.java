package com.velnenor.entrance.mainview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.install.InstallElement;
import com.velnenor.entrance.landingpage.cards.MediaGridItem;
import com.velnenor.entrance.landingpage.cards.NewBadgeItem;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.storage.LocalSeenItemCache;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.TempBitmap;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.view.ActivityLaunchButtonListener;
import com.velnenor.entrance.view.ImpressionDetector;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.entrance.view.Shadow;
import com.velnenor.entrance.view.buttons.InstallButton;
import com.velnenor.entrance.view.updates.UpdatesButton;
import com.velnenor.entrance.view.updates.UpdatesButtonSmall;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.StateButton;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.Locale;

/**
 * Represents a WhatsNew item.
 * This item visually displays the different types of items in the
 * WhatsNew ribbon, to the user.
 *
 * @see PromoItem
 */
public class WhatsNewItem extends MediaGridItem implements NewBadgeItem {
    protected final EntranceController mController;
    protected boolean mIsBidi;
    protected Button mButton;
    protected RippleButton mRippleEffect;
    protected StateButton.Listener mRippleListener;
    protected Shadow mShadow;
    protected final IconImage mIcon;
    protected Component mContent;
    protected Component mMainContent;
    protected Component mInfoContent;
    protected Component mInstallButton;
    protected Label mTitle;
    protected Label mSubtitle;
    protected PreloaderPicnicImage mMiniLogo;
    protected int mMiniLogoSize;
    protected Rectangle mNewBadge;
    protected PromoItem mItemData;
    protected ImpressionDetector mImpressionDetector;

    private PromoCard mPromoCard;
    protected final EntranceImageHandler mImageHandler;

    protected EntranceDataHandler.ItemStateListener mListener;
    protected float mAvailableTextWidth;

    private static final LayoutOptions sLayoutOptions = new LayoutOptions();
    private static final int BADGE_MARGIN_HORIZONTAL = U.xdpi(16, 0.2f);
    private static final int BADGE_MARGIN_VERTICAL = U.xdpi(8, 0.2f);

    /**
     * Without a promo card, only the seen cache and the data handler setting control the new
     * badge.
     */
    public WhatsNewItem(Scene scene, PromoItem promoItem, EntranceImageHandler imageHandler, EntranceController controller) {
        this(scene, promoItem, null, imageHandler, controller);
    }

    public WhatsNewItem(Scene scene, PromoItem promoItem, PromoCard promoCard, EntranceImageHandler imageHandler, EntranceController controller) {
        super(scene);

        mController = controller;
        mPromoCard = promoCard;

        mImageHandler = imageHandler;
        mIsBidi = EntranceUtils.isBidi(scene.getContext());
        setCullingEnabled(true);

        // add shadow
        mShadow = new Shadow(getScene(), this);
        addChild(mShadow);

        // add base button
        mButton = new AccessibleButton(scene);
        addChild(mButton);
        mButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onPress(Button button, float x, float y) {
                mRippleEffect.press(x, y);
            }

            @Override
            public void onLongPress(Button button, float x, float y) {
            }

            @Override
            public void onRelease(Button button, float x, float y) {
                mRippleEffect.release(x, y);
            }

            @Override
            public void onClick(Button button, float x, float y) {
                mRippleEffect.click(x, y);
                // Clicks before item data is set only play the ripple.
                if (mItemData != null) {
                    Intent intent = mItemData.getExternalDetailIntent();
                    // An external detail intent launches an activity; otherwise the in-app detail
                    // view opens.
                    if (intent != null) {
                        ActivityLaunchButtonListener startActivity = new ActivityLaunchButtonListener(mScene) {
                            @Override
                            protected boolean onLaunchActivity() {
                                return ItemLauncher.triggerDetailIntent(mScene, mItemData);
                            }
                        };

                        startActivity.onClick(button, x, y);

                        ExploreCompetition.registerOpenedDetailView(WhatsNewItem.this,
                                button.getSourceEvent().getX(), button.getSourceEvent().getY());
                    } else {
                        MainView mainView = MainView.getMainView(getScene());

                        // An item wider than 80% of the scene counts as big, e.g. over 864 px on a
                        // 1080 px scene.
                        if (mButton.getWidth() > 0.8f * getScene().getWidth()) {
                            UsageLogging.sClickedOnBigItem = true;
                        } else {
                            UsageLogging.sClickedOnBigItem = false;
                        }
                        mainView.openDetailView(WhatsNewItem.this, mPromoCard);
                        ExploreCompetition.registerOpenedDetailView(WhatsNewItem.this,
                                button.getSourceEvent().getX(), button.getSourceEvent().getY());
                    }
                }
            }
        });

        // add root content
        mContent = new Component(scene);
        addChild(mContent);

        // add invisible component that properly will scale the size of our item.
        // we want to use an aspect ratio for the main content so the following
        // components has to be assigned as children to it.
        mMainContent = new Component(scene);
        mContent.addChild(mMainContent);
        mMainContent.setName("WhatsNewItem.MainContent");
        // The placeholder background stays until setupIcon hides it.
        showMainContentBackground();

        // add the base info content component
        mInfoContent = new Component(scene);
        mContent.addChild(mInfoContent);
        mInfoContent.setName("WhatsNewItem.InfoContent");
        mInfoContent.setBackgroundColor(createItemInfoDefaultColor());

        // add ripple effect for mainContent
        mRippleEffect = new RippleButton(getScene());
        mRippleEffect.setConsumeClicks(false);
        mRippleEffect.setTouchEnabled(false);
        // The ripple takes no touches and consumes no clicks; the base button listener drives it.
        addChild(mRippleEffect);

        // add item icon with default bg color
        mIcon = new IconImage(getScene(), mImageHandler);
        mIcon.setDefaultColor(createItemImageDefaultColor());
        mMainContent.addChild(mIcon);

        // add elements
        mTitle = new Label(getScene(), TextAppearance.BODY1);
        mTitle.setTextColor(Theme.LightPrimaryColorArgb);
        mInfoContent.addChild(mTitle);

        mSubtitle = new Label(getScene(), TextAppearance.CAPTION);
        mSubtitle.setTextColor(Theme.LightSecondaryColorArgb);
        mInfoContent.addChild(mSubtitle);


        // Without a promo item, setItemData must be called later, exactly once.
        if (promoItem != null) {
            setItemData(promoItem);
        }
    }

    /**
     * Create the ImpressionDetector for this component and set the components content as its container.
     */
    public void setDetectImpressions() {
        // Calling this again is harmless; only one detector is ever added, under mContent.
        if (mImpressionDetector == null) {
            mImpressionDetector = new ImpressionDetector(getScene());
            mContent.addChild(mImpressionDetector);
        }
    }

    /**
     * Test whether this component has been viewed by the user or not.
     *
     * @return  True if this component has been viewed for some period of time, after being added to the scene.
     */
    public boolean hasMadeImpression() {
        return mImpressionDetector != null && mImpressionDetector.hasMadeImpresssion();
    }

    /**
     * Add a listener that will detect if this component has been viewed by the user or not.
     *
     * @param impressionListener the listener to add
     */
    public void addImpressionListener(ImpressionDetector.ImpressionListener impressionListener) {
        setDetectImpressions();
        mImpressionDetector.addImpressionListener(impressionListener);
    }

    /**
     * Remove a listener that will detect if this component has been viewed by the user or not.
     *
     * @param impressionListener the listener to remove
     */
    public void removeImpressionListener(ImpressionDetector.ImpressionListener impressionListener) {
        if (mImpressionDetector != null) {
            mImpressionDetector.removeImpressionListener(impressionListener);
        }
    }

    @Override
    public void updateNewBadge() {
        LocalSeenItemCache localSeenItemCache = DataSources.localSeenItemCache(getScene().getContext());
        // The badge goes away once the item is in the seen cache.
        if (mNewBadge != null && mItemData != null && localSeenItemCache.inCache(mItemData.getRawItem())) {
            mNewBadge.removeFromScene();
            mNewBadge = null;
        }
    }

    @Override
    public void resetNewItemWithImpression() {
        LocalSeenItemCache localSeenItemCache = DataSources.localSeenItemCache(getScene().getContext());
        // An item is marked as seen only after an impression, and only once.
        if (hasMadeImpression() && mItemData != null && !localSeenItemCache.inCache(mItemData.getRawItem())) {
            localSeenItemCache.add(mItemData.getRawItem());
        }
    }

    /**
     * Item data can be set only once and never to null; both cases throw. mItemData is assigned
     * before the setup calls because createInstallButton and the badge check read the field.
     */
    public void setItemData(PromoItem itemData) {
        if (mItemData != null) {
            throw new IllegalArgumentException("Item data already set");
        }
        if (itemData == null) {
            throw new IllegalArgumentException("Cannot set null item data");
        }

        LocalSeenItemCache localSeenItemCache = DataSources.localSeenItemCache(getScene().getContext());

        mItemData = itemData;
        // The name is set before setupIcon, which builds the icon name from getName().
        setName(itemData.getTitle());
        setId(R.id.media_grid_item);

        setupIcon(itemData);
        setupTitle(itemData);
        setupSubtitle(itemData);

        // The new badge shows only for unseen, non update-center items whose card allows it (or
        // that have no card) while the data handler enables badges.
        if (mItemData != null && !localSeenItemCache.inCache(itemData.getRawItem())
                && !mItemData.isUpdateCenterItem()
                && (mPromoCard == null || mPromoCard.getProperty("show-new-items", false))
                && mController.getDataHandler().isShowNewItemBadgeEnabled()) {
            setupNewBadge();

            // enable impression detection so that the item can be marked as seen once viewed
            addImpressionListener(new ImpressionDetector.ImpressionListener() {
                // The listener does nothing; adding it forces the impression detector into being
                // so resetNewItemWithImpression can later mark the item as seen.
                @Override
                public void onImpression(ImpressionDetector impressionDetector) {
                }
            });
        }
        // This must run after setupSubtitle, since the mini logo size is taken from the subtitle
        // height.
        createMiniLogo(itemData);
        createInstallButton(itemData);

        // If the item is already in the scene, onAddedToScene has run, so the state listener is
        // registered here instead. Otherwise onAddedToScene registers it.
        if (itemData.isUpdateCenterItem() || itemData.isInstallItem()) {
            createListenerForUpdateCenterStates();
            if (isAddedToScene()) {
                EntranceDataHandler.addItemStateListener(getScene().getContext(),
                        itemData, mListener);
            }
        }

        new ComponentResourceGroup(this, 1);
    }

    protected void setupNewBadge() {
        Rectangle textBackground = new Rectangle(mScene);

        text : {
            textBackground.setColor(0xFFED6940);
            String text = mScene.getContext().getResources().getString(R.string.new_list);
            Label textComponent = new Label(mScene, text.toUpperCase(Locale.getDefault()));
            textComponent.setTextSize(U.aspi(10f));
            textBackground.addChild(textComponent);

            // The badge is the label plus margins on both sides. With margins of 16 and 8 px, a 40
            // x 14 label gives a 72 x 30 badge.
            float width = textComponent.getWidth() + 2 * BADGE_MARGIN_HORIZONTAL;
            float height = textComponent.getHeight() + 2 * BADGE_MARGIN_VERTICAL;
            textBackground.setSize(width, height);
        }


        addChild(textBackground);
        mNewBadge = textBackground;
    }

    protected void setupIcon(PromoItem itemData) {
        mIcon.setName("Icon-" + getName());
        mIcon.setUrl(itemData.getImageUrl(ImageSize.MEDIUM));
        mIcon.setDesiredBitmapSize(ImageSize.MEDIUM, ImageSize.MEDIUM);
        mIcon.reload();

        hideMainContentBackground();
    }

    protected void setupTitle(PromoItem itemData) {
        mTitle.setText(itemData.getTitle());
    }

    protected void setupSubtitle(PromoItem itemData) {
        mSubtitle.setText(itemData.getSubtitle());
    }

    protected void createMiniLogo(PromoItem itemData) {
        String logoUrl = itemData.getPublisherLogoUrlSimple();
        if (Utils.isTextNotEmpty(logoUrl)) {
            // The logo is 1.1 x the subtitle height, e.g. a 20 px subtitle gives a 22 px logo.
            mMiniLogoSize = Math.round(mSubtitle.getHeight() * 1.1F);
            mMiniLogo = new PreloaderPicnicImage(getScene(), logoUrl, mMiniLogoSize, mMiniLogoSize, mImageHandler, 0);
            mMiniLogo.setEstimatedLoadedSizeBytes(0);
            mMiniLogo.setReportEstimatedSize(true);
            mMiniLogo.setUseMemCache(true);
            mMiniLogo.addListener(new PreloaderPicnicImage.Listener.Adapter() {
                @Override
                public void onBitmapSet(Bitmap bitmap, EntranceImage entranceImage) {
                    // The logo width depends on the loaded bitmap, so the item is laid out again
                    // once it arrives.
                    layout();
                }
            });
            mInfoContent.addChild(mMiniLogo);
        }
    }

    /**
     * Returns whether this item is marked as installable.
     *
     * @param item  the item to check
     * @return  True if the item is ready for install and should show the "install state", false otherwise.
     */
    protected boolean isItemInstallable(PromoItem item) {
        boolean enabled = false;
        if (item.isInstallItem()) {
            Context context = getScene().getContext();
            if (EntranceUtils.isInstallEnabled(context)
                    && EntranceUtils.isInstallAvailable(item.getPackageName(), context)) {
                enabled = true;
            }
        }
        return enabled;
    }

    protected InstallElement getInstallElement(PromoItem item) {
        return item == null ? null :
                mController.getDataHandler().getInstallElement(item.getRawItem().getId());
    }

    protected UpdateCenterListProvider.GenericUpdate getGenericUpdate(String packageName) {
        return packageName == null ? null : mController.getDataHandler().getGenericUpdate(packageName);
    }

    protected void createInstallButton(PromoItem itemData) {
        // This reads mItemData, which setItemData has already assigned to the same item as
        // itemData.
        if (isItemInstallable(mItemData)) {
            final UpdatesButton ub = new UpdatesButtonSmall(getScene(), itemData, mImageHandler);

            InstallElement element = getInstallElement(itemData);
            if (element != null) {
                String packageName = element.getPackageName();
                if (packageName != null) {
                    final UpdateCenterListProvider.GenericUpdate up = getGenericUpdate(packageName);
                    // The install state is applied in a posted task rather than during
                    // construction.
                    getScene().postTask(new Runnable() {
                        @Override
                        public void run() {
                            ub.setState(PromoItem.InstallState.toInstallState(up.getState(), true),
                                    up.getSumCurSize(), up.getSumTotSize());
                        }
                    });
                }
            }
            mInstallButton = ub;
            mInfoContent.addChild(ub);
        } else if (itemData.isAppOrGameItem() || itemData.isHtml5Game()) {
            // Free items say get, others buy; HTML5 games always say play now.
            int textRes = mItemData.isFree() ? R.string.get_apps : R.string.buy_movie;
            if (mItemData.isHtml5Game()) {
                textRes = R.string.drawer_filter_play_now;
            }
            boolean preventLeave = mController.getDataHandler().preventLeavingApp();
            mInstallButton = new InstallButton(getScene(), textRes, itemData, preventLeave);
            mInfoContent.addChild(mInstallButton);
        }
    }

    protected void showMainContentBackground() {
        // this could be implemented more generic with a loading spinner in the background
        int color = createItemImageDefaultColor();
        mMainContent.setBackgroundColor(color);
    }

    protected void hideMainContentBackground() {
        // 0 is a fully transparent color.
        mMainContent.setBackgroundColor(0);
    }

    /**
     * Get the content container component that hold the items icon and results in the visual blocks height.
     *
     * @return Component
     */
    public Component getContentContainer() {
        return mMainContent;
    }

    /**
     * Get the item icon.
     *
     * @return Component
     */
    public Component getIcon() {
        return mIcon;
    }

    /**
     * Get the data the item present visually.
     *
     * @return PromoItem data
     */
    @Override
    public PromoItem getItemData() {
        return mItemData;
    }

    @Override
    protected void onLayout(float width, float height) {
        // safety net: ensure we are matching the component width
        setWidth(width);
        // set the main content to always keep the dynamic aspect ratio
        int contentWidth = Math.round(width);
        // Main content is sized from the width alone, and info content gets what is left of the
        // height. For example, a 300 x 500 request leaves 200 for the info block. A height at or
        // below the width leaves zero or less, so the info block falls back to its measured
        // height.
        mMainContent.setSize(contentWidth);
        mIcon.setSize(width);
        // layout the info content

        layoutInfoContent(width, height - contentWidth, sLayoutOptions);
        // base info position on the main content
        Layouter.place(mInfoContent, 0.5F, 0.0F, mMainContent, 0.5F, 1.0F);

        // and make sure everything in here is included
        Layouter.envelopChildren(mContent, false);

        // size ourselves to the calculated content
        setSizeTo(mContent);

        // The badge is placed after main content has its final position.
        layoutNewBadge();

        // layout mButton and others to fit this item
        mButton.setSizeTo(this);
        Layouter.place(mButton, 0.5F, 0.5F, this, 0.5F, 0.5F);

        mRippleEffect.setSizeTo(mButton);
        Layouter.place(mRippleEffect, 0.5F, 0.5F, mButton, 0.5F, 0.5F);

        // Mirroring runs after all placement so the finished layout is flipped for right-to-left
        // locales.
        if (mIsBidi) {
            mInfoContent.mirrorLayout();
        }

        // The shadow is laid out last so it follows the final size.
        mShadow.layout();
    }

    /**
     * A positive height overrides the measured info height, but the result is never below
     * op.mMinHeight and is rounded to whole pixels.
     */
    protected void layoutInfoContent(float width, float height, LayoutOptions op) {
        // set info content width and margins
        mInfoContent.setPivotPoint(0.5f, 0);
        mInfoContent.setWidth(width);
        mInfoContent.setInnerMargin(op.mMarginLeft, op.mMarginTop, op.mMarginRight, op.mMarginBottom);

        mTitle.setPivotPoint(0, 0);
        mSubtitle.setPivotPoint(0, 0);

        Layouter.place(mTitle, 0, 0, mInfoContent, 0, 0, 2);
        Layouter.place(mSubtitle, 0, 0, mTitle, 0, 1.0f);
        Label.alignText(mSubtitle, mTitle);
        mSubtitle.moveY(U.dpi(4));

        Layouter.snapToPixel(mTitle);
        Layouter.snapToPixel(mSubtitle);
        float maxTextWidth = mInfoContent.getWidth(2);
        float infoHeight = Layouter.measureBetweenY(mTitle, 0.0f, mSubtitle, 1.0f);
        infoHeight += mInfoContent.getInnerMargin().top + mInfoContent.getInnerMargin().bottom;

        boolean relayoutActionButton = false;
        if (mInstallButton != null) {
            // Wide items (over U.xdpi(756, 0), or over 70% of the scene width, e.g. above 756 on a
            // 1080 scene) keep the button at the right beside the text. The text width shrinks by
            // the button width plus the right margin.
            if (width > U.xdpi(756, 0) || width > getScene().getWidth() * 0.7f) {
                Layouter.placeX(mInstallButton, 1.0f, mInfoContent, 1.0f, 2);
                relayoutActionButton = true;
                maxTextWidth -= mInstallButton.getWidth() + op.mMarginRight;
            } else {
                if (mInstallButton.getWidth() > maxTextWidth) {
                    mInstallButton.setSize(maxTextWidth, mInstallButton.getHeight());
                }
                Layouter.placeX(mInstallButton, 1.0f, mInfoContent, 1.0f, 2);
                Layouter.placeY(mInstallButton, 0.0f, mSubtitle, 1.0f);
                final float offset = U.GRID * 0.66f;
                mInstallButton.moveY(offset);
                infoHeight += mInstallButton.getHeight() + offset;
            }
        }



        // set info content height to match requested height, if any
        infoHeight = height > 0 ? height : infoHeight;
        // but the minimum height has to be respected
        mInfoContent.setHeight(Math.round(Math.max(infoHeight, op.mMinHeight)));

        // adjust text widths according to possible layout
        mTitle.setTextMaxWidth(maxTextWidth);
        // The subtitle gives up the logo width plus a gap of 0.3 x logo size. With a 22 px logo
        // that is 22 + 6.6 = 28.6 px.
        if (mMiniLogo != null) {
            float offset = mMiniLogoSize * 0.3f;
            mMiniLogo.setSizeToFitHeight(mMiniLogoSize);
            mSubtitle.setTextMaxWidth(maxTextWidth - mMiniLogo.getWidth() - offset);
            Layouter.place(mMiniLogo, 0, 0.5f, mSubtitle, 1.0f, 0.5f);
            mMiniLogo.move(offset, 0);
        } else {
            mSubtitle.setTextMaxWidth(maxTextWidth);
        }

        mAvailableTextWidth = maxTextWidth;
        // Vertical centring of a wide-layout button waits until here because the info content
        // height has only just been set.
        if (relayoutActionButton) {
            Layouter.placeY(mInstallButton, 0.5f, mInfoContent, 0.5f);
        }

        Layouter.snapToPixel(mInfoContent);
        Layouter.snapDescendantsToPixel(mInfoContent);
    }

    protected void layoutNewBadge() {
        Component badge = mNewBadge;
        if (badge != null) {
            Layouter.place(badge, 0, 0, mMainContent, 0, 0);
        }
    }

    protected float getAvailableTextWidth() {
        return mAvailableTextWidth;
    }

    /**
     * Get the shared failed item bitmap.
     * @param scene the scene to use
     * @param backgroundColor the background color of the bitmap
     * @return the failed bitmap, this will always be of same size and can not be modified
     */
    public static synchronized Bitmap getFailedItemBitmap(Scene scene, int backgroundColor) {
        String id = "CategoryListItem.FailedBitmap";
        Bitmap bitmap = scene.getBitmapCache().get(id);
        if (bitmap == null) {
            Bitmap source = EntranceEffects.getFailedBitmap(scene);
            bitmap = EntranceEffects.addBackground(source, 1.0f, backgroundColor,
                    ImageSize.MEDIUM, ImageSize.MEDIUM);
            scene.getBitmapCache().put(id, bitmap);
        }
        return bitmap;
    }

    // Create a listener for update center data states
    private void createListenerForUpdateCenterStates() {
        // UI changes from state callbacks are made inside a scene task rather than directly in the
        // callback.
        mListener = new EntranceDataHandler.ItemStateListener() {
            @Override
            public void onStateChanged(final PromoItem.InstallState state, final long currentSize, final long totalSize) {
                Scheduler.Task updateTask = new Scheduler.Task() {
                    @Override
                    public boolean onUpdate(long frameTimeMs) {
                        int resTextId = 0;
                        // States not listed leave resTextId at 0, which restores the normal
                        // subtitle. Only INSTALLED writes the state back to the item.
                        switch (state) {
                            case DOWNLOADING:
                            case DOWNLOAD_WAITING:
                                resTextId = R.string.info_downloading;
                                break;
                            case INSTALLING:
                                resTextId = R.string.info_installing;
                                break;
                            case INSTALLED:
                                if (mItemData.getInstallType() == PromoItem.InstallType.UPDATE) {
                                    resTextId = R.string.updated_app;
                                } else {
                                    resTextId = R.string.installed_app;
                                }
                                mItemData.setState(state);
                                break;
                        }
                        String statusText = (resTextId == 0 ? null :
                            getScene().getContext().getResources().getString(resTextId));

                        // Progress shows only with a positive total, which avoids dividing by
                        // zero. For example, 30 of 120 MB gives " 25%".
                        if (state == PromoItem.InstallState.DOWNLOADING
                                && currentSize >= 0 && totalSize > 0) {
                            int progressPercentage = Math.round((float) currentSize / (float) totalSize * 100.f);
                            statusText = statusText + " " + progressPercentage + "%";
                        }
                        setUpdateCenterText(statusText);
                        return false;
                    }
                };
                getScene().addTask(updateTask);
            }

            @Override
            public void onItemsChanged(int numberOfItems) {
                // Ignore
            }
        };
    }

    protected void setUpdateCenterText(String statusText) {
        // TODO should maybe be handled in a separate component
        // Show update center text if available
        if (statusText == null) {
            // With no status text the subtitle falls back to the item subtitle. If that is null
            // too, the text is cleared, and it is only invalidated when something changes.
            statusText = mItemData.getSubtitle();
        }
        if (statusText != null && !statusText.equals(mSubtitle.getText())) {
            mSubtitle.setText(statusText);
            // invalidate this to ensure all is correctly laid out
            getScene().invalidateComponent(this);
        } else if(statusText == null){
            mSubtitle.setText("");
            getScene().invalidateComponent(this);
        }
    }

    /**
     * Registration follows scene membership; mListener exists whenever this condition holds
     * because setItemData created it.
     */
    @Override
    protected void onAddedToScene(Scene scene) {
        if (mItemData != null
                && (mItemData.isUpdateCenterItem() || mItemData.isInstallItem())) {
            EntranceDataHandler.addItemStateListener(scene.getContext(), mItemData, mListener);
        }
    }

    @Override
    public void onRemovedFromScene(Scene scene) {
        if (mItemData != null
                && (mItemData.isUpdateCenterItem() || mItemData.isInstallItem())) {
            EntranceDataHandler.removeItemStateListener(scene.getContext(), mItemData, mListener);
        }
    }

    @Override
    public Bitmap getBitmap() {
        return mIcon.getBitmap();
    }

    @Override
    public RectF getSourceBounds() {
        // The bounds are in world coordinates, measured from the icon's top-left point.
        float x = mIcon.getWorldX() + mIcon.getPointX(0);
        float y = mIcon.getWorldY() + mIcon.getPointY(0);
        return new RectF(x, y, x + mIcon.getWidth(), y + mIcon.getHeight());
    }

    /**
     * Optional subclass customization in order to create item icon default background ARGB color.
     *
     * @return int ARGB color
     */
    public int createItemImageDefaultColor() {
        return Theme.ItemImageArgb;
    }

    /**
     * Optional subclass customization in order to create item info default background ARGB color.
     *
     * @return int ARGB color
     */
    public int createItemInfoDefaultColor() {
        return Theme.ItemInfoArgb;
    }

    /**
     * Optional subclass customization in order to create icon accent color.
     *
     * <p>Defaults to the accent color of the item data, or, if none is set, a color retrieved from the bitmap.
     *
     * @param bitmap the loaded icon bitmap
     * @return int ARGB color
     */
    public int createItemImageAccentColor(Bitmap bitmap) {
        // -1 stands for "no accent color" here and in PromoItem.
        int color = -1;
        if (mItemData != null) {
            color = mItemData.getAccentColor();
        }
        if (color == -1) {
            color = EntranceUtils.retrieveAccentColor(bitmap);
        }
        return color;
    }

    /**
     * Creates a accent color for the icons info background based on the loaded icon image.
     *
     * <p>Default implementation uses the accent color of the item data, or, if none is set, a color retrieved
     * from the bitmap, and darkens the result.
     *
     * @param bitmap the loaded icon bitmap
     * @return int ARGB color
     */
    public int createItemInfoAccentColor(Bitmap bitmap) {
        int color = -1;
        if (mItemData != null) {
            color = mItemData.getAccentColor();
        }
        if (color == -1) {
            color = EntranceUtils.retrieveAccentColor(bitmap);
        }
        // The result is darkened by subtracting 0x090909 so the info background differs from the
        // icon accent.
        color = Utils.ColorUtils.subtractArgb(color, 0x090909);
        return color;
    }

    protected Bitmap onIconLoaded(Bitmap icon, int defaultColor) {
        // An accent color of -1 means none is set; the value from the bitmap is stored on the item
        // so later color calls reuse it.
        if (mItemData.getAccentColor() == -1) {
            mItemData.setAccentColor(EntranceUtils.retrieveAccentColor(icon));
        }
        // TODO generate this thing somewhere else
        if (mItemData.needsAppScaling()) {
            // Scaled apps are redrawn at 90% size on the default color. The new bitmap is written
            // back to the entrance image under its lock so both stay the same.
            icon = EntranceEffects.addBackground(icon, 0.90f,
                    defaultColor, icon.getWidth(), icon.getHeight(), TempBitmap.get(icon.getWidth(), icon.getHeight()));

            // since we have changed the bitmap update the image structure
            synchronized (mIcon.getEntranceImageLock()) {
                EntranceImage image = mIcon.getEntranceImage();
                if (image != null) {
                    image.setBitmap(icon);
                }
            }
        }
        return icon;
    }

    protected void onIconSet(Bitmap bitmap) {
    }

    /**
     * The layout options to use in layoutInfoContent.
     * Override if you want to have another layout for info content.
     */
    protected static class LayoutOptions {
        public int mMinHeight;
        /**
         * The int cast rounds 0.9 x GRID down; every side defaults to this margin.
         */
        public int mMargin = (int)(U.GRID * 0.9f);
        public int mMarginLeft = mMargin;
        public int mMarginTop = mMargin;
        public int mMarginRight = mMargin;
        public int mMarginBottom = mMargin;
    }

    protected class IconImage extends PreloaderPicnicImage {
        public IconImage(Scene scene, EntranceImageHandler imageHandler) {
            this(scene, null, 0, 0, imageHandler);
        }

        public IconImage(Scene scene, String fileName, int requestedWidth, int requestedHeight, EntranceImageHandler imageHandler) {
            super(scene, fileName, requestedWidth, requestedHeight, imageHandler, 0);
            // The icon size comes from layout, not from the bitmap.
            setAutoSizeToBitmap(false);
        }

        @Override
        public Bitmap onBitmapLoaded(Bitmap bitmap, EntranceImage entranceImage) {
            // fade the info background from its current color to the accent color of the loaded icon
            bitmap = onIconLoaded(bitmap, createItemImageAccentColor(bitmap));
            final int to = createItemInfoAccentColor(bitmap);
            final int from = mInfoContent.getBackgroundColor();
            // The info background blends to the new color over 250 ms, and only when the color
            // actually changes.
            if (from != to) {
                getScene().addTask(new Animation(250) {
                    @Override
                    public void onUpdate(float progress, float frameTime) {
                        mInfoContent.setBackgroundColor(Utils.ColorUtils.blendArgb(from, to, progress));
                    }
                });
            }
            return bitmap;
        }

        @Override
        public void onBitmapSet(Bitmap bitmap, EntranceImage entranceImage) {
            // resize and place the image manually, since we need a dynamic width / height and
            // the base methods does not support it.
            Image image = getImage();
            image.setSizeToBitmap();
            image.setSizeToFit(getWidth(), getHeight(), true);
            Layouter.placeY(image, 0.0f, this, 0.0f);
            // Non-square bitmaps turn on clipping so the fitted image does not spill outside the
            // icon area.
            if (bitmap.getWidth() != bitmap.getHeight()) {
                setClippingEnabled(true);
            }

            WhatsNewItem.this.onIconSet(bitmap);
        }

        @Override
        public Bitmap onBitmapFailed(EntranceImage entranceImage) {
            if (mItemData != null) {
                // This clears the accent color so it is not reused from item data for the failed
                // image.
                mItemData.setAccentColor(-1);
            }
            return getFailedItemBitmap(getScene(), getDefaultColor());
        }
    }
}
