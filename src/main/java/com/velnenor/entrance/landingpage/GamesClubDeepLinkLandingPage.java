/*
 * Shows the games club deep-link page: a title card, then up to a controller-set number of item
 * cards, or a no-items choice card when no item card is valid. Building the page opts the user in
 * and logs that opt-in, but only if the preference was still unset. Cards are laid out at once but
 * added through tasks posted to the scene, in the order they were posted: title, then items, then
 * any error card. When the page is shown again by a pop, each kept card refreshes its content and
 * invalid cards are dropped. If that empties the list, a no-items card fades in.
 */
package com.velnenor.entrance.landingpage;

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
import com.velnenor.entrance.widget.WidgetDataDownloader;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;
import java.util.List;

public class GamesClubDeepLinkLandingPage extends DeepLinkLandingPage implements EntranceDataModel.EntranceDataListener {

    /**
     * Holds the item cards with valid data from the latest build. addMediaCard rebuilds the list
     * and onShowView prunes it.
     */
    private List<GamesClubMediaGridCard> mListOfGameClubItems = new ArrayList<>();

    public GamesClubDeepLinkLandingPage(final Scene scene,
                                        final EntranceController controller,
                                        final EntranceImageHandler imageHandler,
                                        final WidgetDataDownloader widgetDataDownloader,
                                        final PromoFilter filter) {
        super(scene, controller, imageHandler, widgetDataDownloader, filter);
        // Once the preference is set, later pages skip the opt-in and both logging calls.
        if (!EntrancePreferences.hasOptedInForGamesClub()) {
            EntrancePreferences.setOptInForGamesClub(true);
            GaTrackingUtil.logXmasSpecialOptIn();
            UsageLogging.logXmasSpecialOptIn();
        }
    }

    @Override
    public void onShowView(ViewStack stack, ViewChange type, ViewStackView previous,
                           ViewChangeCallback callback) {
        super.onShowView(stack, type, previous, callback);

        // The refresh runs only on a pop, and only after the change has finished.
        if (type == ViewChange.Pop) {
            callback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                    // An empty list is skipped, so a page that already shows its no-items card
                    // does not get a second one.
                    if (!mListOfGameClubItems.isEmpty()) {
                        // Walking backwards keeps the indices still to visit stable while cards
                        // are removed. For example, with three cards, removing the one at index 2
                        // leaves indices 0 and 1 unchanged.
                        for (int i = mListOfGameClubItems.size() - 1; i >= 0; i--) {
                            GamesClubMediaGridCard card = mListOfGameClubItems.get(i);
                            card.handleUpdatedContent();
                            if (!card.hasValidData()) {
                                mListOfGameClubItems.remove(card);
                            }
                        }
                        if (mListOfGameClubItems.isEmpty()) {
                            // Passing true fades the card in, because the rest of the page is
                            // already on screen.
                            addNoItemsErrorCard(true);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void addMediaCard(PromoCard promoCard) {
        // Cards from an earlier build of the list are no longer shown, so they are not kept.
        mListOfGameClubItems.clear();
        addTitleCard(promoCard);

        final Scene scene = getScene();
        List<PromoItem> itemDatas = (List<PromoItem>) promoCard.getData();
        int maxNumOfItems = mController.getDataHandler().getMaxNumOfXmasSpecialItems();
        // The count is capped by the number of items. A limit of 6 with 4 items gives 4 attempts,
        // and a limit of 3 with 4 items gives 3.
        maxNumOfItems = Math.min(maxNumOfItems, itemDatas.size());
        for (int i = 0; i < maxNumOfItems; i++) {
            final GamesClubMediaGridCard gamesClubCard =
                    new GamesClubMediaGridCard(scene, promoCard, mController,
                            mImageHandler, false, false, this);
            // A card that fails this check is neither kept nor shown.
            if (gamesClubCard.hasValidData()) {
                mListOfGameClubItems.add(gamesClubCard);
                // The card is laid out now but added only when the posted task runs, so it is
                // measured before it joins the list.
                layoutCard(gamesClubCard);
                scene.postTask(new Runnable() {

                    @Override
                    public void run() {
                        replaceSpacingAboveCard(gamesClubCard, Theme.ItemSpacing);
                        addCard(gamesClubCard);
                    }
                });
            }
        }
        // This is also reached when the limit is zero or the data list is empty. In those cases
        // the error card is added without animation, as part of the first build.
        if (mListOfGameClubItems.isEmpty()) {
            addNoItemsErrorCard(false);
        }
    }

    private void addTitleCard(PromoCard promoCard) {
        Scene scene = getScene();
        // The new layout only feeds the title card's constructor and is not itself added to the
        // page.
        MediaGridLayout fakeLayout = new MediaGridLayout(scene);
        final MediaGridCard titleCard =
                new MediaGridCard(getScene(), promoCard, fakeLayout, mImageHandler, true, false, false,
                        this);
        layoutCard(titleCard);
        // The task is posted before any item card task, so the title card is added first.
        scene.postTask(new Runnable() {
            @Override
            public void run() {
                replaceSpacingAboveCard(titleCard, Theme.ItemSpacing);
                addCard(titleCard);
            }
        });
    }

    @Override
    protected void addErrorMessage(final PromoCard promoCard) {
        ErrorData cardData = (ErrorData) promoCard.getData();
        // Only the NO_CONTENT error turns into the games club no-items card, and every other error
        // goes to the parent.
        if (cardData.equals(ErrorData.NO_CONTENT)) {
            addNoItemsErrorCard(false);
        }
        else {
            super.addErrorMessage(promoCard);
        }
    }

    private void addNoItemsErrorCard(final boolean animate) {
        Scene scene = getScene();
        // The background, title, description and button resources all come from one preset.
        ChoiceDialogData cardData = ChoiceDialogData.GAMES_CLUB_NO_ITEMS;
        final ChoiceDialogCard noItemsCard = new ChoiceDialogCard(scene,
                cardData.getBackgroundResId(), this);
        noItemsCard.setTitleText(cardData.getTitleResId());
        noItemsCard.setDescriptionText(cardData.getDescriptionResId());
        noItemsCard.setButtons(cardData.getButtonResIds());
        noItemsCard.setAutoSizeToText(true);
        layoutCard(noItemsCard);
        // The task is posted like the other cards' tasks, so this card is added after the title
        // and item cards already queued.
        scene.postTask(new Runnable() {
            @Override
            public void run() {
                replaceSpacingAboveCard(noItemsCard, Theme.ItemSpacing);
                addCard(noItemsCard);
                // animate is true only on the return path. The card is hidden before the EntranceEffects.fadeIn
                // call.
                if (animate) {
                    noItemsCard.setVisible(false);
                    EntranceEffects.fadeIn(noItemsCard, 250, 500);
                }
            }
        });
    }
}
