/*
 * Shows a promo item's image as the first layer of a parallax card. The large super-promotional
 * image is used when the item has one, otherwise the large promotional image. When the bitmap
 * loads, it is cropped to a square, faded at the bottom and overlaid with a vignette drawable.
 * Setting the bitmap triggers a new layout, and onLayout then scales that layer to the card width.
 * The card height is always forced to CARD_HEIGHT.
 */
package com.velnenor.entrance.landingpage.cards;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

/**
 * InFocusBackgroundCard uses a Bitmap item to create a background with a
 * ParallaxCard
 */
public class InFocusBackgroundCard extends ParallaxCard {

    public InFocusBackgroundCard(Scene scene, PromoItem promoItem,
            EntranceImageHandler imageCache, LayoutChangeListener listener) {
        super(scene, listener);
        setData(promoItem);
        if (promoItem.hasSuperPromotionalImage()) {
            setBackgroundImage(promoItem.getSuperPromotionalImageUrl(ImageSize.LARGE),
                    imageCache);
        } else {
            setBackgroundImage(promoItem.getPromotionalImageUrl(ImageSize.LARGE), imageCache);
        }
        // Assigned after super() returns, so the LAYER_SPEEDS field initializer has already run.
        // It holds four speeds, from 0.7 to 1.0.
        mLayerSpeeds = LAYER_SPEEDS;

    }

    private void setBackgroundImage(String url, EntranceImageHandler imageCache) {
        Scene scene = getScene();
        PreloaderPicnicImage backgroundImage = new PreloaderPicnicImage(scene, url, imageCache);
        // onLayout casts mLayers.getFirstChild() to this image type, so this image must stay the
        // first layer.
        mLayers.addChild(backgroundImage);
        backgroundImage.addListener(new PreloaderPicnicImage.Listener.Adapter() {

            @Override
            public Bitmap onBitmapLoaded(Bitmap bitmap, EntranceImage image) {
                // The bitmap returned here is the cropped, faded and vignetted one.
                return cropAndFadeBottom(bitmap);
            }

            @Override
            public void onBitmapUnloaded() {
            }

            @Override
            public void onBitmapSet(Bitmap bitmap, EntranceImage image) {
                // Relayout lets onLayout size the layer from the newly available bitmap.
                layout();
            }

        });
    }

    protected static final int CARD_HEIGHT = U.dpi(820);
    protected static final float RATIO = 1.f;
    private final float LAYER_SPEEDS[] = {
        0.7f, 0.8f, 0.9f, 1.0f
    };

    @Override
    public void onLayout(float width, float height) {
        // The height passed in is ignored, both for the superclass layout and for this card's own
        // height.
        super.onLayout(width, CARD_HEIGHT);
        setHeight(CARD_HEIGHT);

        // Use try-catch to get info about a Scene crash
        try {
            PreloaderPicnicImage bgLayer = ((PreloaderPicnicImage) mLayers.getFirstChild());
            Bitmap loadedBg = bgLayer.getBitmap();
            if (loadedBg != null) {
                bgLayer.setPivotPoint(.5f, 0.f);
                // For example, a width of 1080 and an 800x800 bitmap give a scaling of 1.35, so
                // the layer becomes 1080x1080.
                float scaling = width / (float) loadedBg.getWidth();
                bgLayer.setSize(loadedBg.getWidth() * scaling, loadedBg.getHeight() * scaling);
                mLayers.setSizeTo(bgLayer);
            }
        } catch (RuntimeException exc) {
            String p = null;
            if (getParent() != null) {
                p = getParent().toShortString();
            }
            String lp = null;
            if (mLayers.getParent() != null) {
                lp = mLayers.getParent().toShortString();
            }
            boolean blk = getScene().getScheduler().isBlocked();

            // Rethrows with the parent, the layers' parent and the scheduler's blocked flag in the
            // message, and keeps the original exception as the cause.
            throw new RuntimeException("p: " + p + " lp: " + lp + " blk: " + blk + " " + exc, exc);
        }
    }

    private Bitmap cropAndFadeBottom(Bitmap bitmap) {
        // With RATIO 1 the result is square. An 800x1200 bitmap is cropped to 800x800, and so is a
        // 1200x800 one; a square bitmap is left as is.
        if (bitmap.getHeight() > bitmap.getWidth() * RATIO) {
            bitmap = Utils.cropBitmap(bitmap, bitmap.getWidth(),
                    (int) (bitmap.getWidth() * RATIO), 0.5f, 0f);
        } else if (bitmap.getWidth() > bitmap.getHeight() * RATIO) {
            bitmap = Utils.cropBitmap(bitmap, (int) (bitmap.getHeight() * RATIO),
                    bitmap.getHeight(), 0.5f, 0f);
        }
        return addItemVignette(getScene(), BackgroundCard.fadeBottom(bitmap, 0.65f));
    }

    private Bitmap addItemVignette(Scene scene, Bitmap bitmap) {
        // Check if the bitmap is mutable, if not, copy it and use that instead.
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(bitmap.getConfig(), true);
        }
        Canvas canvas = new Canvas(bitmap);
        // A new Image of the same drawable is created for every loaded bitmap.
        FlixUsageWarnings.PerformanceWarnings.allowNextBitmapToLoadMultipleTimes();
        Image vignette = new Image(scene, R.drawable.fade_area_top);
        // Under the light theme the vignette is drawn at half opacity.
        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            vignette.setAlpha(0.5f);
        }
        vignette.setSizeToFitWidth(bitmap.getWidth());
        // The vignette is drawn from the bitmap's top-left corner, scaled to the bitmap's width.
        vignette.drawAt(canvas, 0f, 0f, 0f, 0f);
        return bitmap;
    }
}
