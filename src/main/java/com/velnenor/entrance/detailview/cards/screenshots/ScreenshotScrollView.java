/*
 * Horizontally scrolling row of ScreenshotItem children, one per medium-size image URL of an image
 * card. onLayout sizes the view and gives each item its fixed height. layoutContent, run by each
 * item when its bitmap arrives, chains the items side by side with fixed spacing and sets the
 * scroll bounds from the first item to the last. Right-to-left layouts are mirrored, with scroll
 * positions running from 0 down to a negative bound. Every scroll move asks the preloader to
 * update.
 */
package com.velnenor.entrance.detailview.cards.screenshots;

import com.velnenor.entrance.data.DetailCard;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.ScrollHelper;
import com.velnenor.flix.util.U;

import java.util.ArrayList;

public class ScreenshotScrollView extends ScrollContainer {
    /**
     * Gap between neighbouring items, scaled by U.xdpi from 40.
     */
    protected static final float ITEM_SPACING = U.xdpi(40.0F);
    protected final Preloader mPreloader;
    protected Typed.Component<ScreenshotItem> mImages;
    protected int mSelectedIndex;
    public ScreenshotScrollView(final Scene scene, final DetailCard.ImageCard imageCard,
                                final EntranceImageHandler imageHandler, final Preloader preloader) {
        super(scene, DIRECTION_HORIZONTAL);
        mPreloader = preloader;
        new ComponentResourceGroup(this, ComponentResourceGroup.DIRECTION_HORIZONTAL);
        mImages = new Typed.Component<ScreenshotItem>(scene, ScreenshotItem.class);
        getScrollContent().addChild(mImages);
        if (imageCard != null) {
            final ArrayList<String> imagesUrlsMedium = new ArrayList<>();
            // Medium URLs decide how many items exist and what each shows; every item receives the
            // whole large list for the viewer.
            imagesUrlsMedium.addAll(imageCard.getImageUrls(ImageSize.MEDIUM));
            final ArrayList<String> imagesUrlsLarge = new ArrayList<>();
            imagesUrlsLarge.addAll(imageCard.getImageUrls(ImageSize.LARGE));
            for (int i = 0; i < imagesUrlsMedium.size(); i++) {
                ScreenshotItem image = new ScreenshotItem(scene, imagesUrlsMedium.get(i),
                        imagesUrlsLarge, i, imageHandler);
                mImages.addChild(image);
            }
            // A single screenshot cannot scroll; with no images the row stays empty and scrolling
            // stays enabled.
            if (imagesUrlsMedium.size() == 1) {
                 setScrollingEnabled(false);
            }
            getScrollHelper().addListener(new ScrollHelper.Listener.Adapter() {
                @Override
                public void onMove(float pos, float speed) {
                    // Moving the row brings other items into view, so the preloader is told to
                    // update on every move.
                    mPreloader.requestUpdate();
                }
            });
        }
        setBlockAncestorsFromScrolling(true);
    }

    public void layoutContent() {
        final int nbrImages = mImages.getNbrChildren();
        for (int i = 0; i < nbrImages; i++) {
            ScreenshotItem image = mImages.getChild(i);
           if (EntranceUtils.isBidi(getScene().getContext())) {
                if (i == 0) {
                    // Right-to-left: the first item's x is (view width − item width) / 2, so a 300
                    // wide item in a 1000 wide view gets 350.
                    image.setPosition((getWidth() - image.getWidth()) * 0.5f, 0);
                } else {
                    final Component prev = mImages.getChild(i - 1);
                    Layouter.place(image, 1.0f, 0.0f,
                        prev, 0.0f, 0.0f);
                    // The item's right edge is anchored to the previous item's left edge, then
                    // shifted left by ITEM_SPACING.
                    image.move(-ITEM_SPACING, 0);
                }
            } else {
                if (i == 0) {
                   // Left-to-right: x is (item width − view width) / 2, so the same 300 and 1000
                   // give −350.
                   image.setPosition((image.getWidth() - getWidth()) * 0.5f, 0);
                } else {

                   final Component previous = mImages.getChild(i - 1);
                   Layouter.place(image, 0.0f, 0.0f,
                           previous, 1.0f, 0.0f);
                   // The item's left edge is anchored to the previous item's right edge, then
                   // shifted right by ITEM_SPACING.
                   image.move(ITEM_SPACING, 0);
                }
            }
        }

       // The first and last items are read here, so at least one item must exist.
       if (EntranceUtils.isBidi(getScene().getContext())) {
            final float firstImageX = (getX() + mImages.getChild(0).getX()
                    + mImages.getChild(0).getPointX(1.0f));
            final float lastImageX = (getX() + mImages.getChild(nbrImages - 1).getX()
                    + mImages.getChild(nbrImages - 1).getPointX(0.0f));
            // The last item's left edge minus the first's right edge is negative. A span of 2000
            // in a 1000 wide view gives bounds −1000 to 0, which the card's fade reads through
            // getBoundsMin.
            setScrollBounds(lastImageX - firstImageX + getWidth(), 0);
        } else {
            final float firstImageX = (getX() + mImages.getChild(0).getX()
                    + mImages.getChild(0).getPointX(0.0f));
            final float lastImageX = (getX() + mImages.getChild(nbrImages - 1).getX()
                    + mImages.getChild(nbrImages - 1).getPointX(1.0f));
            // The span from the first item's left edge to the last item's right edge, minus one
            // view width, is the maximum: 2000 in a 1000 wide view gives 0 to 1000.
            setScrollBounds(0, lastImageX - firstImageX - getWidth());
        }
    }

    @Override
    public void onLayout(float width, float height) {
        // This only sizes the view and its items; positions and scroll bounds come from
        // layoutContent.
        setSize(width, height);
        mImages.setSize(width, height);
        final int nbrImages = mImages.getNbrChildren();
        for (int i = 0; i < nbrImages; i++) {
            ScreenshotItem image = mImages.getChild(i);
            image.layout(width, height);
        }
    }
}
