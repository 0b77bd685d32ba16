/*
 * Builds a clickable grid cell: a preview image of a fixed size with a ripple overlay of the same
 * size, and a centred title label of up to two lines below it. The constructor stacks these
 * children and then sizes the button to enclose them. setBitmap later replaces the placeholder
 * background with the loaded bitmap, which is fitted inside the original image area.
 * calculateButtonHeight gives the cell height before any button exists, using the same label
 * settings and spacing.
 */
package com.velnenor.entrance.detailview.cards;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.Layout;

import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;

/**
 * A button that contains a label under a preview image.
 */
public class GridButton extends AccessibleButton {

    private static final int LABEL_MAX_LINES = 2;

    /**
     * This gap separates the bottom of the image from the top of the label; calculateButtonHeight
     * uses the same value.
     */
    private static final float LABEL_SPACING = U.dpi(8);

    private final Image mButtonImage;

    private final String mImageUrl;

    private RippleButton mButton;

    /**
     * Constructs a new GridButton
     * @param scene Scene to which this GridButton component belongs.
     */
    public GridButton(Scene scene, float imageSizeWidth, float imageSizeHeight, String title, String url,
                      float fontSize) {
        super(scene);

        mImageUrl = url;

        mButtonImage = new Image(scene);
        mButtonImage.setSize(imageSizeWidth, imageSizeHeight);
        mButtonImage.setBackgroundColor(Theme.DetailPageImageUnloadedArgb);
        addChild(mButtonImage);

        mButton = new RippleButton(scene, Theme.DetailPageRippleColor);
        // With setConsumeClicks(false), the ripple only shows touch feedback and the click still
        // reaches this AccessibleButton.
        mButton.setConsumeClicks(false);
        mButton.setSizeTo(mButtonImage);
        addChild(mButton);

        Label media = createListLabel(scene, title, imageSizeWidth, Theme.DetailPageTextColorPrimary,
                fontSize);
        media.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        addChild(media);
        // The label's top centre is pinned to the image's bottom centre, shifted down by
        // LABEL_SPACING, and then snapped to whole pixels.
        Layouter.place(media, 0.5f, 0, mButtonImage, 0.5f, 1);
        media.move(0, LABEL_SPACING);
        Layouter.snapToPixel(media);

        // Resizes this button to enclose the image, the ripple and the label, so its touch area
        // covers the whole cell.
        Layouter.envelopDescendants(this);
    }

    public void setBitmap(Bitmap bitmap) {
        mButtonImage.setBitmap(bitmap);
        // The ripple keeps the size the image had at construction, so fitting to its size keeps
        // loaded bitmaps within the original area.
        mButtonImage.setSizeToFit(mButton.getWidth(), mButton.getHeight(), false);
        mButtonImage.setBackgroundColor(0);
    }

    public Image getImage() {
        return mButtonImage;
    }

    public RectF getImageBounds() {
        // Adds the image's first point to its world position to get the top-left corner of the
        // image rectangle in world coordinates.
        float worldX = mButtonImage.getWorldX() + mButtonImage.getPointX(0);
        float worldY = mButtonImage.getWorldY() + mButtonImage.getPointY(0);
        return new RectF(worldX, worldY, worldX + mButtonImage.getWidth(), worldY + mButtonImage.getHeight());
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    protected static Label createListLabel(Scene scene, String title, float width,
            int color, float fontSize) {
        Label label = new Label(scene, title, false);
        label.setTextSizeSp(fontSize);
        label.setTextColor(color);

        label.setTextMaxWidth(width);
        label.setTextMaxLines(LABEL_MAX_LINES);
        label.setAutoRefreshLayout(true);
        return label;
    }

    /**
     * Calculate the height needed to display a grid button
     *
     * @param scene The scene reference.
     * @param previewImageHeight how tall the image preview should be
     * @return grid button height
     */
    public static float calculateButtonHeight(Scene scene, float previewImageHeight,
                                              float fontSize) {
        // An empty label with width 1 is measured only to get the height of one text line at this
        // font size.
        Label label = createListLabel(scene,"", 1, 0, fontSize);
        // The cast truncates a single line's height before doubling it. For example, an image
        // height of 100 and a line height of 20.6 gives 100 + LABEL_SPACING + 40.
        return previewImageHeight + LABEL_SPACING + (int) label.getHeight() * LABEL_MAX_LINES;
    }
}
