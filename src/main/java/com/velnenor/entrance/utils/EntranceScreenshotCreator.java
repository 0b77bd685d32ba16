/*
 * Wraps a ScreenshotCreator with fixed settings: 0.2 component scaling, plus the theme's blur size
 * and background color. Call setComponent with a component that belongs to a scene, then
 * prepareScreenshot, then createScreenshot. prepareScreenshot derives the screenshot size from the
 * scene's dimensions and hands the scaled size to the inner creator. createScreenshot throws until
 * a nonzero size has been prepared.
 */
package com.velnenor.entrance.utils;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

public class EntranceScreenshotCreator {

    private Scene mScene;

    private static final float SCREENSHOT_COVERAGE_X = 1.45f;
    private static final float SCREENSHOT_COVERAGE_Y = 1.15f;
    private static final float SCREENSHOT_SCALING = 0.2f;

    private int mScreenshotWidth;
    private int mScreenshotHeight;

    private final ScreenshotCreator mScreenshotCreator = new ScreenshotCreator();

    public EntranceScreenshotCreator() {
        this(null);
    }

    public EntranceScreenshotCreator(Component component) {
        mScreenshotCreator.setComponentScaling(SCREENSHOT_SCALING);
        mScreenshotCreator.setBlurSize(Theme.BackgroundBlurSize);

        setComponent(component);
        setBackgroundColor(Theme.AppBackgroundArgb);
    }

    public void setBackgroundColor(int color) {
        mScreenshotCreator.setBackgroundColor(color);
    }

    public void setComponent(Component component) {
        // A null component leaves mScene null, and prepareScreenshot would then fail. Sizes
        // already computed are kept until prepareScreenshot runs again.
        mScene = (component != null) ? component.getScene() : null;
        mScreenshotCreator.setComponent(component);
    }

    public Component getComponent() {
        return mScreenshotCreator.getComponent();
    }

    public void prepareScreenshot() {
        // The size covers more than the scene, and the inner creator gets it scaled down. For a
        // 1080x1920 scene this gives 1566x2208, and 313x442 after scaling.
        mScreenshotWidth = Math.round(mScene.getWidth()*SCREENSHOT_COVERAGE_X);
        mScreenshotHeight = Math.round(mScene.getHeight()*SCREENSHOT_COVERAGE_Y);

        mScreenshotCreator.prepareScreenshot(
                Math.round(mScreenshotWidth*SCREENSHOT_SCALING),
                Math.round(mScreenshotHeight*SCREENSHOT_SCALING)
        );
    }

    public Bitmap getScreenshot() {
        return mScreenshotCreator.getScreenshot();
    }

    public Bitmap createScreenshot() {
        // Both sizes start at 0, so this catches a missing prepare call; it also trips when the
        // scene had zero width or height.
        if (mScreenshotWidth == 0 || mScreenshotHeight == 0) {
            throw new IllegalStateException("Run prepareScreenshot() " +
                    "once before creating screenshots");
        }

        return mScreenshotCreator.createScreenshot();
    }

    /**
     * Reports the size before the 0.2 scaling, not the pixel size of the bitmap that is produced.
     */
    public int getScreenshotWidth() {
        return mScreenshotWidth;
    }

    public int getScreenshotHeight() {
        return mScreenshotHeight;
    }

}
