package com.velnenor.entrance.landingpage.filterpages;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.landingpage.cards.ChoiceDialogCard;
import com.velnenor.entrance.landingpage.cards.ChoiceDialogData;
import com.velnenor.entrance.landingpage.cards.GamesClubMediaGridCard;
import com.velnenor.entrance.landingpage.cards.MediaGridCard;
import com.velnenor.entrance.landingpage.cards.MediaGridLayout;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.entrance.view.errors.ErrorData;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * Games club needs a different look and behavior from the base filter page
 * Each item needs to be added as an individual cards and stored. The cards are refreshed
 * when the view is shown again after being popped.
 */
public class GamesClubFilterPage extends FilterPage implements EntranceDataModel.EntranceDataListener {

    private List<GamesClubMediaGridCard> mListOfGameClubItems = new ArrayList<GamesClubMediaGridCard>();

    public GamesClubFilterPage(Scene scene, EntranceController controller, EntranceImageHandler imageHandler, PromoFilter filter) {
        super(scene, controller, imageHandler, filter);

        // Opt-in and its logging run only the first time the page is built. Afterwards the
        // preference is set and nothing is logged again.
        if(!EntrancePreferences.hasOptedInForGamesClub()) {
            EntrancePreferences.setOptInForGamesClub(true);
            GaTrackingUtil.logXmasSpecialOptIn();
            UsageLogging.logXmasSpecialOptIn();
        }
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView prevShown, ViewStackView.ViewChangeCallback callback) {
        super.onShowView(viewStack, viewChange, prevShown, callback);

        // Only when returning to this page: installs or dismissals made on other screens can make
        // the shown items stale.
        if(viewChange == ViewStackView.ViewChange.Pop) { // True when the view is popped from the stack
            callback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                    if (!mListOfGameClubItems.isEmpty()) {
                        // data will be out of sync after returning to the screen - fix this
                        for (int i = mListOfGameClubItems.size() - 1; i >= 0; i--) {
                            GamesClubMediaGridCard card = mListOfGameClubItems.get(i);
                            // This may swap the card's item or remove the card when no eligible
                            // item is left.
                            card.handleUpdatedContent();

                            if (!card.hasValidData()) {
                                mListOfGameClubItems.remove(card);
                            }
                        }

                        // Reached only if cards existed before this refresh, so the error card is
                        // added once, when the last card goes. It fades in here.
                        if (mListOfGameClubItems.isEmpty()) {
                            addNoItemsErrorCard(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void addMediaCard(final PromoCard promoCard) {
        // Cards from an earlier build of the list are no longer shown, so they are not kept.
        mListOfGameClubItems.clear();
        addTitleCard(promoCard);

        Scene scene = getScene();
        List<PromoItem> itemDatas = (List<PromoItem>) promoCard.getData();
        int maxNumOfItems = mController.getDataHandler().getMaxNumOfXmasSpecialItems();
        // The number of cards is capped by both the configured maximum and the item count.
        // Ineligible items are skipped without being removed. Example: 3 items, one ineligible,
        // gives two cards with data and a third without.
        maxNumOfItems = Math.min(maxNumOfItems, itemDatas.size());

        for(int i = 0; i < maxNumOfItems; i++) {
            final GamesClubMediaGridCard gamesClubCard = new GamesClubMediaGridCard(scene, promoCard, mController, mImageHandler, false, false, this);

            // Cards without data are neither stored nor laid out.
            if (gamesClubCard.hasValidData()) { // Add component as a card only if populated. Prevents empty components from consuming spacing
                mListOfGameClubItems.add(gamesClubCard);
                layoutCard(gamesClubCard);

                // Cards are laid out now but added in a later task. That task runs after this
                // method has checked whether mListOfGameClubItems is empty.
                scene.postTask(new Runnable() {
                    @Override
                    public void run() {
                        replaceSpacingAboveCard(gamesClubCard, Theme.ItemSpacing);
                        addCard(gamesClubCard);
                    }
                });
            }
        }

        // This checks every card collected in this call.
        if (mListOfGameClubItems.isEmpty()) { // If empty display that fact on screen
            addNoItemsErrorCard(false);
        }
    }

    private void addTitleCard(final PromoCard promoCard) {
        Scene scene = getScene();
        // This layout has no rows, so the title card shows only its title and no items.
        MediaGridLayout fakeLayout = new MediaGridLayout(scene); // custom layout needed by media grid card
        final MediaGridCard titleCard = new MediaGridCard(getScene(), promoCard, fakeLayout, mImageHandler, true, false, false, this);
        layoutCard(titleCard);

        scene.postTask(new Runnable() {
            @Override
            public void run() {
                replaceSpacingAboveCard(titleCard, Theme.ItemSpacing);
                addCard(titleCard);
            }
        });
    }

    /**
     * Creates the Xmas error card if "no items" is displayed. Else creates the default error card displayed.
     * @param promoCard the error card as a promo card
     */
    @Override
    protected void addErrorMessage(PromoCard promoCard) {
        ErrorData cardData = (ErrorData) promoCard.getData();

        // The games club "no items" card replaces the default empty-content error.
        if (cardData.equals(ErrorData.NO_CONTENT)) {
            addNoItemsErrorCard(false); // Do not animate on init
        } else {
            super.addErrorMessage(promoCard);
        }
    }

    /**
     * Intended to mimic the Xmas special "no items" card.
     * @param animate fade in if card has a ready transition
     */
    private void addNoItemsErrorCard(final boolean animate) {
        final Scene scene = getScene();
        ChoiceDialogData cardData = ChoiceDialogData.GAMES_CLUB_NO_ITEMS;
        final ChoiceDialogCard noItemsCard = new ChoiceDialogCard(scene, cardData.getBackgroundResId(), this);

        noItemsCard.setTitleText(cardData.getTitleResId());
        noItemsCard.setDescriptionText(cardData.getDescriptionResId());
        noItemsCard.setButtons(cardData.getButtonResIds());
        noItemsCard.setAutoSizeToText(true);
        layoutCard(noItemsCard);

        scene.postTask(new Runnable() {
            @Override
            public void run() {
                replaceSpacingAboveCard(noItemsCard, Theme.ItemSpacing);
                addCard(noItemsCard);

                // The card is hidden first so that the fade starts from invisible.
                if(animate) {
                    noItemsCard.setVisible(false);
                    EntranceEffects.fadeIn(noItemsCard, 250, 500);
                }
            }
        });
    }
}
