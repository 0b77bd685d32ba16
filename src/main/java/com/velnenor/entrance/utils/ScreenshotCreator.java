/*
 * Renders a Component centred into one reused ARGB_8888 bitmap over a solid background colour,
 * then optionally box-blurs the result. The setters store defaults that the short createScreenshot
 * overloads read. The full overload writes its own arguments back into those same fields, so later
 * short calls reuse the last size, scaling and blur. The bitmap and its Canvas are rebuilt only
 * when the requested size changes. Every call returns that same bitmap object, so the next
 * screenshot overwrites what an earlier caller holds. getScreenshot returns null until a prepare
 * or create call has run.
 */
package com.velnenor.entrance.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.Blur;

public class ScreenshotCreator {
    private int mWidth;
    private int mHeight;
    private int mBackgroundColor;
    private int[] mPixels;
    private Component mComponent;
    private float mComponentScaling;
    private int mBlurSize;
    private Canvas mCanvas;
    private Bitmap mScreenshot;

    public void setComponent(Component component) {
        mComponent = component;
    }

    public Component getComponent() {
        return mComponent;
    }

    public void setScreenshotSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setComponentScaling(float scaling) {
        mComponentScaling = scaling;
    }

    public void setBlurSize(int blurSize) {
        mBlurSize = blurSize;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void prepareScreenshot() {
        prepareScreenshot(mWidth, mHeight);
    }

    public void prepareScreenshot(int width, int height) {
        // Reallocation happens only on first use or a size change; an equal size keeps the old
        // bitmap and canvas, and with them any pixels from the last render.
        if (mScreenshot == null || mScreenshot.getWidth() != width || mScreenshot.getHeight() != height) {
            setScreenshotSize(width, height);
            mScreenshot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mScreenshot);
        }
    }

    public Bitmap getScreenshot() {
        return mScreenshot;
    }

    public Bitmap createScreenshot() {
        return createScreenshot(mWidth, mHeight, mComponent, mComponentScaling, mBlurSize);
    }

    public Bitmap createScreenshot(Component component) {
        return createScreenshot(mWidth, mHeight, component, mComponentScaling, mBlurSize);
    }

    public Bitmap createScreenshot(int width, int height, Component component, float componentScaling, int blurSize) {
        setComponent(component);
        setComponentScaling(componentScaling);
        setBlurSize(blurSize);
        prepareScreenshot(width, height);
        // Filling with the background first is required because the bitmap is reused; without it
        // the previous screenshot would show through.
        mScreenshot.eraseColor(mBackgroundColor);
        mCanvas.save(Canvas.CLIP_SAVE_FLAG);
        // Scaling and alpha are overridden only for this draw and then restored, so the capture is
        // fully opaque at the requested scale while the component's live state stays unchanged.
        float prevScaling = component.getScaling();
        component.setScaling(componentScaling);
        float prevAlpha = component.getAlpha();
        component.setAlpha(1f);
        // Passes the bitmap centre, for example 1080 by 1920 gives (540, 960), with 0.5 fractions
        // on both axes.
        component.drawAt(mCanvas, Math.round(width * 0.5f), Math.round(height * 0.5f), 0.5f, 0.5f);
        component.setAlpha(prevAlpha);
        component.setScaling(prevScaling);
        mCanvas.restore();
        // A blurSize of zero or below skips blurring entirely.
        if (blurSize > 0) {
            if (Blur.ensureNativeLibraryLoaded()) {
                Blur.boxBlurRgb(mScreenshot, blurSize, 2);
            } else {
                // The Java fallback needs an int buffer of width * height pixels, for example 1080
                // * 1920 = 2,073,600; it is kept between calls and replaced only when that count
                // changes.
                if (mPixels == null || mPixels.length != width * height) {
                    mPixels = new int[width * height];
                }
                Blur.boxBlurRgb(mScreenshot, blurSize, 2, mPixels, width, height);
            }
        }
        return mScreenshot;
    }
}
