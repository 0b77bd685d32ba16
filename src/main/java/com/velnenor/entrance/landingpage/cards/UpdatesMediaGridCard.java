package com.velnenor.entrance.landingpage.cards;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.WhatsNewItemWide;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Scene;

/**
 * A MediaGridCard created for updates section
 */
public class UpdatesMediaGridCard extends MediaGridCard {

    private EntranceController mController;
    private PromoItem mPromoItem;
    private WhatsNewItemWide mCurrentItem;
    private EntranceImageHandler mImageHandler;

    /**
     * Creates an UpdatesMediaGridCard.
     *
     * @param scene The scene of this card.
     * @param card  The promo card.
     * @param item  The PromoItem for this card.
     * @param controller  The Entrance controller.
     * @param imageHandler  The image handler.
     * @param showTitle true if title should be shown.
     * @param showMoreButton true if more button should be shown.
     * @param layoutChangeListener The object that should be notified about layout change events.
     */
    public UpdatesMediaGridCard(Scene scene, PromoCard card, PromoItem item,
                                EntranceController controller, EntranceImageHandler imageHandler,
                                boolean showTitle, boolean showMoreButton,
                                LayoutChangeListener layoutChangeListener) {

        // The layout comes from a static helper because the super call must come first in the
        // constructor.
        super(scene, card, getMediaGridLayout(scene), imageHandler, showTitle,
                showMoreButton, false, layoutChangeListener);
        mController = controller;
        mImageHandler = imageHandler;

        // A null or hidden item leaves mPromoItem null and adds no item. Callers check
        // hasValidData().
        if (item == null || mController.isPresentInHiddenList(item)) {
            return;
        } else {
            mPromoItem = item;
        }

        mCurrentItem = new WhatsNewItemWide(getScene(), mPromoItem, mImageHandler, mController);
        addItem(mCurrentItem);
    }

    /**
     * Creates the MediaGridLayout for updates card.
     *
     * @param scene The scene of this card.
     * @return The mediaGridLayout.
     */
    private static MediaGridLayout getMediaGridLayout(Scene scene) {
        MediaGridLayout mediaGridLayout = new MediaGridLayout(scene);
        mediaGridLayout.addRow(1);
        mediaGridLayout.setCellMargin(Theme.ItemSpacing);
        mediaGridLayout.setBorderMargin(Theme.BorderSpacing);
        return mediaGridLayout;
    }

    /**
     * Checks if this card has valid data or not
     *
     * @return true if card has valid data.
     */
    public boolean hasValidData() {
        return mPromoItem != null;
    }

    /**
     * Handles update of entrance content.
     */
    public void handleUpdatedContent() {
        // Once the item is hidden, it is cleared and the card removed. Later calls then do nothing
        // because mPromoItem is null.
        if (mPromoItem != null && mController.isPresentInHiddenList(mPromoItem)) {
            mPromoItem = null;
            removeCard();
        }
    }
}
