/*
 * Shows the contents of one promo card as a page of media grid cards. Each push onto the view
 * stack builds the card list and posts a worker task. That task adds a top spacer, then either
 * builds a randomized grid when "category-layout" is 112 or 1123 or passes other values to
 * addMediaGridCard, and finally animates the content in. Cards are added through scene tasks
 * rather than directly from the worker. Popping the page holds the view-change callback until the
 * hide animation finishes.
 */
package com.velnenor.entrance.categorypage;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.landingpage.CardPage;
import com.velnenor.entrance.landingpage.cards.MediaGridCard;
import com.velnenor.entrance.landingpage.cards.MediaGridLayout;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.CardListSpacingCard;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.mainview.WhatsNewItemBig;
import com.velnenor.entrance.mock.EntranceMock;
import com.velnenor.entrance.storage.EntranceImageHandler;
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

public class CategoryPage extends CardPage {
    protected static final int MAX_ADS = 3;

    /**
     * Row sizes (items per row on phones) that are shuffled and cycled through when building the
     * grid.
     */
    protected static final int[] LAYOUT_1123 = new int[] {1, 1, 2, 3};
    protected static final int[] LAYOUT_112 = new int[] {1, 1, 2};
    protected PromoCard mCard;

    public CategoryPage(Scene scene, PromoCard card, EntranceController controller, EntranceImageHandler imageHandler) {
        super(scene, controller, imageHandler);

        mCard = card;

        // Content is hidden initially.
        setVisible(false);
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView prevShown,
            final ViewStackView.ViewChangeCallback callback) {
        super.onShowView(viewStack, viewChange, prevShown, callback);

        GaTrackingUtil.trackScreenView("Category page " + EntranceMock.getCurrentFilter());

        updateActionBar();

        // Content is built only when the page is pushed, not when it becomes visible again after a
        // page above it is popped.
        if (viewChange == ViewStackView.ViewChange.Push) {

            createCardList();

            layoutToParent();
            createCategoryPageContent(mCard);
        }

        // Set on every show, including returns to this page.
        getScene().setProperty("action origin", "from category page");
    }

    @Override
    public void onHideView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView newShown,
            final ViewStackView.ViewChangeCallback callback) {
        super.onHideView(viewStack, viewChange, newShown, callback);

        if (viewChange == ViewStackView.ViewChange.Pop) {
            // Marks the change not ready so the stack waits for the hide animation before
            // completing the pop.
            callback.notReady();
            // Add animation
            hideToFront(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
        }
    }

    protected void updateActionBar() {
        EntranceActionBar actionBar = getActionBar();

        actionBar.useBackButton(true);
        actionBar.setSubtitleText((String) mCard.getProperty("title"));
        actionBar.showSolidBackground(true);
        actionBar.enableBadge(false);
        actionBar.unlockStates();
        actionBar.show();
    }

    private void createCategoryPageContent(final PromoCard card) {

        getWorker().post(new Worker.Task() {
            @Override
            public void onExecute() {
                Scene scene = getScene();

                // Top spacer
                final CardListSpacingCard spacingCard = new CardListSpacingCard(scene, Theme.ItemSpacing);
                // Card additions are posted to the scene instead of made from inside the worker
                // task.
                scene.postTask(new Runnable() {
                    @Override
                    public void run() {
                        addCard(spacingCard);
                    }
                });

                // Defaults to 2 when the property is missing; any value other than 112 or 1123
                // goes to addMediaGridCard.
                int layoutVariant = card.getProperty("category-layout", Integer.valueOf(2)).intValue();
                switch (layoutVariant) {
                    case 112:
                        addRandomMediaGridCardsWithAds(card, LAYOUT_112);
                        break;
                    case 1123:
                        addRandomMediaGridCardsWithAds(card, LAYOUT_1123);
                        break;
                    default:
                        addMediaGridCard(card, layoutVariant, 500, false);
                }

                showFromFront(null);
            }
        });
    }

    private void addRandomMediaGridCardsWithAds(PromoCard promoCard, int[] allowedLayouts) {
        final List<PromoItem> itemDatas = (List<PromoItem>) promoCard.getData();
        int nbrItems = itemDatas.size();
        int dataIndex = 0;

        mAdIndex = 0;

        float adneed = 0.8f;
        // Seeded with a fixed constant, so the shuffle and the one-item-row draws repeat
        // identically on each build.
        Random random = new Random(com.velnenor.entrance.utils.EntranceEffects.RANDOM_SEED);

        // Shuffled on a copy so the shared static layout arrays keep their order.
        int[] layoutVariations = copyArray(allowedLayouts);

        Utils.shuffle(layoutVariations, random);

        int layoutIndex = 0;

        // Moves layoutIndex past the first shuffled entry, so the row loop starts at the second
        // entry and then cycles with modulo.
        int firstLayout = layoutVariations[layoutIndex++ % layoutVariations.length];
        MediaGridLayout mediaGridLayout = null;

        Scene scene = getScene();
        mediaGridLayout = new MediaGridLayout(scene);
        mediaGridLayout.setCellMargin(Theme.ItemSpacing);
        mediaGridLayout.setBorderMargin(Theme.BorderSpacing);

        // We start off with a certain total number of entries
        int itemsLeft = nbrItems;
        // Each pass takes the next row size, and the only exit is the branch below. That branch is
        // reached once itemsLeft is smaller than the chosen size, at the latest when itemsLeft
        // hits 0.
        while (true) {
            int itemsInCurrentRow = layoutVariations[layoutIndex++ % layoutVariations.length];

            // Remainder handling. Example on a phone with 5 items and sizes cycling 2, 3, 1: the
            // rows of 2 and 3 use all items, then size 1 exceeds itemsLeft 0, so no extra row is
            // added and the card is built.
            if (itemsLeft < itemsInCurrentRow) {
                if (itemsLeft != 0) {
                    // A single leftover item gets a full-width row only when the data handler
                    // marks it as a promo or trailer card. Otherwise it goes into a two-item row,
                    // which applyLayout widens to three on tablets.
                    if (itemsLeft == 1) {
                        // Last item. Change into something soft.
                        if (mController.getDataHandler().showPromoOrTrailerCard(itemDatas.get(dataIndex))) {
                            mediaGridLayout.addRow(1);
                        } else {
                            // Use a 2-row instead
                            applyLayout(mediaGridLayout, 2);
                        }
                    } else if (itemsLeft == 2 && EntranceUtils.isTablet(getScene().getContext())) {
                        // Use a 3-row instead
                        mediaGridLayout.addRow(3);
                    } else {
                        // Put the remaining items in one row
                        mediaGridLayout.addRow(itemsLeft);
                    }
                }

                MediaGridCard card = new MediaGridCard(scene, promoCard, mediaGridLayout, mImageHandler, false, false, this);

                // Items are placed in data order; an item whose grid row has a single cell uses
                // the big item view.
                for (int i = 0; i < nbrItems; i++) {

                    int row = mediaGridLayout.getRowFor(i);
                    int boxes = mediaGridLayout.getNbrCellsFor(row);

                    WhatsNewItem item;
                    if (boxes == 1) {
                        item = new WhatsNewItemBig(scene, itemDatas.get(i), mImageHandler);
                    } else {
                        item = new WhatsNewItem(scene, itemDatas.get(i), mImageHandler);
                    }

                    card.addItem(item);
                }

                layoutCard(card);
                final MediaGridCard fCard = card;

                scene.postTask(new Runnable() {
                    @Override
                    public void run() {
                        addCard(fCard);
                    }
                });
                // Returning here is the only way out of the loop.
                return;
            }

            // A one-item row is used only for an item the data handler marks as promo or trailer,
            // and then only when the random draw is below 0.8. Otherwise this pass adds no row,
            // consumes no item, and the loop moves on to the next size.
            if (itemsInCurrentRow == 1) {
                if (mController.getDataHandler().showPromoOrTrailerCard(itemDatas.get(dataIndex)) &&  random.nextFloat() < adneed) {
                    int items = applyLayout(mediaGridLayout, itemsInCurrentRow);
                    dataIndex += items;
                    itemsLeft -= items;
                } else if (mAdIndex < MAX_ADS) {
                }
            } else if (itemsInCurrentRow == 2 || itemsInCurrentRow == 3) {
                int items = applyLayout(mediaGridLayout, itemsInCurrentRow);
                dataIndex += items;
                // Clamped at 0 because on tablets applyLayout can take more items than remain:
                // with 2 left and a size-2 row, a 3-cell row is added and itemsLeft becomes 0.
                itemsLeft = Math.max(0, itemsLeft - items);
            }
        }
    }

    private int[] copyArray(int[] layouts) {
        int[] layoutVariations = new int[layouts.length];
        for (int i = 0; i < layouts.length; i++) {
            layoutVariations[i] = layouts[i];
        }
        return layoutVariations;
    }

    protected int applyLayout(MediaGridLayout mediaGridLayout, int itemsInCurrentRow) {
        // On tablets each requested size is widened (1 stays 1, 2 becomes 3, 3 becomes 4) and the
        // widened count is returned. Sizes outside 1 to 3 add no row and return 0.
        if (EntranceUtils.isTablet(getScene().getContext())) {
            switch (itemsInCurrentRow) {
                case 1:
                    mediaGridLayout.addRow(1);
                    itemsInCurrentRow = 1;
                    break;
                case 2:
                    mediaGridLayout.addRow(3);
                    itemsInCurrentRow = 3;
                    break;
                case 3:
                    mediaGridLayout.addRow(4);
                    itemsInCurrentRow = 4;
                    break;
                default:
                    itemsInCurrentRow = 0;
                    break;
            }
        } else {
            // Phones use the requested size as is; a size of zero or below adds no row and returns
            // 0.
            if (itemsInCurrentRow > 0) {
                mediaGridLayout.addRow(itemsInCurrentRow);
            } else {
                itemsInCurrentRow = 0;
            }
        }
        return itemsInCurrentRow;
    }

}
