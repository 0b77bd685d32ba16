/*
 * Shows a parallax card whose layers are images loaded from the icon's sub-images, with the first
 * sub-image as the background layer. Each layer registers in a shared loading flag, marked
 * unfinished until its bitmap is set. The card stays transparent until that flag turns true, then
 * fades in or appears at once. Layout scales the background to the full width and gives each
 * overlay the same scale at its stored offset. The background bitmap has its bottom faded to
 * transparent as it loads.
 */
package com.velnenor.entrance.landingpage.cards;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.sdk.data.ParallaxIcon;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.TempBitmap;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

public class BackgroundCard extends ParallaxCard {

    /**
     * Property keys that keep each sub-image's offsets on its layer image so onLayout can read
     * them back.
     */
    protected static final String PROP_OFFSET_X = "BackgroundCard.Layer.OffsetX";
    protected static final String PROP_OFFSET_Y = "BackgroundCard.Layer.OffsetY";
    protected static final int CARD_HEIGHT = U.dpi(608f);

    protected SharedBoolean mLoadingFinished;
    protected Component mExtraContent;


    public BackgroundCard(Scene scene, ParallaxIcon data,
                          EntranceImageHandler entranceImageHandler, LayoutChangeListener layoutChangeListener) {
        super(scene, layoutChangeListener);

        mExtraContent = new Component(scene);
        addChild(mExtraContent);

        setData(data);

        // Hidden until the loading flag turns true.
        setAlpha(0);

        mLoadingFinished = new SharedBoolean(1);
        for (ParallaxIcon.SubImage subImage : data.getImages()) {
            final PreloaderPicnicImage image = new PreloaderPicnicImage(scene, subImage.getHref(),
                    entranceImageHandler);
            mLayers.addChild(image);

            image.setFadeInOnLoad(false);
            image.setProperty(PROP_OFFSET_X, subImage.getOffsetX());
            image.setProperty(PROP_OFFSET_Y, subImage.getOffsetY());
            // Registered as unfinished before any load can report, so the card cannot show with
            // layers missing.
            mLoadingFinished.set(image, false);
            // Reference comparison against the first array element; only that layer gets the
            // bottom fade.
            final boolean isBackgroundLayer = subImage == data.getImages()[0];
            image.addListener(new PreloaderPicnicImage.Listener.Adapter() {

                @Override
                public Bitmap onBitmapLoaded(Bitmap bitmap, EntranceImage sourceObject) {
                    if (isBackgroundLayer) {
                        return fadeBottom(bitmap);
                    } else {
                        return bitmap;
                    }
                }

                @Override
                public void onBitmapSet(Bitmap bitmap, EntranceImage sourceObject) {
                    // A null bitmap leaves the layer unfinished.
                    if (bitmap != null) {
                        mLoadingFinished.set(image, true);
                        layout();
                    }
                }

                @Override
                public void onBitmapUnloaded() {
                    // Unloading hides the whole card, so it fades in again once the layer reloads.
                    setAlpha(0);
                    mLoadingFinished.set(image, false);
                }
            });
        }

        mLoadingFinished.addListener(new SharedBoolean.Listener() {
            @Override
            public void onValueChanged(SharedBoolean property, boolean value) {
                if (value) {
                    // Off screen the fade would not be seen, so alpha is set directly.
                    if (isVisibleOnScreen()) {
                        EntranceEffects.fadeIn(BackgroundCard.this, 250L);
                    } else {
                        setAlpha(1);
                    }
                }
            }
        });
    }

    @Override
    public void onLayout(float maxWidth, float maxHeight) {
        // The height passed up is always CARD_HEIGHT, whatever maxHeight is offered.
        super.onLayout(maxWidth, CARD_HEIGHT);

        setHeight(CARD_HEIGHT);

        if (mLoadingFinished.isTrue()) {
            // Will give the background image a full card width, and set the
            // height so we will get sufficient height after scaling.
            PreloaderPicnicImage bgLayer = (PreloaderPicnicImage) mLayers.getFirstChild();
            Bitmap bitmap = bgLayer.getBitmap();
            bgLayer.setPivotPoint(0.5f, 0);
            // Example: maxWidth 1080 and a 720x400 background give bgScaling 1.5, so the layer
            // becomes 1080x600.
            float bgScaling = maxWidth / bitmap.getWidth();
            bgLayer.setSize(bitmap.getWidth() * bgScaling, bitmap.getHeight() * bgScaling);
            mLayers.setSizeTo(bgLayer);

            int nbrLayers = mLayers.getNbrChildren();
            for (int i = 1; i < nbrLayers; i++) {
                PreloaderPicnicImage layer = (PreloaderPicnicImage) mLayers.getChild(i);
                // Overlay layers get the background layer's scaling and are placed at their offsets.
                bitmap = layer.getBitmap();
                // Size and padding are reset to the raw bitmap before scaling, so repeated layouts
                // don't compound the scale or the offset.
                layer.setSize(bitmap.getWidth(), bitmap.getHeight());
                layer.setPadding(0f);
                int offsetX = (Integer) layer.getProperty(PROP_OFFSET_X);
                int offsetY = (Integer) layer.getProperty(PROP_OFFSET_Y);
                layer.setPivotPoint(0.5f, 0.0f);
                layer.setSize(layer.getWidth()* bgScaling, layer.getHeight()*bgScaling);
                // Example: with bgScaling 1.5, offsetX 40 puts the overlay 60 px right of the
                // background's reference point, and offsetY 20 becomes 30 px of top padding.
                layer.setX(bgLayer.getPointX(0) + offsetX*bgScaling, 0);
                layer.setPadding(0, offsetY*bgScaling, 0, 0);
            }
        }
    }

    protected static Bitmap fadeBottom(Bitmap bitmap) {
        // The fade starts at 80% of the bitmap's height.
        return fadeBottom(bitmap, 0.8f);
    }

    protected static Bitmap fadeBottom(Bitmap bitmap, float fadeStart) {
        boolean fadeOutHasAlpha = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                || bitmap.getConfig() == Bitmap.Config.ARGB_4444;
        // Immutable bitmaps, or configs without an alpha channel, are copied first, because the
        // pixels are erased and redrawn with alpha below; the caller may get back a different
        // object than it passed in.
        if (!bitmap.isMutable() || !fadeOutHasAlpha) {
            bitmap = Utils.copyBitmap(bitmap, 0);
        }

        // Both end colors have zero alpha, so the gradient always ends fully transparent; only the
        // color channels depend on the theme.
        int fadeEndColor = 0xFFFFFF;
        if(Theme.isCurrentTheme(Theme.DarkTheme.class)) {
            fadeEndColor = 0;
        }
        // The gradient is opaque white down to fadeStart and blends to the end color at the
        // bottom. Example: for height 500 and fadeStart 0.8, rows 0 to 400 stay opaque and rows
        // 400 to 500 fade out.
        LinearGradient fade = new LinearGradient(0, 0, 0, bitmap.getHeight(), new int[]{
                0xFFFFFFFF, fadeEndColor }, new float[] {
                fadeStart, 1f },
                Shader.TileMode.CLAMP);
        Bitmap temp = TempBitmap.get(bitmap.getWidth(), bitmap.getHeight());
        // Held while the temp bitmap is used, so other callers synchronizing on the same object
        // cannot draw into it at the same time.
        synchronized (temp) {
            Paint fadeColorPaint = new Paint();

            temp.eraseColor(0);
            Canvas tempCanvas = new Canvas(temp);
            fadeColorPaint.setColorFilter(Theme.ParallaxBackgroundFilter);
            // The source image is drawn through the theme's parallax filter into the temp bitmap,
            // which keeps a copy while the target bitmap is cleared.
            tempCanvas.drawBitmap(bitmap, 0, 0, fadeColorPaint);
            fadeColorPaint.setColorFilter(null);

            temp.getPixel(Math.min(100, temp.getWidth() - 1), Math.min(100, temp.getHeight() - 1));
            bitmap.getPixel(Math.min(100, bitmap.getWidth() - 1), Math.min(100, bitmap.getHeight() - 1));

            bitmap.setHasAlpha(true);
            // The cleared target is filled with the gradient, which becomes the mask.
            bitmap.eraseColor(0);

            Canvas canvas = new Canvas(bitmap);
            fadeColorPaint.setShader(fade);
            canvas.drawPaint(fadeColorPaint);

            // MULTIPLY multiplies the filtered image by the gradient. Against white the colors are
            // unchanged, and alpha is scaled by the gradient, so the bottom fades out.
            fadeColorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            fadeColorPaint.setShader(null);
            tempCanvas = new Canvas(bitmap);
            tempCanvas.drawBitmap(temp, 0, 0, fadeColorPaint);

            bitmap.getPixel(Math.min(100, bitmap.getWidth() - 1), Math.min(100, bitmap.getHeight() - 1));
        }

        return bitmap;
    }
}
