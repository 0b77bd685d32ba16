/*
 * Builds a labelled button from stacked layers: a nine-patch face, an accessible ripple masked by
 * the same drawable, a hidden focus highlight, and a content holder with the upper-cased label.
 * The layout methods size the face first, then copy its size to the other layers and to the button
 * itself. setText relabels the button and lays it out again at its current size.
 */
package com.velnenor.entrance.detailview;

import android.graphics.ColorFilter;

import com.velnenor.entrance.R;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleRippleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.Locale;

public class DetailViewButton extends Component {

    protected final NinePatchImage mButtonImage;
    protected final Component mContent;
    protected final Label mLabel;
    protected final NinePatchImage mHighlight;

    protected final RippleButton mRippleButton;

    /**
     * Total horizontal room kept beside the label inside the face, shared between both sides
     * rather than applied to each.
     */
    protected static final int TEXT_MARGIN = U.xdpi(80.0f);

    public DetailViewButton(Scene scene, int resTextId) {
        this(scene, scene.getContext().getResources().getString(resTextId));
    }

    public DetailViewButton(Scene scene, String label) {
        super(scene);

        mButtonImage = new NinePatchImage(scene, R.drawable.but_detail);
        addChild(mButtonImage);
        float textSize = TextAppearance.BUTTON.getSize();
        // Insets scale with the button text size: 30% of it horizontally and 10% vertically.
        float marginX = U.adp(0.3f * textSize);
        float marginY = U.adp(0.1f * textSize);
        mButtonImage.setInnerMargin(marginX, marginY, marginX, marginY);
        mButtonImage.setAlpha(Theme.DetailPageButtonAlpha);

        mRippleButton = new AccessibleRippleButton(scene, Theme.DetailPageButtonRippleColor);
        NinePatchImage mask = new NinePatchImage(scene, R.drawable.but_detail);
        mRippleButton.setMask(mask);
        addChild(mRippleButton);

        mHighlight = new NinePatchImage(scene, R.drawable.but_detail_focused);
        mHighlight.setVisible(false);
        addChild(mHighlight);

        mContent = new Component(getScene());
        addChild(mContent);

        mLabel = new Label(scene, label.toUpperCase(Locale.getDefault()), TextAppearance.BUTTON);
        mContent.addChild(mLabel);
    }

    public void setColorFilter(ColorFilter colorFilter) {
        mButtonImage.getPaint().setColorFilter(colorFilter);
    }

    /**
     * Similar to {@link #layoutForSize(float, float)} but where the
     * width is taken to be the minimum.
     *
     * @param height
     */
    public void layoutForHeight(float height) {
        // The width is the label's current width plus TEXT_MARGIN, so the label fits exactly
        // within the limit that layoutForSize then sets.
        layoutForSize(mLabel.getWidth() + TEXT_MARGIN, height);
    }

    public void layoutForSize(float width, float height) {
        // Clears the label's width limit before the face is resized and the new limit of width
        // minus TEXT_MARGIN is applied.
        mLabel.setTextMaxWidth(0);
        mButtonImage.setSize(width, height);
        mLabel.setTextMaxWidth(width - TEXT_MARGIN);

        Layouter.place(mContent, 0.5f, 0.5f, mButtonImage, 0.5f, 0.5f);
        Layouter.snapToPixel(mLabel);

        // These follow the face's size, so the face must be sized before this point.
        mHighlight.setSizeTo(mButtonImage);
        mRippleButton.setSizeTo(mButtonImage);
        setSizeTo(mButtonImage);

        if (mLayoutMirrored) {
            mirrorLayout();
        }
    }

    public void setText(String string) {
        mLabel.setText(string.toUpperCase(Locale.getDefault()));
        // Keeps the current size, so a longer text is limited to the existing width minus
        // TEXT_MARGIN rather than widening the button.
        layoutForSize(getWidth(), getHeight());
    }

    public void setText(int resId) {
        setText(mScene.getContext().getString(resId));
    }

    public void addButtonListener(RippleButton.RippleButtonListener l) {
        mRippleButton.addButtonListener(l);
    }

}
