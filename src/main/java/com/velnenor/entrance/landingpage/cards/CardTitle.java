package com.velnenor.entrance.landingpage.cards;

import android.graphics.RectF;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.ColorGradient;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleRippleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

/**
 * The title view used in cards. This class consists of a {@link Label}
 * container where the {@link #setText text} sets the title. This can optionally be followed
 * by a {@link #setTitleLogo logo} and {@link #setExtraText extra text}.
 * {@link #getOptionsContainer Container} of options and menu buttons can be added to the right.
 * Optionally, the title can be added {@link #setTitleButtonListener button status} if action
 * should be taken when pressed.
 */
public class CardTitle extends Component {
    protected Label mTitleLabel;
    protected Label mExtraLabel;
    protected Component mTitleLogo;
    protected RippleButton mTitleButton;
    protected Component mTitleGradient;
    protected ColorGradient mNormalGradient;
    protected ColorGradient mInverseGradient;
    protected Component mOptionsContainer;

    /**
     * Create an empty title.
     *
     * @param scene the scene
     */
    public CardTitle(Scene scene) {
        this(scene, null);
    }

    /**
     * Create a card title with text.
     *
     * @param scene the scene
     * @param title the title text, or null for no text
     */
    public CardTitle(Scene scene, CharSequence title) {
        super(scene);
        // createTitleLabel is overridable and called from the constructor. An override therefore
        // runs before the subclass's own fields are initialized.
        mTitleLabel = createTitleLabel();
        addChild(mTitleLabel);

        mOptionsContainer = new Component(scene);
        addChild(mOptionsContainer);

        setInnerMargin(U.GRID);
        setText(title);
    }

    /**
     * Creates the title label with default text appearance, which may be overridden to create
     * a more specific text appearance.
     * @return the title label
     */
    protected Label createTitleLabel() {
        Label label = new Label(getScene(), false, TextAppearance.TITLE);
        // Titles wrap to at most two lines.
        label.setTextMaxLines(2);
        label.setLayoutLineSpacing(0.9f, 0f);
        label.setAutoRefreshLayout(true);
        return label;
    }

    /**
     * @see Label#setText(CharSequence)
     * @param title the title, or null for no title
     */
    public void setText(CharSequence title) {
        mTitleLabel.setText(title);
    }

    /**
     * @see Label#getText()
     * @return the title text, or null
     */
    public CharSequence getText() {
        return mTitleLabel.getText();
    }

    /**
     * @see Label#hasText()
     * @return true if the title is not empty
     */
    public boolean hasText() {
        return mTitleLabel.hasText();
    }

    /**
     * @return the title label
     */
    public Label getTitleLabel() {
        return mTitleLabel;
    }

    /**
     * Set the title logo, or remove it by setting it to null.
     * Any old logo currently added will be removed first.
     *
     * @param logo the logo, or null for no logo
     */
    public void setTitleLogo(Component logo) {
        if (mTitleLogo != null) {
            // The old logo is removed even when the new one is the same or null.
            mTitleLogo.removeFromScene();
        }
        mTitleLogo = logo;
        if (logo != null) {
            // The logo is a child of the title label, not of this component, so it moves with the
            // label.
            mTitleLabel.addChild(logo);
        }
    }

    /**
     * @return the title logo, or null
     */
    public Component getTitleLogo() {
        return mTitleLogo;
    }

    /**
     * Returns the container placed at the right side of the title, into which buttons and
     * icons can be added. The container is vertically centered to the title text.
     *
     * @return the options container
     */
    public Component getOptionsContainer() {
        return mOptionsContainer;
    }

    /**
     * Set the extra text shown together with the title text.
     *
     * @param text the extra text
     */
    public void setExtraText(String text) {
        // Created once on first use. Later calls, including with null text, reuse the same label.
        if (mExtraLabel == null) {
            mExtraLabel = new Label(getScene(), TextAppearance.MENU);
            mExtraLabel.setTextSizeDp(TextAppearance.MENU.getSize());
            mTitleLabel.addChild(mExtraLabel);
        }
        mExtraLabel.setText(text);
    }

    /**
     * @return the extra text label
     */
    public Label getExtraLabel() {
        return mExtraLabel;
    }

    /**
     * Set a listener that will trigger when pressing the title. This will add the title button.
     *
     * @param listener the listener, or null for removing the button
     */
    public void setTitleButtonListener(ButtonListener listener) {
        if (listener == null) {
            // The button object and its listeners are kept. A later non-null listener re-adds the
            // button when it has no parent and adds the new listener alongside the old ones.
            if (mTitleButton != null) {
                mTitleButton.removeFromScene();
            }
        } else {
            getTitleButton();
            if (mTitleButton.getParent() == null) {
                addChildAfter(mTitleLabel, mTitleButton);
            }
            mTitleButton.addButtonListener(listener);
        }
    }

    /**
     * Returns the button that catch clicks on the title and has a ripple.
     * The button is sized to fill the whole component during layout.
     * Adding a listener will automatically add the button.
     *
     * @return the button
     */
    public RippleButton getTitleButton() {
        if (mTitleButton == null) {
            mTitleButton = new AccessibleRippleButton(getScene());
            // A zero background opacity leaves only the ripple visible on the title.
            mTitleButton.getRipple().setBackgroundOpacity(0);
        }
        return mTitleButton;
    }

    /**
     * Disables the background gradient.
     */
    public void setBackgroundGradientDisabled() {
        setBackgroundGradientColor(0);
    }

    /**
     * Sets the background gradient color.
     *
     * @param argb the color as #AARRGGBB
     */
    public void setBackgroundGradientColor(int argb) {
        setBackgroundGradientColor(argb, argb);
    }

    /**
     * Sets the colors of the background gradient and of the inverted gradient above it.
     * A fully transparent normal color removes the gradients.
     *
     * @param argbNormal the normal gradient color as #AARRGGBB
     * @param argbFocused the inverted gradient color as #AARRGGBB
     */
    public void setBackgroundGradientColor(int argbNormal, int argbFocused) {
        // Only the alpha byte is tested, so any color with zero alpha, such as 0x00FF0000, removes
        // the gradients. argbFocused is ignored in that case.
        if ((argbNormal & 0xFF000000) != 0) {
            if (mTitleGradient == null) {
                mTitleGradient = new Component(getScene());
                // Added as the first child, ahead of the title label and options container.
                addChildFirst(mTitleGradient);
                mNormalGradient = new ColorGradient(getScene()).setToBottomGradient();
                mTitleGradient.addChild(mNormalGradient);
                mInverseGradient = new ColorGradient(getScene()).setToTopGradient();
                mTitleGradient.addChild(mInverseGradient);
            }
            mNormalGradient.setColor(argbNormal);
            mInverseGradient.setColor(argbFocused);
        } else {
            removeChild(mTitleGradient);
            mTitleGradient = null;
            mNormalGradient = null;
            mInverseGradient = null;
        }
    }

    @Override
    protected void onLayout(float maxWidth, float maxHeight) {
        setWidth(maxWidth);

        // Place options container to the far right
        Layouter.placeX(mOptionsContainer, 1, this, 1, 2);

        // Place title at the far left, and set its max width accordingly
        mTitleLabel.setPivotPoint(0f, 1f);
        Layouter.placeX(mTitleLabel, 0f, this, 0f, 2);
        // The label may use the space between its left edge and the options container, less one
        // GRID. Example: label at x 40, options starting at x 900 and a GRID of 16 give 844.
        float contentWidth = Layouter.measureBetweenX(mTitleLabel, 0f, 1,
                                                      mOptionsContainer, 0f, 1) - U.GRID;
        mTitleLabel.setTextMaxWidth(contentWidth);
        layoutTitleLogoAndExtra(contentWidth);

        // The title label sets the height
        RectF bounds = mTitleLabel.measureBounds(true, true, true);
        setHeight(getInnerMargin().top + getInnerMargin().bottom + bounds.height());

        // Align the title to the bottom and center the options vertically on it
        Layouter.placeY(mTitleLabel, 1f, this, 1f, 2);
        Layouter.placeY(mOptionsContainer, 0.5f, mTitleLabel, 0.5f);

        if (mTitleGradient != null) {
            // The normal gradient is 1.5 times the title height, bottom-aligned, so it reaches
            // above the title; a height of 80 gives 120. The inverse gradient is two text sizes
            // tall and starts at the normal gradient's bottom edge.
            mNormalGradient.setSize(maxWidth, Math.round(getHeight() * 3f / 2f));
            Layouter.placeY(mNormalGradient, 1f, this, 1f);
            mInverseGradient.setSize(maxWidth, mTitleLabel.getTextSize() * 2f);
            Layouter.placeY(mInverseGradient, 0f, mNormalGradient, 1f);
        }

        // Snapping must follow all placement, including the logo and extra label, or later moves
        // would undo it.
        Layouter.snapToPixel(mTitleLabel);
        Layouter.snapDescendantsToPixel(mTitleLabel);
        if (mTitleButton != null) {
            // This has to run after setHeight so the button covers the final title area.
            mTitleButton.setSizeTo(this);
        }

        // Mirroring comes last so it flips the final positions.
        if (isLayoutMirrored()) {
            mirrorLayout();
        }
    }

    /**
     * Layout and scale the title logo and extra label, which mostly depend upon the size and
     * position of the title label. This is called during component layout from {@link #onLayout}
     * and can be overriden by subclasses to perform more specific layout and scaling.
     *
     * @param contentWidth the max width for the title
     */
    public void layoutTitleLogoAndExtra(float contentWidth) {
        // Without extra text, the logo sits on the title's top-left and is aligned with the text,
        // shifted one pixel left. With extra text, the extra label takes that spot and the logo
        // follows it to the right, with the extra label nudged up.
        if (mExtraLabel == null) {
            if (mTitleLogo != null) {
                Layouter.place(mTitleLogo, 0f, 1f, mTitleLabel, 0f, 0f);
                Label.alignWithText(mTitleLogo, mTitleLabel);
                mTitleLogo.moveX(-1);
            }
        } else {
            Layouter.place(mExtraLabel, 0f, 1f, mTitleLabel, 0f, 0f);
            // The extra text may use at most 60% of the title width; for example, 844 gives 506.4.
            mExtraLabel.setTextMaxWidth(contentWidth * 0.6f);

            if (mTitleLogo != null) {
                Layouter.place(mTitleLogo, 0f, 1f, mExtraLabel, 1f, 1f);
                mTitleLogo.moveX(U.GRID * .35f);
                mExtraLabel.moveY(U.dp(-2f));
            }
        }
    }
}
