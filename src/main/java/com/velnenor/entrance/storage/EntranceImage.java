package com.velnenor.entrance.storage;

import android.graphics.Bitmap;

import com.velnenor.flix.util.SharedBoolean;

/**
 * A wrapper for a {@link Bitmap} that can be locked by clients to keep it from being recycled.
 * This class can also be extended to hold other properties.
 */
public class EntranceImage {

    /**
     * The bitmap. May be modified from subclasses.
     */
    protected Bitmap mBitmap;

    /**
     * recycle() sets this object's own entry to true, and lock() and unlock() set or clear a
     * per-client entry on the same value.
     */
    private SharedBoolean mRecycle = new SharedBoolean(1);

    public EntranceImage() {
        this(null);
    }

    public EntranceImage(Bitmap bitmap) {
        // The listener is set up before the first bitmap is assigned.
        mRecycle.setNotifySynchronized(true);
        mRecycle.addListener(new SharedBoolean.Listener() {
            @Override
            public void onValueChanged(SharedBoolean value, boolean isTrue) {
                // Only a change to true acts. disable() is called before onRecycle(), and a later
                // bitmap set on this object is not recycled by this listener.
                if (isTrue) {
                    mRecycle.disable();
                    onRecycle();
                }
            }
        });
        setBitmap(bitmap);
    }

    /**
     * Set a new bitmap for this object.
     *
     * @param bitmap The bitmap to set to this object.
     */
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Get the bitmap.
     * @return The bitmap or {@code null}
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Get the height of the bitmap, or 0 if there is none.
     */
    public int getSourceHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    /**
     * Get the width of the bitmap, or 0 if there is none.
     */
    public int getSourceWidth() {
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    /**
     * Called when the image is going to be recycled.
     */
    protected void onRecycle() {
        // Skip recycling a bitmap that is already recycled, then drop the reference so getters
        // report 0 size.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    /**
     * Exempt the image from being recycled.
     * (This may be done from multiple threads, watch out.)
     */
    public final void lock(Object obj) {
        mRecycle.set(obj, false);
    }

    /**
     * Allow the image to be recycled.
     * (This may be done from multiple threads, watch out.)
     */
    public final void unlock(Object obj) {
        mRecycle.unset(obj);
    }

    /**
     * Make the image recyclable (as long as there are no locks).
     */
    public final void recycle() {
        mRecycle.set(this, true);
    }
}
