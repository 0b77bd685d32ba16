package com.velnenor.entrance.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Encapsulates data about an item positioned in a widget.
 * Is essentially a wrapper around the data item to hold parameters about dimensions etc.
 */
public class WidgetItem {
    public static final String TAG = WidgetItem.class.getSimpleName();
    public static final boolean DEBUG = false;

    /**
     * Hands out ids in construction order starting at 0. The counter is static, so ids differ
     * across every WidgetItem built in the process.
     */
    private static class IdGenerator {
        private static int sNextId = 0;

        public static int getNext() {
            return sNextId++;
        }
    }

    private WidgetItemData mData;
    private int mTotalHeight;
    private int mTotalWidth;
    private int mId;
    private boolean mIsLarge;

    /**
     * Extra padding in pixels, added to the tile spacing in WidgetTileCreator.adjustPadding. It is
     * dropped on any side whose padding flag is false.
     */
    private int mExtraPaddingLeftPx;
    private int mExtraPaddingTopPx;
    private int mExtraPaddingRightPx;
    private int mExtraPaddingBottomPx;

    private boolean mIsEmpty = false;
    /**
     * Shared with EmptyData, which returns it as its bitmap and recycles it.
     */
    private Bitmap mDefaultBitmap;

    /**
     * If this item has padding on its left side.
     */
    private boolean mLeftPadding = true;

    /**
     * If this item has padding on its top side.
     */
    private boolean mTopPadding = true;

    /**
     * If this item has padding on its right side.
     */
    private boolean mRightPadding = true;

    /**
     * If this item has padding on its bottom side.
     */
    private boolean mBottomPadding = true;

    private WidgetTileImageCache mImageCache;

    /**
     * Constructs a widget item.
     * @param data the abstract widget data item, or {@code null} for an empty tile
     * @param imageCache cache for storing scaled bitmaps
     */
    public WidgetItem(WidgetItemData data, WidgetTileImageCache imageCache) {
        // A null data item becomes an EmptyData, so mData is never null and callers such as
        // getContentDescription need no null check.
        if (data == null) {
            mData = new EmptyData();
            mIsEmpty = true;
        } else {
            mData = data;
        }

        mImageCache = imageCache;
        // A fresh id per item keeps each tile's click PendingIntent distinct, since
        // WidgetTileCreator uses the id as the request code.
        mId = IdGenerator.getNext();
    }

    /**
     * Set which sides of this item should have padding.
     */
    public void setPaddingFlags(boolean leftPadding, boolean topPadding, boolean rightPadding, boolean bottomPadding) {
        mLeftPadding = leftPadding;
        mTopPadding = topPadding;
        mRightPadding = rightPadding;
        mBottomPadding = bottomPadding;
    }

    /**
     * Set the padding that depend on the size of the widget that cannot be set in the layouts.
     */
    public void setExtraPadding(int left, int top, int right, int bottom) {
        mExtraPaddingLeftPx = left;
        mExtraPaddingTopPx = top;
        mExtraPaddingRightPx = right;
        mExtraPaddingBottomPx = bottom;
    }


    public int getExtraPaddingLeftPx() {
        return mExtraPaddingLeftPx;
    }

    public int getExtraPaddingTopPx() {
        return mExtraPaddingTopPx;
    }

    public int getExtraPaddingRightPx() {
        return mExtraPaddingRightPx;
    }

    public int getExtraPaddingBottomPx() {
        return mExtraPaddingBottomPx;
    }


    /**
     * Get a content description that describes the tile.
     * @return the description
     */
    public String getContentDescription() {
        return mData.getTitle();
    }

    /**
     * Get the item's bitmap scaled to the target size, reusing a cached one if available.
     *
     * @param context application context
     */
    public Bitmap getScaledBitmap(Context context) {
        // The cache is keyed by the data object, not by size. A later setSize does not rescale a
        // bitmap that is already cached for the same data.
        Bitmap bitmap = mImageCache.get(getData());

        // On a cache miss the result is always mTotalWidth by mTotalWidth. For example,
        // setSize(200, 120) gives a 200x200 bitmap.
        if (bitmap == null) {
            Bitmap source = null;

            // If no source is specified we simply display a blank tile
            if (mData.getBitmap() != null) {
                source = mData.getBitmap();
            } else {
                // Needs setSize with positive values first, because Bitmap.createBitmap rejects a
                // zero width or height.
                source = Bitmap.createBitmap(mTotalWidth, mTotalHeight, Bitmap.Config.ARGB_8888);
            }

            // Scale the image to a square tile
            bitmap = Bitmap.createScaledBitmap(source, mTotalWidth, mTotalWidth, true);

            // Put the scaled bitmap in the cache so it can be reused
            mImageCache.put(getData(), bitmap);
        }
        return bitmap;
    }

    /**
     * Mark this item as being laid out in the widget's large tile layout.
     */
    public void setIsLarge(boolean isLarge) {
        mIsLarge = isLarge;
    }

    /**
     * Check if this item should be displayed in the widget's large tile layout.
     */
    public boolean isLarge() {
        return mIsLarge;
    }

    /**
     * Sets a bitmap to be displayed as a placeholder while the actual image is loading.
     */
    public void setDefaultBitmap(Bitmap defaultBitmap) {
        mDefaultBitmap = defaultBitmap;
    }

    /**
     * Fetches the loading bitmap for use in the widget layout.
     */
    public Bitmap getLoadingBitmap() {
        return mDefaultBitmap;
    }

    /**
     * Set the target size of the icon in pixels.
     */
    public void setSize(int totalWidthPx, int totalHeightPx) {
        mTotalWidth = totalWidthPx;
        mTotalHeight = totalHeightPx;
    }

    /**
     * Get the data for this widget item.
     */
    public WidgetItemData getData() {
        return mData;
    }

    /**
     * Fetch the target width in pixels.
     * @return target width in pixels
     */
    public int getWidth() {
        return mTotalWidth;
    }

    /**
     * True only when the item was constructed with null data.
     */
    public boolean isEmpty() {
        return mIsEmpty;
    }

    /**
     * Fetch a bitmap template for empty tiles.
     * @return always '{@code null}'
     */
    public Bitmap getEmptyTileBitmap() {
        return null;
    }

    /**
     * A data object representing that a tile in the widget grid should be
     * displayed blank (as an empty available spot in the grid).
     */
    private class EmptyData extends WidgetItemData {

        public EmptyData() {
            // For empty tiles this title becomes the content description.
            super("Dummy 1", "Dummy category");
        }

        @Override
        public void loadBitmap(Context context, int widthPx, int heighPx, int keyFrame) {
        }

        @Override
        public int getTimeOfBitmapLoad() {
            // Returns 0 rather than KEY_FRAME_IMAGE_NOT_LOADED. In createTile this makes an empty
            // tile count as changed when the current key frame is 1.
            return 0;
        }

        @Override
        public Bitmap getBitmap() {
            // Returns the outer placeholder, so getScaledBitmap on an empty item scales the
            // default bitmap.
            return mDefaultBitmap;
        }

        @Override
        public Bitmap getProviderIconBitmap() {
            return null;
        }

        @Override
        public void setTimeOfBitmapLoad(int imageTimeKey) {
        }

        @Override
        public Intent getClickIntent(Context context) {
            return null;
        }

        @Override
        public void recycleBitmap() {
            // Recycles the outer item's placeholder and clears it. After this, getLoadingBitmap
            // returns null.
            if (mDefaultBitmap != null) {
                if (!mDefaultBitmap.isRecycled()) {
                    mDefaultBitmap.recycle();
                }
                mDefaultBitmap = null;
            }
        }

        @Override
        public int getContentTypeColor() {
            return Color.TRANSPARENT;
        }
    }

    public int getId() {
        return mId;
    }

    /**
     * Check if this item has padding on its left side. Used by {@link WidgetTileCreator} when
     * adjusting the tile padding.
     * @return true if this item has a padding on its left side
     */
    public boolean hasLeftPadding() {
        return mLeftPadding;
    }

    /**
     * Check if this item has padding on its top side. Used by {@link WidgetTileCreator} when
     * adjusting the tile padding.
     * @return true if this item has a padding on its top side
     */
    public boolean hasTopPadding() {
        return mTopPadding;
    }

    /**
     * Check if this item has padding on its right side. Used by {@link WidgetTileCreator} when
     * adjusting the tile padding.
     * @return true if this item has a padding on its right side
     */
    public boolean hasRightPadding() {
        return mRightPadding;
    }

    /**
     * Check if this item has padding on its bottom side. Used by {@link WidgetTileCreator} when
     * adjusting the tile padding.
     * @return true if this item has a padding on its bottom side
     */
    public boolean hasBottomPadding() {
        return mBottomPadding;
    }
}
