package com.velnenor.flix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.Logx;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Class with utility methods for image blurring.
 */
public class Blur {

    /**
     * Both flags only ever change from false to true, so a failed load is tried and logged once
     * per process.
     */
    private static final boolean NATIVE_LIBRARY_ENABLED = true;
    private static boolean sLibraryFailed;
    private static boolean sLibraryLoaded;

    /**
     * In-place box blur of width*height packed pixels in row-major order. Each iteration runs a
     * horizontal pass over every row and then a vertical pass over every column. All four bytes
     * are summed and scaled alike. blurSize must be positive, because it sizes the history ring
     * and divides magic.
     */
    private static void boxBlurArgb(int[] pixels, int width, int height, int blurSize,
            int iterations, float alphaStrength) {
        // Ring of the last blurSize source values. Output overwrites pixels in place, so the value
        // leaving the window is taken from here and not from the array.
        int[] history = new int[blurSize];
        int sizeMinus1 = blurSize - 1;
        int sizeShift = blurSize / 2;
        int sizeShiftMultWidth = sizeShift * width;
        // Fixed-point 16.16 factor applied once per pass, twice per iteration, hence the square
        // root: alphaStrength 0.25 gives 0.5 per pass and 0.25 per iteration. Alpha and colour are
        // all scaled by it, so premultiplied colour fades together with alpha.
        int magic = (int)(65536 * Math.sqrt(alphaStrength));
        // Reciprocal of blurSize in 16.16, plus one so a full window stays at 255: blurSize 5
        // gives m 13108, and 1275 * 13108 >> 16 = 255, where 13107 would give 254.
        int m = (magic / blurSize + 1);
        for (int i = 0; i < iterations; i++) {
            for (int j = 0; j < height; j++) {
                int offset = j * width;
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int pos = 0;
                int val = pixels[offset];
                // Read before the row is overwritten. It stands in for every position past the
                // right edge.
                int valRight = pixels[offset + width - 1];
                // Filling the ring with the first pixel clamps the left edge. The window starts as
                // blurSize copies of it, matching the sums set just below.
                for (int k = 0; k < blurSize; k++) {
                    history[k] = val;
                }
                a += blurSize * ((val >> 24) & 0xff);
                r += blurSize * ((val >> 16) & 0xff);
                g += blurSize * ((val >> 8) & 0xff);
                b += blurSize * (val & 0xff);
                for (int ox = 0; ox < width; ox++) {
                    val = history[pos];
                    a -= (val >> 24) & 0xff;
                    r -= (val >> 16) & 0xff;
                    g -= (val >> 8) & 0xff;
                    b -= val & 0xff;
                    // Past this point the lookahead would leave the row, so the edge pixel
                    // repeats. The window spans ox - (blurSize - 1 - sizeShift) to ox + sizeShift:
                    // blurSize 5 gives ox-2 to ox+2, and blurSize 4 gives ox-1 to ox+2.
                    if (ox >= width - sizeShift) {
                        val = valRight;
                    } else {
                        val = pixels[offset + sizeShift];
                    }
                    history[pos] = val;
                    a += (val >> 24) & 0xff;
                    r += (val >> 16) & 0xff;
                    g += (val >> 8) & 0xff;
                    b += val & 0xff;
                    pixels[offset] =
                            ((a * m >> 16) << 24)
                            | ((r * m >> 16) << 16)
                            | ((g * m >> 16) << 8)
                            | (b * m >> 16);
                    if (pos < sizeMinus1) {
                        pos++;
                    } else {
                        pos = 0;
                    }
                    offset++;
                }
            }
            // This pass reads the rows already blurred above, so one iteration is a separable
            // two-dimensional box.
            for (int ox = 0; ox < width; ox++) {
                int a = 0;
                int r = 0;
                int g = 0;
                int b = 0;
                int pos = 0;
                int offset = ox;
                int val = pixels[offset];
                // The bottom pixel of the column clamps the lower edge, as valRight does for rows.
                int valRight = pixels[(height - 1) * width + offset];
                for (int k = 0; k < blurSize; k++) {
                    history[k] = val;
                }
                a += blurSize * ((val >> 24) & 0xff);
                r += blurSize * ((val >> 16) & 0xff);
                g += blurSize * ((val >> 8) & 0xff);
                b += blurSize * (val & 0xff);
                for (int oy = 0; oy < height; oy++, offset += width) {
                    val = history[pos];
                    a -= (val >> 24) & 0xff;
                    r -= (val >> 16) & 0xff;
                    g -= (val >> 8) & 0xff;
                    b -= val & 0xff;
                    if (oy >= height - sizeShift) {
                        val = valRight;
                    } else {
                        // sizeShiftMultWidth steps sizeShift rows ahead in the same column.
                        val = pixels[offset + sizeShiftMultWidth];
                    }
                    history[pos] = val;
                    a += (val >> 24) & 0xff;
                    r += (val >> 16) & 0xff;
                    g += (val >> 8) & 0xff;
                    b += val & 0xff;
                    pixels[offset] =
                            ((a * m >> 16) << 24)
                            | ((r * m >> 16) << 16)
                            | ((g * m >> 16) << 8)
                            | (b * m >> 16);
                    if (pos < sizeMinus1) {
                        pos++;
                    } else {
                        pos = 0;
                    }
                }
            }
        }
    }

    /**
     * Same sliding window as the ARGB version, but the top byte is never summed and every output
     * pixel gets 0xff there.
     */
    private static void boxBlurRgb(int[] pixels, int width, int height, int blurSize,
            int iterations) {
        int[] history = new int[blurSize];
        int sizeMinus1 = blurSize - 1;
        int sizeShift = blurSize / 2;
        int sizeShiftMultWidth = sizeShift * width;
        // Same 16.16 reciprocal as in the ARGB version, without a strength factor.
        int m = (65536 / blurSize + 1);
        for (int i = 0; i < iterations; i++) {
            for (int j = 0; j < height; j++) {
                int offset = j * width;
                int r = 0;
                int g = 0;
                int b = 0;
                int pos = 0;
                int val = pixels[offset];
                int valRight = pixels[offset + width - 1];
                for (int k = 0; k < blurSize; k++) {
                    history[k] = val;
                }
                r += blurSize * ((val >> 16) & 0xff);
                g += blurSize * ((val >> 8) & 0xff);
                b += blurSize * (val & 0xff);
                for (int ox = 0; ox < width; ox++) {
                    val = history[pos];
                    r -= (val >> 16) & 0xff;
                    g -= (val >> 8) & 0xff;
                    b -= val & 0xff;
                    if (ox >= width - sizeShift) {
                        val = valRight;
                    } else {
                        val = pixels[offset + sizeShift];
                    }
                    history[pos] = val;
                    r += (val >> 16) & 0xff;
                    g += (val >> 8) & 0xff;
                    b += val & 0xff;
                    pixels[offset] =
                            (0xff << 24)
                            | ((r * m >> 16) << 16)
                            | ((g * m >> 16) << 8)
                            | (b * m >> 16);
                    if (pos < sizeMinus1) {
                        pos++;
                    } else {
                        pos = 0;
                    }
                    offset++;
                }
            }
            for (int ox = 0; ox < width; ox++) {
                int r = 0;
                int g = 0;
                int b = 0;
                int pos = 0;
                int offset = ox;
                int val = pixels[offset];
                int valRight = pixels[(height - 1) * width + offset];
                for (int k = 0; k < blurSize; k++) {
                    history[k] = val;
                }
                r += blurSize * ((val >> 16) & 0xff);
                g += blurSize * ((val >> 8) & 0xff);
                b += blurSize * (val & 0xff);
                for (int oy = 0; oy < height; oy++, offset += width) {
                    val = history[pos];
                    r -= (val >> 16) & 0xff;
                    g -= (val >> 8) & 0xff;
                    b -= val & 0xff;
                    if (oy >= height - sizeShift) {
                        val = valRight;
                    } else {
                        val = pixels[offset + sizeShiftMultWidth];
                    }
                    history[pos] = val;
                    r += (val >> 16) & 0xff;
                    g += (val >> 8) & 0xff;
                    b += val & 0xff;
                    pixels[offset] =
                            (0xff << 24)
                            | ((r * m >> 16) << 16)
                            | ((g * m >> 16) << 8)
                            | (b * m >> 16);
                    if (pos < sizeMinus1) {
                        pos++;
                    } else {
                        pos = 0;
                    }
                }
            }
        }
    }

    /**
     * Causes an image to blur by averaging RGB values in squares.
     * This is an approximation of a Gaussian blur.
     * The alpha values will remain untouched.
     *
     * @param image image to be blurred.
     * @param blurSize the size of the blur square
     * @param iterations the number iterations (will scale linearly with the speed of the blur)
     */
    public static void boxBlurRgb(Bitmap image, int blurSize, int iterations) {
        boxBlurRgb(image, blurSize, iterations, null, 0, 0);
    }

    /**
     * Causes an image to blur by averaging RGB values in squares.
     * This is an approximation of a Gaussian blur.
     * The alpha values will remain untouched.
     * Works for all formats for Bitmap (but is faster when config is ARGB_8888).
     * Note that the alpha channel will remain untouched.
     *
     * @param image image to be blurred.
     * @param blurSize the size of the blur square
     * @param iterations the number iterations (will scale linearly with the speed of the blur)
     * @param optionalPixelBufferArray an optional int[] buffer used for internal processing.
     * If this buffer is provided it need to not be smaller than the image width*height
     * @param optionalPixelBufferArrayWidth this parameter is required if
     * optionalPixelBufferArray is set and this will imply the width of the image to be blurred
     * @param optionalPixelBufferArrayHeight this parameter is required if
     * optionalPixelBufferArray is set and this will imply the height of the image to be blurred
     * This optionalPixelBufferArrayHeight is not required to also fill the complete array.
     */
    public static void boxBlurRgb(Bitmap image, int blurSize, int iterations,
            int[] optionalPixelBufferArray, int optionalPixelBufferArrayWidth,
            int optionalPixelBufferArrayHeight) {
        // Checked before the native path, so the native code never gets a non-positive size
        // either.
        if (blurSize <= 0) {
            throw new IllegalArgumentException("blurSize must be > 0");
        }
        // When the native library is loaded it does all the work, and the optional buffer and its
        // dimensions are not used.
        if (ensureNativeLibraryLoaded()) {
            nativeBoxBlurRgb(image, blurSize, iterations);
            return;
        }
        // Without a caller buffer the dimensions come from the bitmap, and they must be set before
        // the array is allocated below. A caller buffer is used with the caller's dimensions
        // exactly as given.
        if (optionalPixelBufferArray == null) {
            optionalPixelBufferArrayWidth = image.getWidth();
        }
        if (optionalPixelBufferArray == null) {
            optionalPixelBufferArrayHeight = image.getHeight();
        }
        if (optionalPixelBufferArray == null) {
            optionalPixelBufferArray = new int[optionalPixelBufferArrayWidth
                    * optionalPixelBufferArrayHeight];
        }
        if (image.getConfig() == Bitmap.Config.ARGB_8888) {
            IntBuffer buffer = IntBuffer.wrap(optionalPixelBufferArray);
            // Raw copy, so the buffer must hold the whole bitmap. It advances the buffer position,
            // which must be reset to 0 before copying back.
            image.copyPixelsToBuffer(buffer);
            boxBlurRgb(optionalPixelBufferArray, optionalPixelBufferArrayWidth,
                      optionalPixelBufferArrayHeight,
                      blurSize, iterations);
            ((Buffer) buffer).position(0);
            // copyPixelsFromBuffer reads from the current position. The cast to Buffer above binds
            // position to the Buffer method, which exists on every Java version.
            image.copyPixelsFromBuffer(buffer);
        } else {
            // getPixels returns non-premultiplied ARGB with a stride equal to the width, so the
            // rows lie packed in the array.
            image.getPixels(optionalPixelBufferArray, 0, optionalPixelBufferArrayWidth, 0, 0,
                    optionalPixelBufferArrayWidth, optionalPixelBufferArrayHeight);
            boxBlurRgb(optionalPixelBufferArray, optionalPixelBufferArrayWidth,
                    optionalPixelBufferArrayHeight, blurSize, iterations);
            image.setPixels(optionalPixelBufferArray, 0, optionalPixelBufferArrayWidth, 0, 0,
                    optionalPixelBufferArrayWidth, optionalPixelBufferArrayHeight);
        }
    }

    /**
     * Causes an image to blur by averaging ARGB values in squares.
     * This is an approximation of a Gaussian blur.
     * Works for all formats for Bitmap (but is faster when config is ARGB_8888)
     * This method is sensitive to incorrectly set non-alpha premultiplied alpha colors.
     *
     * @param image image to be blurred.
     * @param blurSize the size of the blur square
     * @param iterations the number iterations (will scale linearly with the speed of the blur)
     */
    public static void boxBlurArgb(Bitmap image, int blurSize, int iterations) {
        boxBlurArgb(image, blurSize, iterations, 1.0f);
    }

    /**
     * Causes an image to blur by averaging ARGB values in squares.
     * This is an approximation of a Gaussian blur.
     * Works for all formats for Bitmap (but is faster when config is ARGB_8888).
     * This method is sensitive to incorrectly set non-alpha premultiplied alpha colors.
     *
     * @param image image to be blurred.
     * @param blurSize the size of the blur square
     * @param iterations the number iterations (will scale linearly with the speed of the blur)
     * @param alphaStrength 0.0-1.0 where 0.0 only averages the color values, 1.0 averages alpha
     *                      making the blur fading into transparency.
     */
    public static void boxBlurArgb(Bitmap image, int blurSize, int iterations,
            float alphaStrength) {
        boxBlurArgb(image, blurSize, iterations, alphaStrength, null, 0, 0);
    }

    /**
     * Causes an image to blur by averaging ARGB values in squares.
     * This is an approximation of a Gaussian blur.
     * Works for all formats for Bitmap (but is faster when config is ARGB_8888).
     * This method is sensitive to incorrectly set non-alpha premultiplied alpha colors.
     *
     * @param image image to be blurred.
     * @param blurSize the size of the blur square
     * @param iterations the number iterations (will scale linearly with the speed of the blur)
     * @param alphaStrength 0.0-1.0 where 0.0 only averages the color values, 1.0 averages alpha
     *                      making the blur fading into transparency.
     * @param optionalPixelBufferArray an optional int[] buffer used for internal processing.
     *                                  If this buffer is provided it need to not be smaller than
     *                                  the image width*height.
     * @param optionalPixelBufferArrayWidth this parameter is required if
     *                                      optionalPixelBufferArray is set and this will imply the
     *                                      width of the image to be blurred
     * @param optionalPixelBufferArrayHeight this parameter is required if
     *                                       optionalPixelBufferArray is set and this will imply the
     *                                       height of the image to be blurred This
     *                                       optionalPixelBufferArrayHeight is not required to
     *                                       also fill the complete array.
     */
    public static void boxBlurArgb(Bitmap image, int blurSize, int iterations,
            float alphaStrength, int[] optionalPixelBufferArray, int optionalPixelBufferArrayWidth,
            int optionalPixelBufferArrayHeight) {
        if (ensureNativeLibraryLoaded()) {
            nativeBoxBlurArgb(image, blurSize, iterations, alphaStrength);
            return;
        }
        if (optionalPixelBufferArray == null) {
            optionalPixelBufferArrayWidth = image.getWidth();
        }
        if (optionalPixelBufferArray == null) {
            optionalPixelBufferArrayHeight = image.getHeight();
        }
        if (optionalPixelBufferArray == null) {
            optionalPixelBufferArray = new int[optionalPixelBufferArrayWidth
                    * optionalPixelBufferArrayHeight];
        }
        if (image.getConfig() == Bitmap.Config.ARGB_8888) {
            IntBuffer buffer = IntBuffer.wrap(optionalPixelBufferArray);
            image.copyPixelsToBuffer(buffer);
            // The raw bytes are blurred as ints. Because boxBlurArgb treats all four bytes alike,
            // the in-memory channel order does not matter here.
            boxBlurArgb(optionalPixelBufferArray, optionalPixelBufferArrayWidth,
                      optionalPixelBufferArrayHeight, blurSize, iterations, alphaStrength);
            ((Buffer) buffer).position(0);
            image.copyPixelsFromBuffer(buffer);
        } else {
            // For other formats we need to do the unpremultiply dance,
            // ARGB_8888 buffer copies hold alpha premultiplied.
            // fill array from image
            image.getPixels(optionalPixelBufferArray, 0, optionalPixelBufferArrayWidth, 0, 0,
                    optionalPixelBufferArrayWidth, optionalPixelBufferArrayHeight);
            // Blurring premultiplied values keeps the colour of transparent pixels from bleeding
            // into their neighbours.
            premultiplyAlpha(optionalPixelBufferArray);
            // process image
            boxBlurArgb(optionalPixelBufferArray, optionalPixelBufferArrayWidth,
                    optionalPixelBufferArrayHeight, blurSize, iterations, alphaStrength);
            // unpremultiply
            unpremultiplyAlpha(optionalPixelBufferArray);
            // and put back to image
            image.setPixels(optionalPixelBufferArray, 0, optionalPixelBufferArrayWidth, 0, 0,
                    optionalPixelBufferArrayWidth, optionalPixelBufferArrayHeight);
        }
    }

    /**
     * Scales colour by alpha with (c * a + 0xff) >> 8, close to c * a / 255: c 200 and a 64 give
     * 13055 >> 8 = 50. A zero alpha clears the whole pixel. The whole array is processed,
     * including any part past width*height.
     */
    private static void premultiplyAlpha(int[] pixels) {
        int length = pixels.length;
        for (int i = 0; i < length; i++) {
            int pixel = pixels[i];
            int a = pixel >>> 24;
            if (a == 255) {
                // no processing
            } else if (a == 0) {
                pixels[i] = 0;
            } else {
                int r = (((pixel >> 16) & 0xff) * a + 0xff) >> 8;
                int g = (((pixel >> 8) & 0xff) * a + 0xff) >> 8;
                int b = ((pixel & 0xff) * a + 0xff) >> 8;
                pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Inverse of premultiplyAlpha using a 16.16 reciprocal: a 64 gives ma 261120, and c 50 maps
     * back to 50 * 261120 >> 16 = 199. Zero alpha is skipped, which also avoids dividing by zero.
     */
    private static void unpremultiplyAlpha(int[] pixels) {
        int length = pixels.length;
        for (int i = 0; i < length; i++) {
            int pixel = pixels[i];
            int a = pixel >>> 24;
            if (a == 255 || a == 0) {
                continue;
            } else {
                int ma = (255 << 16) / a;
                int r = (((pixel >> 16) & 0xff) * ma) >> 16;
                int g = (((pixel >> 8) & 0xff) * ma) >> 16;
                int b = ((pixel & 0xff) * ma) >> 16;
                pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Calls System.loadLibrary at most once per process, because success and failure are both
     * cached.
     */
    public static boolean ensureNativeLibraryLoaded() {
        if (!sLibraryLoaded) {
            if (sLibraryFailed) {
                return false;
            }
            try {
                System.loadLibrary("flixnatives");
                sLibraryLoaded = true;
            } catch (Throwable e) {
                sLibraryFailed = true;
                Logx.Short.v("Flix native library not available.");
            }
        }
        return sLibraryLoaded;
    }

    public static native boolean nativeBoxBlurArgb(Bitmap bitmap, int blurSize, int iterations,
            float alphaStrength);

    public static native boolean nativeBoxBlurRgb(Bitmap bitmap, int blurSize, int iterations);

    /**
     * Support class to blur images.
     * Note: Will only work on devices with Jellybean 4.2 and onwards.
     */
    public static class RenderScriptBlur {
        /**
         * The allocations hold copies. render() refreshes mIn from mBitmap and writes the result
         * back into mBitmap.
         */
        private Bitmap mBitmap;
        private Allocation mOut;
        private ScriptIntrinsicBlur mScript;
        private Allocation mIn;

        /**
         * Creates an instance, the instance will change the input bitmap. It will update
         * this bitmap when rendering.
         * @param context The context to use for rendering
         * @param bitmap The bitmap
         * @param blurSize The blur radius for the image.
         */
        public RenderScriptBlur(Context context, Bitmap bitmap, float blurSize) {
            mBitmap = bitmap;

            // When unavailable, or when RenderScript.create returns null, only a warning is
            // issued, and the allocations and the script stay null.
            if (!isAvailable()) {
                FlixUsageWarnings.usageWarn("RenderScriptBlur cannot be used on an SDK below 17");
            } else {
                RenderScript rs = RenderScript.create(context);
                if (rs == null) {
                    FlixUsageWarnings.usageWarn("RenderScriptBlur not available");
                } else {
                    mIn = Allocation.createFromBitmap(rs, bitmap,
                                Allocation.MipmapControl.MIPMAP_NONE,
                                Allocation.USAGE_SCRIPT);
                    // The output has the same Type as the input, so forEach writes an image of the
                    // same size that copyTo can put back into the bitmap.
                    mOut = Allocation.createTyped(rs, mIn.getType());

                    mScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                    // ScriptIntrinsicBlur accepts a radius above 0 and at most 25.
                    mScript.setRadius(blurSize);
                }
            }
        }

        /**
         * Performs blur.
         * @return the blurred bitmap
         */
        public Bitmap render() {
            if (!isAvailable()) {
                FlixUsageWarnings.usageWarn("RenderScriptBlur cannot be used on an SDK below 17");
            } else {
                // Copied in on every call, so changes made to the bitmap since the last render are
                // blurred too.
                mIn.copyFrom(mBitmap);
                mScript.setInput(mIn);
                mScript.forEach(mOut);
                // The result overwrites the source bitmap, so the returned object is always the
                // constructor's bitmap.
                mOut.copyTo(mBitmap);
            }
            return mBitmap;
        }

        /**
         * @return Returns true if this API level supports required RenderScript capabilities.
         */
        public static boolean isAvailable() {
            // ScriptIntrinsicBlur exists from API level 17.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        }
    }
}
