/*
 * Supplies a placeholder widget item whose image is a bitmap filled with one random opaque colour.
 * The bitmap is made on the first loadBitmap call, at the requested pixel size, and that call's
 * key frame is stored with it. Later loads keep the same bitmap until recycleBitmap releases it;
 * the next load then draws a new one with a new colour. The click intent is built on first request
 * and the same instance is returned after that.
 */
package com.velnenor.entrance.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.velnenor.entrance.DeepLinkActivity;

import java.util.Random;

/**
 * This is a dummy class used for listing UI when cloud info is not available.
 */
public class DummyWidgetItemData extends WidgetItemData {
    private static final String TAG = DummyWidgetItemData.class.getSimpleName();
    private static final boolean DEBUG = false;

    /** Bitmap width in dp. */
    private static final int BITMAP_WIDTH_DP = 60;
    /** Bitmap height in dp. */
    private static final int BITMAP_HEIGHT_DP = 60;

    /** Bitmap of this item. */
    private Bitmap mBitmap;

    /** Intent to fire on click. */
    private Intent mClickIntent;

    /** Key frame that media was loaded on. */
    private int mBitmapLoadedKeyFrame = KEY_FRAME_IMAGE_NOT_LOADED;

    /**
     * Constructor.
     */
    public DummyWidgetItemData() {
        super("Dummy item", "Dummy category");
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Makes an ARGB_8888 bitmap of the given size and fills it with alpha 255 and red, green and
     * blue each drawn from 0 to 255. A new Random is used on each call, so every created bitmap
     * can get a different colour.
     */
    private Bitmap createDummyBitmap(Context ctx, int bitmapWidth, int bitmapHeight) {
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Random rand = new Random();
        c.drawARGB(255, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
        return bitmap;
    }

    @Override
    public int getTimeOfBitmapLoad() {
        return mBitmapLoadedKeyFrame;
    }

    @Override
    public void loadBitmap(final Context ctx, final int width, final int height,
            final int currentTimeFrame) {
        // Runs only when no bitmap is held. Repeated loads therefore keep both the existing bitmap
        // and the key frame it was first loaded on.
        if (mBitmap == null) {
            mBitmap = createDummyBitmap(ctx, width, height);
            mBitmapLoadedKeyFrame = currentTimeFrame;
        }
    }

    @Override
    public void setTimeOfBitmapLoad(int time) {
        mBitmapLoadedKeyFrame = time;
    }

    @Override
    public Intent getClickIntent(Context ctx) {
        // The intent is built on the first call, using that call's context. Every later call
        // returns the same object.
        if (mClickIntent == null) {
            mClickIntent = new Intent(Intent.ACTION_VIEW);
            mClickIntent.setClass(ctx, DeepLinkActivity.class);
            mClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The animation-info extra has all four of its values set to zero.
            mClickIntent.putExtra("com.velnenor.entrance.extra.ANIMATION_INFO",
                    new SonyEntranceItemAnimationInfo(0.0f, 0.0f, 0.0f, 0.0f));
        }
        return mClickIntent;
    }

    @Override
    public void recycleBitmap() {
        if (mBitmap != null) {
            // Skips recycle() if the bitmap was already recycled. Setting the field to null makes
            // getBitmap return null and lets loadBitmap create a new bitmap.
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }

    @Override
    public int getContentTypeColor() {
        // Every placeholder item reports the same fixed red content colour.
        return Color.RED;
    }

    @Override
    public Bitmap getProviderIconBitmap() {
        return null;
    }
}
