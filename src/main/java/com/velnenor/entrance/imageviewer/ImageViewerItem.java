/*
 * Represents one image slot in the viewer, and also acts as its own preloader loader. The
 * preloader weights each item by its horizontal world distance and asks it to load asynchronously
 * at a size bounded by the parent. Results arrive on the main thread, where the item reports the
 * bitmap's byte size back to the preloader, then shows the bitmap and fits it. When the item is
 * evicted, a scheduler task clears the bitmap and recycles the image. Without a bitmap, the item
 * shows a themed background and keeps the placeholder size that layout gives it.
 */
package com.velnenor.entrance.imageviewer;

import android.graphics.Bitmap;

import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.utils.preloader.PreloaderResource;
import com.velnenor.entrance.utils.preloader.PreloaderResourceLoader;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;

public class ImageViewerItem extends ImageButton implements
        PreloaderResourceLoader<ImageViewerItem>,
        EntranceImageHandler.EntranceImageListener {

    private final EntranceImageHandler mImageHandler;
    private final int mStackDepth;

    // The loaded image, recycled when the resource is unloaded.
    private EntranceImage mEntranceImageToRecycle;

    /**
     * Id of the latest asynchronous request, overwritten by each load and used to cancel on abort.
     */
    private long mJobId;

    public ImageViewerItem(Scene scene, int stackDepth, EntranceImageHandler imageHandler) {
        super(scene);

        mStackDepth = stackDepth;
        mImageHandler = imageHandler;
        setBitmap(null);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        // Only auto-size to the bitmap when there is one.
        setAutoSizeToBitmaps(bitmap != null);
        super.setBitmap(bitmap);
        // Clears the placeholder colour once a bitmap is present.
        setBackgroundColor(bitmap == null ? Theme.DetailPageImageUnloadedArgb : 0);
        setAutoSizeToBitmaps(true);
    }

    @Override
    public long onEstimateLoadedSizeBytes(
            Preloader preloader, PreloaderResource<ImageViewerItem> resource) {
        // Four bytes per pixel at the parent's size.
        return Math.round(getParent().getWidth() * getParent().getHeight() * 4.0f);
    }

    @Override
    public float onCalculateResourceWeight(
            Preloader preloader, PreloaderResource<ImageViewerItem> resource) {
        // If getWorldX throws, the weight stays infinite.
        float dist = Float.POSITIVE_INFINITY;
        try {
            dist = Math.abs(getWorldX(getScene()));
        } catch (RuntimeException e) {
            // Ignore
        }
        return dist;
    }

    @Override
    public void onLoadResource(
            Preloader preloader, PreloaderResource<ImageViewerItem> resource) {
        // The larger parent dimension bounds both sides, e.g. 850 x 1530 gives 1530. The preloader
        // is passed as the client object so the callback can reach it.
        int maxSize = Math.round(Math.max(getParent().getWidth(), getParent().getHeight()));
        mJobId = mImageHandler.loadImageAsync((String) resource.getExtra(), maxSize, maxSize,
                preloader, mStackDepth, this);
    }

    @Override
    public void onImageLoadedBGThread(String requestedUrl, EntranceImage image,
            Object clientObject) {
        // Not used
    }

    /**
     * This method runs in the main thread
     */
    @Override
    public void onImageLoadedMainThread(String requestedUrl, EntranceImage image,
            Object clientObject) {
        Bitmap bmp = image.getBitmap();
        Preloader preloader = (Preloader)clientObject;
        // The load is reported and the next update requested before the null check, so the
        // preloader learns about the result even when no bitmap came back.
        preloader.notifyLoaded(this, Utils.getBitmapSizeBytes(bmp));
        preloader.requestUpdate();
        if (bmp != null) {
            // Kept so onUnloadResource can recycle this image later.
            mEntranceImageToRecycle = image;
            setBitmap(bmp);
            setSizeToFit(getParent().getWidth(), getParent().getHeight(), false);
            getScene().invalidate();
        }
    }

    @Override
    public void onPreDraw() {
        Scene scene = getScene();
        // Fade out when moving away from "current".
        float distanceFraction = Math.abs(getWorldX(scene)) / (scene.getWidth());
        setAlpha(Utils.linear(1.0f, 0.3f, Utils.accelerate(distanceFraction)));
    }

    @Override
    public void onUnloadResource(
            Preloader preloader, PreloaderResource<ImageViewerItem> resource) {
        // Clear the bitmap from a task on the scene's scheduler.
        getScene().getScheduler().addTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long now) {
                setBitmap(null);
                // The bitmap is detached first, so the item no longer shows it when it is
                // recycled.
                if (mEntranceImageToRecycle != null) {
                    mEntranceImageToRecycle.recycle();
                    mEntranceImageToRecycle = null;
                }
                return false;
            }});
    }

    @Override
    public void onAbortResourceLoading(
            Preloader preloader, PreloaderResource<ImageViewerItem> resource) {
        // Cancels only the most recent request, because mJobId holds just one id.
        mImageHandler.cancelRequest(mJobId);
    }
}
