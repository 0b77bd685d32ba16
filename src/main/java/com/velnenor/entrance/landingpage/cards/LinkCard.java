/*
 * Builds a clickable promotional card from a background image, an icon, a title label, an optional
 * text button, a full-size ripple button and a drop shadow. The constructor creates these children
 * and sets the margins and text style. onLayout then works from the incoming width: it sizes the
 * background, fits the title beside the icon, grows the content (and the background if needed) to
 * fit the text, and finally sizes the card to its content. setButtonText and
 * setMaxTextWidthPercent only show their effect at the next onLayout.
 */
package com.velnenor.entrance.landingpage.cards;

import android.graphics.RectF;

import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.Shadow;
import com.velnenor.entrance.view.buttons.TextButton;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.debug.FlixUsageWarnings;

public class LinkCard extends CardListCard {
    /**
     * Integer arithmetic, so an odd GRID is truncated; for example, GRID 5 gives 7.
     */
    protected static final int TOP_MARGIN = GRID * 3 / 2;
    protected static final int MARGIN = GRID;

    private Label mTitleLabel;
    private Image mBackground;
    private float mMaxTextWidth;
    private RippleButton mRippleButton;
    private Image mIcon;
    private TextButton mButton;
    private int mTextColor;
    private Shadow mShadow;

    /**
     * Constructor for the link card.
     *
     * @param scene scene
     * @param backgroundResId background resource id
     * @param iconResId icon resource id
     * @param exitListener listener
     */
    public LinkCard(Scene scene, int backgroundResId, int iconResId, LayoutChangeListener exitListener) {
        this(scene, backgroundResId, iconResId, Theme.LightPrimaryColorArgb, exitListener);
    }

    /**
     * Constructor for the link card.
     *
     * @param scene scene
     * @param backgroundResId background resource id
     * @param iconResId icon resource id
     * @param textColor text color
     * @param exitListener listener
     */
    public LinkCard(Scene scene, int backgroundResId, int iconResId,
                    int textColor, LayoutChangeListener exitListener) {
        super(scene, exitListener);
        mTextColor = textColor;
        // Fraction of the card width the title block may span; 1 means the full width until
        // setMaxTextWidthPercent changes it.
        mMaxTextWidth = 1;
        // Clipping matters because onLayout may scale the background to fit a tall content height,
        // which makes it wider than the card; the overflow is cut off.
        setClippingEnabled(true);

        Component content = getContent();
        content.setInnerMargin(MARGIN,  TOP_MARGIN, MARGIN, MARGIN);

        // Applies only to the following Image, so the same call is repeated before the icon is
        // created.
        FlixUsageWarnings.PerformanceWarnings.allowNextBitmapToLoadMultipleTimes();
        mBackground = new Image(scene, backgroundResId);
        // Inserted ahead of the content in the child list so the text and button sit over the art.
        addChildBefore(content, mBackground);

        FlixUsageWarnings.PerformanceWarnings.allowNextBitmapToLoadMultipleTimes();
        mIcon = new Image(scene, iconResId);
        addChild(mIcon);

        mTitleLabel = new Label(getScene(), false, TextAppearance.TITLE);
        content.addChild(mTitleLabel);
        mTitleLabel.setTextColor(mTextColor);
        mTitleLabel.setTextTypeface(TextAppearance.TYPEFACE_LIGHT);
        mTitleLabel.setTextMaxLines(3);
        mTitleLabel.setLayoutLineSpacing(0.9f, 0);
        mTitleLabel.setAutoRefreshLayout(true);

        // Initially place the background art at the top center of the content.
        Layouter.place(mBackground, 0.5f, 0, mContent, 0.5f, 0);

        mRippleButton = new RippleButton(getScene());
        // The ripple button lies over the content; because it does not consume clicks, they can
        // still reach the text button underneath.
        mRippleButton.setConsumeClicks(false);
        addChild(mRippleButton);
        mShadow = new Shadow(getScene(), this);
        // Index 0 puts the shadow behind every other child.
        addChildAt(0, mShadow);
    }

    /**
     * Set the title text.
     *
     * @param resId resource id
     */
    public void setTitleText(int resId) {
        mTitleLabel.setText(resId);
    }

    /**
     * Set the title text.
     *
     * @param text title
     */
    public void setTitleText(String text) {
        mTitleLabel.setText(text);
    }

    /**
     * Get the card's title label.
     *
     * @return card's title label
     */
    public Label getTitleLabel() {
        return mTitleLabel;
    }

    /**
     * Set the button text.
     *
     * @param resId resource id
     */
    public void setButtonText(int resId) {
        // The button takes the card's text color and a MARGIN touch padding. Its position is set
        // in onLayout, which skips it while mButton is null.
        mButton = new TextButton(getScene(), resId, mTextColor);
        mButton.setAutoSizeToText(true);
        mButton.getButton().setTouchPadding(MARGIN);
        getContent().addChild(mButton);
    }

    /**
     * Set the button text.
     *
     * @param text title
     */
    public void setButtonText(String text) {
        mButton = new TextButton(getScene(), text, mTextColor);
        mButton.setAutoSizeToText(true);
        mButton.getButton().setTouchPadding(MARGIN);
        getContent().addChild(mButton);
    }

    /**
     * Get the card button.
     *
     * @return button
     */
    public Button getCardButton() {
        return mRippleButton.getButton();
    }

    /**
     * Set the maximum text width.
     *
     * @param percent percentage
     */
    public void setMaxTextWidthPercent(float percent) {
        // The value multiplies the card width in onLayout, so 0.5 limits the title block to half
        // the card.
        mMaxTextWidth = percent;
    }

    /** {@inheritDoc} */
    @Override
    protected void onLayout(float width, float height) {
        super.onLayout(width, height);

        mBackground.setSizeToFitWidth(width);
        mBackground.setFlipWhenMirrored(true);

        Component content = getContent();
        content.setSizeTo(mBackground);

        // Example: percent 0.6, width 1000 and a 100 px icon give 600 - 100 - 2*MARGIN, less the
        // inner left and right margins (MARGIN each from the constructor). That is 436 if MARGIN
        // were 16.
        float availableTextWidth = mMaxTextWidth * width - mIcon.getWidth() - 2 * MARGIN;
        availableTextWidth -= content.getInnerMargin().left + content.getInnerMargin().right;
        Layouter.place(mIcon, 0, 0, content, 0, 0, 2);
        mTitleLabel.setTextMaxWidth(availableTextWidth);
        // The title starts at the icon's top-right corner, then moves MARGIN to the right to leave
        // a gap.
        Layouter.place(mTitleLabel, 0, 0, mIcon, 1, 0);
        mTitleLabel.moveX(MARGIN);

        if (mButton != null) {
            // Right-aligned in the content and one GRID below the title's bottom.
            Layouter.placeX(mButton, 1, content, 1, 2);
            Layouter.placeY(mButton, 0, mTitleLabel, 1);
            mButton.moveY(GRID);
        }
        RectF bounds = content.measureBounds();
        // Measured children plus top and bottom inner margins. For example, a 300 px background
        // with 320 px of children and margins 12 and 8 gives 340, so the background is refit to
        // 340 high and centered below.
        float contentHeight = bounds.height() + content.getInnerMargin().top + content.getInnerMargin().bottom;
        content.setHeight(contentHeight);
        if (contentHeight > mBackground.getHeight()) {
            mBackground.setSizeToFitHeight(contentHeight);
        }

        mRippleButton.setSizeTo(content);
        Layouter.place(mRippleButton, 0.5f, 0.5f, content, 0.5f, 0.5f);

        Layouter.place(mBackground, 0.5f, 0.5f, content, 0.5f, 0.5f);

        setSizeTo(content);

        // Mirroring runs after all placement so it flips the final positions.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
        }
        // Runs last because the shadow is built around this card and needs its final size.
        mShadow.layout();
    }

}
