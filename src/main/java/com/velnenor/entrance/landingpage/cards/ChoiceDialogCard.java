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
import com.velnenor.flix.util.U;

/**
 * A card containing texts and buttons with a clean card look
 */
public class ChoiceDialogCard extends CardListCard {
    /**
     * Integer math, multiply before divide: a GRID of 16 gives 24, and an odd GRID truncates, so
     * 15 gives 22.
     */
    protected static final int TOP_MARGIN = GRID * 3 / 2;
    protected static final int MARGIN = GRID;

    private Image mBackground;
    private RippleButton mRippleButton;
    private Label mTitleLabel;
    private Label mDescriptionLabel;
    private Component mButtonRow;
    private Shadow mShadow;

    private boolean mAutoSizeToText;
    private float mMaxTextWidth;
    private int mTextColor;

    /**
     * Construct a ChoiceDialogCard
     *
     * @param scene    The Scene this card belongs to
     * @param id       The id of the background image that this card will use
     * @param listener a LayoutChangeListener
     */
    public ChoiceDialogCard(Scene scene, int id, LayoutChangeListener listener) {
        this(scene, id, Theme.LightPrimaryColorArgb, listener);
    }

    /**
     * Construct a ChoiceDialogCard
     *
     * @param scene     The Scene this card belongs to
     * @param id        The id of the background image that this card will use
     * @param textColor text color as argb int
     * @param listener  a LayoutChangeListener
     */
    public ChoiceDialogCard(Scene scene, int id, int textColor, LayoutChangeListener listener) {
        super(scene, listener);
        mTextColor = textColor;
        // Fraction of card width available to the texts; 1 means the full width, before the inner
        // margins are subtracted.
        mMaxTextWidth = 1.f;
        setClippingEnabled(true);
        Component content = getContent();
        // Margins are left, top, right, bottom. onLayout subtracts left and right from the text
        // width and adds top and bottom to the measured height.
        content.setInnerMargin(MARGIN, TOP_MARGIN, MARGIN, MARGIN);

        mBackground = new Image(scene, id);
        // Inserted ahead of the content in the child order, so the content stacks above the
        // background.
        addChildBefore(content, mBackground);

        mTitleLabel = new Label(getScene(), false, TextAppearance.TITLE);
        content.addChild(mTitleLabel);
        mTitleLabel.setTextColor(mTextColor);
        mTitleLabel.setTextTypeface(TextAppearance.TYPEFACE_LIGHT);
        mTitleLabel.setTextMaxLines(3);
        mTitleLabel.setLayoutLineSpacing(0.9f, 0);
        mTitleLabel.setAutoRefreshLayout(true);

        mDescriptionLabel = new Label(getScene(), false);
        content.addChild(mDescriptionLabel);
        mDescriptionLabel.setTextColor(mTextColor);
        mDescriptionLabel.setTextTypeface(TextAppearance.TYPEFACE_LIGHT);
        float descriptionSp = 14f;
        mDescriptionLabel.setTextSizeSp(descriptionSp);
        mDescriptionLabel.setTextMaxLinesUnlimited();
        mDescriptionLabel.setLayoutLineSpacing(1.2f, 0);
        mDescriptionLabel.setAutoRefreshLayout(true);

        mButtonRow = new Component(scene);
        content.addChild(mButtonRow);

        // Provisional placement only; onLayout re-centres the background on the content once sizes
        // are known.
        Layouter.place(mBackground, 0.5f, 0.f, mContent, 0.5f, 0.f);

        mRippleButton = new RippleButton(getScene());
        // Added after the content, so it covers the whole card. It does not consume clicks, so a
        // click on it is not stopped there.
        mRippleButton.setConsumeClicks(false);
        addChild(mRippleButton);

        mShadow = new Shadow(getScene(), this);
        // Index 0 keeps the shadow beneath every other child.
        addChildAt(0, mShadow);
    }

    /**
     * Set if the card height should shrink to fit the text
     * @param autoSizeToText True if card height should shrink to a minimal size
     */
    public void setAutoSizeToText(boolean autoSizeToText) {
        mAutoSizeToText = autoSizeToText;
    }

    /**
     * Set the card title
     *
     * @param resId String resource Id
     */
    public void setTitleText(int resId) {
        mTitleLabel.setText(resId);
    }

    public void setTitleText(String title) {
        mTitleLabel.setText(title);
    }

    public Label getTitleLabel() {
        return mTitleLabel;
    }

    /**
     * Set the description
     *
     * @param resId String resource id
     */
    public void setDescriptionText(int resId) {
        mDescriptionLabel.setText(resId);
    }

    /**
     * Set the description text
     */
    public void setDescriptionText(String description) {
        mDescriptionLabel.setText(description);
    }

    /**
     * @return The description text label of this card
     */
    public Label getDescriptionLabel() {
        return mDescriptionLabel;
    }

    /**
     * Set the buttons
     *
     * @param resIds String resource ids for each button
     */
    public void setButtons(int... resIds) {
        Scene scene = getScene();
        // Clearing first makes each call replace the previous buttons. A null or empty array
        // leaves the row empty.
        mButtonRow.clear();
        if (resIds != null) {
            for (int id : resIds) {
                TextButton button = new TextButton(scene, id, mTextColor);
                button.setAutoSizeToText(true);
                button.getButton().setTouchPadding(MARGIN);
                mButtonRow.addChild(button);
            }
        }
    }

    /**
     * Set the buttons
     *
     * @param texts Texts for each button
     */
    public void setButtons(String... texts) {
        Scene scene = getScene();
        mButtonRow.clear();
        if (texts != null) {
            for (String text : texts) {
                TextButton button = new TextButton(scene, text, mTextColor);
                button.setAutoSizeToText(true);
                button.getButton().setTouchPadding(MARGIN);
                mButtonRow.addChild(button);
            }
        }
    }

    /**
     * @return the button used on the entire card. Can be used to add
     *         ButtonListeners
     */
    public Button getCardButton() {
        return mRippleButton.getButton();
    }

    /**
     * @return the button on position specified by <code>index</code>
     */
    public Button getButton(int index) {
        // Accepts a Button child, or a ButtonComponent wrapping one; any other child throws
        // IllegalStateException.
        Component bc = mButtonRow.getChild(index);
        if (bc instanceof Button) {
            // all good
        } else if (bc instanceof Button.ButtonComponent) {
            bc = ((Button.ButtonComponent)bc).getButton();
        } else {
            throw new IllegalStateException("Button " + index + " is not a Button component.");
        }
        return (Button) bc;
    }

    /**
     * Set text max width
     */
    public void setMaxTextWidthPercent(float f) {
        // Used as a fraction of card width, not a percent. With width 400, 0.75 and inner margins
        // of 16 each, the texts get 400 × 0.75 − 32 = 268.
        mMaxTextWidth = f;
    }

    @Override
    protected void onLayout(float width, float height) {
        super.onLayout(width, height);

        // The background fixes the card width. The content then takes the background's size, so
        // its height starts at the background's scaled height.
        mBackground.setSizeToFitWidth(width);
        mBackground.setFlipWhenMirrored(true);

        Component content = getContent();
        content.setSizeTo(mBackground);

        float textMaxWidth = width * mMaxTextWidth;
        textMaxWidth -= content.getInnerMargin().left + content.getInnerMargin().right;

        mTitleLabel.setTextMaxWidth(textMaxWidth);
        Layouter.place(mTitleLabel, 0, 0, content, 0, 0, 2);
        mDescriptionLabel.setTextMaxWidth(textMaxWidth);
        // The description's top-left goes to the title's bottom-left, then drops half a grid unit
        // further.
        Layouter.place(mDescriptionLabel, 0, 0, mTitleLabel, 0, 1);
        mDescriptionLabel.moveY(Math.round(0.5f * U.GRID));

        // Starts at 1 because the first button keeps its position. Each later button sits right of
        // the previous one, bottom-aligned, with a gap of twice MARGIN. Zero or one button skips
        // the loop.
        for (int i = 1; i < mButtonRow.getNbrChildren(); i++) {
            Component current = mButtonRow.getChild(i);
            Component last = mButtonRow.getChild(i - 1);
            Layouter.place(current, 0, 1, last, 1, 1);
            current.moveX(MARGIN * 2);
        }
        // The row must be enveloped before it is aligned, since placement uses the row's size.
        Layouter.envelopChildren(mButtonRow);
        Layouter.placeX(mButtonRow, 1, content, 1, 2);
        // The row goes below the description, right-aligned in the content; this position holds
        // only when the card grows to fit.
        Layouter.placeY(mButtonRow, 0, mDescriptionLabel, 1);
        mButtonRow.moveY(2 * GRID);

        // Height needed is the measured content plus the top and bottom margins. The card grows
        // when auto-sizing is on or the text outgrows the background; the background stretches
        // only in the second case.
        RectF r = content.measureBounds();
        float contentHeightNeeded = r.height() + content.getInnerMargin().top + content.getInnerMargin().bottom;
        if (mAutoSizeToText || (contentHeightNeeded > mBackground.getHeight() )) {
            content.setHeight(contentHeightNeeded);
            if (contentHeightNeeded > mBackground.getHeight()) {
                mBackground.setSizeToFitHeight(contentHeightNeeded);
            }
        } else {
            // The content keeps the background's height here, so the row is pinned to the
            // bottom-right corner instead of following the description.
            Layouter.place(mButtonRow, 1, 1, content, 1, 1, 2);
        }

        // Ripple, background and card all follow the final content size, so this must come after
        // the height decision.
        mRippleButton.setSizeTo(content);
        Layouter.place(mRippleButton, 0.5f, 0.5f, content, 0.5f, 0.5f);
        Layouter.place(mBackground, 0.5f, 0.5f, content, 0.5f, 0.5f);
        setSizeTo(content);

        // Mirroring runs once everything is positioned, so it flips the final layout. The shadow
        // is laid out last to match the final size.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
        }
        mShadow.layout();

    }

    @Override
    public void removeCard() {
        // Removal is delegated to the layout listener rather than done here.
        getLayoutChangeListener().onComponentRemovalRequest(this);
    }
}
