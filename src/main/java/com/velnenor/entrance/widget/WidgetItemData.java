package com.velnenor.entrance.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Abstract class representing a data object that should be represented as a tile in the Entrance
 * widget.
 */
public abstract class WidgetItemData {

    /**
     * Sentinel for "no image yet". WidgetTileCreator shows the loading bitmap for it, and
     * setLoadedImageKeyframe skips items holding it, so it must never equal a real key frame.
     */
    public static final int KEY_FRAME_IMAGE_NOT_LOADED = -1;

    /**
     * The title doubles as the tile's text and as its content description in WidgetItem.
     */
    private String mTitle;
    private String mCategoryName;

    /**
     * Constructs an {@link WidgetItemData}.
     *
     * @param title
     *            Title of the item
     * @param categoryName
     *            Category of the item
     */
    public WidgetItemData(String title, String categoryName) {
        // Values are stored as given, with no null or empty check.
        mTitle = title;
        mCategoryName = categoryName;
    }

    /**
     * Gets the title of the item.
     *
     * @return The title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Gets the name of the category that the item belongs to.
     *
     * @return The category name
     */
    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * Initiates the loading of the item's associated bitmap. The bitmap should be obtainable through
     * {@link WidgetItemData#getBitmap()} after a call to this method.
     *
     * @param context An application context
     * @param widthPx Width of the bitmap to load
     * @param heightPx Height of the bitmap to load
     * @param keyFrame an identifier used to be able to differentiate upcoming keyframes that could
     * potentially load images. Can be used to determine if bitmap
     * is freshly loaded
     */
    public abstract void loadBitmap(Context context, int widthPx, int heightPx, int keyFrame);

    /**
     * Set the key frame index that should identify the bitmap that is currently loaded.
     *
     * @param keyframe key frame
     */
    public abstract void setTimeOfBitmapLoad(int keyframe);

    /**
     * Get the currently loaded key frame.
     *
     * @return current keyframe or {@link #KEY_FRAME_IMAGE_NOT_LOADED} if no keyframe is loaded
     */
    public abstract int getTimeOfBitmapLoad();

    /**
     * Returns the bitmap that should be used as the background for the widget element.
     */
    public abstract Bitmap getBitmap();

    /**
     * Allows clients of this class to free any bitmap allocation for a item that is no longer in
     * use.
     */
    public abstract void recycleBitmap();

    /**
     * Fetches the represented content type of the item. The tile color is determined by the content
     * type of the item by default.
     *
     * @return the represented content type color as an RGB int-value
     */
    public abstract int getContentTypeColor();

    /**
     * Fetches the provider icon.
     *
     * @return the provider logo
     */
    public abstract Bitmap getProviderIconBitmap();

    /**
     * Returns the {@link Intent} that should be fired on click of the tile.
     *
     * @param context application context
     * @return an intent that should be fired on click on the tile
     */
    public abstract Intent getClickIntent(Context context);
}
