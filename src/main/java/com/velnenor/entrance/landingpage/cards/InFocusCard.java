/*
 * Builds and lays out a landing-page card that promotes one item: an icon, a column with the item
 * title, studio, star rating and an install, buy or play button, and two gradient bitmaps behind
 * them, optionally headed by a section title with a "more" button. The constructor creates the
 * whole component tree once, and onLayout sizes and positions it on every layout pass. When the
 * promo card sets "show-new-items", a badge and an impression listener tie the card to the local
 * seen-item cache. The card also serves as its own badge item, so the new-badge interfaces see
 * exactly one item.
 */
package com.velnenor.entrance.landingpage.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.install.InstallElement;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.storage.LocalSeenItemCache;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.WiggleModifier;
import com.velnenor.entrance.view.Badge;
import com.velnenor.entrance.view.ImpressionDetector;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.entrance.view.StarRating;
import com.velnenor.entrance.view.buttons.InstallButton;
import com.velnenor.entrance.view.buttons.MoreButton;
import com.velnenor.entrance.view.buttons.TextButton;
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
import com.velnenor.flix.components.accessibility.AccessibleRippleButton;
import com.velnenor.flix.components.modifiers.GradientModifier;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

/**
 * Implements both badge interfaces: getItem returns this card for index 0 and getNbrItems reports
 * 1.
 */
public class InFocusCard extends CardListCard implements NewBadgeCard, NewBadgeItem {

    /**
     * Created lazily by setDetectImpressions; while it is null, hasMadeImpression returns false
     * and removeImpressionListener does nothing.
     */
    protected ImpressionDetector mImpressionDetector;

    protected MoreButton mMoreButton;
    /**
     * Keeps onLayout, which can run many times, from adding a second wiggle modifier to the more
     * button.
     */
    private boolean mMoreWiggleAdded;
    protected PromoCard mPromoCard;
    protected PromoItem mItemData;
    /**
     * Added as the first child of content; onLayout gives it the same size and position as the
     * info gradient.
     */
    protected Component mClickArea;
    protected IconImage mIcon;
    protected CardTitle mTitle;
    protected Label mSubtitle;
    protected Label mStudio;
    protected StarRating mRating;
    /**
     * Holds an UpdatesButtonSmall, an InstallButton, or null when the item is neither installable
     * nor an app, game or HTML5 item; layout and theming check for null.
     */
    protected Component mInstallButton;
    protected Component mInfoContent;
    protected Component mInfoGradient;
    protected Component mBottomGradient;
    /**
     * Exists only when the promo card sets "show-new-items"; setNewItemCount relies on it.
     */
    protected Badge mNewCountBadge;

    public InFocusCard(Scene scene, LayoutChangeListener layoutChangeListener, PromoItem itemData,
                       String title, EntranceImageHandler imageHandler, boolean enableMoreButton,
                       final PromoCard promoCard, boolean preventLeavingApp) {
        super(scene, layoutChangeListener);
        mItemData = itemData;
        mPromoCard = promoCard;

        // Four stops of the app background at alpha 0.85, 0.75, 0.85 and 1.0, so the info area
        // stays mostly opaque and ends fully opaque.
        int[] infoGradient = new int[] {
            Utils.ColorUtils.setAlpha(Theme.AppBackgroundArgb, 0.85f),
            Utils.ColorUtils.setAlpha(Theme.AppBackgroundArgb, 0.75f),
            Utils.ColorUtils.setAlpha(Theme.AppBackgroundArgb, 0.85f),
            Utils.ColorUtils.setAlpha(Theme.AppBackgroundArgb, 1.0f)
        };
        // Opaque for three stops, then fading to fully transparent at the last, so the area below
        // the icon row blends into what follows.
        int[] bottomGradient = new int[] {
            Utils.ColorUtils.setAlpha(Theme.AppBackgroundArgb, 1.0f),
            Utils.ColorUtils.setAlpha(Theme.AppBackgroundArgb, 1.0f),
            Utils.ColorUtils.setAlpha(Theme.AppBackgroundArgb, 1.0f),
            Utils.ColorUtils.setAlpha(Theme.AppBackgroundArgb, 0.0f)
        };

        Component content = new Component(scene);

        mClickArea = new Component(getScene());
        content.addChildFirst(mClickArea);

        // Only the vertical gradient matters here: the 1x64 bitmap is stretched to the card width
        // and the target height in onLayout.
        Rectangle rec = new Rectangle(scene, 1, 64);
        rec.addModifier(new GradientModifier().setVerticalGradient(infoGradient));
        mInfoGradient = new Image(scene, rec.createBitmap());
        content.addChild(mInfoGradient);

        Rectangle bottomRec = new Rectangle(scene, 1, 64);
        bottomRec.addModifier(new GradientModifier().setVerticalGradient(bottomGradient));
        mBottomGradient = new Image(scene, bottomRec.createBitmap());
        content.addChild(mBottomGradient);

        mInfoContent = new Component(scene);
        content.addChild(mInfoContent);

        mIcon = new IconImage(getScene(), imageHandler);
        mIcon.setUrl(itemData.getImageUrl(ImageSize.MEDIUM));
        mIcon.setDesiredBitmapSize(ImageSize.MEDIUM, ImageSize.MEDIUM);
        content.addChild(mIcon);

        // The title is optional; without it, no more button is created and the badge falls back to
        // the top-left of the content.
        if (!TextUtils.isEmpty(title)) {
            mTitle = new CardTitle(scene);
            addChildBefore(getContent(), mTitle);
            mTitle.setText(title);
            mTitle.getTitleLabel().setTextColor(Theme.LightPrimaryColorArgb);
            mTitle.setBackgroundGradientColor(Utils.ColorUtils.setAlpha(0xFF000000, 0.6f), 0);
        }

        mSubtitle = new Label(scene, itemData.getTitle(), com.velnenor.entrance.utils.EntranceEffects.TITLE1);
        mSubtitle.setTextColor(Theme.LightPrimaryColorArgb);
        mSubtitle.setPivotPoint(0, 0.5f);
        mInfoContent.addChild(mSubtitle);

        mStudio = new Label(scene, itemData.getStudio(), TextAppearance.CAPTION);
        mStudio.setTextColor(Theme.LightSecondaryColorArgb);
        mStudio.setPivotPoint(0, 0.5f);
        mInfoContent.addChild(mStudio);

        mRating = new StarRating(scene, itemData);
        mRating.layoutStars(U.xdpi(36));
        mInfoContent.addChild(mRating);

        // The chain runs install element by item id, then package name, then update-center entry;
        // if any step yields null, the button keeps its initial state.
        if (isItemInstallable(mItemData)) {
            final UpdatesButton installButton = new UpdatesButtonSmall(getScene(), itemData, imageHandler);
            InstallElement installItem = getInstallElement(itemData);

            if (installItem != null) {
                final String packageName = installItem.getPackageName();
                if (packageName != null) {
                    final UpdateCenterListProvider.GenericUpdate genericUpdate = getGenericUpdate(packageName);
                    if (genericUpdate != null) {

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // Get mapped state from updatecenter.
                                PromoItem.InstallState state = PromoItem.InstallState.toInstallState(genericUpdate.getState(), true);
                                installButton.setState(state, genericUpdate.getSumCurSize(), genericUpdate.getSumTotSize());
                            }
                        };

                        // Posted to the scene so the update-center state is applied later on the
                        // scene's task queue, not inside the constructor.
                        getScene().postTask(runnable);
                    }
                }
            }
            mInstallButton = installButton;
            mInfoContent.addChild(mInstallButton);
        } else if (itemData.isAppOrGameItem() || itemData.isHtml5Game()) {
            // An HTML5 game always gets the play-now label; otherwise a free item gets get_apps
            // and a paid one gets buy_movie.
            int storeLabel = mItemData.isFree() ? R.string.get_apps : R.string.buy_movie;
            int textId = mItemData.isHtml5Game() ? R.string.drawer_filter_play_now : storeLabel;
            mInstallButton = new InstallButton(getScene(), textId, itemData, preventLeavingApp);
            // In this branch the item is written to the seen-item cache as soon as the card is
            // built, with no impression required.
            if (mPromoCard != null && mPromoCard.getProperty("show-new-items", false)) {
                DataSources.localSeenItemCache(getScene().getContext()).add(mItemData.getRawItem());
            }
            mInfoContent.addChild(mInstallButton);
        }

        if (enableMoreButton && mTitle != null) {
            mTitle.getTitleButton().setRippleColor(Integer.MAX_VALUE);
            mTitle.setTitleButtonListener(new ButtonListener.Adapter() {
                @Override
                public void onClick(Button button, float localX, float localY) {
                    EntrancePreferences.registerMoreClicked();

                    MotionEvent event = button.getSourceEvent();
                    if (event != null) {
                        ExploreCompetition.registerClickedMoreButton(getScene(), event.getX(), event.getY());
                    }

                    MainView mainView = MainView.getMainView(getScene());
                    mainView.openFilterOrCategoryPage(mPromoCard);
                }
            });
            // Needs mTitle, which the enclosing condition guarantees.
            mMoreButton = createMoreButton(mTitle.getTitleButton());
        }

        // Adding the listener also creates the impression detector; when it fires, the raw item is
        // marked as having made an impression.
        if (promoCard.getProperty("show-new-items", false)) {
            mNewCountBadge = new Badge(getScene(), U.aspi(10), -1, 0xFFED6940);
            addChild(mNewCountBadge);

            addImpressionListener(new ImpressionDetector.ImpressionListener() {
                @Override
                public void onImpression(ImpressionDetector impressionDetector) {
                    mItemData.getRawItem().setHasMadeImpression(true);
                }
            });
        }

        // The light theme swaps the light text colours for dark ones; only TextButton and
        // UpdatesButtonSmall install buttons get recoloured.
        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            mSubtitle.setTextColor(Theme.DarkPrimaryColorArgb);
            mStudio.setTextColor(Theme.DarkSecondaryColorArgb);
            mRating.setStarPaint(Theme.LightTheme.sStarPaint);
            if (mInstallButton != null && mInstallButton instanceof TextButton) {
                ((TextButton)mInstallButton).setTextColor(Theme.DarkPrimaryColorArgb);
            }
            if (mInstallButton != null && mInstallButton instanceof UpdatesButtonSmall) {
                ((UpdatesButtonSmall)mInstallButton).setTextColor(Theme.DarkPrimaryColorArgb);
            }
        }

        addChild(content);
    }

    /**
     * True only when the card's own item is an install item, installs are enabled, and an install
     * is available for the given item's package name; otherwise false.
     */
    protected boolean isItemInstallable(PromoItem item) {
        Context context = getScene().getContext();
        boolean installable = false;

        if (mItemData.isInstallItem() && EntranceUtils.isInstallEnabled(context)) {
            String packageName = item.getPackageName();
            installable = EntranceUtils.isInstallAvailable(packageName, context);
        }

        return installable;
    }

    /**
     * Returns null for a null item or when the installs source has no entry for the raw item's id.
     */
    protected InstallElement getInstallElement(PromoItem promoItem) {
        InstallElement item = null;
        if(promoItem != null) {
            String itemId = promoItem.getRawItem().getId();
            Context context = getScene().getContext();
            item = DataSources.installs(context).getInstallItemByItemId(itemId);
        }
        return item;
    }

    /**
     * Returns null for a null package name or when the update center has no entry for it.
     */
    protected UpdateCenterListProvider.GenericUpdate getGenericUpdate(String packageName) {
        UpdateCenterListProvider.GenericUpdate genericUpdate = null;
        if(packageName != null) {
            Context context = getScene().getContext();
            genericUpdate = DataSources.updateCenter(context).getGenericUpdate(packageName);
        }
        return genericUpdate;
    }

    /**
     * Builds a ripple button that registers a more-click and opens the page for the given card;
     * its ripple background is made fully transparent and the button is added to this card.
     */
    protected RippleButton createTitleButton(String title, final PromoCard card) {
        RippleButton btn = new AccessibleRippleButton(getScene(), Integer.MAX_VALUE);
        btn.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float local_x, float local_y) {
                EntrancePreferences.registerMoreClicked();

                MainView mainView = MainView.getMainView(getScene());

                mainView.openFilterOrCategoryPage(card);
            }
        });

        btn.getRipple().setBackgroundOpacity(0f);

        addChild(btn);

        return btn;
    }

    /**
     * Touch is disabled on the more button itself, so clicks reach it only through its listener,
     * which forwards them to the title button at (0, 0); it requires mTitle to be set.
     */
    protected MoreButton createMoreButton(final RippleButton titleButton) {
        MoreButton moreButton = new MoreButton(getScene(), U.xdpi(300), Theme.AccentColorMoreButton);
        moreButton.setTouchEnabled(false);
        moreButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float localX, float localY) {
                titleButton.click(0, 0);
            }
        });
        // The options container is resized to its children so the added button fits inside it.
        mTitle.getOptionsContainer().addChild(moreButton);
        mTitle.getOptionsContainer().setSizeToChildren();
        return moreButton;
    }

    @Override
    public void onLayout(float width, float height) {
        super.onLayout(width, height);

        float iconSize = U.xdpi(200);
        mIcon.setSize(iconSize);

        // A provisional height; it is replaced further down once the bottom gradient's height is
        // known.
        setHeight((iconSize) + GRID);

        // The column width leaves GRID to the left of the icon, GRID between the icon and the
        // column, and GRID on the right; for example, a width of 1000, a GRID of 20 and an icon
        // 250 wide give 1000 - 60 - 250 = 690.
        float w = width - GRID * 3 - mIcon.getWidth();

        mInfoContent.setSize(w, iconSize);

        {
            // Each place call pairs a fractional anchor on the first component with one on the
            // reference, so (0, 1) on mInfoContent is its bottom-left corner.
            Layouter.place(mSubtitle, 0, 0, mInfoContent, 0, 0);
            Layouter.place(mStudio, 0, 0, mSubtitle, 0, 1);

            // The studio line is shifted sideways by the text-alignment offset between the two
            // text sizes, then moved down by 4 dp.
            mStudio.move(com.velnenor.entrance.utils.EntranceEffects.alignText(mStudio.getTextSize(), mSubtitle.getTextSize()), U.xdpi(4));

            // The rating sits on the column's bottom-left, raised 4 dp; the install button sits on
            // the bottom-right.
            Layouter.place(mRating, 0, 1, mInfoContent, 0, 1);
            mRating.moveY(-U.xdpi(4));
            if (mInstallButton != null) {
                Layouter.place(mInstallButton, 1, 1, mInfoContent, 1, 1);
            }

            // Caps both labels at the column width so long text stays inside the info column.
            mSubtitle.setTextMaxWidth(w);
            mStudio.setTextMaxWidth(w);
        }

        Layouter.place(mIcon, 0, 0, this, 0, 0);
        mIcon.move(GRID, GRID);

        Layouter.place(mInfoContent, 0, 0, mIcon, 1, 0);
        mInfoContent.moveX(GRID);

        // Snapping runs after every place and move, because the offsets above can leave positions
        // at fractional pixels.
        Layouter.snapDescendantsToPixel(mInfoContent);

        // The info gradient covers the icon row plus GRID above and below it; the bottom gradient
        // hangs from its lower edge, centred horizontally.
        mInfoGradient.setSize(width, (GRID * 2) + iconSize);
        Layouter.place(mInfoGradient, 0, 0, this, 0, 0);

        mBottomGradient.setSize(width, U.xdpi(640));
        Layouter.place(mBottomGradient, 0.5f, 0, mInfoGradient, 0.5f, 1);

        setHeight(iconSize + GRID + mBottomGradient.getHeight());
        // Subtracting the gradient height cancels its share of the card height, so the gap to the
        // next card is measured from the icon row plus GRID, not from the gradient's end.
        setListSpacingBelow(DEFAULT_LIST_SPACING_BELOW - mBottomGradient.getHeight() + GRID);

        if (mTitle != null) {
            mTitle.layout(width, iconSize);

            // The title's bottom-left meets the content's top-left, so the title sits directly
            // above the card body.
            Layouter.place(mTitle, 0, 1, getContent(), 0, 0);
            Layouter.snapDescendantsToPixel(mTitle);
        }

        if (mNewCountBadge != null) {
            if (mTitle != null && mTitle.getTitleLabel() != null) {
                // Puts the badge at the right edge of the title label, pulled back by 0.15 of its
                // own width and slightly above the label.
                float offset = -0.15f;
                Layouter.place(mNewCountBadge, offset, 0, mTitle.getTitleLabel(), 1, -0.1f);
            } else {
                Layouter.place(mNewCountBadge, 0, 1, getContent(), 0, 0);
            }
        }

        if (mMoreButton != null) {
            Layouter.snapDescendantsToPixel(mMoreButton);
        }

        // The click area matches the info gradient exactly, so the icon row is clickable but the
        // bottom gradient is not.
        mClickArea.setSize(width, (GRID * 2) + iconSize);
        Layouter.place(mClickArea, 0, 0, mInfoGradient, 0, 0);

        // In a bidirectional locale, the finished layout is mirrored as a whole after all
        // placement is done.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
        }

        // The wiggle is added once and keeps running while showMoreHint() still returns true.
        if (mMoreButton != null && !mMoreWiggleAdded && EntrancePreferences.showMoreHint()) {
            mMoreWiggleAdded = true;
            mMoreButton.addModifier(new WiggleModifier(new WiggleModifier.Callback() {
                @Override
                public boolean shouldContinueWiggling() {
                    return EntrancePreferences.showMoreHint();
                }
            }));
        }
    }

    @Override
    public PromoCard getPromoCard() {
        return mPromoCard;
    }

    @Override
    public NewBadgeItem getItem(int index) {
        // Any index other than 0 yields null.
        return index == 0 ? this : null;
    }

    @Override
    public int getNbrItems() {
        return 1;
    }

    @Override
    public void setNewItemCount(int newItemCount) {
        // Valid only when the badge exists, which requires the "show-new-items" property.
        mNewCountBadge.setBadgeValue(newItemCount);
    }

    @Override
    public void updateNewBadge() {
    }

    @Override
    public void resetNewItemWithImpression() {
        // Adds the item to the seen-item cache only after an impression has been detected and only
        // if it is not already cached, so repeated calls add nothing.
        LocalSeenItemCache localSeenItemCache = DataSources.localSeenItemCache(getScene().getContext());
        if (hasMadeImpression() && mItemData != null && !localSeenItemCache.inCache(mItemData.getRawItem())) {
            localSeenItemCache.add(mItemData.getRawItem());
        }
    }


    //start ImpressionDetector stuff
    public void setDetectImpressions() {
        // Repeated calls reuse the existing detector; it is attached to the content component.
        if (mImpressionDetector == null) {
            mImpressionDetector = new ImpressionDetector(getScene());
            mContent.addChild(mImpressionDetector);
        }
    }

    public boolean hasMadeImpression() {
        return mImpressionDetector != null && mImpressionDetector.hasMadeImpresssion();
    }

    /**
     * Adding a listener forces the detector to exist first.
     */
    public void addImpressionListener(ImpressionDetector.ImpressionListener impressionListener) {
        setDetectImpressions();
        mImpressionDetector.addImpressionListener(impressionListener);
    }

    public void removeImpressionListener(ImpressionDetector.ImpressionListener impressionListener) {
        if (mImpressionDetector != null) {
            mImpressionDetector.removeImpressionListener(impressionListener);
        }
    }

    //end ImpressionDetector stuff

    public Component getInfoContent() {
        return mInfoContent;
    }

    public Component getClickArea() {
        return mClickArea;
    }

    /**
     * Auto-sizing to the bitmap is turned off, so the component keeps the size onLayout gives it
     * while the loaded bitmap is fitted inside it.
     */
    protected static class IconImage extends PreloaderPicnicImage {


        public IconImage(Scene scene, EntranceImageHandler imageHandler) {
            // Starts with no URL and zero size; the card sets the URL and the size afterwards.
            this(scene, null, 0, 0, imageHandler);
        }

        public IconImage(Scene scene, String url, int width, int height, EntranceImageHandler imageHandler) {
            super(scene, url, width, height, imageHandler, 0);
            setAutoSizeToBitmap(false);
        }

        @Override
        public void onBitmapSet(Bitmap bitmap, EntranceImage image) {

            com.velnenor.flix.components.Image flixImage = getImage();
            // The inner image first takes the bitmap's own size, then is fitted to the component's
            // width and height, and finally its top is aligned with the component's top.
            flixImage.setSizeToBitmap();
            flixImage.setSizeToFit(getWidth(), getHeight(), true);

            Layouter.placeY(flixImage, 0.0f, this, 0.0f);
        }
    }

    /**
     * Returns a new wrapper on each call, backed by this card's current item and icon.
     */
    public MediaGridItem getMediaGridItem() {
        return new InFocusMediaGridItem(getScene());
    }

    protected class InFocusMediaGridItem extends MediaGridItem {

        public InFocusMediaGridItem(Scene scene) {
            super(scene);
        }

        @Override
        public PromoItem getItemData() {
            return mItemData;
        }

        @Override
        public Bitmap getBitmap() {
            return mIcon.getBitmap();
        }

        @Override
        public RectF getSourceBounds() {
            // The bounds start at the icon's world position offset by getPointX(0) and
            // getPointY(0), and extend by the icon's current width and height.
            float x = mIcon.getWorldX() + mIcon.getPointX(0);
            float y = mIcon.getWorldY() + mIcon.getPointY(0);

            return new RectF(x, y, x+ mIcon.getWidth(), y + mIcon.getHeight());
        }

    }
}
