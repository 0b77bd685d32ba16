package com.velnenor.flix.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

/**
 * Utility for working with display units.
 * To translate to pixels, use the methods below (e.g <code>dpi(16)</code>, <code>dp(16)</code>).
 * The grid methods return multiples of the grid unit in pixels (e.g. <code>grid(2)</code>).
 * <p/>
 * For Android density independent scaling, use <code>adp</code>.
 * To convert text sizes, use <code>xspi</code> or <code>asp</code>.
 * <code>xdpi</code> and <code>xspi</code> interpolate between a downscaled Android dp value
 * and the baseline-scaled dp value.
 */
public class U {

    /**
     * In xdpi, the Android dp end of the range uses a third of the given size.
     */
    private static final float DP_TO_ADP = 1.0f/3.0f;

    private static DisplayMetrics sDisplayMetrics;

    private static float sDisplayWidth;
    private static float sDisplayHeight;
    private static float sDisplayScaling;
    private static float sDisplayWidthScaling;
    private static float sDisplayHeightScaling;

    public static int GRID;

    private static boolean sIsSetup;

    /**
     * Reference display size. All scalings are 1.0 at exactly this resolution, in either
     * orientation.
     */
    private static final float BASELINE_WIDTH = 1080;
    private static final float BASELINE_HEIGHT = 1920;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setup(Context context) {
        // Only the first call with a non-null context has any effect. Later calls keep the first
        // values, even after rotation. Before that call, every scaling and GRID is 0.
        if (context == null || sIsSetup) {
            return;
        }
        sIsSetup = true;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int displayWidth;
        int displayHeight;
        try {
            Point screenSize = new Point();
            display.getRealSize(screenSize);
            displayWidth = screenSize.x;
            displayHeight = screenSize.y;
        } catch (Exception | NoSuchMethodError e) {
            // Fall back to the older size methods if getRealSize() is not available
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
        }

        // Kept in the orientation current at setup, unlike the scalings below.
        sDisplayWidth = displayWidth;
        sDisplayHeight = displayHeight;

        // The short and long sides are compared with the baseline, so orientation does not matter.
        // 720x1280 and 1280x720 both give 720 / 1080 = 0.667 and 1280 / 1920 = 0.667.
        sDisplayWidthScaling = Math.min(displayWidth, displayHeight) / BASELINE_WIDTH;
        sDisplayHeightScaling = Math.max(displayWidth, displayHeight) / BASELINE_HEIGHT;
        // Square root of the area ratio. 1440x2560 gives sqrt(3686400 / 2073600) = 1.333.
        sDisplayScaling = (float)Math.sqrt(displayWidth * displayHeight / (BASELINE_WIDTH * BASELINE_HEIGHT));

        sDisplayMetrics = new DisplayMetrics();
        display.getMetrics(sDisplayMetrics);

        // 16 Android dp in pixels, e.g. 48 at a density of 3.0.
        GRID = adpi(16);
    }

    public static float getDisplayWidth() {
        return sDisplayWidth;
    }

    public static float getDisplayHeight() {
        return sDisplayHeight;
    }

    public static float getDisplayWidthScaling() {
        return sDisplayWidthScaling;
    }

    public static float getDisplayHeightScaling() {
        return sDisplayHeightScaling;
    }

    public static float getDisplayScaling() {
        return sDisplayScaling;
    }

    /**
     * Get grid unit (16dp). This method returns the value in pixels, not dp.
     */
    public static int grid() {
        return GRID;
    }

    /**
     * Get grid units (16dp). This method returns the value in pixels, not dp.
     * @param mult multiplier. This method returns grid() * mult.
     */
    public static int grid(float mult) {
        return Math.round(mult * GRID);
    }

    /**
     * Converts dp to pixels, scaled by the display width relative to the baseline spec.
     * @return float pixels
     */
    public static float wp(float dp) {
        return sDisplayWidthScaling * dp;
    }

    /**
     * Converts dp to pixels, scaled by the display width relative to the baseline spec.
     * @return int pixels
     */
    public static int wpi(float dp) {
        return Math.round(sDisplayWidthScaling * dp);
    }

    /**
     * Converts dp to pixels, scaled by the display height relative to the baseline spec.
     * @return float pixels
     */
    public static float hp(float hp) {
        return sDisplayHeightScaling * hp;
    }

    /**
     * Converts dp to pixels, scaled by the display height relative to the baseline spec.
     * @return int pixels
     */
    public static int hpi(float hp) {
        return Math.round(sDisplayHeightScaling * hp);
    }

    /**
     * Converts dp to pixels, according to baseline spec.
     * @param dp "device independent pixel"
     * @return float pixels
     */
    public static float dp(float dp) {
        return sDisplayScaling * dp;
    }

    /**
     * Converts dp to pixels, according to baseline spec.
     * @param dp "device independent pixel"
     * @return int pixels
     */
    public static int dpi(float dp) {
        return Math.round(sDisplayScaling * dp);
    }

    /**
     * Converts Android dp to pixels.
     * @return float pixels
     */
    public static float adp(float adp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adp, sDisplayMetrics);
    }

    /**
     * Converts Android dp to pixels.
     * @return int pixels
     */
    public static int adpi(float adp) {
        return Math.round(adp(adp));
    }

    /**
     * Converts sp to pixels
     * @param sp "scalable pixel"
     * @return float pixels
     */
    public static float asp(float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, sDisplayMetrics);
    }

    /**
     * Converts sp to pixels
     * @param sp "scalable pixel"
     * @return int pixels
     */
    public static int aspi(float sp) {
        return Math.round(asp(sp));
    }

    /**
     * Converts dp to pixels by interpolating between the Android dp value of a third
     * of the size and the baseline-scaled dp value.
     * @param density interpolation factor, 0 gives the Android dp value, 1 the baseline dp value
     * @return int pixels
     */
    public static int xdpi(float adp, float density) {
        // Example at Android density 2.625 on 1080x1920 with adp 48 and density 0.5: localAdp =
        // round(16 * 2.625) = 42, standardDp = 48, result = 42 + 6 * 0.5 = 45. Both ends are
        // rounded before interpolating. A density outside 0..1 extrapolates.
        float localAdp = adpi(adp * DP_TO_ADP);
        float standardDp = dpi(adp);
        float interpolatedDp = localAdp + (standardDp - localAdp) * density;
        return Math.round(interpolatedDp);
    }

    /**
     * Converts dp to pixels, halfway between the Android dp value of a third of the size
     * and the baseline-scaled dp value.
     * @return int pixels
     */
    public static int xdpi(float adp) {
        return xdpi(adp, 0.5f);
    }

    /**
     * Converts sp to pixels like {@link #xdpi(float, float)}, scaled by the ratio
     * between sp and Android dp.
     * @param density interpolation factor, see {@link #xdpi(float, float)}
     * @return int pixels
     */
    public static int xspi(float dp, float density) {
        // The sp to dp pixel ratio carries the user font scale. With a font scale of 1.15, 45 px
        // becomes round(51.75) = 52.
        float asp = asp(1);
        float adp = adp(1);
        return Math.round(xdpi(dp, density) * (asp / adp));
    }

    /**
     * Converts sp to pixels, halfway between the downscaled and the baseline-scaled value.
     * @return int pixels
     */
    public static int xspi(float adp) {
        return xspi(adp, 0.5f);
    }
}
