/*
 * Shows one screenshot thumbnail at a fixed row height and opens the image viewer when tapped. A
 * ripple button child takes the click, finds the enclosing DetailView and passes it the
 * large-image list with this item's index. When the bitmap arrives, the item asks its enclosing
 * ScreenshotScrollView to run layoutContent again, which places every item by its current width.
 */
package com.velnenor.entrance.detailview.cards.screenshots;

import android.graphics.Bitmap;

import com.velnenor.entrance.detailview.DetailView;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleRippleButton;
import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.flix.util.U;

import java.util.ArrayList;

/**
 * An item in the horizontal scroll view
 */
public class ScreenshotItem extends PreloaderPicnicImage {

    /**
     * Scaled by U.xdpi from 420; the card body, the scroll row and the fade strips are all sized
     * from this height.
     */
    public static final float SCREENSHOT_HEIGHT = U.xdpi(420.0F);
    private RippleButton mRippleButton;
    private int mStackDepth;
    private int mIndex;

    public ScreenshotItem(final Scene scene, final String thumbnailImageUrl,
            final ArrayList<String> imageUrls, final int index,
            EntranceImageHandler imageHandler) {
        super(scene, thumbnailImageUrl, imageHandler, DIRECTION_HORIZONTAL);
        mIndex = index;
        setAutoSizeToFitHeight(SCREENSHOT_HEIGHT);
        mRippleButton = new AccessibleRippleButton(scene, Theme.DetailPageRippleColor);
        addChild(mRippleButton);
        mRippleButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                super.onClick(button, x, y);
                final DetailView detailView = findAncestorByClass(DetailView.class);
                // Nothing opens when the item has no DetailView ancestor or was built without a
                // large-image list.
                if (detailView != null && imageUrls != null) {
                    // The index is the item's position in the medium-size list that created it,
                    // used against the large list.
                    detailView.startImageViewer(getScene().getContext(), ScreenshotItem.this,
                            thumbnailImageUrl, mIndex, imageUrls, false);
                }
            }
        });
        mRippleButton.addModifier(new ResizeModifier(this));
    }

    @Override
    public void onBitmapSet(Bitmap bitmap, EntranceImage image) {
        final ScreenshotScrollView pv = findAncestorByClass(ScreenshotScrollView.class);
        if (pv != null) {
            pv.layoutContent();
        }
    }

    @Override
    protected void onLayout(float width, float height) {
        setHeight(SCREENSHOT_HEIGHT);
        // Height is pinned whatever the parent passes in, and the bitmap request is bounded only
        // by height.
        setDesiredBitmapSize(Integer.MAX_VALUE, Math.round(SCREENSHOT_HEIGHT));
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        super.onAddedToScene(scene);
        final DetailView detailView = findAncestorByClass(DetailView.class);
        if (detailView != null) {
            // Read again on each attach, so it reflects the DetailView the item currently sits in,
            // or 0 outside one.
            mStackDepth = detailView.getStackDepth();
        } else {
            mStackDepth = 0;
        }
    }
}
