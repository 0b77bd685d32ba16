/*
 * Builds the screenshot card: the card body is sized to one screenshot row and holds a
 * horizontally scrolling row of screenshots that fades out at its left and right edges. The fade
 * comes from two gradients in a drawing layer that erase the screenshots beneath them. A scroll
 * listener raises or lowers each gradient's alpha, so an edge fades only when there is more to
 * scroll toward on that side. setCardBodyImageItems is the entry point, and the row and fades
 * exist only after it gets a non-null image card.
 */
package com.velnenor.entrance.detailview.cards.screenshots;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.velnenor.entrance.data.DetailCard;
import com.velnenor.entrance.detailview.cards.DetailViewCard;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.flix.components.ColorGradient;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.DrawingLayer;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.ScrollHelper;

/**
 * Card showing screenshots
 */
public class DetailViewScreenshotCard extends DetailViewCard {

    /**
     * Created only in createScreenShotsWithFade, so it stays null until setCardBodyImageItems
     * receives a non-null image card.
     */
    private ScreenshotScrollView mScreenshots;
    private final EntranceImageHandler mImageHandler;
    private final Preloader mPreloader;

    public DetailViewScreenshotCard(Scene scene,
                                    float width,
                                    float height,
                                    EntranceImageHandler imageHandler,
                                    Preloader preloader) {
        super(scene, width, height, 0);
        mImageHandler = imageHandler;
        mPreloader = preloader;
    }

    public void setCardBodyImageItems(DetailCard.ImageCard imageCard) {
        Component content = getCardContent();
        // The content height is fixed to one screenshot row before updateHeight, so the card keeps
        // that height even when no image card is given.
        content.setSize(getBodyWidth(), ScreenshotItem.SCREENSHOT_HEIGHT);
        updateHeight();

        if (imageCard != null) {
            createScreenShotsWithFade(imageCard);
        }
    }

    private void createScreenShotsWithFade(DetailCard.ImageCard imageCard) {
        final Scene scene = getScene();
        mScreenshots = new ScreenshotScrollView(getScene(), imageCard, mImageHandler, mPreloader);
        // Laid out first because the fade strip sizes below are derived from the scroll view's
        // height.
        mScreenshots.layout(getCardContent().getWidth(), getCardContent().getHeight());

        final DrawingLayer edgeFade = new DrawingLayer(scene);
        getCardContent().addChild(edgeFade);
        // Each fade strip is 30% as wide as the row is tall, so a 420 unit row gives 126 unit
        // strips.
        final float areaWidth = mScreenshots.getHeight() * 0.3f;
        final float areaHeight = mScreenshots.getHeight();
        final DrawingLayer.DrawingArea areaLeft = new DrawingLayer.DrawingArea(scene, areaWidth, areaHeight);
        edgeFade.addArea(areaLeft);
        final DrawingLayer.DrawingArea areaRight = new DrawingLayer.DrawingArea(scene, areaWidth, areaHeight);
        edgeFade.addArea(areaRight);
        // The screenshots join the layer before the gradients, so they are drawn first and the
        // gradients drawn over them have pixels to erase.
        edgeFade.addChild(mScreenshots);
        Layouter.place(mScreenshots, 0F, 0F, getCardContent(), 0F, 0F);
        final ColorGradient gradLeft = new ColorGradient(getScene(), areaWidth, areaHeight)
                .setToLeftGradient(0.7f);
        edgeFade.addChild(gradLeft);
        // DST_OUT keeps the screenshots only where the gradient is transparent, so the gradient's
        // opaque end cuts them away toward the edge instead of painting a colour over them.
        gradLeft.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        final ColorGradient gradRight = new ColorGradient(getScene(), areaWidth, areaHeight)
                .setToRightGradient(0.7f);
        edgeFade.addChild(gradRight);
        gradRight.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        Layouter.place(areaLeft, 0F, 0F, mScreenshots, 0F, 0F);
        Layouter.place(areaLeft, 0F, Float.MIN_VALUE, this, 0F, Float.MIN_VALUE);
        Layouter.place(gradLeft, 0F, 0F, areaLeft, 0F, 0F);
        Layouter.place(areaRight, 1F, 0F, mScreenshots, 1F, 0F);
        Layouter.place(areaRight, 1F, Float.MIN_VALUE, this, 1F, Float.MIN_VALUE);
        Layouter.place(gradRight, 1F, 0F, areaRight, 1F, 0F);

        hideEdgeFadeAtBoundsPos(areaWidth, gradLeft, gradRight);
    }

    private void hideEdgeFadeAtBoundsPos(final float areaWidth, final ColorGradient gradLeft,
            final ColorGradient gradRight) {
        // A right-to-left row starts at the opposite end, so the gradient hidden at rest is the
        // right one.
        final boolean isBidi = EntranceUtils.isBidi(getScene().getContext());
        if (isBidi) {
            gradRight.setAlpha(0);
        } else {
            gradLeft.setAlpha(0);
        }
        // Alpha ramps over half the strip width, 63 units for a 126 unit strip.
        final float fadeArea = areaWidth * 0.5f;
        mScreenshots.getScrollHelper().addListener(new ScrollHelper.Listener.Adapter() {
            @Override
            public void onMove(float position, float velocity) {
                float maxPosition;
                if (isBidi) {
                    // In right-to-left mode the scroll view's bounds run from a negative minimum
                    // up to 0, so position and limit are made positive to reuse the same ramp.
                    position = Math.abs(position);
                    maxPosition = Math.abs(mScreenshots.getScrollHelper().getBoundsMin());
                } else {
                    maxPosition = mScreenshots.getScrollHelper().getBoundsMax();
                }

                // Clamping keeps overscroll past either bound from pushing alpha outside 0 to 1.
                if (position < 0f) {
                    position = 0f;
                }
                if (position > maxPosition) {
                    position = maxPosition;
                }

                float left = 1f;
                // Near the start, left alpha equals position / fadeArea: with fadeArea 63,
                // position 21 gives 0.33 and position 63 gives 1.
                if (position <= fadeArea) {
                    left = (1f - ((fadeArea - position) / fadeArea));
                }

                float right = 1f;
                // Near the end, right alpha equals (maxPosition − position) / fadeArea: with
                // maxPosition 1000 it is 0.5 at 968.5 and 0 at 1000. Below twice fadeArea both
                // ramps apply at once.
                if (position >= maxPosition - fadeArea) {
                    right = (1f - ((fadeArea - maxPosition + position) / fadeArea));
                }

                float alphaLeft = left;
                float alphaRight = right;
                // The values follow scroll order, which starts at the right in right-to-left mode,
                // so they are swapped onto the on-screen sides.
                if (isBidi) {
                    alphaLeft = right;
                    alphaRight = left;
                }
                gradLeft.setAlpha(alphaLeft);
                gradRight.setAlpha(alphaRight);
            }

        });
    }

    @Override
    public int getBodyHorizontalMargin() {
        return TITLE_MARGIN;
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        super.onRemovedFromScene(scene);
    }
}
