package com.velnenor.entrance.detailview;

import android.graphics.ColorFilter;

import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.Locale;

/**
 * This component creates a box containing a label, an icon and an optional progress bar.
 * If the label cannot be kept centered, it is placed next to the progress bar and its width
 * is limited to the available space.
 */
public class ProgressBarButtonWithIcon extends Component {

    /** The horizontal margin used for the icon and the text. */
    protected static final int TEXT_MARGIN = U.xdpi(60);

    /** The margin between the icon and the text. */
    protected static final int TEXT_AND_ICON_MARGIN = (int) (TEXT_MARGIN * 2.5f);

    /** The background image. */
    protected final Rectangle mButtonImage;

    /** The Ripple button float in button image background. **/
    protected final RippleButton mRippleButton;

    /** The text. */
    protected final Label mLabel;

    /**
     * Container for the label.
     * Content has center anchors.
     */
    protected final Component mContent;

    /** The icon. */
    protected Component mIcon;

    /** The progress bar. **/
    protected ListenButton.ListenProgressBar mProgressBar;

    /**
     * Creates a progress bar button with icon.
     * @param scene the scene this component belongs to.
     * @param icon a component to be placed on the button
     * @param text ... and a short text description to be explain what the icon does.
     * @param progressBar is a ListenProgressBar to be shown on the button.
     */
    public ProgressBarButtonWithIcon(Scene scene, Component icon, String text,
            ListenButton.ListenProgressBar progressBar) {
        // The label is uppercased with the default locale here and again in setText, so both paths
        // show the same text.
        super(scene);

        // Create a background object
        mButtonImage = new Rectangle(scene);
        addChild(mButtonImage);
        // Base background opacity; the light theme overrides it below.
        mButtonImage.setAlpha(0.12f);

        // Special handle for Light theme
        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            // Light theme uses a higher opacity for the background
            mButtonImage.setAlpha(0.36f);
        }

        mRippleButton = new RippleButton(scene, Theme.DetailPageButtonRippleColor);
        addChild(mRippleButton);

        // Setup content
        mContent = new Component(getScene());
        addChild(mContent);

        // Setup icon and progress bar
        if (icon != null) {
            mIcon = icon;
            addChild(mIcon);
        }
        if (progressBar != null) {
            mProgressBar = progressBar;
            addChild(mProgressBar);
        }

        String uppercase = text.toUpperCase(Locale.getDefault());
        this.mLabel = new Label(scene, uppercase, TextAppearance.BUTTON);
        mContent.addChild(mLabel);
    }

    /**
     * Set color filter for the button background in order to theme the component.
     * @param colorFilter to be set.
     */
    public void setColorFilter(ColorFilter colorFilter) {
        mButtonImage.getPaint().setColorFilter(colorFilter);
    }

    /**
     * Lay out the component for the given target size.
     */
    public void layoutForSize(float width, float height) {
        float progressBarWidth = 0;
        // Reset on every layout pass. Only the icon branch sets a new limit, so without an icon
        // the label keeps this value.
        mLabel.setTextMaxWidth(0);

        // Make the button background the given size.
        mButtonImage.setSize(width, height);

        if (mProgressBar != null) {
            mProgressBar.layoutForSize(width, height);
            // The progress bar sits on the right edge of the background, and its width is taken
            // from the space left for the text.
            Layouter.place(mProgressBar, 1, .5f, mButtonImage, 1, .5f);
            progressBarWidth = mProgressBar.getWidth();
        }

        if (mIcon != null) {
            mIcon.setSizeToFitHeight(U.xdpi(54, 0.3f));

            // keeps the text centered if possible
            float maxTextWidth = width - mIcon.getWidth() - TEXT_AND_ICON_MARGIN - progressBarWidth;
            // The icon width is subtracted twice so that space equal to the icon is reserved on
            // the right. For example, width 600, icon 50, progress bar 0 and TEXT_AND_ICON_MARGIN
            // 150 give a limit of 400 and a centered limit of 350.
            float maxTextWidthCentered = width - mIcon.getWidth() * 2 - TEXT_AND_ICON_MARGIN - progressBarWidth;

            mLabel.setTextMaxWidth(maxTextWidth);

            // check if label is possible to keep centered
            boolean isCentered = mLabel.getWidth() <= maxTextWidthCentered;

            if (!isCentered) {
                mContent.setSize(maxTextWidth, height);

                // placed on right side of progress bar so the progress bar
                // don't change place during the button life time.
                Layouter.place(mContent, 1, .5f, mProgressBar == null ? mButtonImage : mProgressBar,
                        mProgressBar == null ? 1 : 0, .5f);
                mContent.move(-TEXT_MARGIN, 0);
            } else {
                Layouter.envelopChildren(mContent);
                // This is half the free space between the icon plus margin and the progress bar.
                // For width 600, bar 100, icon 50 and margin 60, it gives (600-100-50-60)/2 = 195.
                float centerInDp = (width-progressBarWidth - mIcon.getWidth() - TEXT_MARGIN)/2.0f;
                // This converts the center to a fraction of width for Layouter: (195+50+60)/600 ≈
                // 0.508. A width of 0 makes it non-finite.
                float centerNormalized = (centerInDp + mIcon.getWidth() + TEXT_MARGIN) / width;

                Layouter.place(mContent, 0.5f, 0.5f, mButtonImage, centerNormalized, 0.5f);
            }
            Layouter.place(mLabel, 0.5f, .5f, mContent, .5f, .5f);

            Layouter.place(mIcon, 0, .5f, mButtonImage, 0, .5f);
            mIcon.move(TEXT_MARGIN, 0);
        }

        Layouter.snapToPixel(mLabel);

        mRippleButton.setSizeTo(mButtonImage);
        // The component takes the background's size, which is the width and height given.
        setSizeTo(mButtonImage);

        if (mLayoutMirrored) {
            // Mirroring runs after every placement, so it sees the final positions.
            mirrorLayout();
        }
    }

    /**
     * Updates the text.
     * @param text to be shown on the button.
     */
    public void setText(String text) {
        String uppercase = text.toUpperCase(Locale.getDefault());
        mLabel.setText(uppercase);
        // Relayout at the current size, because the new label width can change centering.
        layoutForSize(getWidth(), getHeight());
    }

    /**
     * Updates the text.
     * @param text resource id of the text to be shown on the button.
     */
    public void setText(int text) {
        setText(mScene.getContext().getString(text));
    }

    /**
     * Add a listener to the button's ripple.
     *
     * @param listener to add
     */
    public void addButtonListener(RippleButton.RippleButtonListener listener) {
        mRippleButton.addButtonListener(listener);
    }
}
