package com.velnenor.flix.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.velnenor.flix.util.BitmapCache;

/**
 * An Image component is a drawable component that is defined by a bitmap. This
 * is the most fundamental component for drawing static graphics.
 * <p>
 * If the size of the component differs from the size of the bitmap, the bitmap
 * is scaled to the bounds of the component when drawn.
 * <p>
 * This class provides the {@link #setBitmapSourceBounds(int, int, int, int)}
 * method. It may be used to use only a portion of the associated bitmap with
 * the image component, effectively 'clipping' the bitmap, by supplying a
 * smaller source bounds rectangle than the width and height of the associated
 * bitmap.
 * <p>
 * Bitmaps loaded from resources are automatically cached in the scene's
 * {@link BitmapCache} if their size does not exceed the scene's bitmap auto
 * cache size.
 */
public class Image extends Component implements Component.BitmapComponent {

    /**
     * The bitmap specified for this component.
     *
     * @see #setBitmap(Bitmap)
     * @see #setBitmap(int)
     * @see #setBitmap(int, BitmapFactory.Options)
     * @see #getBitmap()
     */
    protected Bitmap mBitmap;

    /**
     * The bounds to draw the image into. This is {@code null} when the bitmap
     * is drawn unscaled at its own size and no bitmap source bounds are set.
     *
     * @see #setSize(float, float)
     * @see #setSizeToBitmap()
     * @see #setAutoSizeToBitmap(boolean)
     * @see #setBitmapSourceBounds(int, int, int, int)
     * @see #setBitmapSourceBounds(Rect)
     */
    protected RectF mImageBounds;

    /**
     * The source bounds to use from the source bitmap. If not set, the full
     * bitmap is drawn.
     * <p>
     * This is {@code null} by default, but can be set explicitly by calling
     * the {@link #setBitmapSourceBounds(int, int, int, int)} method or
     * {@link #setBitmapSourceBounds(Rect)} with the desired rectangle.
     */
    protected Rect mBitmapSourceBounds;

    /**
     * Whether or not to auto-size the image to the size of the set bitmap
     * whenever the bitmap is set.
     */
    protected boolean mAutoSizeToBitmap;

    /**
     * The resource id for this bitmap if it was set with
     * {@link #setBitmap(int)}, or {@link #setBitmap(int, BitmapFactory.Options)}.
     *
     * @see #getResourceId()
     */
    protected int mResId;

    /**
     * If the bitmap is considered cached, this is {@code true}.
     *
     * @see #isCached()
     */
    protected boolean mCached;

    /**
     * Creates a new Image component without an initial bitmap.
     *
     * @param scene the scene that this component will be added to.
     */
    public Image(Scene scene) {
        // Passing null runs the full constructor, so an image with no bitmap still gets auto-size
        // turned on, and its image bounds are left null.
        this(scene, null);
    }

    /**
     * Creates a new Image component with the specified bitmap associated with
     * it. If the bitmap is {@code null}, this constructor behaves like {@link
     * #Image(Scene)}.
     * <p>
     * By default, {@link #setAutoSizeToBitmap(boolean)} is called with a value
     * of {@code true} in this constructor.
     *
     * @param scene the scene that this component will be added to.
     * @param bitmap the bitmap to use for this image, or {@code null}.
     */
    public Image(Scene scene, Bitmap bitmap) {
        super(scene);
        prepareForDrawing();
        // Auto-size is enabled before the bitmap is set so the first bitmap also sets the
        // component size. In the other order, the size would stay at what the superclass set.
        setAutoSizeToBitmap(true);
        setBitmap(bitmap);
    }

    /**
     * Creates a new Image component with a specified bitmap resource id. See
     * {@link #setBitmap(int)} for details on using this constructor.
     * <p>
     * By default, {@link #setAutoSizeToBitmap(boolean)} is called with a value
     * of {@code true} in this constructor.
     *
     * @param scene the scene that this component will be added to.
     * @param resId the resource identifier.
     *
     * @see #setBitmap(int)
     */
    public Image(Scene scene, int resId) {
        super(scene);
        prepareForDrawing();
        setAutoSizeToBitmap(true);
        // An IllegalArgumentException from an undecodable resource id is thrown out of this
        // constructor.
        setBitmap(resId);
    }

    /**
     * Creates a new Image component with a specified bitmap resource id and an
     * Options object. See {@link #setBitmap(int,
     * android.graphics.BitmapFactory.Options)} for details on using this
     * constructor. If {@code opts} is {@code null}, this constructor behaves
     * exactly like {@link #Image(Scene, int)}.
     * <p>
     * By default, {@link #setAutoSizeToBitmap(boolean)} is called with a value
     * of {@code true} in this constructor.
     *
     * @param scene the scene that this component will be added to.
     * @param resId the resource identifier.
     * @param opts the options used to decode the image, passed on to
     *            {@link BitmapFactory#decodeResource}.
     *
     * @see #setBitmap(int, BitmapFactory.Options)
     */
    public Image(Scene scene, int resId, BitmapFactory.Options opts) {
        super(scene);
        prepareForDrawing();
        setAutoSizeToBitmap(true);
        setBitmap(resId, opts);
    }

    /**
     * Sets the bitmap for this component. This does not remove the original
     * bitmap (if any) from cache, and it does not add the new bitmap to cache.
     * The resource id is reset to 0.
     *
     * @param bitmap the bitmap to use.
     *
     * @see #setBitmap(int)
     * @see #setBitmap(int, BitmapFactory.Options)
     * @see #getBitmap()
     */
    public void setBitmap(Bitmap bitmap) {
        // Clearing the id removes the cache key. cacheBitmap, cacheBitmapIfAbsent and
        // uncacheBitmap then leave the scene cache alone for a bitmap given directly.
        mResId = 0;
        // Marking it cached keeps cacheBitmapIfAbsent from storing it. isCached therefore returns
        // true here even though nothing was put in the cache.
        mCached = true;
        setNewBitmap(bitmap);
    }

    /**
     * Sets the bitmap resource for this component to the specified id. If the
     * resource is already in the scene's bitmap cache, the cached bitmap is
     * reused. Specifying a value of zero here is the same as supplying
     * {@code null} with {@link #setBitmap(Bitmap)}.
     * <p>
     * A decoded bitmap is automatically cached if its size does not exceed the
     * scene's bitmap auto cache size.
     *
     * @param resId the new bitmap resource id for this component.
     *
     * @see #Image(Scene, Bitmap)
     * @see #Image(Scene, int)
     * @see #getBitmap()
     */
    public void setBitmap(int resId) {
        setBitmap(resId, null);
    }

    /**
     * Sets the bitmap resource for this component to the specified id. If the
     * resource is already in the scene's bitmap cache, the cached bitmap is
     * reused. Specifying a value of zero here is the same as supplying
     * {@code null} with {@link #setBitmap(Bitmap)}.
     * <p>
     * The Options object will be passed as options to {@link
     * BitmapFactory#decodeResource}. If Options is {@code null}, this method
     * behaves exactly like {@link #setBitmap(int)}.
     * <p>
     * See {@link #setBitmap(int)} for more information about the loading of
     * bitmap resources.
     *
     * @param resId the new bitmap resource id for this component.
     * @param opts the options passed as the last argument in the {@code
     *            BitmapFactory.decodeResource} call.
     *
     * @throws IllegalArgumentException if the resource could not be decoded
     *             into a bitmap.
     *
     * @see #Image(Scene, int, BitmapFactory.Options)
     * @see #getBitmap()
     */
    public void setBitmap(int resId, BitmapFactory.Options opts) {
        Bitmap bitmap;
        // Zero means no resource. Delegating resets mResId to 0 and clears the bitmap, so nothing
        // is drawn.
        if (resId == 0) {
            setBitmap(null);
        } else {
            // Called before mScene.getContext() is used below.
            assertContext();
            // The id must be stored before the cache lookup, because getCacheKey builds the key
            // from mResId.
            mResId = resId;

            // Check to see if we have an identical resource in the cache
            bitmap = getResourceFromCache(mScene);

            // A cache hit skips decoding, so opts has no effect on a reused bitmap, even if it
            // would have decoded differently.
            if (bitmap != null) {
                // The resource is cached
                mCached = true;
            } else {
                // Set the bitmap according to the specified resource id
                Resources res = mScene.getContext().getResources();
                // Throws IllegalArgumentException for an undecodable resource, so mBitmap below is
                // never null on this path.
                bitmap = decodeResource(res, resId, opts);
                mCached = false;
            }

            // setNewBitmap runs before the size check so that mBitmap below is the new bitmap.
            setNewBitmap(bitmap);

            // Automatically cache the bitmap if it is small enough and has not
            // already been cached.
            long bitmapMemSize = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ?
                   mBitmap.getByteCount() : ((long) mBitmap.getRowBytes() * mBitmap.getHeight());
            // Size in bytes. getByteCount exists only from HONEYCOMB_MR1, and the long cast keeps
            // rowBytes * height from overflowing int on older platforms. For example, a 100x50
            // ARGB_8888 bitmap has 400 row bytes, giving 20000 bytes; it is cached only if the
            // auto cache size is at least 20000. A bitmap taken from the cache already has mCached
            // set, so cacheBitmapIfAbsent does nothing for it.
            if (bitmapMemSize <= mScene.getBitmapAutoCacheSize()) {
                cacheBitmapIfAbsent();
            }
        }
    }

    /**
     * A helper method which sets a new bitmap, and updates size and the image
     * bounds accordingly.
     *
     * @param bitmap the new bitmap to use.
     */
    private void setNewBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        // With auto-size on, setSizeToBitmap goes through setSize, which already updates the image
        // bounds.
        if (mAutoSizeToBitmap && mBitmap != null) {
            setSizeToBitmap();
        }
        // Still needed when auto-size is off or the bitmap is null, since the old bounds may not
        // match the new bitmap's size.
        updateImageBounds();
    }

    /**
     * Returns the bitmap associated with this image component.
     *
     * @return the bitmap, or {@code null} if no bitmap is associated with this
     *         image component.
     *
     * @see #setBitmap(Bitmap)
     * @see #setBitmap(int)
     */
    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Returns the resource id of the bitmap, or 0 if the bitmap was not set
     * using {@link #setBitmap(int)} or {@link #setBitmap(int,
     * BitmapFactory.Options)}.
     *
     * @return the resource id, or 0 if the bitmap was not set with the
     *         resource id.
     */
    public int getResourceId() {
        return mResId;
    }

    /**
     * Sets the width and height of this image to the size of the bitmap. If the
     * bitmap is {@code null}, this call has no effect.
     *
     * @see #setAutoSizeToBitmap(boolean)
     */
    public void setSizeToBitmap() {
        if (mBitmap != null) {
            // The int bitmap size is passed as floats, and the overridden setSize recomputes the
            // image bounds.
            setSize(mBitmap.getWidth(), mBitmap.getHeight());
        }
    }

    /**
     * Sets the width and height of this image. If the size differs from the
     * size of the bitmap, the bitmap is scaled to the new size when drawn.
     *
     * @param width the width of the image.
     * @param height the height of the image.
     *
     * @see #setAutoSizeToBitmap(boolean)
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // Scaling depends on component size versus bitmap size, so every size change must
        // recompute the bounds. Otherwise onDraw keeps the old scale.
        updateImageBounds();
    }

    /**
     * If set to {@code true}, the size of this image will be automatically set
     * to the size of the bitmap every time the {@link #setBitmap} method is
     * called. Otherwise, when this is set to {@code false}, the size will not
     * change as the bitmap is set.
     *
     * @param autoSize {@code true} to automatically set the size of the image to
     *            the size of the bitmap, {@code false} otherwise. The
     *            constructors set this to {@code true}.
     *
     * @see #setSize(float, float)
     * @see #setSizeToBitmap()
     */
    public void setAutoSizeToBitmap(boolean autoSize) {
        mAutoSizeToBitmap = autoSize;
    }

    /**
     * When the component is drawn, draw only part of the specified bitmap.
     *
     * @param l the source left.
     * @param t the source top.
     * @param r the source right.
     * @param b the source bottom.
     *
     * @see #setBitmapSourceBounds(Rect)
     */
    public void setBitmapSourceBounds(int l, int t, int r, int b) {
        // A new Rect is built from the four values, so the caller holds no reference to it.
        setBitmapSourceBounds(new Rect(l, t, r, b));
    }

    /**
     * Sets the part of the bitmap that is drawn to the bounds of the component.
     *
     * @param bitmapBounds the rectangle of the bitmap to draw, or {@code null}
     *            to draw the whole bitmap.
     *
     * @see #setBitmapSourceBounds(int, int, int, int)
     */
    public void setBitmapSourceBounds(Rect bitmapBounds) {
        // The Rect is stored by reference, so changing it later changes what the next draw uses.
        // Passing null keeps any existing image bounds, and the whole bitmap is drawn into them
        // until updateImageBounds next runs.
        mBitmapSourceBounds = bitmapBounds;
        if (mImageBounds == null) {
            // onDraw uses source bounds only when mImageBounds is non-null, so bounds of the
            // current size are created here. For example, with a 200x100 bitmap, a 200x100
            // component and source (0, 0, 100, 100), that square is stretched to 200x100.
            mImageBounds = new RectF(0, 0, mWidth, mHeight);
        }
    }

    /**
     * Updates the {@link #mImageBounds} rectangle according to the bounds of
     * the component.
     */
    protected void updateImageBounds() {

        /*
         * The image bounds become null if the component size is the same as
         * the bitmap size (or there is no bitmap) and no bitmap source bounds
         * are set, otherwise they are set to the size of the component. If the
         * sizes match and bitmap source bounds are set, existing image bounds
         * are also set to the size of the component.
         */
        if (mBitmap == null || (mWidth == mBitmap.getWidth()
                && mHeight == mBitmap.getHeight())) {
            // The float size is compared exactly with the int bitmap size, so a fractional size
            // such as 64.5 counts as different and the bitmap is drawn scaled.
            if (mBitmapSourceBounds == null) {
                mImageBounds = null;
            } else if (mImageBounds != null) {
                mImageBounds.set(0, 0, mWidth, mHeight);
            }
        } else if (mImageBounds == null) {
            // For example, a 64x64 bitmap on a 128x64 component gets bounds (0, 0, 128, 64) and is
            // drawn twice as wide.
            mImageBounds = new RectF(0, 0, mWidth, mHeight);
        } else {
            // The existing RectF is updated in place, so a size change does not allocate a new
            // one.
            mImageBounds.set(0, 0, mWidth, mHeight);
        }

    }

    /**
     * Returns the width of the bitmap associated with this component. If no
     * bitmap have been set, this returns 0.
     *
     * @return the width of the bitmap, or 0 if no bitmap is associated with the
     *         component.
     */
    public int getBitmapWidth() {
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    /**
     * Returns the height of the bitmap associated with this component. If no
     * bitmap have been set, this returns 0.
     *
     * @return the height of the bitmap, or 0 if no bitmap is associated with
     *         the component.
     */
    public int getBitmapHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        /*
         * Without image bounds the bitmap is drawn unscaled at the origin,
         * otherwise the source bounds (or the whole bitmap) are drawn into the
         * image bounds.
         */
        if (mBitmap != null) {
            if (mImageBounds != null) {
                // A null mBitmapSourceBounds makes Canvas draw the whole bitmap into mImageBounds.
                canvas.drawBitmap(mBitmap, mBitmapSourceBounds,
                        mImageBounds, mPaint);
            } else {
                // updateImageBounds leaves the bounds null when the component size equals the
                // bitmap size, so drawing at 0, 0 needs no scaling.
                canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            }
        }
    }

    /**
     * Caches the bitmap in the bitmap cache of the Scene associated with this
     * Image, replacing any existing entry for the same cache key. Nothing is
     * added to the cache if the image has no cache key.
     *
     * @see #uncacheBitmap()
     * @see #isCached()
     * @see #cacheBitmapIfAbsent()
     */
    public void cacheBitmap() {
        // cacheResource also returns true when there is no cache key. An image with a directly set
        // bitmap is therefore marked cached without anything being stored.
        if (cacheResource(false)) {
            mCached = true;
        }
    }

    /**
     * Caches the bitmap in the bitmap cache of the Scene associated with this
     * Image, unless this image is already considered cached or the cache
     * already contains an entry for the cache key.
     *
     * @see #uncacheBitmap()
     * @see #isCached()
     * @see #cacheBitmap()
     */
    public void cacheBitmapIfAbsent() {
        // The mCached check comes first, so a bitmap already marked cached never reaches the
        // cache. If an entry already exists under the key, putIfAbsent keeps it, yet this image is
        // still marked cached.
        if (!mCached && cacheResource(true)) {
            mCached = true;
        }
    }

    /**
     * Removes the bitmap from the cache. If this component uses a bitmap
     * resource, the {@link BitmapCache#remove(Object)} method will be called
     * with the cache key. If the bitmap was supplied directly using
     * {@link #setBitmap(Bitmap)}, there is no cache key and nothing is done.
     *
     * @see #cacheBitmap()
     * @see #isCached()
     */
    public void uncacheBitmap() {
        Object key = getCacheKey();
        // With no key, mCached is left as it is.
        if (key != null) {
            BitmapCache cache = getScene().getBitmapCache();
            if (cache != null) {
                cache.remove(key);
            }
            // Cleared even when the scene has no cache.
            mCached = false;
        }
    }

    /**
     * Returns {@code true} if the bitmap for this component is considered
     * cached.
     *
     * @return {@code true} if the bitmap for this component is considered
     *         cached, {@code false} otherwise.
     *
     * @see #cacheBitmap()
     * @see #cacheBitmapIfAbsent()
     * @see #uncacheBitmap()
     */
    public boolean isCached() {
        return mCached;
    }

    /**
     * A helper method which puts the bitmap in the scene's bitmap cache under
     * the cache key of this image.
     *
     * @param onlyIfAbsent if {@code true}, the bitmap is only put in the cache
     *            if there is no entry for the cache key yet.
     * @return {@code false} if there is a cache key but the scene has no
     *         bitmap cache, {@code true} otherwise.
     *
     * @see #cacheBitmap()
     * @see #cacheBitmapIfAbsent()
     */
    protected boolean cacheResource(boolean onlyIfAbsent) {
        Object key = getCacheKey();
        if (key != null) {
            BitmapCache cache = getScene().getBitmapCache();
            if (cache == null) {
                // With a key but no cache, returning false leaves mCached unchanged in both
                // callers.
                return false;
            }
            if (onlyIfAbsent) {
                cache.putIfAbsent(key, mBitmap);
            } else {
                cache.put(key, mBitmap);
            }
            return true;
        }
        // Having no key counts as success, and callers then mark the image cached.
        return true;
    }

    /**
     * A helper method which looks up the resource of this image in the bitmap
     * cache of the given scene.
     *
     * @param scene the scene associated with this Image.
     * @return the bitmap looked up from the cache, or {@code null} if the
     *         scene has no cache or the resource is not in the cache.
     */
    protected Bitmap getResourceFromCache(Scene scene) {
        BitmapCache cache = scene.getBitmapCache();
        // The lookup uses the given scene's cache, with a key built from this image's current
        // mResId.
        return cache != null ? cache.get(getCacheKey()) : null;
    }

    /**
     * A helper method which gets an object that may be used as the cache key
     * for this resource if it is cacheable, and {@code null} otherwise. The
     * default implementation from the {@code Image} class uses the resource id
     * of this image as the cache key.
     *
     * @return The key to use, or {@code null} if the resource is not
     *         cache-able.
     */
    protected Object getCacheKey() {
        // Boxing the id means equal resource ids give equal keys, so images using the same
        // resource share one cache entry. Zero means not cacheable.
        return mResId != 0 ? Integer.valueOf(mResId) : null;
    }

    /**
     * Method used to decode a bitmap that is not in the cache. You can override
     * this method if the bitmap resource should be decoded differently.
     *
     * @param res the {@link Resources} object to use.
     * @param id the id of the resource.
     * @param opts an options object (configuration settings) for the decoded
     *            bitmap.
     * @return the bitmap.
     * @throws IllegalArgumentException if the specified resource id could not
     *             be decoded into a bitmap.
     */
    protected Bitmap decodeResource(Resources res, int id,
            BitmapFactory.Options opts) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id, opts);
        // BitmapFactory.decodeResource returns null when the data cannot be decoded. Throwing here
        // means a resource id is never paired with a null bitmap.
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid bitmap resource: 0x"
                    + Integer.toHexString(id));
        }
        return bitmap;
    }

    /**
     * Returns a short string representation of this component.
     *
     * @return the string representation of the object.
     */
    @Override
    public String toShortString() {
        // The resource name is looked up only for a non-zero id. getResourceName throws
        // Resources.NotFoundException for an id it does not know.
        return super.toShortString() + ": "
                + (mBitmap != null ? mBitmap : "<no bitmap>")
                + (mResId != 0 ? " (" + getScene().getContext().getResources().
                      getResourceName(mResId) + ")" : "");
    }

}
