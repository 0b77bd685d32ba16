/*
 * Wraps a PromoItem as a widget item. loadBitmap gets the main image either by decoding a bundled
 * drawable (for out-of-box items) or through the EntranceImageHandler at ImageSize.MEDIUM. When
 * the item asks for it, the image is passed through EntranceEffects.addBackground. If the item has
 * a publisher logo URL, the calling thread then waits up to 1000 ms for the logo from the memory
 * cache. The click intent is a deep link to the landing page, built once, that carries either an
 * out-of-box marker or the raw item as JSON.
 */
package com.velnenor.entrance.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.entrance.DeepLinkActivity;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Contains data for an item i widget.
 */
public class PromoItemWidgetData extends WidgetItemData {
    private static final String TAG = PromoItemWidgetData.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_VERBOSE = DEBUG  && false;

    /** Entrance image handler. */
    private EntranceImageHandler mImageHandler;

    /** The promo item. */
    private PromoItem mItem;

    /** Bitmap of this item. */
    private EntranceImage mEntranceImage;

    /** Bitmap of the provider. */
    private Bitmap mProviderIconBitmap;

    /** Key frame that media was loaded on. */
    private int mTimeOfBitmapLoad = KEY_FRAME_IMAGE_NOT_LOADED;

    /** Intent to fire on click. */
    private Intent mClickIntent = null;

    /**
     * Create a PromoItemWidgetData.
     * @param item The data item.
     * @param imageHandler The {@link EntranceImageHandler} to load an image
     *          from local storage of send a request against the Entrance image server,
     *          or both.
     */
    public PromoItemWidgetData(final PromoItem item, final EntranceImageHandler imageHandler) {
        // The item's title and content-type name are passed up to the superclass.
        super(item.getTitle(), item.getContentTypeName());
        mItem = item;
        mImageHandler = imageHandler;
    }

    @Override
    public void loadBitmap(Context ctx, int width, int height, int keyFrame) {
        // Out-of-box items are decoded from their bundled resource id. All other items go through
        // the image handler using the MEDIUM-size image URL. In both cases the width and height
        // arguments do not set the size.
        if (mItem.isOutOfTheBox()) {
            // Create it
            mEntranceImage = new EntranceImage(BitmapFactory.decodeResource(
                    ctx.getResources(), mItem.getOobImageResourceId()));
        } else {
            mEntranceImage = mImageHandler.loadImage(WhatsNewAppWidgetProvider.class,
                    mItem.getImageUrl(ImageSize.MEDIUM), ImageSize.MEDIUM, ImageSize.MEDIUM);
            if (mItem.needsAppScaling()) {
                Bitmap bitmap = mEntranceImage.getBitmap();
                // With no bitmap, the item image is left as loaded; otherwise it is replaced by
                // the result of EntranceEffects.addBackground.
                if (bitmap != null) {
                    bitmap = EntranceEffects.addBackground(bitmap, 0.9f, 0, bitmap.getWidth(), bitmap.getHeight(),
                            EntranceEffects.getTempBitmap());
                    // The processed bitmap is stored in the same EntranceImage, so getBitmap and
                    // recycleBitmap both act on the version with the background.
                    mEntranceImage.setBitmap(bitmap);
                }
            }
        }

        String publisherLogoUrl = mItem.getPublisherLogoUrlSimple();
        // The logo is requested only when the URL is non-empty. It is square, with both sides
        // equal to EntranceEffects.adpi(8.5F).
        if (!TextUtils.isEmpty(publisherLogoUrl)) {
            int size = EntranceEffects.adpi(8.5F);

            // A single-count latch lets this thread block until the main-thread callback counts it
            // down.
            final CountDownLatch latch = new CountDownLatch(1);
            mImageHandler.loadFromMemCacheAsync(
                    publisherLogoUrl, size, size, null,
                    new EntranceImageHandler.EntranceImageListener() {
                        @Override
                        public void onImageLoadedBGThread(String url,
                                EntranceImage image, Object extra) {
                            // Do nothing
                        }

                        @Override
                        public void onImageLoadedMainThread(String url,
                                EntranceImage image, Object extra) {
                            // The icon is stored only when the loaded image has a bitmap. The
                            // latch is counted down in every case, so the wait ends as soon as any
                            // result arrives.
                            Bitmap bitmap = image.getBitmap();
                            if (bitmap != null) {
                                mProviderIconBitmap = image.getBitmap();
                            }
                            latch.countDown();
                        }
                    });
            final int logoLoadWaitTimeout = 1000;
            try {
                // await returns after 1000 ms even if no callback has run. Nothing cancels the
                // request, so a logo that arrives later can still set mProviderIconBitmap after
                // loadBitmap has returned.
                latch.await(logoLoadWaitTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Continue without the publisher logo
            }
        }
        // The key frame is recorded after both loads, whether or not the logo arrived.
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
        // Built once on the first call. It targets DeepLinkActivity with the landing-page URI and
        // uses new-task, clear-task and no-animation flags.
        if (mClickIntent == null) {
            mClickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("entrance://app/landingpage"));
            mClickIntent.setClass(ctx, DeepLinkActivity.class);
            mClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mClickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mClickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Out-of-box items carry only a launch marker. Other items carry their raw item,
            // serialized to JSON with Gson, under the ITEM extra.
            if (mItem.isOutOfTheBox()) {
                mClickIntent.putExtra("com.velnenor.entrance.launch.start.EXTRA",
                        "com.velnenor.entrance.launch.start.extra.widget.OUTOFBOX");
            } else {
                mClickIntent.putExtra("com.velnenor.entrance.extra.ITEM",
                        GsonUtil.getGson().toJson(mItem.getRawItem()));
            }
            //show the animation information
            mClickIntent.putExtra("com.velnenor.entrance.extra.ANIMATION_INFO_USE_INTENT_SOURCE", true);
        }
        return mClickIntent;
    }

    @Override
    public void recycleBitmap() {
        if (mEntranceImage != null) {
            // Only the main image is released. The provider icon is kept and is still returned by
            // getProviderIconBitmap.
            mEntranceImage.recycle();
            mEntranceImage = null;
        }
    }

    @Override
    public int getContentTypeColor() {
        return mItem.getContentTypeColor();
    }

    @Override
    public Bitmap getProviderIconBitmap() {
        // Null when the item has no logo URL, when the logo has not arrived, or when the loaded
        // logo had no bitmap.
        return mProviderIconBitmap;
    }
}
