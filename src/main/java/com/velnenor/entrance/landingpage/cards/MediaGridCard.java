/*
 * Shows a promo card as an optional header over a grid of media items. The constructor reads the
 * PromoCard's properties (title, extra label, title logo, new-items flag). It wires the title
 * button to record the click and open the card's filter or category page, and adds an optional
 * More button that forwards its clicks there. onLayout puts the header above the content, aligns
 * the grid with the content's top, mirrors for bidi locales and resizes the card around its
 * children. onRemoving and onRemoved hold and then release the card's preloaded resources while it
 * is taken out.
 */
package com.velnenor.entrance.landingpage.cards;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.view.MotionEvent;

import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.WiggleModifier;
import com.velnenor.entrance.utils.preloader.ComponentResource;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.view.Badge;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.entrance.view.buttons.MoreButton;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.Locale;

public class MediaGridCard extends CardListCard implements HasCardTitle, NewBadgeCard {

    public static final Object TASKS = CardListCard.class;
    /**
     * Height requested for the title logo bitmap; its width is the scene width, rounded.
     */
    protected static final int TITLE_LOGO_HEIGHT = U.dpi(64f);
    protected CardTitle mTitle;
    protected PreloaderPicnicImage mTitleLogo;
    protected MoreButton mMoreButton;
    protected Badge mNewCountBadge;
    protected MediaGridLayout mMediaGridLayout;

    private ComponentResourceGroup mComponentResourceGroup;
    private boolean mMoreHintWiggling;

    /**
     * Constructor for the MediaGridCard.
     *
     * @param scene scene
     * @param promoCard promotion card data
     * @param mediaGridLayout media grid
     * @param imageHandler image handler
     * @param createTitle add title
     * @param createMoreButton add more button
     * @param createNewBadge add new badge
     * @param exitListener exit listener
     */
    public MediaGridCard(Scene scene, final PromoCard promoCard, MediaGridLayout mediaGridLayout, EntranceImageHandler imageHandler,
            boolean createTitle, boolean createMoreButton, boolean createNewBadge, LayoutChangeListener exitListener) {
        super(scene, exitListener);

        setData(promoCard);
        // The property is cast, so a title that is not a String throws ClassCastException.
        String title = (String) promoCard.getProperty("title");
        setName(title);

        if (createTitle) {
            mTitle = new CardTitle(scene);
            // Inserted ahead of the content; onLayout puts its bottom edge on the content's top
            // edge.
            addChildBefore(getContent(), mTitle);
            mTitle.setText(title);
            mTitle.getTitleLabel().setTextColor(Theme.CardTitleTextArgb);

            // Must follow the CardTitle creation because setExtraText writes to mTitle.
            setExtraText(promoCard);

            mTitle.setBackgroundGradientColor(Utils.ColorUtils.setAlpha(
                    Theme.CardTitleGradientRgb, Theme.CardTitleGradientAlpha));

            String titleLogo = (String) promoCard.getProperty("title-logo");
            if (titleLogo != null) {
                mTitleLogo = new PreloaderPicnicImage(scene, titleLogo, Math.round(getScene().getWidth()), TITLE_LOGO_HEIGHT, imageHandler) {
                    @Override
                    public void onBitmapSet(Bitmap bitmap, EntranceImage image) {
                        // The logo bitmap arrives after construction, so the title is laid out
                        // again once it is set.
                        MediaGridCard.this.mTitle.layout();
                    }
                };
                // Under the light theme the logo's colors are inverted through the image paint.
                if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
                    mTitleLogo.getImage().getPaint().setColorFilter(
                            new ColorMatrixColorFilter(Utils.ColorUtils.INVERT_COLOR_MATRIX));
                }
                mTitle.setTitleLogo(mTitleLogo);
            }
            if (createMoreButton) {
                mTitle.getTitleButton().setRippleColor(Theme.CardTitleRippleColor);
                mTitle.setTitleButtonListener(new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float localX, float localY) {
                        EntrancePreferences.registerMoreClicked();

                        // The source event can be null; the competition hook is then skipped, but
                        // the page still opens.
                        MotionEvent event = button.getSourceEvent();
                        if (event != null) {
                            ExploreCompetition.registerClickedMoreButton(getScene(), event.getX(), event.getY());
                        }

                        MainView mainView = MainView.getMainView(getScene());
                        mainView.openFilterOrCategoryPage(promoCard);
                    }
                });
                // Created after the title button has its listener, since the More button forwards
                // its clicks to that button.
                mMoreButton = createMoreButton(mTitle.getTitleButton());
            }
            if (createNewBadge) {
                // Without the show-new-items flag no badge exists, and setNewItemCount then does
                // nothing while getNewItemCount returns 0.
                if (promoCard.getProperty("show-new-items", false)) {
                    mNewCountBadge = new Badge(getScene(), U.aspi(10f), Color.WHITE, -1218240);
                    addChild(mNewCountBadge);
                }
            }
        }

        mMediaGridLayout = mediaGridLayout;
        mMediaGridLayout.setPivotPoint(0.5f, 0);
        // Opts the grid out of layout mirroring even when onLayout mirrors the card.
        mMediaGridLayout.setPreventLayoutMirroring(true);
        getContent().addChild(mMediaGridLayout);

        mComponentResourceGroup = new ComponentResourceGroup(this, 1);
    }

    /**
     * The extra label is shown only on non-tablet devices. A missing color property and an
     * explicit white both yield Color.WHITE and are replaced by the accent color. The alpha is
     * then forced to full, so a half-transparent red becomes solid red.
     */
    private void setExtraText(PromoCard promoCard) {
        if (EntranceUtils.isTablet(getScene().getContext())) {
            return;
        }
        String extraLabel = promoCard.getProperty("extra-label", null);
        int extraLabelColor = promoCard.getProperty("extra-label-color", Color.WHITE);
        if (extraLabel != null) {
            // Upper-cased with the device's default locale.
            mTitle.setExtraText(extraLabel.toUpperCase(Locale.getDefault()));
            if (extraLabelColor == Color.WHITE) {
                extraLabelColor = Theme.AccentColorNewList;
            }
            extraLabelColor = Utils.ColorUtils.setAlpha(extraLabelColor, 1f);
            mTitle.getExtraLabel().setTextColor(extraLabelColor);
        }
    }

    @Override
    public CardTitle getCardTitle() {
        return mTitle;
    }

    /**
     * The More button ignores touches itself; a click delivered to it is replayed as a click at
     * (0, 0) on the title button, so both paths run the same listener. The options container is
     * then resized to include it.
     */
    protected MoreButton createMoreButton(final RippleButton titleButton) {
        MoreButton moreButton = new MoreButton(getScene(), U.xdpi(300f), Theme.AccentColorMoreButton);
        moreButton.setTouchEnabled(false);
        moreButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float localX, float localY) {
                // Pass clicks on more button to card title button.
                titleButton.click(0, 0);
            }
        });

        mTitle.getOptionsContainer().addChild(moreButton);
        mTitle.getOptionsContainer().setSizeToChildren();
        return moreButton;
    }

    @Override
    protected void onLayout(float width, float height) {
        super.onLayout(width, height);

        if (mTitle != null) {
            mTitle.layout(width, height);
            // Anchors the title's bottom-left corner to the content's top-left, so the header sits
            // directly above the grid.
            Layouter.place(mTitle, 0, 1, getContent(), 0, 0);
            Layouter.snapDescendantsToPixel(mTitle);
        }

        if (mNewCountBadge != null) {
            if (mTitle != null && mTitle.getTitleLabel() != null) {
                // The badge's left edge lands 15% of its own width past the end of the title
                // label, and its top sits 10% of the label height above the label. Without a
                // label, its bottom-left corner goes on the content's top-left corner.
                Layouter.place(mNewCountBadge, -0.15f, 0, mTitle.getTitleLabel(), 1, -0.1f);
            } else {
                Layouter.place(mNewCountBadge, 0, 1, getContent(), 0, 0);
            }
        }

        if (mMoreButton != null) {
            Layouter.snapDescendantsToPixel(mMoreButton);
        }

        // The grid receives the card's full width and height, then its top is aligned with the
        // content's top.
        mMediaGridLayout.layout(width, height);
        Layouter.placeY(mMediaGridLayout, 0, getContent(), 0);

        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
        }

        // Bounds are recomputed after mirroring so the card encloses the final child positions.
        updateBounds();

        // One WiggleModifier is added, on the first layout pass while the hint preference is on.
        // It stops once the preference turns off.
        if (mMoreButton != null && !mMoreHintWiggling && EntrancePreferences.showMoreHint()) {
            mMoreHintWiggling = true;
            mMoreButton.addModifier(new WiggleModifier(new WiggleModifier.Callback() {
                // Keep wiggling while the show-more hint is enabled
                @Override
                public boolean shouldContinueWiggling() {
                    return EntrancePreferences.showMoreHint();
                }
            }));
        }
    }

    @Override
    public void setNewItemCount(int nbr) {
        if (mNewCountBadge != null) {
            mNewCountBadge.setBadgeValue(nbr);
        }
    }

    public int getNewItemCount() {
        return mNewCountBadge != null ? mNewCountBadge.getBadgeValue() : 0;
    }

    /**
     * While the card is off-scene no layout runs, and a later layout picks the item up.
     */
    public void addItem(Component item) {
        mMediaGridLayout.addChild(item);
        if (isAddedToScene()) {
            layout();
        }
    }

    @Override
    public NewBadgeItem getItem(int index) {
        Component child = mMediaGridLayout.getChild(index);
        // Returns null for any child that is not a NewBadgeItem, even though getNbrItems counts
        // it.
        return child instanceof NewBadgeItem ? (NewBadgeItem)child : null;
    }

    @Override
    public int getNbrItems() {
        return mMediaGridLayout.getNbrChildren();
    }

    /**
     * The content takes the grid's size, then the card is resized to enclose all its children,
     * header included.
     */
    public void updateBounds() {
        getContent().setSizeTo(mMediaGridLayout);
        Layouter.envelopChildren(this);
    }

    @Override
    public PromoCard getPromoCard() {
        return (PromoCard) super.getData();
    }

    @Override
    public Component getItemInFocus(float y) {
        // Only WhatsNewItem children of the grid are candidates.
        return findItemInFocus(y, WhatsNewItem.class, mMediaGridLayout);
    }

    @Override
    public void onRemoving() {
        // Holds the card's resources during removal, and onRemoved releases them, so the two calls
        // pair up. The title logo's resource is held only when it is a ComponentResource.
        mComponentResourceGroup.holdResource(true);
        if (mTitleLogo != null && mTitleLogo.getResource() instanceof ComponentResource) {
            ComponentResource resource = (ComponentResource) mTitleLogo.getResource();
            resource.holdResource(true);
        }
    }

    @Override
    public void onRemoved() {
        mComponentResourceGroup.holdResource(false);
        if (mTitleLogo != null && mTitleLogo.getResource() instanceof ComponentResource) {
            ComponentResource resource = (ComponentResource) mTitleLogo.getResource();
            resource.holdResource(false);
        }
    }

}
