/*
 * Builds a card body that lays out intent items as a grid of image buttons, loads their images
 * later and opens a stacked detail view when one is tapped. setCardBodyImageItems creates up to
 * six buttons in rows, sizes the content and card to them, and mirrors the layout for
 * right-to-left locales. loadResources then starts one async image load per button that has an
 * image URL and records each returned job id in a shared list. abortJobs cancels the recorded jobs
 * and empties that list. loadResources only finds buttons after setCardBodyImageItems has added
 * them.
 */
package com.velnenor.entrance.detailview.cards;

import com.velnenor.entrance.data.DetailIntentItemListCard.IntentItem;
import com.velnenor.entrance.detailview.DetailView;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of <b>PromoItems</b> arranged in a grid on a card on the detail view.
 */
public class DetailViewGridCard extends DetailViewCard {

    /**
     * Items past this count are dropped, so the grid holds at most six buttons.
     */
    protected static final int MAX_NBR_ITEMS = 6;
    protected static final float BUTTON_SIZE = U.xdpi(320);
    protected static final float GRID_Y_PADDING = U.xdpi(32);
    protected static final float GRID_X_PADDING = U.xdpi(32);

    private EntranceImageHandler mImageHandler;
    protected final List<Long> mOngoingImageJobs;

    /**
     * @param scene this scene
     * @param width the width of the card
     * @param height the height of the card
     * @param imageHandler a reference to the EntranceImageHandler.
     */
    public DetailViewGridCard(Scene scene, float width, float height,
            EntranceImageHandler imageHandler) {
        super(scene, width, height, 0);
        mImageHandler = imageHandler;
        // Job ids returned by loadImageAsync; loadResources adds to it and abortJobs cancels and
        // clears it.
        mOngoingImageJobs = new ArrayList<Long>();
    }

    /**
     * Setup the body with a grid list of <b>PromoItems</b>.
     *
     * @param items The <b>PromoItems</b>.
     * @param textColor The text color.
     */
    public void setCardBodyImageItems(List<IntentItem> items, int textColor) {
        Component content = getCardContent();
        // Height starts at zero so that setSizeToChildren and then updateHeight derive the card
        // height from the placed buttons.
        content.setSize(getBodyWidth(), 0);

        Component gridContent = createGridViewImageItems(content, items, textColor);

        updateHeight();

        // The content is mirrored around its horizontal center, and the pivot is restored to the
        // corner so later positioning stays corner-based; the buttons are then shifted right by
        // the body width.
        if (mIsBidi) {
            content.setPivotPoint(0.5f, 0f);
            content.mirrorLayout();
            content.setPivotPoint(0, 0);
            gridContent.moveChildren(getBodyWidth(), 0);
        }
    }

    /**
     * Load resources that are updated separately delayed after the card is first acquired. E.g. View on
     * Map Images, calendar regions or textures.
     */
    @Override
    public void loadResources() {
        for (final GridButton item : getCardContent().iterator(GridButton.class)) {
            String imageUrl = item.getImageUrl();
            if (imageUrl != null) {
                DetailView detailView = findAncestorByClass(DetailView.class);
                // The image cache index is the enclosing detail view's stack depth, or 0 when the
                // card has no DetailView ancestor.
                int cacheIndex = (detailView != null) ? detailView.getStackDepth() : 0;
                mOngoingImageJobs.add(mImageHandler.loadImageAsync(imageUrl, (int)BUTTON_SIZE,
                        (int)BUTTON_SIZE, item, cacheIndex, new EntranceImageHandler.EntranceImageListener() {
                    @Override
                    public void onImageLoadedMainThread(String url,
                            EntranceImage entranceImage, Object focusable) {
                        // A null bitmap shows the failed-image bitmap instead; either way the
                        // scene is invalidated so the new bitmap is drawn.
                        if (entranceImage.getBitmap() != null) {
                            item.setBitmap(entranceImage.getBitmap());
                        } else {
                            item.setBitmap(EntranceEffects.getFailedBitmap(getScene()));
                        }

                        getScene().invalidate();
                    }

                    @Override
                    public void onImageLoadedBGThread(String url,
                            EntranceImage entranceImage, Object focusable) {
                    }
                }));
            }
        }
    }

    /**
     * Create the grid buttons for the <b>IntentItems</b> list.
     *
     * @param container A <code>Component</code> where the buttons will be placed.
     * @param items A List with all the <b>IntentItem</b>s.
     * @param textColor The text color.
     * @return A <code>Component</code> where the <b>IntentItem</b>s buttons are placed.
     */
    private Component createGridViewImageItems(
            Component container,
            List<IntentItem> items,
            int textColor) {

        Scene scene = getScene();
        float textSize = TextAppearance.CAPTION.getSize();
        int nbrColumns = calculateColumns(BUTTON_SIZE, GRID_X_PADDING);
        float buttonH = GridButton.calculateButtonHeight(mScene, BUTTON_SIZE, textSize);
        // Leftover width is split evenly between columns, and Math.max keeps the divisor at least
        // 1 for a single column. With a width of 1000, a button size of 320 and 3 columns, the gap
        // is (1000 - 960) / 2 = 20, so xOffset is 340.
        float buttonPadder = (container.getWidth() - ((nbrColumns * BUTTON_SIZE)))
                / Math.max(1, nbrColumns - 1);
        float xOffset = BUTTON_SIZE + buttonPadder;
        float yOffset = GRID_Y_PADDING + buttonH;

        int nbrItems = Math.min(items.size(), MAX_NBR_ITEMS);

        for (int i = 0; i < nbrItems; i++) {
            IntentItem item = items.get(i);
            String name = item.getPromoItem().getTitle();
            GridButton gridButton = new GridButton(scene, BUTTON_SIZE, BUTTON_SIZE,
                    name, item.getImageUrl(), textSize);

            addButtonListener(gridButton, item);

            container.addChild(gridButton);

            // Placement is row-major: with 3 columns, item 4 lands in column 1 of row 1.
            int x = (i % nbrColumns);
            int y = (i / nbrColumns);
            gridButton.setPosition(x * xOffset, y * yOffset, 0, 0);
        }

        // Sizes the container to its buttons so that updateHeight can compute the card height from
        // it.
        container.setSizeToChildren(false);

        return container;
    }

    private void addButtonListener(final GridButton gridButton, final IntentItem item) {
        gridButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float absX, float absY) {
                DetailView detailView = button.findAncestorByClass(DetailView.class);

                if (detailView != null) {
                    // The tap position from the source event is recorded before the stacked view
                    // opens, using the button's image bounds and bitmap.
                    ExploreCompetition.registerOpenedDetailView(gridButton,
                            button.getSourceEvent().getX(),
                            button.getSourceEvent().getY());

                    detailView.openStackedDetailView(gridButton.getImageBounds(),
                            gridButton.getImage().getBitmap(), item.getPromoItem());
                }
            }
        });
    }

    private int calculateColumns(float componentSize, float minPadding) {
        int columns;
        float newWidth = getBodyWidth();
        float totalCompSize = componentSize + minPadding;

        if (totalCompSize > 0) {
            // Rounds rather than floors, so a width of 1000 with 352 per column gives 2.84 and
            // then 3 columns. The result is clamped to at least 1, and a non-positive column size
            // also gives 1.
            columns = Math.round((newWidth) / (totalCompSize));
            columns = (columns < 1) ? 1 : columns;
        } else {
            columns = 1;
        }

        return columns;
    }

    @Override
    public int getBodyHorizontalMargin() {
        // The grid uses the title margin on both sides, so the body width matches the title width.
        return TITLE_MARGIN;
    }

    @Override
    public void abortJobs(EntranceImageHandler imageHandler) {
        // Jobs are cancelled through the handler passed in, and the list is cleared so that a
        // repeated call cancels nothing twice.
        for (long job : mOngoingImageJobs) {
            imageHandler.cancelRequest(job);
        }
        mOngoingImageJobs.clear();
    }

}
