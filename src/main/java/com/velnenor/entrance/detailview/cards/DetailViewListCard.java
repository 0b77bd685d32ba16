package com.velnenor.entrance.detailview.cards;

import com.velnenor.entrance.data.DetailIntentItemListCard.IntentItem;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ActivityLaunchButtonListener;
import com.velnenor.entrance.view.buttons.ListButton;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.List;

/**
 * Displays a list of string elements on a card on the detail view.
 */
public class DetailViewListCard extends DetailViewCard {

    /**
     * Caps on the number of rows; longer lists are truncated.
     */
    protected static final int MAX_NBR_TEXT_ELEMENTS = 10;
    protected static final int MAX_NBR_PLAY_ELEMENTS = 7;
    protected static final float BUTTON_HEIGHT = U.xdpi(140, 0.25f);
    protected static final float LABEL_PADDING = U.xdpi(28f, 0.25f);

    /**
     * @param scene this scene
     * @param width the width of the card
     * @param height the height of the card
     */
    public DetailViewListCard(Scene scene, float width, float height) {
        this(scene, width, height, 0);
    }

    /**
     * @param scene this scene
     * @param width the width of the card
     * @param height the height of the card
     */
    public DetailViewListCard(Scene scene, float width, float height, int borderColor) {
        super(scene, width, height, borderColor);
    }

    /**
     * Setup the body with a list of strings.
     *
     * @param elements The elements of the list represented by strings.
     * @param textColor The text color of the text in the elements.
     */
    public void setCardBodyTextList(List<String> elements, int textColor) {
        Component content = getCardContent();
        content.setSize(getBodyWidth(), 0);

        Component listContent = createTextList(content, elements, textColor);

        updateHeight();

        // Same mirroring order as the other setup methods: the pivot is centered only while
        // mirroring, then reset before the labels are shifted.
        if (mIsBidi) {
            content.setPivotPoint(0.5f, 0f);
            content.mirrorLayout();
            content.setPivotPoint(0, 0);
            listContent.moveChildren(getBodyWidth(), 0);
        }
    }

    /**
     * Setup the body with a list of <b>PromoItems</b>.
     *
     * @param items The <b>PromoItems</b>.
     */
    public void setCardBodyPlayItems(List<IntentItem> items) {
        Component content = getCardContent();
        content.setSize(getBodyWidth(), 0);

        Component playItemContent = createPlayItems(content, items);

        updateHeight();

        if (mIsBidi) {
            content.setPivotPoint(0.5f, 0f);
            content.mirrorLayout();
            content.setPivotPoint(0, 0);
            playItemContent.moveChildren(getBodyWidth(), 0);
        }
    }

    /**
     * Create a list consisting of labels that holds strings.
     *
     * @param container A <code>Component</code> where the list will be placed.
     * @param elements A List with all the strings.
     * @param textColor The text color in the labels.
     * @return A <code>Component</code> where the labels are placed.
     */
    private Component createTextList(
            Component container,
            List<String> elements,
            int textColor) {

        Scene scene = getScene();

        int totalNbrItems = elements.size();
        totalNbrItems = (totalNbrItems > MAX_NBR_TEXT_ELEMENTS)
                ? MAX_NBR_TEXT_ELEMENTS : totalNbrItems;

        // Labels are inset by LABEL_PADDING on the left and wrap at the container width minus that
        // inset.
        float maxWidth = container.getWidth() - LABEL_PADDING;
        float nextYPosition = 0;
        for (int i = 0; i < totalNbrItems; i++) {
            Label title = createListLabel(scene, elements.get(i), maxWidth, textColor);
            title.setTextMaxLines(0);

            container.addChild(title);

            title.setPosition(container.getPointX(0) + LABEL_PADDING, nextYPosition, 0, 0);

            // Labels are stacked using each one's measured height plus the padding. For example,
            // with heights 40 and 60 and padding 28, the y positions are 0, 68 and 156.
            nextYPosition += title.getHeight() + LABEL_PADDING;
        }

        container.setSizeToChildren(false);

        return container;
    }

    /**
     * Create a list of buttons to be placed on the card's body.
     *
     * @param container A <code>Component</code> where the buttons will be placed.
     * @param items List of <b>IntentItems</b>
     * @return A <code>Component</code> where the buttons are placed.
     */
    private Component createPlayItems(
            Component container,
            List<IntentItem> items) {

        Scene scene = getScene();

        int totalNbrItems = items.size();
        totalNbrItems = (totalNbrItems > MAX_NBR_PLAY_ELEMENTS)
                ? MAX_NBR_PLAY_ELEMENTS : totalNbrItems;

        float buttonWidth = container.getWidth();

        for (int i = 0; i < totalNbrItems; i++) {
            final IntentItem item = items.get(i);

            // Even rows get the list background; odd rows use 0, a fully transparent ARGB color.
            int buttonColor = (i % 2 == 0) ? Theme.DetailPageListItemBackgroundArgb : 0;

            int rippleColor = Theme.DetailPageRippleColor;
            ListButton listButton = new ListButton(scene, buttonColor, buttonColor, rippleColor,
                    new ActivityLaunchButtonListener(getScene()) {
                        @Override
                        protected boolean onLaunchActivity() {
                            return ItemLauncher.triggerIntent(
                                    DetailViewListCard.this.getScene().getContext(), item);
                        }
                    });

            container.addChild(listButton);
            // Laid out before positioning so getHeight is correct. All rows share one height, so
            // row i sits at i times that height.
            listButton.layout(buttonWidth, BUTTON_HEIGHT);

            listButton.setPosition(container.getPointX(0), i * (listButton.getHeight()), 0, 0);

            // Numbers shown are 1-based: index 0 displays as 1.
            Label num = createListLabel(scene, getNumberString(i), buttonWidth,
                    Theme.DetailPageTextColorPrimary);
            listButton.addChild(num);

            Layouter.place(num, 0, 0.5f, listButton, 0, 0.5f);
            num.move(LABEL_PADDING, 0);

            String title = item.getName();

            // The name gets the width left after the number and padding on both sides.
            Label trackName = createListLabel(scene, title,
                    buttonWidth - num.getWidth() - (2 * LABEL_PADDING),
                    Theme.DetailPageTextColorSecondary);
            listButton.addChild(trackName);

            // Placed right after the number and vertically centered on it.
            Layouter.place(trackName, 0, 0.5f, num, 1, 0.5f);
        }

        container.setSizeToChildren(false);

        return container;
    }

    private String getNumberString(int number) {
        // For RTL the space is placed before the digit ("1 " becomes " 1"), so after mirroring the
        // gap stays between the number and the name.
        return mIsBidi ? (" " + String.valueOf(number + 1)) : (String.valueOf(number + 1) + " ");
    }

    /**
     * Create a <code>Label</code> to be placed on the button in the list.
     *
     * @param scene This scene.
     * @param title The title-<code>String</code> to be shown.
     * @param maxWidth The maximum width the <code>Label</code> can text wrap with.
     * @param textColor The text color for the title.
     * @return The label.
     */
    protected static Label createListLabel(
            Scene scene,
            String title,
            float maxWidth,
            int textColor) {

        Label label = new Label(scene, title, false, TextAppearance.BODY2);
        label.setTextColor(textColor);
        label.setTextMaxWidth(maxWidth);
        label.setAutoRefreshLayout(true);

        return label;
    }
}
