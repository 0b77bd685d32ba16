/*
 * Draws a one-color gradient that fades from transparent to opaque across the component, in one of
 * four directions, by drawing a small cached ramp bitmap. The static block builds two 64-pixel
 * white alpha masks, one as a column and one as a row. Each setTo…Gradient call stores opacity,
 * orientation and flip state, then reuses a cached ramp or renders a new one. The color is applied
 * through the paint: as its color for ALPHA_8 bitmaps, or through a color filter on older
 * platforms. Left and top directions reuse the right and bottom ramps by mirroring the canvas in
 * onDraw.
 */
package com.velnenor.flix.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.Build;

import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.util.Utils;

/**
 * A component for drawing simple color gradients.
 * <p>
 * ColorGradient can be flipped to draw the gradient in reverse direction via
 * the gradient methods, for example {@link #setToLeftGradient(float)}.
 */
public class ColorGradient extends com.velnenor.flix.components.Image {

    private final static int LENGTH = 64;
    private static final boolean USE_ALPHA_8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

    private final static Bitmap VERTICAL_GRADIENT;
    private final static Bitmap HORIZONTAL_GRADIENT;
    static {
        final int[] pixels = new int[LENGTH];
        for (int i = 0, end = LENGTH; i < end; i++) {
            // n runs from 1/64 up to exactly 1, so the last pixel of the ramp is always opaque and
            // the first is never given n = 0.
            float n = (i + 1) / (float) LENGTH;
            int a = Utils.round(255f * Utils.smooth(n, 0.720f));
            // Only the alpha varies; RGB stays white so the ramp can be tinted later, e.g. a = 128
            // gives 0x80FFFFFF.
            pixels[i] = (a << 24) | 0xFFFFFF;
        }

        // The 1×LENGTH column becomes VERTICAL_GRADIENT and the LENGTH×1 row becomes
        // HORIZONTAL_GRADIENT. drawGradient pairs each one with a target bitmap of the same shape.
        Bitmap vertical = Bitmap.createBitmap(pixels, 1, LENGTH, Bitmap.Config.ARGB_8888);
        VERTICAL_GRADIENT = Utils.createAlphaMaskBitmapFromOpacity(vertical);
        Bitmap horizontal = Bitmap.createBitmap(pixels, LENGTH, 1, Bitmap.Config.ARGB_8888);
        HORIZONTAL_GRADIENT = Utils.createAlphaMaskBitmapFromOpacity(horizontal);
    }

    //
    // Instance part:
    //

    private boolean mVertical;
    private boolean mFlipped;
    private int mArgb;

    public ColorGradient(Scene scene) {
        this(scene, 0f, 0f, Color.BLACK);
    }

    public ColorGradient(Scene scene, int argb) {
        this(scene, 0f, 0f, argb);
    }

    public ColorGradient(Scene scene, float width, float height) {
        this(scene, width, height, Color.BLACK);
    }

    public ColorGradient(Scene scene, float width, float height, int argb) {
        super(scene);
        setAutoSizeToBitmap(false);
        setSize(width, height);
        // setColor runs last because it calls updateAlpha with the inherited mAlpha to set the
        // paint color.
        setColor(argb);
    }

    public ColorGradient setToLeftGradient() {
        return setToLeftGradient(1f);
    }

    public ColorGradient setToRightGradient() {
        return setToRightGradient(1f);
    }

    public ColorGradient setToTopGradient() {
        return setToTopGradient(1f);
    }

    public ColorGradient setToBottomGradient() {
        return setToBottomGradient(1f);
    }

    public ColorGradient setToLeftGradient(final float opacity) {
        // Opacity may exceed 1; createGradient then stacks several passes of the mask.
        mAlpha = opacity;
        mVertical = false;
        mFlipped = true;
        return setGradient();
    }

    public ColorGradient setToRightGradient(final float opacity) {
        mAlpha = opacity;
        mVertical = false;
        mFlipped = false;
        return setGradient();
    }

    public ColorGradient setToTopGradient(final float opacity) {
        mAlpha = opacity;
        mVertical = true;
        mFlipped = true;
        return setGradient();
    }

    public ColorGradient setToBottomGradient(final float opacity) {
        mAlpha = opacity;
        mVertical = true;
        mFlipped = false;
        return setGradient();
    }

    private ColorGradient setGradient() {
        // Load or set the bitmap
        final Bitmap gradient = getResourceFromCache(mScene);
        if (gradient != null) {
            setBitmap(gradient);
        } else {
            setBitmap(createGradient());
            cacheBitmap();
        }
        return this;
    }

    @Override
    protected void updateAlpha(float alpha) {
        super.updateAlpha(alpha);

        // The unsigned shift yields the alpha byte as 0..255. For 0x80FF0000 at alpha 0.5 the new
        // alpha is 64, giving 0x40FF0000; for alpha 2 with 0xFF, 510 is capped at 255.
        final int orgAlpha = (mArgb >>> 24);
        final int newAlpha = Math.min(255, Math.round(orgAlpha * alpha));
        mPaint.setColor((newAlpha << 24) | (mArgb & 0xFFFFFF));
    }

    /**
     * Sets the color of the gradient.
     *
     * @param argb The color, represented in ARGB
     * @return This for chaining
     */
    public ColorGradient setColor(int argb) {
        mArgb = argb;
        // Without ALPHA_8 textures, the gradient is colored with a color filter
        if (!USE_ALPHA_8) {
            int rgb = argb & 0xFFFFFF;
            if (Utils.ColorUtils.isGrayscale(rgb)) {
                // Grayscale colors darken the white gradient
                float brightness = Utils.ColorUtils.getColorBrightness(rgb);
                mPaint.setColorFilter(LightingModifier.getDarkenFilter(1f - brightness));
            } else {
                // LightingColorFilter multiplies each channel by rgb and adds nothing, so white
                // mask pixels take on exactly rgb.
                mPaint.setColorFilter(new LightingColorFilter(rgb, 0));
            }
        }
        // Reapplied so the new color's own alpha is combined with the current component alpha.
        updateAlpha(mAlpha);
        return this;
    }

    public ColorGradient setColorRgb(int rgb) {
        return setColor(0xFF000000 | rgb);
    }

    public int getColor() {
        return mPaint.getColor();
    }

    @Override
    protected Object getCacheKey() {
        // Opacity is quantized to steps of 1/255, e.g. 0.5 becomes 128; opacities above 1 give
        // values above 255, such as 638 for 2.5.
        int a = Math.round(mAlpha * 0xff);
        return "flix#ColorGradient@" + a + "," + mVertical;
    }

    private Bitmap createGradient() {
        Bitmap.Config config =
                USE_ALPHA_8 ? Bitmap.Config.ALPHA_8
                        : Bitmap.Config.ARGB_8888;
        // The target has the same shape as the mask, so drawGradient can draw it at the origin
        // unscaled.
        Bitmap b = mVertical
                ? Bitmap.createBitmap(1, LENGTH, config) : Bitmap.createBitmap(LENGTH, 1, config);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.WHITE);

        // Each pass draws with the paint's alpha, so overlapping passes add up toward full
        // opacity.
        if (mAlpha <= 1f) {
            drawGradient(c, mAlpha, p);
        } else {
            // Higher alpha, draw several gradients
            int full = (int) mAlpha;
            // For mAlpha 2.5, full is 2 and last is 0.5: two full passes and then one half pass.
            float last = mAlpha - full;
            for (int i = 0; i < full; i++) {
                drawGradient(c, 1f, p);
            }
            if (last > 0f) {
                drawGradient(c, last, p);
            }
        }

        return b;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mFlipped) {
            flipGradient(canvas);
        }
        super.onDraw(canvas);
        // A -1 scale is its own inverse, so the second flip restores the canvas after
        // super.onDraw.
        if (mFlipped) {
            flipGradient(canvas);
        }
    }

    private void flipGradient(Canvas canvas) {
        if (mVertical) {
            // Mirroring about the mid-line keeps the flipped drawing within the component's own
            // bounds.
            canvas.scale(1f, -1f, 0f, getHeight() * 0.5f);
        } else {
            canvas.scale(-1f, 1f, getWidth() * 0.5f, 0f);
        }
    }

    private void drawGradient(Canvas c, float opacity, Paint p) {
        // Opacity 1 gives alpha 255 and 0.5 gives 128; the paint alpha scales every mask pixel.
        int a = Math.round(255f * opacity);
        p.setAlpha(a);
        if (mVertical) {
            c.drawBitmap(VERTICAL_GRADIENT, 0, 0, p);
        } else {
            c.drawBitmap(HORIZONTAL_GRADIENT, 0, 0, p);
        }
    }

}
