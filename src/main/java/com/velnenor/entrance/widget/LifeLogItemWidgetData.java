/*
 * Wraps a LifeLogPromoItem as a widget item. Its image is decoded from the item's bundled
 * drawable, and its title, content type and colour come from the item. On the first request, the
 * click intent is set to the LifeLog app's launch intent if the package manager can provide one,
 * and otherwise to a view intent for the app's Google Play page. That choice is cached and reused
 * for the life of the object.
 */
package com.velnenor.entrance.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velnenor.entrance.storage.EntranceImage;

/**
 * Contains data for an item i widget.
 */
public class LifeLogItemWidgetData extends WidgetItemData {

    /**
     * This package name is used to look up the launch intent, and the Google Play URI below points
     * to the details page for the same id.
     */
    private static final String PACKAGE_NAME = "com.velnenor.lifelog";

    /**
     * This value is stored under LAUNCH_START_EXTRA when the installed app is launched directly.
     */
    private static final String LAUNCH_START_EXTRA_WIDGET =
            "com.velnenor.entrance.launch.start.extra.WIDGET";

    private static final String LAUNCH_START_EXTRA = "com.velnenor.entrance.launch.start.EXTRA";

    private static final Uri GOOGLE_PLAY_URI = Uri.parse(
            "https://play.google.com/store/apps/details?id=com.velnenor.lifelog");

    /** Bitmap of this item. */
    private EntranceImage mEntranceImage;

    /** Key frame that media was loaded on. */
    private int mTimeOfBitmapLoad = KEY_FRAME_IMAGE_NOT_LOADED;

    /** Intent to fire on click. */
    private Intent mClickIntent = null;

    private LifeLogPromoItem mItem;

    /**
     * Create a LifeLogItemWidgetData.
     * @param item The data item.
     */
    public LifeLogItemWidgetData(final LifeLogPromoItem item) {
        super(item.getTitle(), item.getContentTypeName());
        mItem = item;
    }

    @Override
    public void loadBitmap(Context ctx, int width, int height, int keyFrame) {
        // Create it
        mEntranceImage = new EntranceImage(BitmapFactory.decodeResource(
                ctx.getResources(), mItem.getOobImageResourceId()));
        // Each call decodes the drawable again, at the resource's own size, and stores the key
        // frame passed in.
        mTimeOfBitmapLoad = keyFrame;
    }

    @Override
    public int getTimeOfBitmapLoad() {
        return mTimeOfBitmapLoad;
    }

    @Override
    public Bitmap getBitmap() {
        return mEntranceImage != null ? mEntranceImage.getBitmap() : null;
    }

    @Override
    public void setTimeOfBitmapLoad(int timeOfBitmapLoad) {
        mTimeOfBitmapLoad = timeOfBitmapLoad;
    }

    @Override
    public Intent getClickIntent(Context ctx) {
        // Built only once. Whichever target is chosen on the first call is returned on every later
        // call.
        if (mClickIntent == null) { // Directly start the lifelog app
            Intent lookup;
            // Any exception thrown during the lookup is handled as if the app were not installed,
            // which leads to the Google Play fallback.
            try {
                lookup = ctx.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
            } catch (Exception e) {
                lookup = null;
            }
            if (lookup != null) {
                mClickIntent = lookup;
                mClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Marks the launch as started from the widget.
                mClickIntent.putExtra(LAUNCH_START_EXTRA, LAUNCH_START_EXTRA_WIDGET);
            } else { // Don't have the application, fire intent to GooglePlay
                // Used when no launch intent is found: a plain ACTION_VIEW on the Google Play
                // details URI, with the same task flags as the direct launch.
                mClickIntent = new Intent(Intent.ACTION_VIEW);
                mClickIntent.setData(GOOGLE_PLAY_URI);
                mClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        return mClickIntent;
    }

    @Override
    public void recycleBitmap() {
        if (mEntranceImage != null) {
            // After the image is released the field is cleared, so getBitmap returns null until
            // the next loadBitmap call.
            mEntranceImage.recycle();
            mEntranceImage = null;
        }
    }

    @Override
    public int getContentTypeColor() {
        // The colour is whatever the wrapped item reports.
        return mItem.getContentTypeColor();
    }

    @Override
    public Bitmap getProviderIconBitmap() {
        // This item never has a provider icon.
        return null;
    }
}
