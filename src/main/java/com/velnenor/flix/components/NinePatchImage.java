package com.velnenor.flix.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.TypedValue;

import com.velnenor.flix.util.BitmapCache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A nine patch component can be stretched so that unscaled borders can be kept while the inner part
 * is stretched.  This way you can draw things like button components with less memory then
 * drawing them in full size.
 *
 */
public class NinePatchImage extends Component implements Component.BitmapComponent {

    /**
     * NinePatch.getBitmap() exists only from API level 19, so older platforms keep their own
     * reference to the bitmap in mCompatBitmap and getNinePatchBitmap() returns that instead.
     */
    protected static final boolean COMPAT_BITMAP = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    protected NinePatch mNinePatch;
    protected Bitmap mCompatBitmap;
    protected byte[] mNinePatchChunk;
    protected Rect mNinePatchPadding;
    protected int mResId;
    protected boolean mCached;
    protected boolean mAutoSizeToBitmap;
    protected RectF mDrawingRect;

    /**
     * Creates a new nine patch image with no bitmap.
     *
     * @param scene The scene to use.
     */
    public NinePatchImage(Scene scene) {
        this(scene, 0);
    }

    /**
     * Creates a new nine patch image.
     *
     * @param scene The scene to use.
     * @param res The resource ID of the bitmap.
     */
    public NinePatchImage(Scene scene, int res) {
        super(scene);
        init();
        setBitmap(res);
    }

    /**
     * Creates a new nine patch image.
     *
     * @param scene The scene to use.
     * @param bitmap The bitmap to use.
     */
    public NinePatchImage(Scene scene, Bitmap bitmap) {
        super(scene);
        init();
        setBitmap(bitmap);
    }

    /**
     * Creates a new nine patch image.
     *
     * @param scene The scene to use.
     * @param bitmap The bitmap to use.
     * @param ninePatchChunk The content of the nine patch chunk (from a 9 patch resource or
     * {@link android.graphics.Bitmap#getNinePatchChunk()}
     */
    public NinePatchImage(Scene scene, Bitmap bitmap, byte[] ninePatchChunk) {
        super(scene);
        init();
        setBitmap(bitmap, ninePatchChunk);
    }

    /**
     * Creates a new nine patch image.
     *
     * @param scene The scene to use.
     * @param ninePatch The nine patch to use.
     * @param ninePatchPadding The nine patch padding, or {@code null} if none.
     */
    public NinePatchImage(Scene scene, NinePatch ninePatch, Rect ninePatchPadding) {
        super(scene);
        init();
        setNinePatch(ninePatch, ninePatchPadding);
    }

    /**
     * Every constructor calls this before setting any bitmap: setNewBitmap() writes the decoded
     * padding into mNinePatchPadding, and onDraw() reuses mDrawingRect. Auto-size starts enabled,
     * so the first bitmap sizes the component.
     */
    private void init() {
        prepareForDrawing();
        mAutoSizeToBitmap = true;
        mDrawingRect = new RectF();
        mNinePatchPadding = new Rect();
    }

    /**
     * Enables or disables automatically resize the component when a bitmap is set. The size will
     * then be set to the bitmap size.
     *
     * @param autoSize {@code true} to enable auto sizing, {@code false} if the size should be
     * unaffected.
     */
    public void setAutoSizeToBitmap(boolean autoSize) {
        mAutoSizeToBitmap = autoSize;
    }

    /**
     * Sets the bitmap for this nine patch image. The bitmap must contain a nine patch chunk.
     *
     * @param image The bitmap to use, or {@code null} to clear the current image.
     */
    public void setBitmap(Bitmap image) {
        setBitmap(image, null);
    }

    /**
     * Sets the bitmap for this nine patch image.
     *
     * @param image The bitmap to use, or {@code null} to clear the current image.
     * @param ninePatchChunk The nine patch chunk, or {@code null} to look up the nine patch chunk
     * from the bitmap.
     */
    public void setBitmap(Bitmap image, byte[] ninePatchChunk) {
        // Resetting the resource id means later cache calls do nothing for a bitmap that did not
        // come from a resource.
        mResId = 0;
        mCached = false;
        setNewBitmap(image, ninePatchChunk);
    }

    /**
     * Sets the bitmap resource for this nine patch image. The resource must be a nine-patch
     * bitmap. A cached version is used if available, and small enough bitmaps are cached
     * automatically.
     *
     * @param res The resource to use, or {@code 0} to clear the current image.
     */
    public void setBitmap(int res) {
        if (res == 0) {
            mResId = 0;
            mCached = false;
            setNewBitmap(null, null);
        } else {
            assertContext();
            mResId = res;
            Bitmap bitmap;
            // Only a nine-patch cache entry is reused. Any other entry under the same id causes a
            // fresh decode. The cached padding is not read here; setNewBitmap() decodes it again
            // from the bitmap's chunk.
            BitmapCache.BitmapData bitmapData = getResourceFromCache(getScene());
            if (bitmapData instanceof NinePatchBitmapData) {
                bitmap = bitmapData.getBitmap();
                mCached = true;
            } else {
                Context context = getScene().getContext();
                Resources resources = context.getResources();
                // decodeNinePatch() throws instead of returning null, so the null check below only
                // matters for a cache hit.
                bitmap = decodeNinePatch(resources, res, null);
                mCached = false;
            }
            if (bitmap != null) {
                setNewBitmap(bitmap, null);
                // This is the pixel buffer size in bytes, used to decide on auto-caching. For
                // example, a 100x50 ARGB_8888 bitmap has 400 row bytes, which gives 400 * 50 =
                // 20000. The long cast keeps rowBytes * height from overflowing int.
                long bufferSize;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    bufferSize = bitmap.getByteCount();
                } else {
                    bufferSize = ((long)bitmap.getRowBytes()) * bitmap.getHeight();
                }
                // A bitmap no larger than the scene's auto-cache limit is cached, but only if this
                // component has not cached it already.
                if (bufferSize <= mScene.getBitmapAutoCacheSize()) {
                    cacheBitmapIfAbsent();
                }
            }
        }
    }

    /**
     * Sets a bitmap with fixed borders; the area between the borders is stretched.
     *
     * @param bitmap The bitmap to set.
     * @param left The width of the fixed left border.
     * @param top The height of the fixed top border.
     * @param right The width of the fixed right border.
     * @param bottom The height of the fixed bottom border.
     *
     * @see #setBitmapToNinePatch(Bitmap, int, int, int, int, boolean, boolean, Rect)
     */
    public void setBitmapToNinePatch(Bitmap bitmap, int left, int top, int right, int bottom) {
        setBitmapToNinePatch(bitmap, left, top, right, bottom, false, false, null);
    }

    /**
     * Sets a bitmap with fixed borders and a given inner padding.
     *
     * @param bitmap The bitmap to set.
     * @param left The width of the fixed left border.
     * @param top The height of the fixed top border.
     * @param right The width of the fixed right border.
     * @param bottom The height of the fixed bottom border.
     * @param padding The Rect to add as padding, or {@code null} to add none.
     *
     * @see #setBitmapToNinePatch(Bitmap, int, int, int, int, boolean, boolean, Rect)
     */
    public void setBitmapToNinePatch(Bitmap bitmap, int left, int top, int right, int bottom,
            Rect padding) {
        setBitmapToNinePatch(bitmap, left, top, right, bottom, false, false, padding);
    }

    /**
     * Sets a bitmap with fixed borders and, optionally, transparent edge and center areas.
     *
     * @param bitmap The bitmap to set.
     * @param left The width of the fixed left border.
     * @param top The height of the fixed top border.
     * @param right The width of the fixed right border.
     * @param bottom The height of the fixed bottom border.
     * @param transparentEdges {@code true} to mark the eight areas around the center as
     * transparent.
     * @param transparentCenter {@code true} to mark the center area as transparent.
     *
     * @see #setBitmapToNinePatch(Bitmap, int, int, int, int, boolean, boolean, Rect)
     */
    public void setBitmapToNinePatch(Bitmap bitmap, int left, int top, int right, int bottom,
            boolean transparentEdges, boolean transparentCenter) {
        setBitmapToNinePatch(bitmap, left, top, right, bottom,
                transparentEdges, transparentCenter, null);
    }

    /**
     * Sets a bitmap with fixed borders, a given inner padding and, optionally, transparent edge
     * and center areas.
     *
     * @param bitmap The bitmap to set.
     * @param left The width of the fixed left border.
     * @param top The height of the fixed top border.
     * @param right The width of the fixed right border.
     * @param bottom The height of the fixed bottom border.
     * @param transparentEdges {@code true} to mark the eight areas around the center as
     * transparent.
     * @param transparentCenter {@code true} to mark the center area as transparent.
     * @param padding The Rect to add as padding, or {@code null} to add none.
     */
    public void setBitmapToNinePatch(Bitmap bitmap, int left, int top, int right, int bottom,
            boolean transparentEdges, boolean transparentCenter, Rect padding) {
        mResId = 0;
        mCached = false;
        // Border widths become stretch coordinates measured from the left and top edges. For
        // example, a 100px wide bitmap with left 10 and right 15 stretches from x=10 to x=85.
        byte[] chunk = createNinePatchChunk(left, bitmap.getWidth() - right, top,
                bitmap.getHeight() - bottom, transparentEdges, transparentCenter, padding);
        setNewBitmap(bitmap, chunk);
    }

    /**
     * On old platforms the compat reference is replaced even when the bitmap is null. A chunk
     * passed in explicitly takes precedence over the bitmap's own chunk. A bitmap without a valid
     * chunk throws.
     */
    private void setNewBitmap(Bitmap bitmap, byte[] chunk) {
        if (COMPAT_BITMAP) {
            mCompatBitmap = bitmap;
        }
        if (bitmap != null) {
            mNinePatchChunk = chunk != null ? chunk : bitmap.getNinePatchChunk();
            if (NinePatch.isNinePatchChunk(mNinePatchChunk)) {
                // The padding is decoded into the existing mNinePatchPadding instance, and
                // setNinePatchPadding() then stores that same instance.
                setNinePatch(new NinePatch(bitmap, mNinePatchChunk, null),
                        decodeNinePatchPadding(mNinePatchChunk, mNinePatchPadding));
            } else {
                throw new IllegalArgumentException("Bitmap is not a nine-patch");
            }
        } else {
            // Clearing leaves an empty padding and, with auto-size on, a 0x0 component.
            mNinePatchChunk = null;
            mNinePatch = null;
            mNinePatchPadding.setEmpty();
            if (mAutoSizeToBitmap) {
                setSize(0, 0);
            }
        }
    }

    /**
     * Sets the nine patch image.
     *
     * @param ninePatch The nine patch to set.
     * @param padding The padding of the nine patch, or {@code null} for no padding.
     */
    public void setNinePatch(NinePatch ninePatch, Rect padding) {
        // ninePatch must not be null; it is dereferenced here. The component's paint is shared so
        // its settings apply when the nine patch is drawn. setPaint() keeps the two in sync later.
        mNinePatch = ninePatch;
        mNinePatch.setPaint(mPaint);
        setNinePatchPadding(padding);
        if (mAutoSizeToBitmap) {
            // The component takes the unstretched size of the nine patch.
            setSize(ninePatch.getWidth(), ninePatch.getHeight());
        }
    }

    /**
     * Gets the nine patch bitmap set to this nine patch image.
     *
     * @return The bitmap for the nine patch image.
     */
    public Bitmap getNinePatchBitmap() {
        if (COMPAT_BITMAP) {
            return mCompatBitmap;
        } else {
            return mNinePatch != null ? mNinePatch.getBitmap() : null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Bitmap getBitmap() {
        return getNinePatchBitmap();
    }

    /**
     * @return A new Rect with the padding.
     *
     * @see #getNinePatchPadding(Rect)
     */
    public Rect getNinePatchPadding() {
        return getNinePatchPadding(null);
    }

    /**
     * Gets the padding rectangle for this nine patch image. If {@code outPadding} is set, the
     * padding rectangle will fill the first Rect argument. If this Rect argument is {@code null}
     * a new Rect will be created and returned.
     *
     * @param outPadding The rectangle into which the padding should be loaded.
     * @return The Rect with the padding.
     *
     * @see #getNinePatchPadding()
     * @see android.graphics.Bitmap#getNinePatchChunk()
     */
    public Rect getNinePatchPadding(Rect outPadding) {
        if (outPadding != null) {
            // The internal padding is copied out, so callers cannot change it through the returned
            // Rect.
            outPadding.set(mNinePatchPadding);
        } else {
            outPadding = new Rect(mNinePatchPadding);
        }
        return outPadding;
    }

    /**
     * Gets the nine patch chunk set to this nine patch image. See
     * {@link android.graphics.Bitmap#getNinePatchChunk()} for more info.
     *
     * @return Copy of the nine patch chunk, {@code null} if no nine patch chunk exists.
     * @see #getNinePatchPadding()
     */
    public byte[] getNinePatchChunk() {
        byte[] copy = null;
        if (mNinePatchChunk != null) {
            // A copy is returned because the stored chunk is the one the NinePatch was built from.
            copy = new byte[mNinePatchChunk.length];
            System.arraycopy(mNinePatchChunk, 0, copy, 0, copy.length);
        }
        return copy;
    }

    /**
     * Sets the size of the content (ignoring the padding).
     *
     * @param width The width of the nine patch image content, excluding padding.
     * @param height The height of the nine patch image content, excluding padding.
     */
    public void setContentSize(float width, float height) {
        // Padding is added around the content. For example, padding left 4 and right 6 with a
        // content width of 100 gives a component width of 110.
        setSize(mNinePatchPadding.left + width + mNinePatchPadding.right,
                mNinePatchPadding.top + height + mNinePatchPadding.bottom);
    }

    /**
     * @return The width of the nine patch image content, disregarding the padding.
     */
    public float getContentWidth() {
        return mWidth - (mNinePatchPadding.left + mNinePatchPadding.right);
    }

    /**
     * @return The height of the nine patch image content, disregarding the padding.
     */
    public float getContentHeight() {
        return mHeight - (mNinePatchPadding.top + mNinePatchPadding.bottom);
    }

    /**
     * Gets the width of the currently set bitmap.
     *
     * @return The width, or {@code 0} if no bitmap is set.
     */
    public int getBitmapWidth() {
        Bitmap bitmap = getBitmap();
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    /**
     * Gets the height of the currently set bitmap.
     *
     * @return The height, or {@code 0} if no bitmap is set.
     */
    public int getBitmapHeight() {
        Bitmap bitmap = getBitmap();
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    /** {@inheritDoc} */
    @Override
    public void setPaint(Paint paint) {
        super.setPaint(paint);
        if (mNinePatch != null) {
            mNinePatch.setPaint(mPaint);
        }
    }

    /**
     * The Rect is stored by reference, not copied. The inner margin is kept equal to the padding.
     * A null argument becomes a new empty Rect, so mNinePatchPadding is never null.
     */
    protected void setNinePatchPadding(Rect padding) {
        if (padding != null) {
            setInnerMargin(padding.left, padding.top, padding.right, padding.bottom);
        } else {
            setInnerMargin(0, 0, 0, 0);
        }
        mNinePatchPadding = padding != null ? padding : new Rect();
    }

    /** {@inheritDoc} */
    @Override
    public void onDraw(Canvas canvas) {
        if (mNinePatch != null) {
            // The nine patch is stretched over the whole component bounds, not over the content
            // area.
            mDrawingRect.set(0, 0, mWidth, mHeight);
            mNinePatch.draw(canvas, mDrawingRect);
        }
    }

    /**
     * Caches the current bitmap resource in the scene's bitmap cache, replacing any previously
     * cached data for the same resource.
     */
    public void cacheBitmap() {
        // This overwrites any existing entry. It returns false, and leaves mCached unchanged, when
        // the scene has no bitmap cache.
        if (cacheResource(false) && cacheResource(true)) {
            mCached = true;
        }
    }

    /**
     * Caches the current bitmap resource if it has not been cached by this component before.<br>
     * See {@link com.velnenor.flix.components.NinePatchImage#cacheBitmap() cacheBitmap()}.
     */
    public void cacheBitmapIfAbsent() {
        // After a successful cache, repeated calls do nothing until uncacheBitmap() or a new
        // bitmap resets mCached.
        if (!mCached && cacheResource(true)) {
            mCached = true;
        }
    }

    /**
     * The entry for the resource id is removed even if another component put it there.
     */
    public void uncacheBitmap() {
        if (mResId != 0) {
            BitmapCache bitmapCache = getScene().getBitmapCache();
            if (bitmapCache != null) {
                bitmapCache.remove(mResId);
            }
            mCached = false;
        }
    }

    /**
     * Checks if this component's image has been stored in the cache. Note that no check is done
     * if the bitmap has since been removed from the cache.
     *
     * @return {@code true} if the bitmap is cached, {@code false} otherwise.
     */
    public boolean isCached() {
        return mCached;
    }

    /**
     * Caches this component's resource. If there is no resource then this function will do
     * nothing and return true; if there is no bitmap cache then this method will return false.
     *
     * @param ifAbsent {@code false} to cache the resource by overwriting any previous resources,
     * {@code true} to cache only if there is no previous resource.
     * @return {@code true} if the resource could be cached, {@code false} otherwise.
     *
     * @see #cacheBitmap()
     */
    protected boolean cacheResource(boolean ifAbsent) {
        // The cache entry holds this component's padding Rect by reference.
        if (mResId != 0) {
            BitmapCache bitmapCache = getScene().getBitmapCache();
            if (bitmapCache == null) {
                return false;
            }

            if (ifAbsent) {
                bitmapCache.putDataIfAbsent(mResId,
                        new NinePatchBitmapData(getBitmap(), mNinePatchPadding));
            } else {
                bitmapCache.putData(mResId,
                        new NinePatchBitmapData(getBitmap(), mNinePatchPadding));
            }
        }
        return true;
    }

    /**
     * Returns null when the scene has no bitmap cache or no entry exists for mResId.
     */
    protected BitmapCache.BitmapData getResourceFromCache(Scene scene) {
        BitmapCache bitmapCache = scene.getBitmapCache();
        return bitmapCache != null ? bitmapCache.getData(mResId) : null;
    }

    public static Bitmap decodeNinePatch(Resources res, int resId, Rect outPadding) {
        return decodeNinePatch(res, resId, outPadding, null);
    }

    public static Bitmap decodeNinePatch(Resources res, int resId, Rect outPadding,
            BitmapFactory.Options options) {
        Bitmap bitmap = null;
        TypedValue value = new TypedValue();
        // The TypedValue receives the resource density, which decodeResourceStream() uses to scale
        // the bitmap.
        InputStream inputStream = res.openRawResource(resId, value);
        // A Rect is always passed so the decoder has somewhere to write the padding. The default
        // one is thrown away.
        if (outPadding == null) {
            outPadding = new Rect();
        }
        BitmapFactory.Options decodeOptions = options != null ? options
                : new BitmapFactory.Options();
        try {
            bitmap = BitmapFactory.decodeResourceStream(res, value, inputStream, outPadding,
                    decodeOptions);
            // An IOException is ignored. A bitmap decoded before the failure is still returned,
            // and a null bitmap throws below.
            inputStream.close();
        } catch (IOException ignore) {
            // Skip
        }
        if (bitmap == null) {
            throw new IllegalArgumentException(
                    "Invalid bitmap resource: 0x" + Integer.toHexString(resId));
        }
        return bitmap;
    }

    public static byte[] createNinePatchChunk(int left, int right, int top, int bottom) {
        return createNinePatchChunk(left, right, top, bottom, false, false, null);
    }

    public static byte[] createNinePatchChunk(int left, int right, int top, int bottom,
            boolean transparentEdges, boolean transparentCenter) {
        return createNinePatchChunk(left, right, top, bottom, transparentEdges, transparentCenter,
                null);
    }

    public static byte[] createNinePatchChunk(int left, int right, int top, int bottom,
            Rect padding) {
        return createNinePatchChunk(left, right, top, bottom, false, false, padding);
    }

    public static byte[] createNinePatchChunk(int left, int right, int top, int bottom,
            boolean transparentEdges, boolean transparentCenter, Rect padding) {
        // The layout is 84 bytes in native byte order: a 4-byte header, two ints, four padding
        // ints at offsets 12 to 24, one int, four stretch ints, then nine color ints (4 + 8 + 16 +
        // 4 + 16 + 36 = 84). decodeNinePatchPadding() depends on these offsets.
        ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
        boolean wasSerialized = true;

        byte divisionLengthsX = 2; // start and end of the horizontal stretch region
        byte divisionLengthsY = 2; // start and end of the vertical stretch region
        byte colorRectCount = 9; // -> 3 * 3 fields.

        buffer.put((byte) (wasSerialized ? 1 : 0));
        buffer.put(divisionLengthsX);
        buffer.put(divisionLengthsY);
        buffer.put(colorRectCount);
        buffer.putInt(0); // skipped
        buffer.putInt(0); // skipped

        if (padding != null) {
            buffer.putInt(padding.left); // paddingLeft
            buffer.putInt(padding.right); // paddingRight
            buffer.putInt(padding.top); // paddingTop
            buffer.putInt(padding.bottom); // paddingBottom
        } else {
            buffer.putInt(0); // paddingLeft
            buffer.putInt(0); // paddingRight
            buffer.putInt(0); // paddingTop
            buffer.putInt(0); // paddingBottom
        }
        buffer.putInt(0); // skipped

        // Each of the nine areas gets one value: 0 marks the area as transparent, 1 leaves it to
        // be drawn from the bitmap.
        int transparent = 0;
        int fixed = 1;

        // These are pixel positions, not border widths. right and bottom are the ends of the
        // stretch region measured from the left and top edges.
        buffer.putInt(left); // stretchX1
        buffer.putInt(right); // stretchX2
        buffer.putInt(top); // stretchY1
        buffer.putInt(bottom); // stretchY2

        int edges = transparentEdges ? transparent : fixed;

        // The areas are written row by row, top row first and left to right.
        buffer.putInt(edges); // left top
        buffer.putInt(edges); // middle top
        buffer.putInt(edges); // right top
        buffer.putInt(edges); // left middle
        buffer.putInt(transparentCenter ? transparent : fixed); // middle center
        buffer.putInt(edges); // right middle
        buffer.putInt(edges); // left bottom
        buffer.putInt(edges); // middle bottom
        buffer.putInt(edges); // right bottom

        return buffer.array();
    }

    /**
     * Reads left, right, top and bottom from offsets 12, 16, 20 and 24, which is the layout
     * written by createNinePatchChunk(). The chunk must be at least 28 bytes long.
     */
    public static Rect decodeNinePatchPadding(byte[] chunk, Rect outPadding) {
        if (outPadding == null) {
            outPadding = new Rect();
        }
        outPadding.left = bytesToInt(chunk, 12, ByteOrder.nativeOrder());
        outPadding.right = bytesToInt(chunk, 16, ByteOrder.nativeOrder());
        outPadding.top = bytesToInt(chunk, 20, ByteOrder.nativeOrder());
        outPadding.bottom = bytesToInt(chunk, 24, ByteOrder.nativeOrder());
        return outPadding;
    }

    /**
     * For example, the bytes 0x10 0x00 0x00 0x00 read as 16 in little endian order and as
     * 0x10000000 in big endian order.
     */
    private static int bytesToInt(byte[] b, int off, ByteOrder ord) {
        if (ord == ByteOrder.LITTLE_ENDIAN) {
            return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16)
                    | ((b[off + 3] & 0xFF) << 24);
        } else {
            return (b[off + 3] & 0xFF) | ((b[off + 2] & 0xFF) << 8) | ((b[off + 1] & 0xFF) << 16)
                    | ((b[off] & 0xFF) << 24);
        }
    }

    /**
     * Cache entry that also carries the padding. setBitmap(int) uses an instanceof check on this
     * class to tell nine-patch entries from plain bitmap entries.
     */
    protected static class NinePatchBitmapData extends BitmapCache.DefaultBitmapData {

        private final Rect mNinePatchPadding;

        public NinePatchBitmapData(Bitmap bitmap, Rect ninePatchPadding) {
            super(bitmap);
            mNinePatchPadding = ninePatchPadding;
        }

        public Rect getNinePatchPadding() {
            return mNinePatchPadding;
        }
    }
}
