/*
 * Builds a card for an ErrorData value: a fixed-width coloured strip holding the error icon runs
 * down the left side, with the title and description stacked to its right. The constructor creates
 * the children from the data's resource ids. onLayout wraps both texts to the width beside the
 * strip, derives the card height from the text plus a bottom gap, and then stretches the strip to
 * that height.
 */
package com.velnenor.entrance.landingpage.cards.dialog;

import android.graphics.Typeface;

import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.errors.ErrorData;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.U;

/**
 * A card showing an error with an icon area, a title and a description.
 */
public class ErrorDialogCard extends CardListCard {
    protected static final float TITLE_TEXT_SIZE = U.adpi(20);
    protected static final float BODY_TEXT_SIZE = U.adpi(16);

    private Label mHeadlineLabel;
    private Label mBodyLabel;
    private Rectangle mImageBackgroundArea;
    private Image mImage;

    /**
     * Creates an instance of this card.
     * @param scene The scene of the card.
     * @param data The error to show.
     * @param layoutChangeListener The listener.
     */
    public ErrorDialogCard(Scene scene, ErrorData data, LayoutChangeListener layoutChangeListener) {
        super(scene, layoutChangeListener);

        mHeadlineLabel = createTitleLabel();
        mHeadlineLabel.setText(data.getTitleId());
        addChild(mHeadlineLabel);

        createContent(data);

        prepareForDrawing();
    }

    protected Label createTitleLabel() {
        Label title = new Label(getScene(), false);
        title.setTextSize(TITLE_TEXT_SIZE);
        title.setTextTypeface(TextAppearance.TYPEFACE_LIGHT);
        title.setTextTypefaceStyle(Typeface.BOLD);
        title.setTextMaxLines(10);
        title.setLayoutLineSpacing(0.9f, 0);
        title.setPivotPoint(0f, 1f);
        title.setTextColor(Theme.DarkPrimaryColorArgb);
        // A bottom padding of U.adpi(32) less BODY_TEXT_SIZE sets the gap above the description,
        // which is placed directly against the title's bottom.
        title.setPadding(0, 0, 0, U.adpi(32) - BODY_TEXT_SIZE);
        title.setAutoRefreshLayout(true);
        return title;
    }

    private void createContent(ErrorData data) {
        setBackgroundColor(-1052946);
        // Relaxes the repeated-bitmap usage warning for the next bitmap load, which is the icon
        // created just below.
        FlixUsageWarnings.PerformanceWarnings.allowNextBitmapToLoadMultipleTimes();
        mImage = new Image(getScene(), data.getIconResId());
        mImageBackgroundArea = new Rectangle(getScene(), -6375136);
        // The icon is a child of the strip, so it moves with the strip when the strip is placed.
        mImageBackgroundArea.addChild(mImage);

        mBodyLabel = new Label(getScene(), data.getDescriptionId());
        mBodyLabel.setTextMaxLinesUnlimited();
        mBodyLabel.setTextColor(Theme.DarkSecondaryColorArgb);
        mBodyLabel.setLayoutLineSpacing(1.2f, 0);
        mBodyLabel.setTextSize(BODY_TEXT_SIZE);

        addChild(mBodyLabel);
        addChild(mImageBackgroundArea);
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {
        super.onLayout(parentWidth, parentHeight);

        mImageBackgroundArea.setWidth(U.adpi(96));

        float leftSpacingToText = U.adpi(16);
        float topSpacingToText = U.adpi(20);
        float bottomSpacingToText = U.adpi(24);
        float rightSpacingToText = U.adpi(16);

        // The text may only use the width to the right of the strip, less the gaps on both sides.
        mHeadlineLabel.setTextMaxWidth(getWidth()
                - mImageBackgroundArea.getWidth() - leftSpacingToText - rightSpacingToText);
        Layouter.place(mHeadlineLabel, 0, 0, this, 0, 0);
        // Shifts the title from the card's top-left corner to clear the strip, adding the top gap.
        mHeadlineLabel.move(mImageBackgroundArea.getWidth() + leftSpacingToText, topSpacingToText);

        // The description wraps at the same width as the title, so both left edges and right
        // limits line up.
        mBodyLabel.setTextMaxWidth(mHeadlineLabel.getTextMaxWidth());
        Layouter.place(mBodyLabel, 0, 0, mHeadlineLabel, 0, 1, 0);
        mBodyLabel.moveY(U.adpi(8));

        // Collapsing the strip before measuring keeps its previous full height from counting among
        // the children, which would otherwise stop the card from shrinking when the text gets
        // shorter.
        mImageBackgroundArea.setHeight(0);
        setSizeToChildren(false);
        // Adds the bottom gap below the description; the strip is then stretched to this final
        // height, so it spans the whole card.
        setHeight(getHeight() + bottomSpacingToText);
        mImageBackgroundArea.setHeight(getHeight());

        Layouter.place(mImageBackgroundArea, 0, 0, this, 0, 0);
        // Mirroring comes last and flips the strip and text columns to the opposite sides.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
        }
    }
}
