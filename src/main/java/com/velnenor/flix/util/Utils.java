package com.velnenor.flix.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.velnenor.flix.debug.Logx;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Miscellaneous generic functions.
 */
public class Utils {
    /** Aligns to the left, top or 0%. */
    public static final float LEFT = 0, TOP = 0;
    /** Aligns to the center or 50%. */
    public static final float CENTER = 0.5f;
    /** Aligns to the right, bottom or 100%. */
    public static final float RIGHT = 1, BOTTOM = 1;
    /** Use a preferred value. */
    public static final int PREFERRED = -1;
    
    /**
     * measureView hands this to every view that has no layout params, so all of them share this
     * one instance.
     */
    private static final ViewGroup.LayoutParams sLayoutParamsWrapContent = new LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    
    /**
     * Create a bitmap from a view.
     * @param view the view to render
     * @param padding the padding of the view
     * @param config the bitmap config
     * @return a bitmap containing the view
     */
    public static Bitmap createBitmapFromView(View view, int padding, Config config) {
        return createBitmapFromView(view, PREFERRED, PREFERRED, padding, config);
    }
    
    /**
     * Create a bitmap from a view. The size of the view can be limited.
     * @param view the view to render
     * @param width the maximum width of the view
     * @param height the maximum height of the view
     * @param padding the padding of the view
     * @param config the bitmap config
     * @return a bitmap containing the view
     */
    public static Bitmap createBitmapFromView(View view, int width, int height, int padding, Config config) {
        measureView(view, width, height);
        // The measured size is rounded up to an even number, so 101 becomes 102. Both the bitmap
        // and the layout use the rounded size.
        width  = roundUpToNearest(view.getMeasuredWidth(), 2);
        height = roundUpToNearest(view.getMeasuredHeight(), 2);
        // Padding is added on every side, so a 102 x 50 view with padding 4 gives a 110 x 58
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width + padding * 2, height + padding * 2, config);
        Canvas canvas = new Canvas(bitmap);
        // This shifts the drawing so the view's (0, 0) lands at (padding, padding) and the border
        // stays empty.
        canvas.translate(padding, padding);
        // layout must come after measure, since it sets the bounds that draw uses.
        view.layout(0, 0, width, height);
        view.draw(canvas);
        return bitmap;
    }
    
    /**
     * Draw a view to a canvas.
     * <p>This methods measures the size of the view and lays it out at position (x, y).<p/>
     * @param canvas the canvas to draw to
     * @param view the view to draw
     * @param x the x position to draw
     * @param y the y position to draw
     */
    public static void drawView(Canvas canvas, View view, float x, float y) {
        drawView(canvas, view, x, y, PREFERRED, PREFERRED);
    }
    
    /**
     * Draw a view to a canvas.
     * <p>This methods measures the size of the view and lays it out at position (x, y).<p/>
     * @param canvas the canvas to draw to
     * @param view the view to draw
     * @param x the x position to draw
     * @param y the y position to draw
     * @param width the maximum width of the view, or {@link #PREFERRED} to use the preferred width
     * @param height the maximum height of the view, or {@link #PREFERRED} to use the preferred height
     */
    public static void drawView(Canvas canvas, View view, float x, float y, int width, int height) {
        measureView(view, width, height);
        width  = roundUpToNearest(view.getMeasuredWidth(), 2);
        height = roundUpToNearest(view.getMeasuredHeight(), 2);
        // The translation is not undone, so the canvas stays offset by (x, y) after the call.
        // Callers that draw more afterwards should save and restore around it.
        canvas.translate(x, y);
        view.layout(0, 0, width, height);
        view.draw(canvas);
    }
    
    /**
     * Create a bitmap from a drawable.
     * @param drawable the drawable to render
     * @param width the width of the drawable in the bitmap, or -1 to use the drawable's size
     * @param height the height of the drawable in the bitmap, or -1 to use the drawable's size
     * @param padding the padding of the drawable
     * @param config the bitmap config
     * @return a bitmap containing the drawable
     */
    public static Bitmap createBitmapFromDrawable(Drawable drawable, int width, int height, int padding, Config config) {
        // Drawables with no intrinsic size report -1 here. width + 2 * padding must stay positive,
        // or createBitmap throws.
        if (width == PREFERRED)  width = drawable.getIntrinsicWidth();
        if (height == PREFERRED) height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width + padding * 2, height + padding * 2, config);
        Canvas canvas = new Canvas(bitmap);
        // The bounds start at the padding, so the drawable is inset by that amount on every side.
        drawable.setBounds(padding, padding, padding + width, padding + height);
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * Measure the size of a view.
     * @param view the view to measure
     */
    public static void measureView(View view) {
        measureView(view, PREFERRED, PREFERRED);
    }
    
    /**
     * Measure the size of a view.
     * @param view the view to measure
     * @param maxWidth the maximum width the view can have, or {@link #PREFERRED} to use the preferred width of the view
     * @param maxHeight the maximum height the view can have, or {@link #PREFERRED} to use the preferred height of the view
     */
    public static void measureView(View view, int maxWidth, int maxHeight) {
        measureView(view, maxWidth, maxHeight, false);
    }
    
    /**
     * Measure the size of a view.
     * @param view the view to measure
     * @param maxWidth the maximum width the view can have, or {@link #PREFERRED} to use the preferred width of the view
     * @param maxHeight the maximum height the view can have, or {@link #PREFERRED} to use the preferred height of the view
     * @param forceSize forces a view to use exactly the @(maxWidth x maxHeight) size and ignore LayoutParams
     */
    public static void measureView(View view, int maxWidth, int maxHeight, boolean forceSize) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        
        // Every view without layout params is given the same shared WRAP_CONTENT instance, so that
        // object must never be modified.
        LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = sLayoutParamsWrapContent;
            view.setLayoutParams(lp);
        }
        
        // A positive maximum gives AT_MOST, or EXACTLY with forceSize. PREFERRED with a fixed size
        // in the layout params gives EXACTLY that size. Everything else measures UNSPECIFIED,
        // including 0, other negatives, and MATCH_PARENT or WRAP_CONTENT, which are negative
        // constants.
        int widthSpec;
        if (maxWidth > 0) {
            if (forceSize) {
                widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            } else {
                widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
            }
        } else if (maxWidth == PREFERRED && lp.width >= 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
        } else {
            widthSpec = unspecified;
        }
        
        int heightSpec;
        if (maxHeight > 0) {
            if (forceSize) {
                heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
            }
        } else if (maxHeight == PREFERRED && lp.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = unspecified;
        }
        
        view.measure(widthSpec, heightSpec);
    }
    
    /**
     * Get the bounds of a view on the screen.
     * @param view
     * @return the view bounds on screen
     */
    public static Rect getViewScreenBounds(View view) {
        int[] position = new int[2];
        view.getLocationOnScreen(position);
        // This uses the current laid-out size, so before layout the width and height are 0 and the
        // rect is empty.
        return new Rect(position[0], position[1], position[0] + view.getWidth(), position[1] + view.getHeight());
    }
    
    /**
     * Check if a text is not empty.
     * @param text the text
     * @return {@code true} if the text is not null and has length
     */
    public static boolean isTextNotEmpty(CharSequence text) {
        return (text != null) && (text.length() != 0);
    }
    
    /**
     * Check if a text is empty.
     * @param text
     * @return {@code true} if the text is null or has a length of zero
     */
    public static boolean isTextEmpty(CharSequence text) {
        return (text == null) || (text.length() == 0);
    }
    
    /**
     * Calculate the scaling required for a size to match another size.
     * @param srcSize the size to scale
     * @param destSize the size to match
     * @return the scaling srcSize has to be scaled by in order to match destSize
     * 
     * @see #calculateScalingToFit(float, float, float, float, boolean)
     */
    public static float calculateScalingToFit(float srcSize, float destSize) {
        return (destSize / srcSize);
    }
    
    /**
     * Calculate the scaling required for an object to be fit inside an other object
     * @param srcWidth the width of the object to scale
     * @param srcHeight the height of the object to scale
     * @param destWidth the width of the area to fit the object in
     * @param destHeight the height of the area to fit the object in
     * @param overflow if {@code false} the result will be that the object srcWidth x srcHeight is
     *            <i>fitted</i> into destWidth x destHeight, and if {@code true} the result will be that the area
     *            destWidth x destHeight is <i>filled</i> with srcWidth x srcHeight
     * @return the scaling srcWidth x srcHeight has to be scaled by
     */
    public static float calculateScalingToFit(float srcWidth, float srcHeight, float destWidth, float destHeight, boolean overflow) {
        // Example: 200 x 100 into 100 x 100 gives ratios 0.5 and 1, so fit returns 0.5 and fill
        // returns 1. A zero source side gives an infinite ratio.
        float xs = (destWidth / srcWidth);
        float ys = (destHeight / srcHeight);
        return (overflow ? Math.max(xs, ys) : Math.min(xs, ys));
    }
    
    /**
     * Calculate a sample size for down sampling an object.
     * @param srcWidth the width of the object to scale
     * @param srcHeight the height of the object to scale
     * @param destWidth the width of the area to fit the object in
     * @param destHeight the height of the area to fit the object in
     * @param overflow if {@code false} the result will be that the object srcWidth x srcHeight is <i>fitted</i> into
     *            destWidth x destHeight, and if {@code true} the result will be that the area destWidth x destHeight
     *            is <i>filled</i> with srcWidth x srcHeight
     * @return the sample size that can be used for decoding the object
     * @see #calculateScalingToFit(float, float, float, float, boolean)
     */
    public static int calculateSampleSizeToFit(int srcWidth, int srcHeight, int destWidth, int destHeight, boolean overflow) {
        float scaling = calculateScalingToFit(srcWidth, srcHeight, destWidth, destHeight, overflow);
        // Truncation keeps the decoded result at least as large as the target: a scaling of 0.3
        // gives 3, not 4. A scaling of 1 or more gives 1, so decoding never upsamples.
        if (scaling < 1) {
            return (int)(1.0f / scaling);
        } else {
            return 1;
        }
    }
    
    /**
     * Perform an inverse multiplication.
     * @param a
     * @param b
     * @return {@code 1 - ((1 - a) * (1 - b))}
     */
    public static float invmult(float a, float b) {
        // Two fractions stack the way two coverages do: 0.5 and 0.5 give 0.75, and either one at 1
        // gives 1.
        return 1 - ((1 - a) * (1 - b));
    }
    
    /**
     * Calculate a linear interpolation.
     * @param a
     * @param b
     * @param t
     */
    public static float linear(float a, float b, float t) {
        // A t outside 0 to 1 extrapolates beyond a or b.
        return a + (b - a) * t;
    }
    
    /**
     * Calculate a linear interpolation between multiple values.
     * @param values an array of values to interpolate between
     * @param t
     * @return the interpolated value
     */
    public static float linear(float[] values, float t) {
        // This picks the segment for t spread evenly over the values. {0, 10, 40} at t = 0.75
        // gives i = 1 and a local t of 0.5, so the result is 25.
        int i = (int)((values.length - 1) * t);
        // The clamp keeps the segment valid: t = 1 ends on the last value, and t outside 0 to 1
        // extrapolates from the end segment. At least two values are needed.
        if (i < 0) {
            i = 0;
        } else if (i > values.length - 2) {
            i = values.length - 2;
        }
        t = (values.length - 1) * t - i;
        return linear(values[i], values[i + 1], t);
    }
    
    /**
     * Calculate linear interpolations of multiple values in an array.
     * <p>The values in the returned array are calculated by calling c[i] = a[i] + (b[i] - a[i]) * t.</p>
     * @param a
     * @param b
     * @param t
     * @param c an array to store the result in. It has to be able to hold a.length elements.
     */
    public static void linear(float[] a, float[] b, float t, float[] c) {
        // The loop runs over a.length, so b and c must be at least that long.
        for (int i = 0; i < a.length; ++i) {
            c[i] = a[i] + (b[i] - a[i]) * t;
        }
    }
    
    /**
     * Calculate linear interpolations of multiple values in an array.
     * <p>The values in the returned array are calculated by calling c[i] = a[i] + (b[i] - a[i]) * t.</p>
     * @param a
     * @param b
     * @param t
     * @param c an array to store the result in. It has to be able to hold offs + count elements.
     * @param offs the first index to interpolate
     * @param count the number of values to interpolate
     */
    public static void linear(float[] a, float[] b, float t, float[] c, int offs, int count) {
        for (int i = offs; i < offs + count; ++i) {
            c[i] = a[i] + (b[i] - a[i]) * t;
        }
    }
    
    /**
     * Calculate a linear interpolation between two points.
     * @param a the a-value of the first point
     * @param b the a-value of the second point
     * @param c the b-value of the first point
     * @param d the b-value of the second point
     * @param x the a-value for which to find the b-value
     * @return the b-value corresponding to the a-value
     */
    public static float linearpts(float a, float b, float c, float d, float x) {
        // If a equals b this divides by zero and gives infinity or NaN.
        return c + (d - c) * (x - a) / (b - a);
    }
    
    /**
     * Calculate a linear interpolation between multiple points.
     * @param ai the a-values of the points
     * @param bi the b-values of the points
     * @param x the a-value for which to find the b-value
     * @return the b-value corresponding to the a-value
     */
    public static float linearpts(float[] ai, float[] bi, float x) {
        // ai must be ascending and hold at least two points. The first guess of the segment
        // assumes even spacing, and the two loops below then walk to the segment that holds x.
        float a0 = ai[0], a1 = ai[ai.length - 1];
        float t = linearinv(a0, a1, x);
        int i = (int)linear(0, ai.length - 1, t);
        if (i >= ai.length - 1) {
            i = ai.length - 2;
        }
        
        // Example: ai {0, 1, 10}, bi {0, 100, 200}, x = 5. The guess is segment 1 and stays there,
        // giving 100 + 100 * 4 / 9 = 144.4. An x outside the range extrapolates from the first or
        // last segment.
        while ((i > 0) && (x < ai[i])) {
            --i;
        }
        while ((i < ai.length - 2) && (x > ai[i + 1])) {
            ++i;
        }
        
        t = Utils.linearinv(ai[i], ai[i + 1], x);
        return Utils.linear(bi[i], bi[i + 1], t);
    }
    
    /**
     * Retrieve the t-value for a value parametrized by start and end values.
     * @param a
     * @param b
     * @param x
     * @return {@code (x - a) / (b - a)}
     */
    public static float linearinv(float a, float b, float x) {
        // If a equals b this divides by zero and gives infinity or NaN. For example, a = 2, b = 6,
        // x = 3 gives 0.25.
        return (x - a) / (b - a);
    }
    
    /**
     * Calculate a smooth step interpolation.
     * <p>This function uses {@link #clamp(float, float, float) clamp()} to ensure the result is in the range 0 to 1.</p>
     * @param edge1 the lower edge
     * @param edge2 the upper edge
     * @param x the value to interpolate
     * @return the smoothly interpolated value
     * @see #smooth(float)
     * @see #smooth(float, float)
     * @see #smooth(float, float, float)
     * @see #smoothIn(float, float)
     * @see #smoothOut(float, float)
     */
    public static float smoothstep(float edge1, float edge2, float x) {
        // Example: with edges 0 and 10 and x = 2.5, the value 0.25 maps to 3 * 0.0625 - 2 *
        // 0.015625 = 0.15625. An x below edge1 gives 0 and above edge2 gives 1.
        x = clamp((x - edge1) / (edge2 - edge1), 0.0f, 1.0f);
        return (3.0f * x * x - 2.0f * x * x * x);
    }
    
    /**
     * Calculate a smooth linear interpolation.
     * @param t
     * @return {@code 3 * t^2 - 2 * t^3}
     * @see #smoothstep(float, float, float)
     * @see #smooth(float, float)
     * @see #smooth(float, float, float)
     * @see #smoothIn(float, float)
     * @see #smoothOut(float, float)
     */
    public static float smooth(float t) {
        return (3*t*t - 2*t*t*t);
    }
    
    /**
     * Calculate a smooth linear interpolation with an adjustable smoothness.
     * @param t
     * @param smoothness the smoothness, 0 = not smooth, 1 = fully smooth
     * @return the smoothly interpolated value
     * @see #smoothstep(float, float, float)
     * @see #smooth(float)
     * @see #smooth(float, float, float)
     * @see #smoothIn(float, float)
     * @see #smoothOut(float, float)
     */
    public static float smooth(float t, float smoothness) {
        return smooth(t, smoothness, smoothness);
    }
    
    /**
     * Calculate a smooth linear interpolation with an adjustable smoothness.
     * <p>In and out smoothness can be adjusted separately. {@code smoothIn} determines the amount of smoothness to use
     * when t is close to 0 and {@code smoothOut} determines the amount of smoothness to use when t is close to 1.</p>
     * @param t
     * @param smoothIn the smoothness to use when {@code t} is close to 0, 0 = not smooth, 1 = fully smooth
     * @param smoothOut the smoothness to use when {@code t} is close to 1, 0 = not smooth, 1 = fully smooth
     * @return the smoothly interpolated value
     * @see #smoothstep(float, float, float)
     * @see #smooth(float)
     * @see #smooth(float, float)
     * @see #smoothIn(float, float)
     * @see #smoothOut(float, float)
     */
    public static float smooth(float t, float smoothIn, float smoothOut) {
        // fades from the in-smoothed value to the out-smoothed value as t goes from 0 to 1
        return linear(smoothIn(t, smoothIn), smoothOut(t, smoothOut), t);
    }
    
    /**
     * Calculate a smooth step interpolation when t is close to 0.
     * @param t
     * @param smoothness the smoothness, 0 = not smooth, 1 = fully smooth
     * @return the smoothly interpolated value
     * @see #smoothstep(float, float, float)
     * @see #smooth(float)
     * @see #smooth(float, float)
     * @see #smooth(float, float, float)
     * @see #smoothOut(float, float)
     */
    public static float smoothIn(float t, float smoothness) {
        if (smoothness == 1) { // optimization
            return (3*t*t - 2*t*t*t);
        }
        // The power bends the curve near 0. For t = 0.5 and smoothness 2 this gives 0.5^2 = 0.25.
        return (float)Math.pow(3*t*t - 2*t*t*t, smoothness);
    }
    
    /**
     * Calculate a smooth step interpolation when t is close to 1.
     * @param t
     * @param smoothness the smoothness, 0 = not smooth, 1 = fully smooth
     * @return the smoothly interpolated value
     * @see #smoothstep(float, float, float)
     * @see #smooth(float)
     * @see #smooth(float, float)
     * @see #smooth(float, float, float)
     * @see #smoothIn(float, float)
     */
    public static float smoothOut(float t, float smoothness) {
        // This matches the general formula at smoothness 1, because the curve is point-symmetric:
        // 1 - smooth(1 - t) = smooth(t). At t = 0.25 both give 1 - 0.84375 = 0.15625.
        if (smoothness == 1) { // optimization
            return (3*t*t - 2*t*t*t);
        }
        // This mirrors the in-curve, so the shaping happens near t = 1 instead.
        float i = (1 - t);
        return 1 - (float)Math.pow(3*i*i - 2*i*i*i, smoothness);
    }
    
    /**
     * Calculate an accelerating function.
     * <p>This function is basically a polynomial interpolation.</p>
     * @param t
     * @return {@code t^2}
     * @see #accelerate(float, float)
     * @see #decelerate(float)
     * @see #decelerate(float, float)
     */
    public static float accelerate(float t) {
        return accelerate(t, 1);
    }
    
    /**
     * Calculate an accelerating function.
     * <p>This function is basically a polynomial interpolation.</p>
     * @param t
     * @param acceleration the acceleration factor, 0 = no acceleration (linear), 1 = quadratic, 2 = cubic, etc
     * @return {@code t^(acceleration + 1)}
     * @see #accelerate(float)
     * @see #decelerate(float)
     * @see #decelerate(float, float)
     */
    public static float accelerate(float t, float acceleration) {
        // The exponent is the factor plus one. The cases 2 and 3 avoid Math.pow; for example, t =
        // 0.5 gives 0.25 or 0.125.
        acceleration += 1;
        if (acceleration == 2) { // optimizations
            return (t * t);
        } else if (acceleration == 3) {
            return (t * t * t);
        } else {
            return (float)Math.pow(t, acceleration);
        }
    }
    
    /**
     * Calculate a decelerating function.
     * <p>This function is basically a polynomial interpolation.</p>
     * @param t
     * @return {@code 1 - (1 - t)^2}
     * @see #decelerate(float, float)
     * @see #accelerate(float)
     * @see #accelerate(float, float)
     */
    public static float decelerate(float t) {
        return decelerate(t, 1);
    }
    
    /**
     * Calculate a decelerating function.
     * <p>This function is basically a polynomial interpolation.</p>
     * @param t
     * @param deceleration the deceleration factor, 0 = no deceleration (linear), 1 = quadratic, 2 = cubic, etc
     * @return {@code 1 - (1 - t)^(deceleration + 1)}
     * @see #decelerate(float)
     * @see #accelerate(float)
     * @see #accelerate(float, float)
     */
    public static float decelerate(float t, float deceleration) {
        deceleration += 1;
        // This mirrors accelerate: decelerate(t, k) = 1 - accelerate(1 - t, k). At t = 0.5 with k
        // = 1 it gives 0.75.
        float i = (1 - t);
        if (deceleration == 2) { // optimizations
            return 1 - (i * i);
        } else if (deceleration == 3) {
            return 1 - (i * i * i);
        } else {
            return 1 - (float)Math.pow(i, deceleration);
        }
    }
    
    /**
     * Clamp a float value to a specified range.
     * @param value
     * @param min the minimum value
     * @param max the maximum value
     * @return the value clamped to the range min - max
     */
    public static float clamp(float value, float min, float max) {
        // max is tested first, so with min above max every value ends at either min or max. A NaN
        // fails both comparisons and is returned as is.
        return (value > max ? max : (value < min ? min : value));
    }
    
    /**
     * Clamp an int value to a specified range.
     * @param value
     * @param min the minimum value
     * @param max the maximum value
     * @return the value clamped to the range min - max
     */
    public static int clamp(int value, int min, int max) {
        return (value > max ? max : (value < min ? min : value));
    }
    
    /**
     * Clamp a long value to a specified range.
     * @param value
     * @param min the minimum value
     * @param max the maximum value
     * @return the value clamped to the range min - max
     */
    public static long clamp(long value, long min, long max) {
        return (value > max ? max : (value < min ? min : value));
    }
    
    /**
     * Repeat a value in a range.
     * <p>If the value is positioned outside the range it will be translated until it is within the range.</p>
     * <p>This function can be described as {@code min + (((value - min) % (max - min)) + (max - min)) % (max - min)}
     * @param value
     * @param min the minimum value
     * @param max the maximum value
     * @return the repeated value within the range min - max
     */
    public static float repeat(float value, float min, float max) {
        // Java's % keeps the sign of the dividend, so a value below min leaves a negative
        // remainder that is moved up by one span. -1 in [0, 10) gives 9, and 23 in [10, 20) gives
        // 13. The result lies in [min, max).
        float x = (value - min) % (max - min);
        return (x < 0 ? min + x + (max - min) : min + x);
    }
    
    /**
     * Repeat a value in a range.
     * <p>If the value is positioned outside the range it will be translated until it is within the range.</p>
     * <p>This function can be described as {@code min + (((value - min) % (max - min)) + (max - min)) % (max - min)}
     * @param value
     * @param min the minimum value
     * @param max the maximum value
     * @return the repeated value within the range min - max
     */
    public static int repeat(int value, int min, int max) {
        // If max equals min, this integer % throws ArithmeticException. The float version yields
        // NaN instead.
        int x = (value - min) % (max - min);
        return (x < 0 ? min + x + (max - min) : min + x);
    }
    
    /**
     * Repeat a value in a range.
     * <p>If the value is positioned outside the range it will be translated until it is within the range.</p>
     * <p>This function can be described as {@code min + (((value - min) % (max - min)) + (max - min)) % (max - min)}
     * @param value
     * @param min the minimum value
     * @param max the maximum value
     * @return the repeated value within the range min - max
     */
    public static long repeat(long value, long min, long max) {
        long x = (value - min) % (max - min);
        return (x < 0 ? min + x + (max - min) : min + x);
    }
    
    /**
     * Gives the nearest of two values depending on which one a value is closest to.
     * @param value the value to check
     * @param min this value will be returned if {@code value} is closer to this
     * @param max this value will be returned if {@code value} is closer to this
     * @return {@code min} if {@code value} is closer to {@code min}, otherwise {@code max}
     */
    public static float nearest(float value, float min, float max) {
        // Exactly at the midpoint the result is max, so 5 between 0 and 10 gives 10.
        return (value < (max - min) * 0.5f + min ? min : max);
    }
    
    /**
     * Gives the nearest of two values depending on which one a value is closest to.
     * @param value the value to check
     * @param min this value will be returned if {@code value} is closer to this
     * @param max this value will be returned if {@code value} is closer to this
     * @return {@code min} if {@code value} is closer to {@code min}, otherwise {@code max}
     */
    public static int nearest(int value, int min, int max) {
        // The midpoint is compared in float, so ints beyond 2^24 lose precision there.
        return (value < min + (max - min) * 0.5f ? min : max);
    }
    
    /**
     * Gives the nearest of two values depending on which one a value is closest to.
     * @param value the value to check
     * @param min this value will be returned if {@code value} is closer to this
     * @param max this value will be returned if {@code value} is closer to this
     * @return {@code min} if {@code value} is closer to {@code min}, otherwise {@code max}
     */
    public static long nearest(long value, long min, long max) {
        // The midpoint is compared in float, so longs beyond 2^24 lose precision there.
        return (value < min + (max - min) * 0.5f ? min : max);
    }
    
    /**
     * Check if two floats values are practically equal.
     * <p>The values are practically equal if they are closer than {@code 0.0001f}</p>
     * @param a
     * @param b
     * @return {@code abs(a - b) < 0.0001f}
     * @see #equals(float, float, float)
     */
    public static boolean equals(float a, float b) {
        // The tolerance is fixed and absolute. 1.00005 matches 1.0, but 10000.0 does not match
        // 10000.001.
        return Math.abs(a - b) < 0.0001f;
    }
    
    /**
     * Check if two floats values are practically equal.
     * @param a
     * @param b
     * @param diff the maximum difference for the values to be considered equal
     * @return {@code abs(a - b) < diff}
     * @see #equals(float, float)
     */
    public static boolean equals(float a, float b, float diff) {
        return Math.abs(a - b) < diff;
    }
    
    /**
     * Check if two objects are equal.
     * <p>This function supports {@code null} objects</p>
     * @param a
     * @param b
     * @return {@code true} if {@code a} and {@code b} are both {@code null} or if they are of the same class and
     *         {@code a.equals(b)} returns {@code true}
     */
    public static boolean equals(Object a, Object b) {
        boolean equals = false;
        // The identity check also covers two nulls. Objects of different runtime classes never
        // count as equal here, even when their own equals would say so, such as a subclass
        // instance compared with its parent.
        if (a == b) {
            equals = true;
        } else if (a == null || b == null) {
            equals = false;
        } else if (a.getClass() == b.getClass()) {
            equals = a.equals(b);
        }
        return equals;
    }
    
    /**
     * Return the value rounded towards nearest integer.
     * <p>For efficiency a simplistic technique is used which rounds .5 values away from zero. For example
     * Utils.round(-124.5) returns -125 while Math.round(-124.5) returns -124</p>
     * @param value
     * @return {@code (int)(value + 0.5f)} for positive numbers and {@code (int)(value - 0.5f)} for negative numbers
     * @see Math#round(float)
     */
    public static int round(float value) {
        // A cast truncates toward zero, so the half is added away from zero according to the sign.
        // Values beyond the int range saturate at Integer.MIN_VALUE or MAX_VALUE.
        return (value >= 0 ? (int)(value + 0.5f) : (int)(value - 0.5f));
    }
    
    /**
     * Returns the floor of the specified value.
     * <p>For efficiency a simplistic technique is used which <b>does not</b> return the floor of negative integral
     * values. For example Utils.floor(-1.0f) returns -1 while Math.floor(-1.0f) returns -2</p>
     * @param value
     * @return integer smaller than or equal to value but closest to it 
     * @see Math#floor(double)
     */
    public static int floor(float value) {
        // Negative values are pushed toward the next lower integer before truncation: -1.2 becomes
        // -2.1999999 and truncates to -2.
        return (value >= 0 ? (int)(value) : (int)(value - 0.9999999));
    }
    
    /**
     * Returns the ceil of the specified value.
     * <p>For efficiency a simplistic technique is used which may not be exact for values very close above an
     * integer.</p>
     * @param value
     * @return integer greater than or equal to value but closest to it 
     * @see Math#ceil(double)
     */
    public static int ceil(float value) {
        // For example, 1.2 becomes 2.1999999 and truncates to 2. The double constant makes the sum
        // a double before the cast.
        return (value > 0 ? (int)(value + 0.9999999) : (int)(value));
    }
    
    /**
     * Round a float to the nearest multiple of a quantization.
     * @param value the value to round
     * @param quant the quantization, or multiple
     * @return the value rounded to the nearest multiple of quant
     * @see #round(float)
     * @see #roundUpToNearest(float, int)
     * @see #roundDownToNearest(float, int)
     * @see #roundToEven(float)
     */
    public static int roundToNearest(float value, int quant) {
        // For example, 17 with quant 5 gives 3.4, which rounds to 3, so the result is 15.
        return round(value / quant) * quant;
    }
    
    /**
     * Round a float to the nearest multiple of a quantization.
     * @param value the value to round
     * @param quant the quantization, or multiple
     * @return the value rounded to the nearest multiple of quant
     * @see #round(float)
     * @see #roundUpToNearest(float, float)
     * @see #roundDownToNearest(float, float)
     */
    public static float roundToNearest(float value, float quant) {
        return round(value / quant) * quant;
    }
    
    /**
     * Round a float to the next higher multiple of a quantization.
     * @param value the value to round
     * @param quant the quantization, or multiple
     * @return the value rounded to the next higher multiple of quant
     * @see #ceil(float)
     * @see #roundDownToNearest(float, int)
     * @see #roundToNearest(float, int)
     */
    public static int roundUpToNearest(float value, int quant) {
        // For example, 17 with quant 5 gives ceil(3.4) = 4, so the result is 20. An exact multiple
        // such as 15 stays 15.
        return ceil(value / quant) * quant;
    }
    
    /**
     * Round a float to the next higher multiple of a quantization.
     * @param value the value to round
     * @param quant the quantization, or multiple
     * @return the value rounded to the next higher multiple of quant
     * @see #ceil(float)
     * @see #roundDownToNearest(float, float)
     * @see #roundToNearest(float, float)
     */
    public static float roundUpToNearest(float value, float quant) {
        return ceil(value / quant) * quant;
    }
    
    /**
     * Round a float to the next lower multiple of a quantization.
     * @param value the value to round
     * @param quant the quantization, or multiple
     * @return the value rounded to the next lower multiple of quant
     * @see #floor(float)
     * @see #roundUpToNearest(float, int)
     * @see #roundToNearest(float, int)
     */
    public static int roundDownToNearest(float value, int quant) {
        // For example, -17 with quant 5 gives floor(-3.4) = -4, so the result is -20.
        return floor(value / quant) * quant;
    }
    
    /**
     * Round a float to the next lower multiple of a quantization.
     * @param value the value to round
     * @param quant the quantization, or multiple
     * @return the value rounded to the next lower multiple of quant
     * @see #floor(float)
     * @see #roundUpToNearest(float, float)
     * @see #roundToNearest(float, float)
     */
    public static float roundDownToNearest(float value, float quant) {
        return floor(value / quant) * quant;
    }
    
    /**
     * Round a float to the nearest even integer.
     * @param value
     * @return {@code (int)(value + 0.5f) & ~1} for positive numbers and {@code (int)(value - 0.5f) & ~1} for negative
     *         numbers
     * @see #round(float)
     * @see #roundToNearest(float, int)
     * @see #roundUpToNearest(float, int)
     */
    public static int roundToEven(float value) {
        // The value is rounded first, then bit 0 is cleared, which moves odd results toward
        // negative infinity: 4.6 becomes 5 then 4, and -2.6 becomes -3 then -4.
        return (value >= 0 ? (int)(value + 0.5f) : (int)(value - 0.5f)) & ~1;
    }
    
    /**
     * Set the least significant bit of an integer to zero, rounding it to the next lower even integer.
     * <p>Example: n = 5 becomes n = 4</p>
     * @return {@code n & ~1}
     * @see #roundToEven(float)
     * @see #isEven(int)
     * @see #isOdd(int)
     */
    public static int roundToEven(int n) {
        // In two's complement this also moves odd negatives down, so -5 becomes -6.
        return (n & ~1);
    }
    
    /**
     * Check if an integer is even.
     * @param n
     * @return {@code (n & 1) == 0}
     * @see #roundToEven(float)
     * @see #roundToEven(int)
     * @see #isOdd(int)
     */
    public static boolean isEven(int n) {
        return (n & 1) == 0;
    }
    
    /**
     * Check if an integer is odd.
     * @param n
     * @return {@code (n & 1) != 0}
     * @see #roundToEven(float)
     * @see #roundToEven(int)
     * @see #isEven(int)
     */
    public static boolean isOdd(int n) {
        return (n & 1) != 0;
    }
    
    /**
     * Get the closest power of two value that smaller than or equal to a specific value.
     * @param n
     * @return the closest power of two smaller than or equal to n. If n is 0 the result is 1.
     * @see #roundUpToPowerOf2(int)
     */
    public static int roundDownToPowerOf2(int n) {
        // This spreads the highest set bit into every lower bit. 37 (100101) becomes 63 (111111),
        // and (63 >> 1) + 1 = 32. Zero stays 0 and yields 1.
        n |= (n >> 1);
        n |= (n >> 2);
        n |= (n >> 4);
        n |= (n >> 8);
        n |= (n >> 16);
        return (n >> 1) + 1;
    }
    
    /**
     * Get the closest power of two value that greater than or equal to a specific value.
     * @param n
     * @return the closest power of two greater than or equal to n. If n is 0 the result is also 0.
     * @see #roundDownToPowerOf2(int)
     */
    public static int roundUpToPowerOf2(int n) {
        // Subtracting 1 first keeps exact powers unchanged: 32 becomes 31, spreads to 31 and
        // returns 32. 37 becomes 36, spreads to 63 and returns 64. Zero becomes -1, which spreads
        // to -1 and returns 0.
        n -= 1;
        n |= (n >> 1);
        n |= (n >> 2);
        n |= (n >> 4);
        n |= (n >> 8);
        n |= (n >> 16);
        return n + 1;
    }
    
    /**
     * Check if a specific value is a power of two.
     * @param n
     * @return {@code true} if n is a power of two. If n is 0 the result is also {@code true}.
     */
    public static boolean isPowerOf2(int n) {
        // n - 1 flips the lowest set bit and every bit below it, so the AND is zero only when one
        // bit is set. For example, 8 & 7 = 0 and 12 & 11 = 8. Zero passes as well.
        return (((n - 1) & n) == 0);
    }
    
    /**
     * Format a float to a specific number of decimals.
     * @param value
     * @param decimals
     * @return the value formatted to a number of decimals
     */
    public static float formatToDecimals(float value, int decimals) {
        // Example: 3.14159 with 2 decimals gives m = 100, Math.round gives 314, and 314 / 100f is
        // the float nearest 3.14. Negative decimals round to tens, so 1234 with -1 gives 1230.
        // Math.round(float) saturates at the int range, which caps value * m near 2.1e9.
        float m = (float)Math.pow(10, decimals);
        return Math.round(value * m) / m;
    }
    
    /** @return a random object */
    public static Random getRandom() {
        return sRandom;
    }
    
    /**
     * java.util.Random is thread-safe, so this one instance serves every caller, though calls from
     * many threads contend for it.
     */
    private static final Random sRandom = new Random();
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle with {@link #getRandom() Utils.getRandom()}.</p>
     * @param array the array
     */
    public static void shuffle(Object[] array) {
        shuffle(array, 0, array.length, sRandom);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle with {@link #getRandom() Utils.getRandom()}.</p>
     * @param array the array
     * @param offset the offset in the array
     * @param count the number of elements
     */
    public static void shuffle(Object[] array, int offset, int count) {
        shuffle(array, offset, count, sRandom);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle.</p>
     * @param array the array
     * @param random the random object to use
     */
    public static void shuffle(Object[] array, Random random) {
        shuffle(array, 0, array.length, random);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle.</p>
     * @param array the array
     * @param offset the offset in the array
     * @param count the number of elements
     * @param random the random object to use
     */
    public static void shuffle(Object[] array, int offset, int count, Random random) {
        // The loop walks from the last index of the range downward. A range of 0 or 1 elements
        // does no swap at all.
        for (int i = offset + count - 1; i > offset; --i) {
            int e = offset + random.nextInt(i - offset + 1);
            Object tmp = array[i];
            array[i] = array[e];
            array[e] = tmp;
        }
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle with {@link #getRandom() Utils.getRandom()}.</p>
     * @param array the array
     */
    public static void shuffle(int[] array) {
        shuffle(array, 0, array.length, sRandom);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle with {@link #getRandom() Utils.getRandom()}.</p>
     * @param array the array
     * @param offset the offset in the array
     * @param count the number of elements
     */
    public static void shuffle(int[] array, int offset, int count) {
        shuffle(array, offset, count, sRandom);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle.</p>
     * @param array the array
     * @param random the random object to use
     */
    public static void shuffle(int[] array, Random random) {
        shuffle(array, 0, array.length, random);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle.</p>
     * @param array the array
     * @param offset the offset in the array
     * @param count the number of elements
     * @param random the random object to use
     */
    public static void shuffle(int[] array, int offset, int count, Random random) {
        for (int i = offset + count - 1; i > offset; --i) {
            int e = offset + random.nextInt(i - offset + 1);
            int tmp = array[i];
            array[i] = array[e];
            array[e] = tmp;
        }
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle with {@link #getRandom() Utils.getRandom()}.</p>
     * @param array the array
     */
    public static void shuffle(float[] array) {
        shuffle(array, 0, array.length, sRandom);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle with {@link #getRandom() Utils.getRandom()}.</p>
     * @param array the array
     * @param offset the offset in the array
     * @param count the number of elements
     */
    public static void shuffle(float[] array, int offset, int count) {
        shuffle(array, offset, count, sRandom);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle.</p>
     * @param array the array
     * @param random the random object to use
     */
    public static void shuffle(float[] array, Random random) {
        shuffle(array, 0, array.length, random);
    }
    
    /**
     * Shuffle elements in an array.
     * <p>This method uses a Fisher-Yates shuffle.</p>
     * @param array the array
     * @param offset the offset in the array
     * @param count the number of elements
     * @param random the random object to use
     */
    public static void shuffle(float[] array, int offset, int count, Random random) {
        for (int i = offset + count - 1; i > offset; --i) {
            int e = offset + random.nextInt(i - offset + 1);
            float tmp = array[i];
            array[i] = array[e];
            array[e] = tmp;
        }
    }
    
    /**
     * Shuffle a list of elements.
     * <p>This method uses {@link Collections#shuffle(List, Random)} with {@link #getRandom() Utils.getRandom()}.</p>
     * @param list the list of elements
     */
    public static <T> void shuffle(List<T> list) {
        shuffle(list, sRandom);
    }
    
    /**
     * Shuffle a list of elements.
     * <p>This method uses {@link Collections#shuffle(List, Random)}.</p>
     * @param list the list of elements
     * @param random the random object to use
     */
    public static <T> void shuffle(List<T> list, Random random) {
        Collections.shuffle(list, random);
    }
    
    /**
     * Get the total amount of memory in the Java heap including memory that is used and memory that is still available.
     * @return the maximum amount of available bytes in the Java heap
     */
    public static long getTotalHeapMemory() {
        // maxMemory is the limit the heap may grow to, not its current size.
        return Runtime.getRuntime().maxMemory();
    }
    
    /**
     * Get the amount of used memory in the Java heap.
     * @return the amount of allocated bytes that are in use
     */
    public static long getUsedHeapMemory() {
        // totalMemory is the heap currently claimed from the system, and removing its free part
        // leaves the bytes in use.
        return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }
    
    /**
     * Get the amount of available memory in the Java heap.
     * @return the amount of bytes that are free to use
     */
    public static long getFreeHeapMemory() {
        // This counts both the free space inside the claimed heap and the space the heap may still
        // grow into.
        return getTotalHeapMemory() - getUsedHeapMemory();
    }
    
    /**
     * Check if the system is set to right-to-left layout direction.
     * <p>On API levels below 17 this function always returns {@code false}</p>
     * @return {@code true} if the layout direction is set to right-to-left
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isRtl(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // This reads the app's resource configuration, not a view, so a layout direction set
            // on a single view has no effect here.
            return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return false;
    }
    
    /**
     * Get the height of the device status bar.
     * @return the height of the status bar
     */
    public static int getStatusBarHeight() {
        int height;
        try {
            Resources res = Resources.getSystem();
            // getIdentifier returns 0 when the platform has no such resource, which is mapped to a
            // height of 0.
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            height = (id != 0 ? res.getDimensionPixelSize(id) : 0);
        } catch (Resources.NotFoundException e) {
            height = 0;
        }
        return height;
    }
    
    /**
     * Get the height of the device navigation bar for the current orientation.
     * @return the height of the navigation bar, or {@code 0}
     * @see #isNavigationBarOnBottom()
     * @see #getNavigationBarWidth()
     */
    public static int getNavigationBarHeight() {
        int height;
        try {
            Resources res = Resources.getSystem();
            // This reads the system configuration at call time, so the result follows the current
            // orientation.
            int orientation = res.getConfiguration().orientation;
            int id;
            switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                id = res.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                id = res.getIdentifier("navigation_bar_height", "dimen", "android");
                break;
            }
            // An identifier of 0 makes getDimensionPixelSize throw NotFoundException, which the
            // catch turns into 0.
            height = res.getDimensionPixelSize(id);
        } catch (Resources.NotFoundException e) {
            height = 0;
        }
        return height;
    }
    
    /**
     * Get the width of the device navigation bar.
     * @return the width of the navigation bar, or {@code 0}
     * @see #isNavigationBarOnBottom()
     * @see #getNavigationBarHeight()
     */
    public static int getNavigationBarWidth() {
        int width;
        try {
            Resources res = Resources.getSystem();
            int id = res.getIdentifier("navigation_bar_width", "dimen", "android");
            // A missing resource gives identifier 0, which throws NotFoundException and ends as 0.
            width = res.getDimensionPixelSize(id);
        } catch (Resources.NotFoundException e) {
            width = 0;
        }
        return width;
    }
    
    /**
     * Check if the device's navigation bar can be found at the bottom of the screen.
     * <p>Returns {@code false} if the navigation bar is on a device that's less than 600 dp wide, does not have a
     * square display and is in landscape mode.</p>
     * @return {@code true} if the navigation bar is on the bottom, {@code false} if it's on the side
     * @see #getNavigationBarHeight()
     * @see #getNavigationBarWidth()
     */
    public static boolean isNavigationBarOnBottom() {
        boolean isSideBar = false;
        Resources res = Resources.getSystem();
        Configuration cfg = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Less than 600 dps, non-square and landscape --> side. Otherwise, bottom
        if (cfg.smallestScreenWidthDp < 600 && dm.widthPixels != dm.heightPixels) {
            isSideBar = true;
        }
        boolean isOrientationLandscape = (cfg.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);
        return (!isSideBar || !isOrientationLandscape);
    }
    
    /**
     * Get the height of the application action bar.
     * @return the height of the action bar
     */
    public static int getActionBarHeight(Context context) {
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The TypedArray must be recycled after reading. A theme without actionBarSize yields
            // 0.
            TypedArray typedArr = context.obtainStyledAttributes(new int[]{ android.R.attr.actionBarSize });
            height = typedArr.getDimensionPixelSize(0, 0);
            typedArr.recycle();
        } else {
            // The fallback is 48 dp, which is 96 px at density 2.
            height = Math.round(dpToPixels(context.getResources(), 48));
        }
        return height;
    }
    
    /**
     * Convert a dp value to pixels.
     * <p>This method uses the display metrics of the resources.</p>
     * @param res the resources
     * @param dp the dp value
     * @return the value in pixels
     * @see TypedValue
     * @see DisplayMetrics
     */
    public static float dpToPixels(Resources res, int dp) {
        DisplayMetrics dm = res.getDisplayMetrics();
        // For example, 48 dp at density 1.5 gives 72 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
    }
    
    /**
     * Convert an sp value to pixels.
     * <p>This method uses the display metrics of the resources.</p>
     * @param res the resources
     * @param sp the sp value
     * @return the value in pixels
     * @see TypedValue
     * @see DisplayMetrics
     */
    public static float spToPixels(Resources res, int sp) {
        DisplayMetrics dm = res.getDisplayMetrics();
        // sp also follows the user's font scale, so 14 sp at density 2 with a font scale of 1.15
        // gives 32.2 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
    }
    
    /**
     * Get the size a bitmap takes in memory.
     * <p>This takes into account the version of the SDK and uses the appropriate methods accordingly.</p>
     * @param bitmap the bitmap
     * @return the size of the bitmap in bytes, or 0 if the bitmap is {@code null}
     * @see #getBitmapAllocatedSizeBytes(Bitmap)
     */
    public static long getBitmapSizeBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return (long)bitmap.getByteCount();
        } else {
            // Multiplying in long keeps row bytes times height from overflowing int.
            return (long)bitmap.getRowBytes() * (long)bitmap.getHeight();
        }
    }
    
    /**
     * Get the memory allocated for a bitmap.
     * <p>This takes into account the version of the SDK and uses the appropriate methods accordingly.</p>
     * @param bitmap the bitmap
     * @return the allocated memory of the bitmap in bytes, or 0 if the bitmap is {@code null}
     * @see #getBitmapSizeBytes(Bitmap)
     */
    public static long getBitmapAllocatedSizeBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The allocation can exceed the byte count when a bitmap was reconfigured to a smaller
            // size inside its existing buffer.
            return (long)bitmap.getAllocationByteCount();
        } else {
            return getBitmapSizeBytes(bitmap);
        }
    }
    
    /**
     * Decode a bitmap and resize it to fit a specific width.
     * @param res
     * @param resId
     * @param width
     * @return the resized bitmap or {@code null} if width or height < 1
     */
    public static Bitmap decodeBitmapToFitWidth(Resources res, int resId, int width) {
        // Integer.MAX_VALUE makes the ratio on that side huge, so fitting always picks the ratio
        // of the given side.
        return decodeBitmapToFit(res, resId, width, Integer.MAX_VALUE, false, null);
    }
    
    /**
     * Decode a bitmap and resize it to fit a specific height.
     * @param res
     * @param resId
     * @param height
     * @return the resized bitmap or {@code null} if width or height < 1
     */
    public static Bitmap decodeBitmapToFitHeight(Resources res, int resId, int height) {
        return decodeBitmapToFit(res, resId, Integer.MAX_VALUE, height, false, null);
    }
    
    /**
     * Decode a bitmap and resize it to fit a specific width and height.
     * @param res
     * @param resId
     * @param width the width to fit
     * @param height the height to fit
     * @param overflow if {@code false} the result will be that the source image is <i>fitted</i> into
     *            width x height, and if {@code true} the result will be that width x height is
     *            <i>filled</i> by the source image, 'filling' an area by overflowing it
     * @return the resized bitmap or {@code null} if width or height < 1
     * @see #calculateSampleSizeToFit(int, int, int, int, boolean)
     * @see #calculateScalingToFit(float, float, float, float, boolean)
     */
    public static Bitmap decodeBitmapToFit(Resources res, int resId, int width, int height, boolean overflow) {
        return decodeBitmapToFit(res, resId, width, height, overflow, null);
    }
    
    /**
     * Decode a bitmap and resize it to fit a specific width.
     * @param res
     * @param resId
     * @param width
     * @param opts the bitmap options to use
     * @return the resized bitmap or {@code null} if width or height < 1
     */
    public static Bitmap decodeBitmapToFitWidth(Resources res, int resId, int width, BitmapFactory.Options opts) {
        return decodeBitmapToFit(res, resId, width, Integer.MAX_VALUE, false, opts);
    }
    
    /**
     * Decode a bitmap and resize it to fit a specific height.
     * @param res
     * @param resId
     * @param height
     * @param opts the bitmap options to use
     * @return the resized bitmap or {@code null} if width or height < 1
     */
    public static Bitmap decodeBitmapToFitHeight(Resources res, int resId, int height, BitmapFactory.Options opts) {
        return decodeBitmapToFit(res, resId, Integer.MAX_VALUE, height, false, opts);
    }
    
    /**
     * Decode a bitmap and resize it to fit a specific width and height.
     * @param res
     * @param resId
     * @param width the width to fit
     * @param height the height to fit
     * @param overflow if {@code false} the result will be that the source image is <i>fitted</i> into
     *            width x height, and if {@code true} the result will be that width x height is
     *            <i>filled</i> by the source image, 'filling' an area by overflowing it
     * @param opts the bitmap options to use
     * @return the resized bitmap or {@code null} if width or height < 1
     * @see #calculateSampleSizeToFit(int, int, int, int, boolean)
     * @see #calculateScalingToFit(float, float, float, float, boolean)
     */
    public static Bitmap decodeBitmapToFit(Resources res, int resId, int width, int height, boolean overflow, BitmapFactory.Options opts) {
        if (width < 1 || height < 1) {
            return null;
        }
        if (opts == null) {
            opts = new BitmapFactory.Options();
        }
        // The first pass fills only outWidth and outHeight. A caller's opts is changed in place
        // and keeps the inSampleSize set here after the call returns.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, opts);
        // The sample size is a whole number no larger than the needed reduction, so the decoded
        // bitmap is never smaller than the target. 1000 x 800 into 300 x 300 scales by 0.3, and 1
        // / 0.3 truncates to 3, giving about 333 x 266.
        opts.inSampleSize = calculateSampleSizeToFit(opts.outWidth, opts.outHeight, width, height, overflow);
        // This must be reset, or the second decode would again return only the bounds and a null
        // bitmap.
        opts.inJustDecodeBounds = false;
        
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId, opts);
        if (bitmap == null) {
            // A resource that cannot be decoded ends the call with an exception rather than a null
            // return.
            throw new RuntimeException("Resource could not be decoded: " + res.getResourceEntryName(resId));
        }
        
        // This is the exact scaling from the decoded size to the target. The sampled decode only
        // shrinks the gap cheaply beforehand.
        float scaling = calculateScalingToFit(bitmap.getWidth(), bitmap.getHeight(), width, height, overflow);
        width  = Math.round( bitmap.getWidth() * scaling);
        height = Math.round(bitmap.getHeight() * scaling);
        // createScaledBitmap returns the decoded bitmap itself when the size already matches.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return bitmap;
    }
    
    /**
     * Create a copy of a bitmap.
     * @param source the source bitmap
     * @param padding the amount of pixels to pad the destination bitmap with on all sides
     * @return a copy of the source bitmap
     */
    public static Bitmap copyBitmap(Bitmap source, int padding) {
        return copyBitmap(source, padding, source.getConfig(), null);
    }
    
    /**
     * Create a copy of a bitmap.
     * @param source the source bitmap
     * @param padding the amount of pixels to pad the destination bitmap with on all sides
     * @param config the destination bitmap config
     * @return a copy of the source bitmap
     */
    public static Bitmap copyBitmap(Bitmap source, int padding, Config config) {
        return copyBitmap(source, padding, config, null);
    }
    
    /**
     * Create a copy of a bitmap and apply the paint filter.
     * @param source the source bitmap
     * @param padding the amount of pixels to pad the destination bitmap with on all sides
     * @param paint the paint filter
     * @return a copy of the source bitmap
     */
    public static Bitmap copyBitmap(Bitmap source, int padding, Paint paint) {
        return copyBitmap(source, padding, source.getConfig(), paint);
    }
    
    /**
     * Create a copy of a bitmap and apply the paint filter.
     * @param source the source bitmap
     * @param padding the amount of pixels to pad the destination bitmap with on all sides
     * @param config the destination bitmap config
     * @param paint the paint filter
     * @return a copy of the source bitmap
     */
    public static Bitmap copyBitmap(Bitmap source, int padding, Config config, Paint paint) {
        // For example, 100 x 50 with padding 3 gives 106 x 56.
        int w = source.getWidth() + 2 * padding;
        int h = source.getHeight() + 2 * padding;
        Bitmap copy = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(copy);
        // The padding border is never drawn into and keeps the new bitmap's initial pixels. paint
        // may be null.
        canvas.drawBitmap(source, padding, padding, paint);
        return copy;
    }
    
    /**
     * Create a copy of a bitmap scaled to fit a size.
     * @param source the source bitmap
     * @param destWidth the width of the destination bitmap
     * @param destHeight the height of the destination bitmap
     * @param overflow if {@code false} the result will be that the source image is <i>fitted</i> into the
     *            destination size, and if {@code true} the result will be that the destination size is
     *            <i>filled</i> by the source image, 'filling' an area by overflowing it
     * @return a copy of the source bitmap
     * @see #calculateScalingToFit(float, float, float, float, boolean)
     * @see #copyBitmapToFit(Bitmap, int, int, boolean, boolean)
     */
    public static Bitmap copyBitmapToFit(Bitmap source, int destWidth, int destHeight, boolean overflow) {
        return copyBitmapToFit(source, destWidth, destHeight, overflow, true, source.getConfig());
    }
    
    /**
     * Create a copy of a bitmap scaled to fit a size.
     * @param source the source bitmap
     * @param destWidth the width of the destination bitmap
     * @param destHeight the height of the destination bitmap
     * @param overflow if {@code false} the result will be that the source image is <i>fitted</i> into the
     *            destination size, and if {@code true} the result will be that the destination size is
     *            <i>filled</i> by the source image, 'filling' an area by overflowing it
     * @param config the destination bitmap config
     * @return a copy of the source bitmap
     * @see #calculateScalingToFit(float, float, float, float, boolean)
     * @see #copyBitmapToFit(Bitmap, int, int, boolean, boolean)
     */
    public static Bitmap copyBitmapToFit(Bitmap source, int destWidth, int destHeight, boolean overflow, Config config) {
        return copyBitmapToFit(source, destWidth, destHeight, overflow, true, config);
    }
    
    /**
     * Create a copy of a bitmap scaled to fit a size.
     * @param source the source bitmap
     * @param destWidth the width of the destination bitmap
     * @param destHeight the height of the destination bitmap
     * @param overflow if {@code false} the result will be that the source image is <i>fitted</i> into the
     *            destination size, and if {@code true} the result will be that the destination size is
     *            <i>filled</i> by the source image, 'filling' an area by overflowing it
     * @param allowUpscale if {@code true} the image can be upscaled to fit the size, if {@code false} the image will
     *            only be scaled down to fit a size
     * @return a copy of the source bitmap
     * @see #calculateScalingToFit(float, float, float, float, boolean)
     * @see #copyBitmapToFit(Bitmap, int, int, boolean, boolean, Config)
     */
    public static Bitmap copyBitmapToFit(Bitmap source, int destWidth, int destHeight, boolean overflow, boolean allowUpscale) {
        return copyBitmapToFit(source, destWidth, destHeight, overflow, allowUpscale, source.getConfig());
    }
    
    /**
     * Create a copy of a bitmap scaled to fit a size.
     * @param source the source bitmap
     * @param destWidth the width of the destination bitmap
     * @param destHeight the height of the destination bitmap
     * @param overflow if {@code false} the result will be that the source image is <i>fitted</i> into the
     *            destination size, and if {@code true} the result will be that the destination size is
     *            <i>filled</i> by the source image, 'filling' an area by overflowing it
     * @param allowUpscale if {@code true} the image can be upscaled to fit the size, if {@code false} the image will
     *            only be scaled down to fit a size
     * @param config the destination bitmap config
     * @return a copy of the source bitmap
     * @see #calculateScalingToFit(float, float, float, float, boolean)
     */
    public static Bitmap copyBitmapToFit(Bitmap source, int destWidth, int destHeight, boolean overflow, boolean allowUpscale, Config config) {
        float scaling = calculateScalingToFit(source.getWidth(), source.getHeight(), destWidth, destHeight, overflow);
        // Without upscaling, the destination shrinks by the same factor, so the image keeps its
        // native size inside a frame of the requested proportions. 100 x 50 into 400 x 400 scales
        // by 4, the destination becomes 100 x 100 at scaling 1, and the image sits 25 px from the
        // top and bottom.
        if (!allowUpscale && scaling > 1) {
            destWidth = (int)(destWidth / scaling);
            destHeight = (int)(destHeight / scaling);
            scaling = 1;
        }
        int w = Math.round(source.getWidth() * scaling);
        int h = Math.round(source.getHeight() * scaling);
        // This centers the image. In fill mode the offsets are negative and the edges are cut off:
        // 100 x 50 into 200 x 200 scales by 4, giving w = 400 and offsX = -100.
        int offsX = (destWidth - w) / 2;
        int offsY = (destHeight - h) / 2;
        
        Rect dstRect = new Rect(offsX, offsY, offsX + w, offsY + h);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Bitmap result = Bitmap.createBitmap(destWidth, destHeight, config);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, null, dstRect, paint);
        return result;
    }
    
    /**
     * Crop a bitmap.
     * <p>The crop point determines which part of the bitmap is kept and which part is cropped away. A crop point of
     * (LEFT, TOP) keeps the top-left corner of the bitmap while the three other corners are cropped away. A crop point
     * of (RIGHT, BOTTOM) keeps the bottom right corner and cropps the other three corners away. A crop point of
     * (CENTER, CENTER) keeps the center of the bitmap and cropps away the four corners.</p>
     * @param source the source bitmap
     * @param width the width of the cropped bitmap
     * @param height the height of the cropped bitmap
     * @param cropPointX the x crop point, must be in range 0 - 1
     * @param cropPointY the y crop point, must be in range 0 - 1
     * @return the cropped bitmap
     */
    public static Bitmap cropBitmap(Bitmap source, int width, int height, float cropPointX, float cropPointY) {
        return cropBitmap(source, width, height, cropPointX, cropPointY, 0, 0);
    }
    
    /**
     * Crop a bitmap.
     * <p>The crop point determines which part of the bitmap is kept and which part is cropped away. A crop point of
     * (LEFT, TOP) keeps the top-left corner of the bitmap while the three other corners are cropped away. A crop point
     * of (RIGHT, BOTTOM) keeps the bottom right corner and cropps the other three corners away. A crop point of
     * (CENTER, CENTER) keeps the center of the bitmap and cropps away the four corners.</p>
     * @param source the source bitmap
     * @param width the width of the cropped bitmap
     * @param height the height of the cropped bitmap
     * @param cropPointX the x crop point, must be in range 0 - 1
     * @param cropPointY the y crop point, must be in range 0 - 1
     * @param cropPointOffsetPixelsX the x offset to add to the crop point
     * @param cropPointOffsetPixelsY the y offset to add to the crop point
     * @return the cropped bitmap
     */
    public static Bitmap cropBitmap(Bitmap source, int width, int height, float cropPointX, float cropPointY, int cropPointOffsetPixelsX, int cropPointOffsetPixelsY) {
        // The crop point is the fraction of the spare width to skip. A 300 px wide source cropped
        // to 100 starts at 100 with CENTER and at 200 with RIGHT. The region plus the offsets must
        // lie inside the source, or Bitmap.createBitmap throws IllegalArgumentException.
        int x = Math.round((source.getWidth() - width) * cropPointX);
        int y = Math.round((source.getHeight() - height) * cropPointY);
        return Bitmap.createBitmap(source, x + cropPointOffsetPixelsX, y + cropPointOffsetPixelsY, width, height);
    }
    
    /**
     * Trim transparent pixels from the edge of a bitmap, shrinking it to the smallest possible bounding box that
     * contains all non-transparent pixels of the source bitmap.
     * <p>Non-transparent pixels are pixels that have non-zero opacity, which means that all pixels except the pixels
     * with the opacity 0 are considered to be non-transparent.</p>
     * @param source the source bitmap
     * @return the trimmed bitmap or the unchanged bitmap if the bitmap was not possible to trim
     */
    public static Bitmap trimBitmap(Bitmap source) {
        return trimBitmap(source, 0, null);
    }
    
    /**
     * Trim transparent pixels from the edge of a bitmap, shrinking it to the smallest possible bounding box that
     * contains the non-transparent pixels of the source bitmap.
     * <p>Non-transparent pixels are pixels that have opacity values above the specified threshold, which
     * means that all pixels except the pixels that have an opacity lower than or equal to the threshold are
     * considered to be non-transparent.</p>
     * @param source the source bitmap
     * @param opacityThreshold pixels with this opacity or below is considered transparent, ultimately this allows
     *          cropping to the bounding box of the bitmap excluding a few pixels that are semi-transparent
     * @return the trimmed bitmap or the unchanged bitmap if the bitmap was not possible to trim
     */
    public static Bitmap trimBitmap(Bitmap source, int opacityThreshold) {
        return trimBitmap(source, opacityThreshold, null);
    }
    
    /**
     * Trim transparent pixels from the edge of a bitmap, shrinking it to the smallest possible bounding box that
     * contains the non-transparent pixels of the source bitmap.
     * <p>Non-transparent pixels are pixels that have an opacity higher than 0, which means that all pixels except
     * the pixels with the opacity 0 are considered to be non-transparent.</p>
     * @param source the source bitmap
     * @param outTrimmed this output parameter will be set to the number of pixels trimmed from the left, top,
     *          right and bottom edges
     * @return the trimmed bitmap or the unchanged bitmap if the bitmap was not possible to trim
     */
    public static Bitmap trimBitmap(Bitmap source, Rect outTrimmed) {
        return trimBitmap(source, 0, outTrimmed);
    }
    
    /**
     * Trim transparent pixels from the edge of a bitmap, shrinking it to the smallest possible bounding box that
     * contains the non-transparent pixels of the source bitmap.
     * <p>Non-transparent pixels are pixels that have opacity values above the specified threshold, which
     * means that all pixels except the pixels that have an opacity lower than or equal to the threshold are
     * considered to be non-transparent.</p>
     * @param source the source bitmap
     * @param opacityThreshold pixels with this opacity or below is considered transparent, ultimately this allows
     *          cropping to the bounding box of the bitmap excluding a few pixels that are semi-transparent
     * @param outTrimmed this output parameter will be set to the number of pixels trimmed from the left, top,
     *          right and bottom edges
     * @return the trimmed bitmap or the unchanged bitmap if the bitmap was not possible to trim
     */
    public static Bitmap trimBitmap(Bitmap source, int opacityThreshold, Rect outTrimmed) {
        int w  = source.getWidth();
        int h  = source.getHeight();
        int wh = w * h;
        // All pixels are read in one go, which takes w * h ints: 4 MB for a 1000 x 1000 bitmap.
        int[] pixels = new int[wh];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        
        // The four edges are inclusive pixel indices of the box that is kept. If no pixel is above
        // the threshold, all four stay 0 and the result is the single top-left pixel.
        int x, y, l = 0, t = 0, r = 0, b = 0;
        leftEdge:
        for (x = 0; x < w; ++x) { // left edge, pixel by pixel
            for (y = 0; y < h; ++y) {
                // The unsigned shift gives the alpha as 0 to 255. A signed shift would turn any
                // alpha of 128 or more negative, and such a pixel would never pass the threshold.
                if (pixels[x + y * w] >>> 24 > opacityThreshold) {
                    l = (x > 0 ? x : 0);
                    break leftEdge;
                }
            }
        }
        // This scan stops at l, because no column left of l holds a pixel above the threshold.
        // When only column l has such pixels, r ends equal to l and the kept width is 1.
        rightEdge:
        for (x = w - 1; x >= l; --x) { // right edge, pixel by pixel
            for (y = 0; y < h; ++y) {
                if (pixels[x + y * w] >>> 24 > opacityThreshold) {
                    r = (x < w - 1 ? x : w - 1);
                    break rightEdge;
                }
            }
        }
        topEdge:
        for (y = 0; y < h; ++y) { // top edge, scanline by scanline
            int i = y * w;
            for (x = 0; x < w; ++x) {
                if (pixels[x + i] >>> 24 > opacityThreshold) {
                    t = (y > 0 ? y : 0);
                    break topEdge;
                }
            }
        }
        // This scan stops at t for the same reason, so b is never above t.
        bottomEdge:
        for (y = h - 1; y >= t; --y) { // bottom edge, scanline by scanline
            int i = y * w;
            for (x = 0; x < w; ++x) {
                if (pixels[x + i] >>> 24 > opacityThreshold) {
                    b = (y < h - 1 ? y : h - 1);
                    break bottomEdge;
                }
            }
        }
        
        if (outTrimmed != null) {
            // These are counts of trimmed pixels per edge, not coordinates. For w = 10 with l = 2
            // and r = 6, the right edge trims 10 - 1 - 6 = 3 and the kept width is 5.
            outTrimmed.set(l, t, w - 1 - r, h - 1 - b);
        }
        // When nothing is trimmed, the source instance itself is returned, so callers cannot count
        // on a new bitmap.
        if (l != 0 || t != 0 || r != w - 1 || b != h - 1) {
            source = Bitmap.createBitmap(source, l, t, r - l + 1, b - t + 1);
        }
        return source;
    }
    
    /**
     * Get the average color of a bitmap.
     * @param bitmap the bitmap
     * @return the average color
     */
    public static int getBitmapAverageColor(Bitmap bitmap) {
        return getBitmapAverageColor(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
    
    /**
     * Get the average color of a bitmap.
     * <p>The color values are taken from a subsample of the pixels in the bitmap.</p>
     * @param bitmap the bitmap
     * @param nbrSamples the number of samples to take of the bitmap
     * @return the average color
     */
    public static int getBitmapAverageColor(Bitmap bitmap, int nbrSamples) {
        return getBitmapAverageColor(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), nbrSamples);
    }
    
    /**
     * Get the average color of a specific region of a bitmap.
     * <p>The color values are taken from a subsample of the pixels in the region.</p>
     * <p>This method automatically chooses a precision (number of samples) based on the size of the region:<br/>
     * nbrSamples = ((right - left) * (bottom - top) / 64)</p>
     * @param bitmap the bitmap
     * @param left the left edge of the region to get the average color of
     * @param top the top edge of the region to get the average color of
     * @param right the right edge of the region to get the average color of
     * @param bottom the bottom edge of the region to get the average color of
     * @return the average color of the region or the color of the top-left pixel if the region is empty
     * @see #getBitmapAverageColor(Bitmap, int, int, int, int, int)
     */
    public static int getBitmapAverageColor(Bitmap bitmap, int left, int top, int right, int bottom) {
        // The default is one sample per 64 pixels, which gives a step of 8. The count is taken
        // from the unclamped left and top, so a negative left raises it.
        return getBitmapAverageColor(bitmap, Math.max(left, 0), Math.max(top, 0), right, bottom, (right - left) * (bottom - top) / 64);
    }
    
    /**
     * Get the average color of a specific region of a bitmap.
     * <p>The color values are taken from a subsample of the pixels in the region.</p>
     * @param bitmap the bitmap
     * @param left the left edge of the region to get the average color of
     * @param top the top edge of the region to get the average color of
     * @param right the right edge of the region to get the average color of
     * @param bottom the bottom edge of the region to get the average color of
     * @param nbrSamples the number of samples to take of the region
     * @return the average color of the region, the color of the top-left pixel if the region is empty, or the
     *         color of the center pixel if the region is outside the bitmap
     * @see #getBitmapAverageColor(Bitmap, int, int, int, int)
     */
    public static int getBitmapAverageColor(Bitmap bitmap, int left, int top, int right, int bottom, int nbrSamples) {
        int color;
    	// The outside test runs before the empty test. A region that only partly leaves the bitmap
    	// falls back to the center pixel rather than being clipped.
    	if (left >= bitmap.getWidth() || top >= bitmap.getHeight() || right > bitmap.getWidth() || bottom > bitmap.getHeight()) {
    		// region outside the bitmap, use the center pixel
    		color =  (bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)); 
    	} else if (left >= right || top >= bottom) {
    		// empty region, use a single pixel
    		color =  (bitmap.getPixel(left, top)); 
    	} else {
	        // The grid spacing is chosen so that about nbrSamples points fall in the region. For
	        // 80 x 40 with 50 samples the step is sqrt(3200 / 50) = 8, giving 10 columns by 5
	        // rows. A count below 1 is treated as 1, which makes the step sqrt(area).
	        float step = (float)Math.sqrt((float)((right - left) * (bottom - top)) / (nbrSamples < 1 ? 1 : nbrSamples));
	        int count = 0;
	        int rSum = 0, gSum = 0, bSum = 0;
	        for (float x = left; x < right; x += step) {
	            for (float y = top; y < bottom; y += step) {
	            	try{
		                int c = bitmap.getPixel((int)x, (int)y);
		                // Each channel is premultiplied by alpha as (c * a + 255) >> 8, which is
		                // close to c * a / 255. With c = 255, a = 255 gives 255 and a = 0 gives 0.
		                // Transparent pixels therefore pull the average toward black while still
		                // counting as samples. The + binds tighter than >>.
		                int a =  (c >>> 24), r = ((c >> 16) & 0xFF) * a + 0xFF >> 8, g = ((c >> 8) & 0xFF) * a + 0xFF >> 8, b = ((c >> 0) & 0xFF) * a + 0xFF >> 8;
		                rSum += r; gSum += g; bSum += b; ++count;
		            } catch (IllegalArgumentException e) {
		                // The exception is rethrown with the region, the bitmap size and the
		                // failing sample point added to the message.
		                throw new IllegalArgumentException("getAvgCol(" + left + ", " + top + ", " + right + ", " + bottom + ") " + bitmap.getWidth() + "x" + bitmap.getHeight() + " (" + x + ", " + y + ")", e);
		            }
	            }
	        }
	        // The result is always fully opaque. count is at least 1, because the region is
	        // non-empty and the first x and y lie inside it.
	        color = (255 << 24) | ((rSum / count) << 16) | ((gSum / count) << 8) | ((bSum / count));
    	}
        return color;
    }
    
    /**
     * Save a bitmap to file as png.
     * <p>The bitmap will be saved to the FlixSavedBitmaps directory on external storage as 'Bitmap.png'.</p>
     * <p>Overwriting files with the same name is prevented by appending a number to the filename.</p>
     * @param bitmap the source bitmap
     * @param activity needed for API level >= 23 for checking and requesting permissions upfront
     * @return the full path to the saved bitmap, or {@code null} if the bitmap failed to be saved
     */
    public static String saveBitmap(Bitmap bitmap, Activity activity) {
        return saveBitmap(bitmap, "Bitmap.png", activity);
    }
    
    /**
     * Save a bitmap to file as png.
     * <p>The bitmap will be saved to the FlixSavedBitmaps directory on external storage with the specified
     * filename.</p>
     * <p>Overwriting files with the same name is prevented by appending a number to the filename.</p>
     * @param bitmap the source bitmap
     * @param filename the filename to save the bitmap to
     * @param activity needed for API level >= 23 for checking and requesting permissions upfront
     * @return the full path to the saved bitmap, or {@code null} if the bitmap failed to be saved
     */
    public static String saveBitmap(Bitmap bitmap, String filename, Activity activity) {
        return saveBitmap(bitmap, filename, Bitmap.CompressFormat.PNG, 100, activity);
    }
    
    /**
     * Save a bitmap to file.
     * <p>The bitmap will be saved to the FlixSavedBitmaps directory on external storage with the specified filename
     * and compression format.</p>
     * <p>Overwriting files with the same name is prevented by appending a number to the filename.</p>
     * @param bitmap the source bitmap
     * @param filename the filename to save the bitmap to
     * @param format the compression format to use
     * @param quality the compression quality, ranges from 0 (small size) to 100 (high quality).
     *            This parameter is ignored if PNG format is used.
     * @param activity needed for API level >= 23 for checking and requesting permissions upfront
     * @return the full path to the saved bitmap, or {@code null} if the bitmap failed to be saved
     */
    public static String saveBitmap(Bitmap bitmap, String filename, Bitmap.CompressFormat format, int quality, Activity activity) {
        File file = null;
        FileOutputStream out = null;
        BufferedOutputStream buf = null;
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity == null) {
                    throw new IllegalArgumentException("Activity cannot be null for API >= 23.");
                }
                if (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The permission request is asynchronous and returns before the user answers.
                    // The write below may therefore run without the permission and end in the
                    // FileNotFoundException branch.
                    requestPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            
            // Take the top level directory by using getExternalStorageDirectory.
            String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            dirPath += File.separator + "FlixSavedBitmaps";
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // A failed mkdir is only logged. Opening the file then fails and is reported in
                // the catch below.
                if (!dir.mkdir()) {
                    Logx.Short.w("Failed creating directory: " + dir);
                }
            }
            file = new File(dir, filename);
            // The name is split at the first dot. "Bitmap.png" is retried as Bitmap_1.png,
            // Bitmap_2.png and so on until a name is free, and "a.b.png" becomes a_1.b.png.
            int index = filename.indexOf('.');
            if (index == -1) index = filename.length();
            String name = filename.substring(0, index);
            String ext = filename.substring(index);
            int n = 0;
            while (file.exists()) {
                file = new File(dir, name + "_" + (++n) + ext);
            }
            out = new FileOutputStream(file); buf = new BufferedOutputStream(out);
            bitmap.compress(format, quality, buf);
            buf.flush(); buf.close(); out.close();
            // The streams are set to null to mark them as already closed.
            buf = null; out = null;
            
            Logx.Short.i("Saved bitmap: " + file + " (" + bitmap.getWidth() + " x " + bitmap.getHeight() + " px)");
            return file.getPath();
        } catch (FileNotFoundException e) {
            // This branch is also reached when the stream cannot be opened because the storage
            // permission is missing.
            String help = "Please ensure that this permission is added to AndroidManifest.xml:\n";
            help += "    <uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\" />";
            Logx.Short.w("Failed saving bitmap: " + file + " (" + bitmap.getWidth() + " x " + bitmap.getHeight() + " px)\n" + help);
        } catch (IOException e) {
            try {
                buf.close();
            } catch (IOException ioe) {
                Logx.Short.e(e);
            }
            try {
                out.close();
            } catch (IOException ioe) {
                Logx.Short.e(e);
            }
            Logx.Short.w("Failed saving bitmap: " + file + " (" + bitmap.getWidth() + " x " + bitmap.getHeight() + " px)");
            Logx.Short.e(e);
        }
        // Every failure path ends here with null.
        return null;
    }
    
    /**
     * Checks if the application has been granted a permission.
     * Uses Compat lib if the platform method is not available
     * @param activity the activity to check the permission for
     * @param permission the permission
     * @return true if the app has the given permission
     */
    public static boolean hasPermission(Activity activity, String permission) {
        // The value starts as granted, so if neither the platform method nor the compat class can
        // be reached, the permission is reported as granted.
        boolean hasPermission = true;
        try {
            // android.content.ContextWrapper.checkSelfPermission is available from API level 23
            Class<?> clazz = Class.forName("android.content.ContextWrapper");
            // getMethod also finds inherited public methods. Where checkSelfPermission does not
            // exist, it throws and the compat path is tried.
            Method method = clazz.getMethod("checkSelfPermission", String.class);
            hasPermission = (((int) method.invoke(activity, permission)) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            try {
                // Compat class is present only if the Compat lib is used
                Class<?> compatClass = Class.forName("android.support.v4.content.ContextCompat");
                Method method = compatClass.getDeclaredMethod("checkSelfPermission", Context.class, String.class);
                // The compat method is static, hence the null receiver.
                hasPermission = (((int) method.invoke(null, activity, permission)) == PackageManager.PERMISSION_GRANTED);
            } catch (Exception e1) {
            }
        }
        return hasPermission;
    }
    
    /**
     * Requests a permission. Can also be given as multiple String permissions.
     * Uses Compat lib if the platform method is not available
     * @see #requestPermissions(Activity, String...)
     * @param activity
     * @param permission
     */
    public static void requestPermission(Activity activity, String permission) {
        requestPermissions(activity, permission);
    }
    
    /**
     * Requests a permission.
     * Uses Compat lib if the platform method is not available
     * @param activity
     * @param permissions
     */
    public static void requestPermissions(Activity activity, String ... permissions) {
        try {
            // activity.requestPermissions is available from API level 23
            Class<?> clazz = Class.forName("android.app.Activity");
            // getDeclaredMethod looks only at Activity itself, which is where requestPermissions
            // is declared.
            Method method = clazz.getDeclaredMethod("requestPermissions", new Class[] {String[].class, int.class});
            // The request code is always 1, so every result reaches onRequestPermissionsResult
            // with code 1.
            method.invoke(activity, permissions, 1);
        } catch (Exception e) {
            try {
                // Compat class is present only if the Compat lib is used
                Class<?> compatClass = Class.forName("android.support.v4.app.ActivityCompat");
                Method method = compatClass.getDeclaredMethod("requestPermissions", new Class[] {Activity.class, String[].class, int.class});
                method.invoke(null, activity, permissions, 1);
            } catch (Exception e1) {
                // Unlike hasPermission, a request that cannot be made at all fails with an
                // exception.
                throw new RuntimeException(e1);
            }
        }
    }
    
    /**
     * Assert that the current thread is the UI thread.
     * @throws IllegalThreadStateException if the thread is not the UI thread
     */
    public static void assertMainThread() {
        // Threads without a looper return null from myLooper(), which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalThreadStateException("This must only be run on main thread.");
        }
    }
    
    /**
     * Assert that the current thread is the specified thread.
     * @param thread the thread to assert on
     * @throws IllegalThreadStateException if the thread is not the specified thread
     */
    public static void assertThread(Thread thread) {
        if (Thread.currentThread() != thread) {
            throw new IllegalThreadStateException("This must only be run on thread: " + thread);
        }
    }
    
    /**
     * Create an alpha channel bitmap from an RGB channel bitmap.
     * @param source the source RGB bitmap
     * @return the alpha mask bitmap
     */
    public static Bitmap createAlphaMaskBitmapFromRgb(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap mask = Bitmap.createBitmap(w, h, Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        // An ALPHA_8 bitmap stores only the alpha of the pixels drawn into it.
        canvas.drawBitmap(source, 0, 0, null);
        return mask;
    }
    
    /**
     * Create an alpha channel bitmap from an opacity channel bitmap.
     * @param source the source opaciy bitmap
     * @return the alpha mask bitmap
     */
    public static Bitmap createAlphaMaskBitmapFromOpacity(Bitmap source) {
        return source.extractAlpha();
    }
    
    /**
     * Rotate and flip a bitmap.
     * @param source the source bitmap
     * @param rotationDegrees must be one of 0, 90, 180, or 270
     * @param flipHorizontal if {@code true} the bitmap will be flipped horizontally after any rotation
     * @param flipVertical if {@code true} the bitmap will be flipped vertically after any rotation
     * @return a copy of the source bitmap with any rotation and flipping applied
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotationDegrees, boolean flipHorizontal, boolean flipVertical) {
        Bitmap result;
        // For 90 and 270 the result swaps width and height. Any other angle throws before anything
        // is allocated.
        if (rotationDegrees == 0 || rotationDegrees == 180) {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        } else if (rotationDegrees == 90 || rotationDegrees == 270) {
            result = Bitmap.createBitmap(source.getHeight(), source.getWidth(), source.getConfig());
        } else {
            throw new IllegalArgumentException("Only rotations of 0, 90, 180 and 270 are supported.");
        }
        Canvas canvas = new Canvas(result);
        if (rotationDegrees != 0) canvas.rotate(rotationDegrees, result.getWidth() * 0.5f, result.getHeight() * 0.5f);
        if (flipHorizontal) canvas.scale(-1, 1, result.getWidth() * 0.5f, result.getHeight() * 0.5f);
        if (flipVertical) canvas.scale(1, -1, result.getWidth() * 0.5f, result.getHeight() * 0.5f);
        canvas.drawBitmap(source, (result.getWidth() - source.getWidth()) * 0.5f, (result.getHeight() - source.getHeight()) * 0.5f, null);
        return result;
    }
    
    /**
     * Scale an image to a specific size.
     * @param source the source image
     * @param destWidth the destination width
     * @param destHeight the destination height
     * @param highQuality {@code true} to scale down large reductions in several halving steps, {@code false} to
     *            scale in a single step
     * @return the scaled image
     */
    public static Bitmap scaleBitmap(Bitmap source, int destWidth, int destHeight, boolean highQuality) {
        Bitmap bitmap;
        int w = source.getWidth(), h = source.getHeight();
        if (highQuality) {
            // Halving is used only when the target is under about half the source on either side;
            // otherwise one scaling pass is made.
            if (destWidth < w / 2 - 1 || destHeight < h / 2 - 1) {
                bitmap = source;
                // Each pass halves but never goes below the target, so the last pass lands on it
                // exactly: 1000, 500, 250, 125, then 100. A side already at or below its target
                // keeps its current size.
                do {
                    if (w > destWidth) {
                        w = Math.max(w / 2, destWidth);
                    }
                    if (h > destHeight) {
                        h = Math.max(h / 2, destHeight);
                    }
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                } while (w > destWidth || h > destHeight);
            } else {
                bitmap = Bitmap.createScaledBitmap(source, destWidth, destHeight, true);
            }
        } else {
            bitmap = Bitmap.createScaledBitmap(source, destWidth, destHeight, true);
        }
        return bitmap;
    }
    
    /**
     * Repeat a string's content.
     * @param string the string to repeat
     * @param repetitions the number of times to repeat the string
     * @return the repeated string
     */
    public static String stringRepeat(String string, int repetitions) {
        String result;
        if (repetitions <= 0) {
            result = "";
        } else if (repetitions == 1) {
            // One repetition returns the same instance.
            result = string;
        } else {
            // The builder is presized to the final length, so appending never reallocates.
            StringBuilder buf = new StringBuilder(string.length() * repetitions);
            for (int i = 0; i < repetitions; ++i) {
                buf.append(string);
            }
            result = buf.toString();
        }
        return result;
    }
    
    /**
     * Calculate a versionCode from a versionName made up of dot separated fields, for example 3.2.2.A.0.93.
     * <p>The leading numeric fields are packed at bit offset 26 (only if there are four of them), 21, 17 and
     * 13 (only if there are at least three of them). The field following them is skipped and the next two
     * fields are packed at bit offsets 10 and 0.</p>
     * @param versionName the version name
     * @return the version code
     */
    public static int calculateSomcVersionCode(String versionName) {
        // Example "3.2.2.A.0.93" has three numeric fields. They pack as 3 << 21 | 2 << 17 | 2 <<
        // 13, "A" is skipped, then 0 << 10 | 93 follows, for a total of 6570077.
        String[] versions = versionName.split("\\.");
        int id = 0;
        int digitCount = 0;
        // This counts the leading fields that are purely digits. The name must have a non-numeric
        // field after them, or the index runs past the end of the array.
        for (int i = 0; versions[i].matches("[0-9]+"); i++) {
            digitCount++;
        }
        Pattern pattern = Pattern.compile("\\d+");
        int index = 0;
        if (digitCount == 4) {
            // With four numeric fields the first one takes bits 26 and up, and the next takes the
            // 5 bits at 21.
            id |= (Integer.valueOf(findStringByPattern(versions[index], pattern)) << 26);
            index += 1;
        }
        // Fields are joined with OR, so each stays separate only while it fits its slot. The slots
        // are 4 bits at 17 and 13 (up to 15), 3 bits at 10 (up to 7) and 10 bits at 0 (up to
        // 1023).
        id |= (Integer.valueOf(findStringByPattern(versions[index], pattern)) << 21);
        index += 1;
        id |= (Integer.valueOf(findStringByPattern(versions[index], pattern)) << 17);
        index += 1;
        if (digitCount >= 3) {
            id |= (Integer.valueOf(findStringByPattern(versions[index], pattern)) << 13);
            index += 1;
        }
        // Skip the field following the numeric ones
        index += 1;
        // The skipped field is the one right after the numeric fields, whatever it contains.
        id |= (Integer.valueOf(findStringByPattern(versions[index], pattern)) << 10);
        index += 1;
        // Only the first run of digits in a field is used, so "93b" gives 93. A field with no
        // digit makes findStringByPattern return null, and Integer.valueOf then throws
        // NumberFormatException.
        id |= Integer.valueOf(findStringByPattern(versions[index], pattern));
        return id;
    }
    
    /**
     * Find a part of a string which matches a pattern.
     * @param input the string to investigate
     * @param pattern the pattern to use
     * @return the first occurrence of pattern, or null otherwise
     */
    private static String findStringByPattern(String input, Pattern pattern) {
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return null;
        }
    }
    
    /**
     * This utility class contains lots of convenience methods for color mathematics
     * and color-related tasks.
     */
    public static class ColorUtils {
        /** A 5x4 color matrix that returns the color value without changes. */
        public static final float[] IDENTITY_COLOR_MATRIX = {
                1, 0, 0, 0, 0,  // r
                0, 1, 0, 0, 0,  // g
                0, 0, 1, 0, 0,  // b
                0, 0, 0, 1, 0,  // a
        };
        
        /** A 5x4 color matrix that returns the color inverted. */
        public static final float[] INVERT_COLOR_MATRIX = {
                -1,  0,  0, 0, 255, // r
                 0, -1,  0, 0, 255, // g
                 0,  0, -1, 0, 255, // b
                 0,  0,  0, 1,   0, // a
        };
        
        /**
         * Calculates the linear blend between two colors by rounding to nearest bytes.
         * @param startColorARGB
         * @param endColorARGB
         * @param t
         * @return the blended color
         */
        public static int blendArgb(int startColorARGB, int endColorARGB, float t) {
            int sa, sr, sg, sb, ea, er, eg, eb, ta, tr, tg, tb;
            float i = 1 - t;
            // Masking after the shift strips the sign bits that an alpha of 128 or more spreads
            // into the shifted value.
            sa = (startColorARGB >> 24) & 0xFF; ea = (endColorARGB >> 24) & 0xFF;
            sr = (startColorARGB >> 16) & 0xFF; er = (endColorARGB >> 16) & 0xFF;
            sg = (startColorARGB >>  8) & 0xFF; eg = (endColorARGB >>  8) & 0xFF;
            sb = (startColorARGB >>  0) & 0xFF; eb = (endColorARGB >>  0) & 0xFF;
            // A t outside 0 to 1 extrapolates and is then clamped per channel. For example, black
            // to white at 0.5 gives 127.5, which rounds to 128, so the result is 0xFF808080.
            ta = Math.round((sa * i) + (ea * t));
            tr = Math.round((sr * i) + (er * t));
            tg = Math.round((sg * i) + (eg * t));
            tb = Math.round((sb * i) + (eb * t));
            ta = Utils.clamp(ta, 0, 255); tr = Utils.clamp(tr, 0, 255);
            tg = Utils.clamp(tg, 0, 255); tb = Utils.clamp(tb, 0, 255);
            return ((ta << 24) | (tr << 16) | (tg << 8) | tb);
        }
        
        /**
         * Adds two ARGB colors as additive maths.
         * @return the ARGB color
         */
        public static int addArgb(int argb0, int argb1) {
            int a0, r0, g0, b0, a1, r1, g1, b1, a2, r2, g2, b2;
            a0 = (argb0 >> 24) & 0xFF; a1 = (argb1 >> 24) & 0xFF;
            r0 = (argb0 >> 16) & 0xFF; r1 = (argb1 >> 16) & 0xFF;
            g0 = (argb0 >>  8) & 0xFF; g1 = (argb1 >>  8) & 0xFF;
            b0 = (argb0 >>  0) & 0xFF; b1 = (argb1 >>  0) & 0xFF;
            // Each channel sum saturates at 255, so 0x80 + 0x90 gives 0xFF.
            a2 = Utils.clamp(a0 + a1, 0, 255); r2 = Utils.clamp(r0 + r1, 0, 255);
            g2 = Utils.clamp(g0 + g1, 0, 255); b2 = Utils.clamp(b0 + b1, 0, 255);
            return ((a2 << 24) | (r2 << 16) | (g2 << 8) | b2);
        }
        
        /**
         * Subtracts one ARGB color from another, clamping each channel at 0.
         * @return the ARGB color
         */
        public static int subtractArgb(int argb0, int argb1) {
            int a0, r0, g0, b0, a1, r1, g1, b1, a2, r2, g2, b2;
            a0 = (argb0 >> 24) & 0xFF; a1 = (argb1 >> 24) & 0xFF;
            r0 = (argb0 >> 16) & 0xFF; r1 = (argb1 >> 16) & 0xFF;
            g0 = (argb0 >>  8) & 0xFF; g1 = (argb1 >>  8) & 0xFF;
            b0 = (argb0 >>  0) & 0xFF; b1 = (argb1 >>  0) & 0xFF;
            // Each channel stops at 0, so 0x20 - 0x30 gives 0x00 rather than wrapping.
            a2 = Utils.clamp(a0 - a1, 0, 255); r2 = Utils.clamp(r0 - r1, 0, 255);
            g2 = Utils.clamp(g0 - g1, 0, 255); b2 = Utils.clamp(b0 - b1, 0, 255);
            return ((a2 << 24) | (r2 << 16) | (g2 << 8) | b2);
        }
        
        /**
         * Multiplies two ARGB colors as multiplication maths.
         * @return the ARGB color
         */
        public static int multiplyArgb(int argb0, int argb1) {
            int a0, r0, g0, b0, a1, r1, g1, b1, a2, r2, g2, b2;
            a0 = (argb0 >> 24) & 0xFF; a1 = (argb1 >> 24) & 0xFF;
            r0 = (argb0 >> 16) & 0xFF; r1 = (argb1 >> 16) & 0xFF;
            g0 = (argb0 >>  8) & 0xFF; g1 = (argb1 >>  8) & 0xFF;
            b0 = (argb0 >>  0) & 0xFF; b1 = (argb1 >>  0) & 0xFF;
            // Integer division truncates, so 128 * 128 / 255 is 64. A channel of 255 acts as
            // neutral, since 255 * c / 255 = c.
            a2 = a0 * a1 / 255; r2 = r0 * r1 / 255; g2 = g0 * g1 / 255; b2 = b0 * b1 / 255;
            return ((a2 << 24) | (r2 << 16) | (g2 << 8) | b2);
        }
        
        /**
         * Multiplies the RGB channels of a color with a specific value.
         * @return the ARGB color
         */
        public static int multiplyArgb(int argb, float rgb) {
            // An alpha factor of 1 leaves alpha unchanged.
            return multiplyArgb(argb, 1, rgb, rgb, rgb);
        }
        
        /**
         * Multiplies the alpha channel and the RGB channels of a color with specific values.
         * @return the ARGB color
         */
        public static int multiplyArgb(int argb, float a, float rgb) {
            return multiplyArgb(argb, a, rgb, rgb, rgb);
        }
        
        /**
         * Multiplies the ARGB channels of a color with specific values.
         * @return the ARGB color
         */
        public static int multiplyArgb(int argb, float x, float y, float z, float w) {
            int a0, r0, g0, b0, a1, r1, g1, b1, a2, r2, g2, b2;
            r0 = (argb >> 16) & 0xFF; g0 = (argb >> 8) & 0xFF;
            a0 = (argb >> 24) & 0xFF; b0 = (argb >> 0) & 0xFF;
            // x scales alpha, and y, z and w scale red, green and blue in that order.
            a1 = Utils.round(a0 * x); r1 = Utils.round(r0 * y);
            g1 = Utils.round(g0 * z); b1 = Utils.round(b0 * w);
            a2 = Utils.clamp(a1, 0, 255); r2 = Utils.clamp(r1, 0, 255);
            g2 = Utils.clamp(g1, 0, 255); b2 = Utils.clamp(b1, 0, 255);
            return ((a2 << 24) | (r2 << 16) | (g2 << 8) | b2);
        }
        
        /**
         * Set the alpha channel of an ARGB color.
         * @param a normalized alpha (ranging from 0.0f to 1.0f)
         * @return ARGB color
         */
        public static int setAlpha(int argb, float a) {
            // For example, 0.5 gives 128. An a outside 0 to 1 is not clamped.
            return setAlpha8(argb, Math.round(a * 255));
        }
        
        /**
         * Set the alpha channel of an ARGB color.
         * @param a alpha formatted as 0x?? (ranging from 0 to 255)
         * @return ARGB color
         */
        public static int setAlpha8(int argb, int a) {
            // Only the low 8 bits of a end up in the alpha byte, and the color bits are always
            // kept.
            return (a << 24) | (argb & 0x00FFFFFF);
        }
        
        /**
         * Multiplies the alpha channel of an ARGB color.
         * @param a the alpha multiplier
         * @return ARGB color
         */
        public static int multiplyAlpha(int argb, float a) {
            a *= (argb >> 24) & 0xFF;
            return (Math.round(a) << 24) | (argb & 0x00FFFFFF);
        }
        
        /**
         * Multiplies the alpha channel of an ARGB color.
         * @param a alpha formatted as 0x?? (ranging from 0 to 255)
         * @return ARGB color
         */
        public static int multiplyAlpha8(int argb, int a) {
            a = (((argb >> 24) & 0xFF) * a / 255) << 24;
            return a | (argb & 0x00FFFFFF);
        }
        
        /**
         * Convert from A/R/G/B to ARGB
         * @param alpha normalized alpha (ranging from 0.0f to 1.0f)
         * @param red normalized red (ranging from 0.0f to 1.0f)
         * @param green normalized green (ranging from 0.0f to 1.0f)
         * @param blue normalized blue (ranging from 0.0f to 1.0f)
         * @return ARGB color
         */
        public static int toArgb(float alpha, float red, float green, float blue) {
            int a, r, g, b;
            // Rounding happens before clamping, so 1.0 maps to 255 and anything above 1.0 also
            // stays 255.
            a = Utils.clamp(Utils.round(alpha * 255), 0, 255);
            r = Utils.clamp(Utils.round(red * 255), 0, 255);
            g = Utils.clamp(Utils.round(green * 255), 0, 255);
            b = Utils.clamp(Utils.round(blue * 255), 0, 255);
            return ((a << 24) | (r << 16) | (g << 8) | b);
        }
        
        /**
         * Convert from R/G/B to RGB
         * @param r0 normalized red (ranging from 0.0f to 1.0f)
         * @param g0 normalized green (ranging from 0.0f to 1.0f)
         * @param b0 normalized blue (ranging from 0.0f to 1.0f)
         * @return RGB color
         */
        public static int toRgb(float r0, float g0, float b0) {
            // Alpha is 0 here, so the result is fully transparent when used as an ARGB color.
            return toArgb(0, r0, g0, b0);
        }
        
        /**
         * Convert from A0 to ARGB
         * @param a0 normalized alpha/red/green/blue (ranging from 0.0f to 1.0f)
         * @return ARGB color
         */
        public static int toArgb(float a0) {
            return toArgb(a0, a0, a0, a0);
        }

        /**
         * Convert from R0 to RGB
         * @param r0 normalized red/green/blue (ranging from 0.0f to 1.0f)
         * @return RGB color
         */
        public static int toRgb(float r0) {
            return toRgb(r0, r0, r0);
        }
        
        /**
         * Checks if a color is grayscale or not.
         * @param rgb with format: 0x00RRGGBB
         * @return {@code true} if grayscale
         */
        public static boolean isGrayscale(int rgb) {
            int r, g, b;
            r = (rgb >> 16) & 0xFF; g = (rgb >> 8) & 0xFF; b = (rgb >> 0) & 0xFF;
            return (r == g) && (g == b);
        }
        
        /**
         * Returns the red component of an ARGB color.
         * @param argb formatted as 0xAARRGGBB
         * @return 0x000000RR
         */
        public static int getRed(int argb) {
            return (argb >> 16) & 0xFF;
        }
        
        /**
         * Returns the green component of an ARGB color.
         * @param argb formatted as 0xAARRGGBB
         * @return 0x000000GG
         */
        public static int getGreen(int argb) {
            return (argb >> 8) & 0xFF;
        }
        
        /**
         * Returns the blue component of an ARGB color.
         * @param argb formatted as 0xAARRGGBB
         * @return 0x000000BB
         */
        public static int getBlue(int argb) {
            return (argb >> 0) & 0xFF;
        }
        
        /**
         * Gets color's brightness [0-1], which is basically highest RGB value.
         * @param rgb with format 0x00RRGGBB
         * @return the brightness
         */
        public static float getColorBrightness(int rgb) {
            int red, green, blue;
            red   = (rgb >> 16) & 0xFF;
            green = (rgb >> 8)  & 0xFF;
            blue  = (rgb >> 0)  & 0xFF;
            // This equals the HSV value, so 0x4080C0 gives 192 / 255, about 0.753.
            return Math.max(red, Math.max(green, blue)) / 255f;
        }
        
        /**
         * Gets color's intensity [0-255], which is the average of the RGB values.
         * @param rgb with format 0x00RRGGBB
         * @return the intensity
         */
        public static float getColorIntensity(int rgb) {
            int red, green, blue;
            red   = (rgb >> 16) & 0xFF;
            green = (rgb >> 8)  & 0xFF;
            blue  = (rgb >> 0)  & 0xFF;
            // This is an unweighted mean in the 0 to 255 range, not normalized.
            return (red + green + blue) / 3f;
        }
        
        /**
         * Gets grayscale value [0-255] of the specified color.
         * @param rgb with format 0x00RRGGBB
         * @return the grayscale value
         */
        public static float getColorLuminance(int rgb) {
            int red, green, blue;
            red   = (rgb >> 16) & 0xFF;
            green = (rgb >> 8)  & 0xFF;
            blue  = (rgb >> 0)  & 0xFF;
            // The weights sum to 1, so white gives 255 and pure green 0x00FF00 gives about 149.7.
            return (red * 0.299f) + (green * 0.587f) + (blue * 0.114f);
        }
        
        /**
         * Creates a new color saturation ColorMatrix.
         * @param saturation the desired saturation
         * @return the ColorMatrix
         */
        public static ColorMatrix createSaturationColorMatrix(float saturation) {
            return createSaturationColorMatrix(saturation, new ColorMatrix());
        }
        
        /**
         * Sets a color saturation ColorMatrix in a recycled ColorMatrix object.
         * @param saturation the desired saturation
         * @param out recycled {@link ColorMatrix} object
         * @return the ColorMatrix
         */
        public static ColorMatrix createSaturationColorMatrix(float saturation, final ColorMatrix out) {
            out.setSaturation(saturation);
            return out;
        }
        
        /**
         * Creates a new color brightness ColorMatrix.
         * @param brightness the desired brightness
         * @return the ColorMatrix
         */
        public static ColorMatrix createBrightnessColorMatrix(float brightness) {
            return createBrightnessColorMatrix(brightness, new ColorMatrix());
        }
        
        /**
         * Sets a color brightness ColorMatrix in a recycled ColorMatrix object.
         * @param brightness the desired brightness
         * @param out recycled {@link ColorMatrix} object
         * @return the ColorMatrix
         */
        public static ColorMatrix createBrightnessColorMatrix(float brightness, final ColorMatrix out) {
            // Red, green and blue are scaled alike and alpha stays at 1. Values above 1 brighten
            // and clip at 255 when applied.
            out.setScale(brightness, brightness, brightness, 1);
            return out;
        }
        
        /**
         * Creates a new color hue shift ColorMatrix.
         * @param degrees hue shift degrees [0-360]
         * @return the ColorMatrix
         */
        public static ColorMatrix createHueShiftColorMatrix(float degrees) {
            return createHueShiftColorMatrix(degrees, new ColorMatrix(), new ColorMatrix());
        }
        
        /**
         * Sets a color hue shift ColorMatrix in a recycled ColorMatrix object.
         * @param degrees hue shift degrees [0-360]
         * @param temp temporary ColorMatrix used to calculate alternate values
         * @param out recycled {@link ColorMatrix} object
         * @return the ColorMatrix
         */
        public static ColorMatrix createHueShiftColorMatrix(float degrees, final ColorMatrix temp, final ColorMatrix out) {
            if (degrees == 0) out.reset();
            // The color is converted to YUV, rotated in the color plane, and converted back.
            // postConcat applies each new matrix after the ones already in out.
            out.setRGB2YUV();
            // Rotating about the first axis, which is Y in YUV, changes hue while leaving luma
            // unchanged.
            temp.setRotate(0, -degrees);
            out.postConcat(temp);
            temp.setYUV2RGB();
            out.postConcat(temp);
            return out;
        }
        
        /**
         * Creates a new color hue shift ColorMatrix that transforms the specified
         * source color into the destination color's hue angle.
         * @param srcColor the color to shift
         * @param destColor the color to acquire hue degrees
         * @return the ColorMatrix
         */
        public static ColorMatrix createHueShiftColorMatrix(int srcColor, int destColor) {
            return createHueShiftColorMatrix(srcColor, destColor, new ColorMatrix(), new ColorMatrix());
        }
        
        /**
         * Sets a color hue shift ColorMatrix in a recycled ColorMatrix object.
         * that transforms the specified source color into the destination
         * color's hue angle.
         * @param srcColor the color to shift
         * @param destColor the color to acquire hue degrees
         * @param temp temporary ColorMatrix used to calculate alternate values
         * @param out recycled {@link ColorMatrix} object
         * @return the ColorMatrix
         */
        public static ColorMatrix createHueShiftColorMatrix(int srcColor, int destColor, final ColorMatrix temp, final ColorMatrix out) {
            if (srcColor == destColor) out.reset();
            float[] hsb = new float[3];
            // The hue is index 0 of the HSV array, in degrees from 0 to 360. The difference may be
            // negative, which rotates the other way.
            Color.colorToHSV(srcColor, hsb);
            float h1 = hsb[0];
            Color.colorToHSV(destColor, hsb);
            float h2 = hsb[0];
            return createHueShiftColorMatrix(h2 - h1, temp, out);
        }
        
        /**
         * Creates a new color shift ColorMatrix that transforms the specified
         * source color into the destination color. The ColorMatrix will shift
         * hue, saturation, and brightness of the source color into the
         * destination color's hue, saturation, and brightness values.
         * @param srcColor the color to shift
         * @param destColor the color to acquire hue degrees
         * @return the ColorMatrix
         */
        public static ColorMatrix createColorShiftColorMatrix(int srcColor, int destColor) {
            return createColorShiftColorMatrix(srcColor, destColor, new ColorMatrix(), new ColorMatrix());
        }
        
        /**
         * Creates a color shift ColorMatrix; the returned matrix is a new object, {@code out} is only reset
         * when the colors are equal.
         * @param srcColor the color to shift
         * @param destColor the color to acquire hue degrees
         * @param temp temporary ColorMatrix used to calculate alternate values
         * @param out {@link ColorMatrix} object that is reset if the colors are equal
         * @return the ColorMatrix
         */
        public static ColorMatrix createColorShiftColorMatrix(int srcColor, int destColor, final ColorMatrix temp, final ColorMatrix out) {
            if (srcColor == destColor) out.reset();
            float[] dstHsb = new float[3];
            Color.colorToHSV(srcColor, dstHsb);
            float srcH = dstHsb[0];
            Color.colorToHSV(destColor, dstHsb);
            float dstH = dstHsb[0];
            float dstS = dstHsb[1];
            float dstB = dstHsb[2];
            // The matrix is built in three steps, each measured from the previous result: hue
            // first, then saturation scaled by the ratio found after the hue shift, then
            // brightness the same way. temp can be reused because postConcat copies its values.
            ColorMatrix hueColorMatrix = new ColorMatrix();
            createHueShiftColorMatrix(dstH - srcH, temp, hueColorMatrix);
            int hueColor = applyColorMatrix(hueColorMatrix, srcColor);
            float[] srcHsb = new float[3];
            Color.colorToHSV(hueColor, srcHsb);
            float srcS = srcHsb[1];
            int satColor;
            // A source with saturation 0, such as grey, makes this ratio infinite or NaN.
            createSaturationColorMatrix(dstS / srcS, temp);
            hueColorMatrix.postConcat(temp);
            satColor = applyColorMatrix(hueColorMatrix, srcColor);
            Color.colorToHSV(satColor, srcHsb);
            float srcV = srcHsb[2];
            // A black source, with value 0, makes this ratio infinite or NaN.
            createBrightnessColorMatrix(dstB / srcV, temp);
            hueColorMatrix.postConcat(temp);
            return hueColorMatrix;
        }
        
        /**
         * Combines two color matrices into a single ColorMatrix.
         * @param out the first and output {@link ColorMatrix}
         * @param in the second {@link ColorMatrix}
         */
        public static void combine(ColorMatrix out, ColorMatrix in) {
            out.postConcat(in);
        }
        
        /**
         * Creates a new color filter from a ColorMatrix.
         * <p/><b>Note:</b> Use a recycle pool if generating filters with any regularity
         * @param colorMatrix the color matrix to convert to a filter
         * @return the ColorFilter
         */
        public static ColorMatrixColorFilter createColorFilter(ColorMatrix colorMatrix) {
            return new ColorMatrixColorFilter(colorMatrix);
        }
        
        /**
         * Converts an ARGB color by applying the ARGB components of a ColorMatrix.
         * <p/><b>Note:</b> Uses {@link Utils.ColorUtils#applyColorMatrix(float[], int) applyColorMatrix(float[] matrix, int toColor)}
         * @param colorMatrix the color matrix to apply to the specified color
         * @param toColor the color to convert
         */
        public static int applyColorMatrix(ColorMatrix colorMatrix, int toColor) {
            return applyColorMatrix(colorMatrix.getArray(), toColor);
        }
        
        /**
         * Converts an ARGB color by applying color matrix values.
         * <p/>The matrix array is a 5x4 color matrix made up of 20 values; 5 values per row, with one row each for
         * red, green, blue and alpha, laid out as in {@link ColorMatrix}. Each row multiplies the normalized red,
         * green, blue and alpha values of the color and adds its fifth value divided by 255.
         * @param matrix 5x4 matrix used to convert colors: [red, green, blue, alpha]
         * @param toColor the color to convert
         * @return the converted color
         */
        public static int applyColorMatrix(float[] matrix, int toColor) {
    
            // The channels are normalized to 0 to 1 so the matrix coefficients apply directly. The
            // fifth column is in 0 to 255 units as in ColorMatrix, hence the division by 255.
            float fpa = ((toColor>>24) & 0xFF)/255f;    // alpha
            float fpr = ((toColor>>16) & 0xFF)/255f;    // red
            float fpg = ((toColor>>8) & 0xFF)/255f;     // green
            float fpb = ((toColor) & 0xFF)/255f;        // blue
    
            // Matrix rows are in red, green, blue, alpha order, while the packed result is ARGB.
            // With INVERT_COLOR_MATRIX, red 0x40 gives -0.251 + 1 = 0.749, so the output is 191.
            float fprc = matrix[ 0]*fpr + matrix[ 1]*fpg + matrix[ 2]*fpb + matrix[ 3]*fpa + matrix[ 4]/255f;
            float fpgc = matrix[ 5]*fpr + matrix[ 6]*fpg + matrix[ 7]*fpb + matrix[ 8]*fpa + matrix[ 9]/255f;
            float fpbc = matrix[10]*fpr + matrix[11]*fpg + matrix[12]*fpb + matrix[13]*fpa + matrix[14]/255f;
            float fpac = matrix[15]*fpr + matrix[16]*fpg + matrix[17]*fpb + matrix[18]*fpa + matrix[19]/255f;
    
            // Each channel is clamped to 0 to 1 before scaling back, so an overflowing sum cannot
            // spill into the neighboring byte.
            return 
                Utils.round(Utils.clamp(fpac, 0.0f, 1.0f)*255f)<<24 |
                Utils.round(Utils.clamp(fprc, 0.0f, 1.0f)*255f)<<16 |
                Utils.round(Utils.clamp(fpgc, 0.0f, 1.0f)*255f)<<8 |
                Utils.round(Utils.clamp(fpbc, 0.0f, 1.0f)*255f);
                
        }
        
        /**
         * Converts a ColorMatrix to a String.
         * <p/>Resulting String contains values making up a 5x4 color matrix
         * @param colorMatrix the ColorMatrix to convert to a String
         * @return the converted String
         */
        public static String colorMatrixToString(ColorMatrix colorMatrix) {
            return colorMatrixToString(colorMatrix.getArray());
        }
        
        /**
         * Converts a {@link ColorMatrix#getArray() colorMatrix array} to a String.
         * <p/>Resulting String contains values making up a 5x4 color matrix
         * @param colorMatrix the colorMatrix array to convert to a String
         * @return the converted String
         */
        public static String colorMatrixToString(float[] colorMatrix) {
            int count = 0;
            StringBuilder sb = new StringBuilder(20);
            // Four rows of five values are printed, following the row-major layout of ColorMatrix.
            for (int w = 0; w < 4; w++) {
                sb.append("[ ");
                for (int h = 0; h < 5; h++) {
                    sb.append(colorMatrix[count++]);
                    if (h < 4) sb.append(", ");
                }
                sb.append(" ]\n");
            }
            return sb.toString();
        }
    }
}
