package com.velnenor.entrance.landingpage.cards;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.WhatsNewItemBig;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchComponent;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;

import java.util.List;

/**
 * Special media grid card for use in games club, the card needs to show new data after installing a game
 */
public class GamesClubMediaGridCard extends MediaGridCard {

    private PromoCard mPromoCard;
    private EntranceController mController;
    private PromoItem mCurrentData;
    private WhatsNewItemBig mCurrentItem;
    private TouchComponent mBehindCards;
    private EntranceImageHandler mImageHandler;

    public GamesClubMediaGridCard(Scene scene, PromoCard promoCard, EntranceController controller, EntranceImageHandler imageHandler, LayoutChangeListener layoutChangeListener) {
        this(scene, promoCard, controller, imageHandler, true, true, layoutChangeListener);
    }

    /**
     * Every card built from the same PromoCard takes one item out of that card's shared data list,
     * so the Nth card built shows the Nth eligible item.
     */
    public GamesClubMediaGridCard(Scene scene, PromoCard promoCard, EntranceController controller, EntranceImageHandler imageHandler, boolean showTitle, boolean showMoreButton, LayoutChangeListener layoutChangeListener) {
        super(scene, promoCard, getMediaGridLayout(scene), imageHandler, showTitle, showMoreButton, false, layoutChangeListener);

        mPromoCard = promoCard;
        mController = controller;
        mImageHandler = imageHandler;

        // makes sure only the front card in the stack can be pressed
        mBehindCards = new TouchComponent(scene);
        mBehindCards.setDispatchTouchToChildren(false);
        addChild(mBehindCards);
        runMockCap();
        // If no item qualifies, no item is added and hasValidData() returns false; the page then
        // drops this card.
        populateCard();
    }

    private static MediaGridLayout getMediaGridLayout(Scene scene) {
        MediaGridLayout mediaGridLayout = new MediaGridLayout(scene);
        mediaGridLayout.addRow(1);
        mediaGridLayout.setCellMargin(Theme.ItemSpacing);
        mediaGridLayout.setBorderMargin(Theme.BorderSpacing);
        return mediaGridLayout;
    }
    private void runMockCap() {
    }

    private void populateCard() {
        mCurrentData = getNextItem();

        if(mCurrentData != null) {
            mCurrentItem = new WhatsNewItemBig(getScene(), mCurrentData, mImageHandler, mController);
            addItem(mCurrentItem);
        }
    }

    /**
     * Finds the next item that is not in the "no thanks" list and has a promotional image.
     * Also removes it from the list if found.
     * @return the next item or null if no item exists
     */
    private PromoItem getNextItem() {
        // This is the PromoCard's own list, changed in place, so an item taken here is never
        // handed to another card built from the same PromoCard.
        List<PromoItem> itemDatas = (List<PromoItem>) mPromoCard.getData();
        PromoItem item = null;
        for(int i = 0; i < itemDatas.size(); i++) {
            item = itemDatas.get(i);
            if(!mController.isPresentInNoThanksList(item) && item.hasPromotionalImage()) {
                // Only a matching item is removed; ineligible items stay in the list. The loop
                // breaks at once, so the removal never shifts an index still to be read.
                itemDatas.remove(item);
                break;
            }
            // Reset so that an empty list, or one with no match, returns null.
            item = null;
        }

        return item;
    }

    public boolean hasValidData() {
        return mCurrentData != null;
    }

    public void handleUpdatedContent() {
        if(mCurrentData == null) {
            return;
        }

        // Swap when the shown item was dismissed or has since been installed.
        if(mController.isPresentInNoThanksList(mCurrentData) || mCurrentData.isInstalled()) {
            swapCurrentItem();
        }
    }

    private void swapCurrentItem() {
        mCurrentData = getNextItem();

        if(mCurrentData != null) {
            // When no next item exists, the else branch removes the whole card instead.
            onRemoving(); // remove old item before adding a new

            WhatsNewItemBig item = new WhatsNewItemBig(getScene(), mCurrentData, mImageHandler, mController);
            // The new item takes the old one's grid slot; layout() gives it its position before
            // the old item is placed on top of it.
            mMediaGridLayout.replaceChild(mCurrentItem, item);
            layout();

            item.setVisible(false);
            // mBehindCards passes no touch to its children, so the outgoing item cannot be pressed
            // while it animates away.
            mBehindCards.addChild(mCurrentItem);
            onRemoved();

            // keep current item in the same location
            Layouter.place(mCurrentItem, 0.5f, 0.5f, item, 0.5f, 0.5f);

            //swap item using animation
            long duration = 525;
            ComponentAnimation removeAnimation = new ComponentAnimation(mCurrentItem, duration);

            removeAnimation.setInterpolator(EntranceEffects.DECELERATE);
            // The old item shrinks to 85% with deceleration, while its alpha and its rise of one
            // U.GRID run linearly because their interpolators are null.
            removeAnimation.setScaling(1, 0.85f);
            removeAnimation.setAlpha(1, 0);
            removeAnimation.getAlpha().setInterpolator(null);

            removeAnimation.setY(mCurrentItem.getY(), mCurrentItem.getY() - U.GRID);
            removeAnimation.getY().setInterpolator(null);

            // The old item is removed from mBehindCards when the animation ends.
            removeAnimation.setRemoveOnEnd();
            getScene().addTask(removeAnimation);

            mCurrentItem = item;
            // fade in the hidden item
            EntranceEffects.fadeIn(mCurrentItem, duration, (long) (duration * 0.75f));
        } else {
            removeCard(); // no more valid items - remove the card
        }
    }
}
