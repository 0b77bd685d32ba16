/*
 * Shows the updates deep-link page: a title card plus one card per item in the promo card's data,
 * keeping only cards with valid data. An error card is shown instead when none is valid. While the
 * page is shown, the main view offers its updates refresh option, and going back stops the
 * refresh. Returning by a pop refreshes each kept card and drops invalid ones. If none remain, the
 * title card is removed and the error card fades in. Cards are laid out at once and added later
 * through tasks posted to the scene.
 */
package com.velnenor.entrance.landingpage;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.landingpage.cards.MediaGridCard;
import com.velnenor.entrance.landingpage.cards.MediaGridLayout;
import com.velnenor.entrance.landingpage.cards.UpdatesMediaGridCard;
import com.velnenor.entrance.landingpage.cards.dialog.ErrorDialogCard;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.entrance.view.errors.ErrorData;
import com.velnenor.entrance.widget.WidgetDataDownloader;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;
import java.util.List;

public class UpdatesDeepLinkLandingPage extends DeepLinkLandingPage implements EntranceDataModel.EntranceDataListener {

    /**
     * The title card is kept so the animated no-items path can remove it. Each addTitleCard call
     * replaces it.
     */
    private MediaGridCard mTitleCard;
    /**
     * Holds the item cards with valid data from the latest build. onShowView prunes the list when
     * the page is popped back into view.
     */
    private List<UpdatesMediaGridCard> mListOfUpdateItems = new ArrayList<>();

    public UpdatesDeepLinkLandingPage(final Scene scene,
                                      final EntranceController controller,
                                      final EntranceImageHandler imageHandler,
                                      final WidgetDataDownloader widgetDataDownloader,
                                      final PromoFilter filter) {
        super(scene, controller, imageHandler, widgetDataDownloader, filter);
    }

    @Override
    public void onShowView(final ViewStack stack, ViewChange type, ViewStackView previous,
                           ViewChangeCallback callback) {
        super.onShowView(stack, type, previous, callback);
        // This runs on every show, whether by push or by pop.
        MainView.getMainView(getScene()).showUpdatesRefreshOption();
        // Cards are refreshed only on a pop, and only after the view change has finished.
        if (type == ViewChange.Pop) {
            callback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                    // An empty list is skipped, so a page already showing its error card does not
                    // get another one.
                    if (!mListOfUpdateItems.isEmpty()) {
                        // Walking backwards keeps the indices still to visit stable while invalid
                        // cards are removed.
                        for(int i = mListOfUpdateItems.size() - 1; i >= 0; i--) {
                            UpdatesMediaGridCard card = mListOfUpdateItems.get(i);
                            card.handleUpdatedContent();
                            if (!card.hasValidData()) {
                                mListOfUpdateItems.remove(card);
                            }
                        }
                        if (mListOfUpdateItems.isEmpty()) {
                            addNoItemsErrorCard(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void removeSpacingAboveForAds(CardListCard dummyCard) {
    }

    @Override
    public boolean onBack(ViewStack stack) {
        // Stops the refresh offered in onShowView before the parent handles back.
        MainView.getMainView(getScene()).stopUpdatesRefresh(true);
        return super.onBack(stack);
    }

    @Override
    protected void addMediaCard(PromoCard promoCard) {
        // Cards from an earlier build of the list are no longer shown, so they are not kept.
        mListOfUpdateItems.clear();
        addTitleCard(promoCard);
        final Scene scene = getScene();
        final List<PromoItem> itemDatas = (List<PromoItem>) promoCard.getData();
        final int size = itemDatas.size();
        // Every item in the data gets a card attempt, with no upper limit, and each card is given
        // its own item.
        for (int i = 0; i < size; i++) {
            final UpdatesMediaGridCard updatesCard =
                    new UpdatesMediaGridCard(scene, promoCard, itemDatas.get(i), mController,
                            mImageHandler, false, false, this);

            // A card that fails this check is neither kept nor shown.
            if (updatesCard.hasValidData()) {
                mListOfUpdateItems.add(updatesCard);
                layoutCard(updatesCard);
                // The card is laid out now and added when the posted task runs, after the title
                // card's task.
                scene.postTask(new Runnable() {

                    @Override
                    public void run() {
                        replaceSpacingAboveCard(updatesCard, Theme.ItemSpacing);
                        addCard(updatesCard);
                    }
                });
            }
        }
        // This is also reached for an empty data list, and the error card is then added without
        // animation.
        if (mListOfUpdateItems.isEmpty()) {
            addNoItemsErrorCard(false);
        }
    }

    private void addTitleCard(PromoCard promoCard) {
        Scene scene = getScene();
        MediaGridLayout fakeLayout = new MediaGridLayout(scene);
        mTitleCard =
                new MediaGridCard(getScene(), promoCard, fakeLayout, mImageHandler, true, false, false, this);
        layoutCard(mTitleCard);
        scene.postTask(new Runnable() {
            @Override
            public void run() {
                replaceSpacingAboveCard(mTitleCard, Theme.ItemSpacing);
                addCard(mTitleCard);
            }
        });
    }

    private void addNoItemsErrorCard(final boolean animate) {
        Scene scene = getScene();
        // The NO_UPDATES error data decides what the card shows.
        final ErrorDialogCard noItemsCard = new ErrorDialogCard(scene, ErrorData.NO_UPDATES, this);
        layoutCard(noItemsCard);
        scene.postTask(new Runnable() {
            @Override
            public void run() {
                // The animated call happens only after addMediaCard has built the list, so
                // mTitleCard is set by then. On that path the title card is removed. On the first
                // build, the error card gets the standard spacing above it instead.
                if (animate) {
                    mTitleCard.removeCard();
                }
                else {
                    replaceSpacingAboveCard(noItemsCard, Theme.ItemSpacing);
                }
                addCard(noItemsCard);
                if (animate) {
                    // The card is hidden once it has been added, so EntranceEffects.fadeIn brings
                    // it into view.
                    noItemsCard.setVisible(false);
                    EntranceEffects.fadeIn(noItemsCard, 250, 500);
                }
            }
        });
    }
}
