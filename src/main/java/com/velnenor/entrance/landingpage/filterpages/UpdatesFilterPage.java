/*
 * Builds and updates the page that lists updates. Each promo card yields a title card plus one
 * UpdatesMediaGridCard per valid item, and an ErrorDialogCard with NO_UPDATES takes their place
 * when no item is valid. Every card is laid out with layoutCard straight away, but addCard runs
 * later in a task posted to the scene. When the user returns to the page by a Pop transition, each
 * update card refreshes once the transition ends; if no valid item is left and no error card is
 * present, the title card is removed and a faded-in error card is shown. Showing and hiding the
 * page registers and unregisters it with the action bar's option containers.
 */
package com.velnenor.entrance.landingpage.filterpages;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.landingpage.cards.LinkCard;
import com.velnenor.entrance.landingpage.cards.LinkData;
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
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import java.util.List;

/**
 * The "Update" view has some specialised behaviour, mostly because Update Center.
 */
public class UpdatesFilterPage extends FilterPage implements EntranceDataModel.EntranceDataListener {

    /**
     * Header card from the latest addTitleCard call; it stays null until a media card is added,
     * and the animated no-items path removes it from the list.
     */
    private MediaGridCard mTitleCard;

    public UpdatesFilterPage(Scene scene, EntranceController controller, EntranceImageHandler imageHandler, PromoFilter filter) {
        super(scene, controller, imageHandler, filter);
    }

    @Override
    public void onShowView(final ViewStack viewStack, ViewStackView.ViewChange previousTransition, ViewStackView previousView, ViewStackView.ViewChangeCallback callback) {
        super.onShowView(viewStack, previousTransition, previousView, callback);
        getActionBar().showOptionContainers(this);
        MainView.getMainView(getScene()).showUpdatesRefreshOption();

        // Refreshing only makes sense on a return visit, and only when a card list was built
        // earlier.
        if (previousTransition == ViewStackView.ViewChange.Pop && mCardList != null) {
            // We returned to this view from another one.
            // Let each update card refresh its content and check if any valid items remain.
            callback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                    // Runs after the transition has finished, so card refreshes don't compete with
                    // the view change.
                    boolean hasUCItems = false;
                    boolean hasErrorCard = false;
                    for (int i = mCardList.getNbrCards() - 1; i >= 0; i--) {
                        Component card = mCardList.getCard(i);
                        // Tracking an existing error card stops repeated returns from stacking a
                        // second no-items card below the first.
                        if (card instanceof ErrorDialogCard) {
                            hasErrorCard = true;
                        }
                        if (card instanceof UpdatesMediaGridCard) {
                            ((UpdatesMediaGridCard)card).handleUpdatedContent();
                            if (((UpdatesMediaGridCard)card).hasValidData()) {
                                hasUCItems = true;
                            }
                        }
                    }

                    if (!hasUCItems && !hasErrorCard) {
                        addNoItemsErrorCard(true);
                    }
                }
            });
        }
    }

    @Override
    public void onHideView(final ViewStack viewStack, ViewStackView.ViewChange transition, ViewStackView newView, ViewStackView.ViewChangeCallback callback) {
        super.onHideView(viewStack, transition, newView, callback);
        getActionBar().ignoreOptionContainers(this);
    }

    @Override
    public boolean onBack(ViewStack viewStack) {
        // The updates refresh is stopped before the base class handles back navigation and
        // supplies the return value.
        MainView.getMainView(getScene()).stopUpdatesRefresh(true);
        return super.onBack(viewStack);
    }

    @Override
    protected void addMediaCard(PromoCard promoCard) {
        addTitleCard(promoCard);

        final Scene scene = getScene();
        // For media cards getData must hold a List of PromoItem; an empty list skips the loop and
        // leads straight to the no-items card.
        List<PromoItem> itemDatas = (List<PromoItem>) promoCard.getData();
        int size = itemDatas.size();
        boolean hasUCItems = false;
        for (int i = 0; i < size; i++) {
            // A card is built for every item, but cards whose data is invalid are dropped without
            // being laid out or added.
            final UpdatesMediaGridCard updatesCard = new UpdatesMediaGridCard(scene, promoCard, itemDatas.get(i),
                    mController, mImageHandler, false, false, this);
            if (updatesCard.hasValidData()) {
                layoutCard(updatesCard);
                hasUCItems = true;
                // Only the addCard step is deferred; layout has already run, so the card has its
                // size when the posted task inserts it with item spacing above.
                scene.postTask(new Runnable() {
                    @Override
                    public void run() {
                        replaceSpacingAboveCard(updatesCard, Theme.ItemSpacing);
                        addCard(updatesCard);
                    }
                });
            }
        }

        // With three items that all fail hasValidData, only the title card and the non-animated
        // error card end up on the page.
        if (!hasUCItems) {
            addNoItemsErrorCard(false);
        }
    }

    private void addTitleCard(final PromoCard promoCard) {
        final Scene scene = getScene();
        MediaGridLayout fakeLayout = new MediaGridLayout(scene); // just for style info
        mTitleCard = new MediaGridCard(getScene(), promoCard, fakeLayout, mImageHandler, true, false, false, this);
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
        final Scene scene = getScene();
        final ErrorDialogCard noItemsCard = new ErrorDialogCard(scene, ErrorData.NO_UPDATES, this);
        layoutCard(noItemsCard);

        scene.postTask(new Runnable() {
            @Override
            public void run() {
                // The animated path is the return-visit case, where the title card is removed so
                // the error card stands alone. The first build keeps the title and gives the error
                // card the same item spacing as other cards.
                if (animate) {
                    if (mTitleCard != null) {
                        mTitleCard.removeCard();
                    }
                } else {
                    replaceSpacingAboveCard(noItemsCard, Theme.ItemSpacing);
                }
                addCard(noItemsCard);

                if (animate) {
                    // Hidden first so the fade starts from invisible instead of briefly showing
                    // the card at full opacity; EntranceEffects.fadeIn gets the values 250 and
                    // 500.
                    noItemsCard.setVisible(false);
                    EntranceEffects.fadeIn(noItemsCard, 250L, 500L);
                }
            }
        });
    }

    @Override
    protected void removeSpacingAboveForAds(CardListCard adCard) {
        // Intentionally does nothing on this page.
    }

    @Override
    protected void addLink(PromoCard promoCard) {
        LinkData cardData = (LinkData) promoCard.getData();
        // Only the discover link is handled; any other link data produces no card on this page.
        if (cardData.equals(LinkData.DISCOVER_LINK)) {
            addDiscoverLink();
        }
    }

    private void addDiscoverLink() {
        final Scene scene = getScene();
        final LinkData cardData = LinkData.DISCOVER_LINK;
        final LinkCard card = new LinkCard(scene, cardData.getBackgroundResId(), cardData.getIconResId(), this);
        card.setTitleText(cardData.getTitleResId());
        card.setButtonText(cardData.getButtonResId());
        layoutCard(card);

        // Listen for clicks
        card.getCardButton().addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                MainView mainView = MainView.getMainView(mScene);
                mainView.openFilterPage(PromoFilter.ALL);
            }
        });

        // Unlike the other cards on this page, the link card is added without replacing the
        // spacing above it.
        scene.postTask(new Runnable() {
            @Override
            public void run() {
                addCard(card);
            }
        });
    }
}
