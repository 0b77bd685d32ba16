/*
 * Builds a page that shows the items of one promo card. On a push it creates the card list and
 * hands content building to a worker task. That task adds a spacing card, then either a grid whose
 * row sizes come from a shuffled, seeded pattern or a single grid from addMediaGridCard, depending
 * on the card's "category-layout" property. Cards are built on the worker but added through
 * scene.postTask, and the task ends with readyToShowCards. On a pop, the view change waits until
 * the cards have been hidden.
 */
package com.velnenor.entrance.landingpage.categorypage;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.landingpage.CardPage;
import com.velnenor.entrance.landingpage.cards.MediaGridCard;
import com.velnenor.entrance.landingpage.cards.MediaGridLayout;
import com.velnenor.entrance.mainview.CardListSpacingCard;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.mainview.WhatsNewItemBig;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;

import java.util.List;
import java.util.Random;

/**
 * A card page that shows the content of a single promo card.
 */
public class CategoryPage extends CardPage {

    /**
     * Row sizes that addRandomMediaGridCardsWithAds cycles through after shuffling. On phones a
     * size means a row of that many cells; on tablets 2 and 3 become 3 and 4 cells (see
     * applyLayout).
     */
    private static final int[] LAYOUT_1123 = {
        1, 1, 2, 3
    };

    private static final int[] LAYOUT_112 = {
        1, 1, 2
    };

    protected static final int MAX_ADS = 3;

    /**
     * Card given at construction; its "title" property becomes the action bar subtitle, and its
     * data and properties feed the page content.
     */
    protected PromoCard mCard;

    public CategoryPage(Scene scene, PromoCard card, EntranceController controller, EntranceImageHandler imageHandler) {
        super(scene, controller, imageHandler);
        mCard = card;
    }

    /**
     * Runs on every show; the action bar is refreshed each time, but content is only built on a
     * push.
     */
    @Override
    public void onShowView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView prevShown,
            final ViewStackView.ViewChangeCallback callback) {
        super.onShowView(viewStack, viewChange, prevShown, callback);

        updateActionBar();

        // Only a push builds content; returning by a pop reuses the card list built earlier.
        if (viewChange == ViewStackView.ViewChange.Push) {
            // Create this category page contents
            createCardList();
            layoutToParent();
            createCategoryPageContent(mCard);
        }

        getScene().setProperty("action origin", "from category page");
    }

    /**
     * On a pop, the callback is held with notReady and released from the hideToFront completion,
     * so the stack waits until the cards are hidden. Other view changes add no wait.
     */
    @Override
    public void onHideView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView newShown,
            final ViewStackView.ViewChangeCallback callback) {
        super.onHideView(viewStack, viewChange, newShown, callback);

        if (viewChange == ViewStackView.ViewChange.Pop) {
            callback.notReady();

            // Hide cards by the time the transition is done
            hideToFront(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
        }
    }

    @Override
    protected void createFloatingActionButton() {
        // Not supported in category page.
    }

    /**
     * Sets a back button, the card title as subtitle, a solid background and no badge;
     * unlockStates is called before show.
     */
    protected void updateActionBar() {
        EntranceActionBar actionBar = getActionBar();

        actionBar.useBackButton(true);
        actionBar.setSubtitleText((String) mCard.getProperty("title"));
        actionBar.showSolidBackground(true);
        actionBar.enableBadge(false);

        actionBar.unlockStates();
        actionBar.show();
    }

    /**
     * Cards are hidden first, then built on the worker thread. Each card made there is added on
     * the scene thread through postTask, and readyToShowCards is called at the end of the worker
     * task, after the chosen branch returns.
     */
    private void createCategoryPageContent(final PromoCard card) {

        // Hide the cards until ready
        hideCardsUntilReady();

        getWorker().post(new Worker.Task() {
            @Override
            public void onExecute() {
                Scene scene = getScene();

                // Create a card to act as spacing between action bar and first card
                final CardListSpacingCard spacingCard = new CardListSpacingCard(scene, Theme.ItemSpacing);
                // The spacing card is created on the worker but added on the scene thread, and it
                // is posted before any grid card.
                scene.postTask(new Runnable() {
                    @Override
                    public void run() {
                        addCard(spacingCard);
                    }
                });

                // A property value of 112 or 1123 picks the shuffled pattern builder. Any other
                // value, including the default 2, is passed straight to addMediaGridCard.
                int layout = card.getProperty("category-layout", 2);
                switch (layout) {
                    case 112:
                        addRandomMediaGridCardsWithAds(card, LAYOUT_112);
                        break;
                    case 1123:
                        addRandomMediaGridCardsWithAds(card, LAYOUT_1123);
                        break;
                    default:
                        addMediaGridCard(card, layout, 1000, false);
                        break;
                }

                readyToShowCards();
            }
        });

    }

    /**
     * Builds one MediaGridCard for all items of the promo card. It first plans rows by drawing
     * sizes from the shuffled pattern until no items are left. It then maps each item to its row,
     * using WhatsNewItemBig in single-cell rows and WhatsNewItem otherwise, and posts the card to
     * the scene thread.
     */
    private void addRandomMediaGridCardsWithAds(PromoCard promoCard, int[] layouts) {
        List<PromoItem> itemDatas = (List<PromoItem>)promoCard.getData();
        final int nbrItems = itemDatas.size();
        mAdIndex = 0;

        // The seed is EntranceEffects.RANDOM_SEED, so while that seed and the items stay the same,
        // the shuffle and the 0.8 draws repeat and give the same layout.
        Random random = new Random(EntranceEffects.RANDOM_SEED);

        // The shuffle works on a copy, so the static pattern arrays are never handed to it.
        final int[] layoutsCopy = this.copyArray(layouts);
        Utils.shuffle(layoutsCopy, random);
        MediaGridLayout mediaGridLayout;
        int currLayoutIndex = 0;
        // The first shuffled value is taken here, so the loop starts reading at the second entry
        // and wraps with the modulo.
        final int initialLayoutValue = layoutsCopy[(currLayoutIndex++) % layoutsCopy.length];
        int nextLayoutValue = 0;
        int currentItemsLeft = nbrItems;

        final Scene scene = getScene();
        mediaGridLayout = new MediaGridLayout(scene);
        mediaGridLayout.setCellMargin(Theme.ItemSpacing);
        mediaGridLayout.setBorderMargin(Theme.BorderSpacing);

        int itemCounter = 0;
        // Each pass either adds a row that lowers currentItemsLeft or skips a size-1 draw. Because
        // both patterns hold a 2, the loop always reaches the tail branch below and exits there.
        while (true) {
            nextLayoutValue = layoutsCopy[(currLayoutIndex++) % layoutsCopy.length];

            int neededCells = nextLayoutValue;
            if (nextLayoutValue > 1 && EntranceUtils.isTablet(getScene().getContext())) {
                // On tablets applyLayout adds one more cell for layouts 2 and 3.
                neededCells = nextLayoutValue + 1;
            }
            // Tail case: the drawn size needs more cells than items remain. Example: a phone, 5
            // items, shuffled order 1,2,1, so the draws are 2,1,1,2,1. A row of 2 leaves 3. A
            // promo item drawing under 0.8 takes a single row, leaving 2. A non-promo 1 is
            // skipped. A row of 2 leaves 0. The next 1 lands here with 0 left and stops.
            if (currentItemsLeft < neededCells) {
                int last = currentItemsLeft;
                if (last == 0) {
                    break;
                }

                // With one item left, a promo or trailer item gets a single row. Any other item
                // gets a size-2 row through applyLayout, so that row has more cells than items: 2
                // on phones, 3 on tablets.
                if (last == 1) {
                    if (mController.getDataHandler().showPromoOrTrailerCard(itemDatas.get(itemCounter))) {
                        mediaGridLayout.addRow(1);
                    } else {
                        this.applyLayout(mediaGridLayout, 2);
                    }
                } else if (last == 2 && EntranceUtils.isTablet(getScene().getContext())) {
                    // On tablets we have space for three cells.
                    mediaGridLayout.addRow(3);
                } else {
                    // Otherwise the final row gets exactly as many cells as items remain, for
                    // example 2 items on a phone after a draw of 3.
                    mediaGridLayout.addRow(last);
                }
                break;
            }

            // Single rows are only used for promo or trailer items.
            if (nextLayoutValue == 1) {
                // Single-cell rows go only to promo or trailer items, and only when the draw is
                // below 0.8. Otherwise no row is added, no item is used, and the next pass draws
                // another size.
                if (mController.getDataHandler().showPromoOrTrailerCard(itemDatas.get(itemCounter))
                        && random.nextFloat() < 0.8f) {
                    int numCellsAdded = this.applyLayout(mediaGridLayout, nextLayoutValue);
                    itemCounter += numCellsAdded;
                    currentItemsLeft -= numCellsAdded;
                } else {
                    if (mAdIndex < MAX_ADS) {
                        // No ad is added here.
                    }
                }
            } else if (nextLayoutValue == 2 || nextLayoutValue == 3) {
                // Sizes 2 and 3 always fit here, because the tail check has already handled too
                // few items. applyLayout returns the cells it added, which is more than the size
                // on tablets.
                int numCellsAdded = this.applyLayout(mediaGridLayout, nextLayoutValue);
                itemCounter += numCellsAdded;
                currentItemsLeft -= numCellsAdded;
            }

        }

        final MediaGridCard mediaGridCard = new MediaGridCard(scene, promoCard, mediaGridLayout, mImageHandler,
                false, false, false, this);
        WhatsNewItem entranceItem;
        // Items are matched to planned rows by index. The plan always has at least nbrItems cells,
        // because the tail row covers every remaining item.
        for (int i = 0; i < nbrItems; i++) {
            int rowIndex = mediaGridLayout.getRowFor(i);
            int size = mediaGridLayout.getNbrCellsFor(rowIndex);
            if (size == 1) {
                entranceItem = new WhatsNewItemBig(scene, itemDatas.get(i), promoCard, mImageHandler, mController);
            } else {
                entranceItem = new WhatsNewItem(scene, itemDatas.get(i), promoCard, mImageHandler, mController);
            }
            mediaGridCard.addItem(entranceItem);
        }

        // Layout runs on the worker; only addCard is posted to the scene thread.
        layoutCard(mediaGridCard);
        scene.postTask(new Runnable() {
            @Override
            public void run() {
                CategoryPage.this.addCard(mediaGridCard);
            }
        });
    }

    /**
     * Copies the array element by element into a new array of the same length.
     */
    private int[] copyArray(int[] layouts) {
        int[] layoutsCopy = new int[layouts.length];
        for (int i = 0; i < layouts.length; i++) {
            layoutsCopy[i] = layouts[i];
        }
        return layoutsCopy;
    }

    // Adds a row for the given layout and returns the number of cells added.
    protected int applyLayout(MediaGridLayout mediaGridLayout, int numItems) {
        int numCellsAdded = 0;
        // On tablets, size 1 stays 1, 2 becomes 3 and 3 becomes 4; any other size adds nothing and
        // returns 0. The tail check in addRandomMediaGridCardsWithAds counts the same extra cell,
        // so the two must change together.
        if (EntranceUtils.isTablet(getScene().getContext())) {
            switch (numItems) {
                case 1:
                    mediaGridLayout.addRow(1);
                    numCellsAdded = 1;
                    break;
                case 2:
                    mediaGridLayout.addRow(3);
                    numCellsAdded = 3;
                    break;
                case 3:
                    mediaGridLayout.addRow(4);
                    numCellsAdded = 4;
                    break;
            }
        } else if (numItems > 0) {
            // On phones the row has exactly numItems cells; a zero or negative size adds no row
            // and returns 0.
            mediaGridLayout.addRow(numItems);
            numCellsAdded = numItems;
        }

        return numCellsAdded;
    }

    /**
     * In the back, the base class shows the cards. Otherwise the loading content is set fully
     * opaque before showFromFront, and onCardsShown runs when it finishes.
     */
    @Override
    protected void showCards() {
        if (mShowInBack) {
            // Do the default thing.
            super.showCards();
        } else {
            // Make sure the loading content is showing.
            setContentAlpha(LOADING_CONTENT, 1.0f);

            // Show the cards
            showFromFront(new Runnable() {
                @Override
                public void run() {
                    onCardsShown();
                }
            });
        }
    }
}
