package com.velnenor.entrance.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.preloader.ComponentResource;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.utils.preloader.PreloaderResource;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Variant of the Image component that works with the Preloader.
 */
public class PreloaderPicnicImage extends Component implements Component.BitmapComponent {
    /**
     * Marker for deriving the size estimate from the desired bitmap size.
     */
    protected static final int AUTO = -1;

    public static final int DIRECTION_HORIZONTAL = 2;
    public static final int DIRECTION_VERTICAL = 1;
    public static final int DIRECTION_BOTH = DIRECTION_HORIZONTAL | DIRECTION_VERTICAL;
    public static final int DIRECTION_NONE = 0;

    public interface Listener {
        /**
         * Called after a successful image loading, also if the result was obtained from a memCache
         * @param bitmap The bitmap just loaded
         * @param entranceImage The object containing the loaded image
         * @return The bitmap to be set.
         */
        Bitmap onBitmapLoaded(Bitmap bitmap, EntranceImage entranceImage);

        /**
         * Just before image is set
         * @param bitmap The bitmap to be set
         * @param entranceImage The EntranceImage object being loaded
         */
        void onBitmapSet(Bitmap bitmap, EntranceImage entranceImage);

        /**
         * Called after image loading failed
         * @param bitmap the bitmap to be set. May be null
         * @param entranceImage the EntranceImage object being loaded
         * @return a bitmap to replace loaded bitmap.
         */
        Bitmap onBitmapFailed(Bitmap bitmap, EntranceImage entranceImage);

        /**
         * Called after a successful image loading, and fade in anim. Will be triggered after bitmap is loaded only if fadeInOnLoad has been set to TRUE
         * @param bitmap The bitmap that was just shown
         * @param entranceImage the EntranceImage object being loaded
         */
        void onBitmapShown(Bitmap bitmap, EntranceImage entranceImage);

        /**
         * Called just before bitmap is reset.
         */
        void onBitmapUnloaded();

        /**
         * Pass-through defaults: returning the bitmap unchanged keeps the listener chain's result
         * intact.
         */
        class Adapter implements  Listener {
            @Override
            public Bitmap onBitmapLoaded(Bitmap bitmap, EntranceImage entranceImage) {
                return bitmap;
            }

            @Override
            public void onBitmapSet(Bitmap bitmap, EntranceImage entranceImage) {
            }

            @Override
            public Bitmap onBitmapFailed(Bitmap bitmap, EntranceImage entranceImage) {
                return bitmap;
            }

            @Override
            public void onBitmapShown(Bitmap bitmap, EntranceImage entranceImage) {
            }

            @Override
            public void onBitmapUnloaded() {
            }
        }
    }

    protected Image mImage;
    protected PicnicResource mResource;
    protected List<Listener> mListeners;

    protected boolean mAutoSizeToBitmap;
    protected float mAutoSizeToFitHeight;
    protected float mAutoSizeToFitWidth;
    protected boolean mAutoSizeToFitOverflow;

    protected boolean mShowDefaultColor;
    protected int mDefaultColorArgb;
    protected int mEstimatedLoadedSizeBytes;

    protected boolean mUseMemCache;

    protected boolean mFadeInOnLoad;

    /**
     * Guards mEntranceImageToRecycle, which is written on the loader's background thread and
     * recycled or cleared on unload.
     */
    protected Object mEntranceImageLock = new Object();
    protected EntranceImage mEntranceImageToRecycle;

    protected boolean mReportEstimatedSize;

    public PreloaderPicnicImage(Scene scene, int resId, EntranceImageHandler entranceImageHandler) {
        this(scene, resIdToUri(scene.getContext(), resId), 0, 0, entranceImageHandler, DIRECTION_BOTH);
    }

    /**
     * @param scene The scene to which this image belongs
     * @param resId ID of the drawable resource to load
     * @param entranceImageHandler The Entrance instance responsible for processing this image
     */
    public PreloaderPicnicImage(Scene scene, int resId, EntranceImageHandler entranceImageHandler, int autoSizeFlags) {
        this(scene, resIdToUri(scene.getContext(), resId), 0, 0, entranceImageHandler, autoSizeFlags);
    }

    public PreloaderPicnicImage(Scene scene, int resId, int desiredBitmapWidth, int desiredBitmapHeight,
                                EntranceImageHandler entranceImageHandler) {
        this(scene, resIdToUri(scene.getContext(), resId), desiredBitmapWidth, desiredBitmapHeight, entranceImageHandler, DIRECTION_BOTH);
    }

    /**
     * @param scene The scene to which this image belongs
     * @param resId ID of the drawable resource to load
     * @param desiredBitmapWidth Desired width of the bitmap
     * @param desiredBitmapHeight Desired height of the bitmap
     * @param entranceImageHandler The Entrance instance responsible for processing this image
     */
    public PreloaderPicnicImage(Scene scene, int resId, int desiredBitmapWidth, int desiredBitmapHeight,
                                EntranceImageHandler entranceImageHandler, int autoSizeFlags) {
        this(scene, resIdToUri(scene.getContext(), resId), desiredBitmapWidth, desiredBitmapHeight, entranceImageHandler, autoSizeFlags);
    }

    public PreloaderPicnicImage(Scene scene, String url, EntranceImageHandler entranceImageHandler) {
        this(scene, url, 0, 0, entranceImageHandler, DIRECTION_BOTH);
    }

    /**
     * @param scene The scene to which this image belongs
     * @param url Location to image. Must be on a format understood by picnic, SCP or a URL.
     * @param entranceImageHandler The Entrance instance responsible for processing this image
     */
    public PreloaderPicnicImage(Scene scene, String url, EntranceImageHandler entranceImageHandler, int autoSizeFlags) {
        this(scene, url, 0, 0, entranceImageHandler, autoSizeFlags);
    }

    public PreloaderPicnicImage(Scene scene, String url, int desiredBitmapWidth, int desiredBitmapHeight,
                                EntranceImageHandler entranceImageHandler) {
        this(scene, url, desiredBitmapWidth, desiredBitmapHeight, entranceImageHandler, DIRECTION_BOTH);
    }

    /**
     * @param scene The scene to which this image belongs
     * @param url Location to image. Must be on a format understood by picnic, SCP or a URL.
     * @param desiredBitmapWidth Desired width of the bitmap
     * @param desiredBitmapHeight Desired height of the bitmap
     * @param entranceImageHandler The Entrance instance responsible for processing this image
     */
    public PreloaderPicnicImage(Scene scene, String url, int desiredBitmapWidth, int desiredBitmapHeight,
                                EntranceImageHandler entranceImageHandler, int autoSizeFlags) {
        super(scene);
        mImage = new Image(scene);
        addChild(mImage);
        // The child stays hidden until a bitmap arrives, so the default background color shows in
        // the meantime.
        mImage.setAutoSizeToBitmap(false);
        mImage.setVisible(false);
        setEstimatedLoadedSizeBytes(AUTO);
        mResource = new PicnicResource(this, url, entranceImageHandler);
        // Set before any setDefaultColor call, so a color set before loading is painted at once.
        mShowDefaultColor = true;
        setFadeInOnLoad(true);
        setSize(desiredBitmapWidth, desiredBitmapHeight);
        // A zero width or height here means no size limit for the decode.
        setDesiredBitmapSize(desiredBitmapWidth, desiredBitmapHeight);
        // Set last, so by default the component resizes to the loaded bitmap.
        setAutoSizeToBitmap(autoSizeFlags != DIRECTION_NONE);
   }

    public Image getImage() {
        return mImage;
    }

    @Override
    public Bitmap getBitmap() {
        return mImage.getBitmap();
    }

    /**
     * Returns the current EntranceImage object, if any.
     * IMPORTANT: lock mEntranceImageLock before calling this method, and release it after usage to avoid concurrency issues.
     * Example:
     * synchronized(mPreloaderPicnicImage.getEntranceImageLock()) {
     *      EntranceImage entranceImage = mPreloaderPicnicImage.getEntranceImage();
     *      // Use entranceImage as needed
     * }
     */
    public EntranceImage getEntranceImage() {
        // Only the read is locked. Callers must hold the lock while using the result, since unload
        // may recycle it.
        synchronized (mEntranceImageLock) {
            return mEntranceImageToRecycle;
        }
    }

    public Object getEntranceImageLock() {
        return mEntranceImageLock;
    }

    /**
     * Causes the same image to be loaded again.
     */
    public void reload() {
        mResource.removeFromCache();
    }

    public void setUrl(String url) {
        // Only stored; it is used the next time the resource loads.
        mResource.mUrl = url;
    }

    public String getUrl() {
        return mResource.mUrl;
    }

    /**
     * Indicates whether Entrance should look in the memory based cache or the disk based cache.
     */
    public void setUseMemCache(boolean useMemCache) {
        mUseMemCache = useMemCache;
    }

    public void setFadeInOnLoad(boolean fadeIn) {
        mFadeInOnLoad = fadeIn;
    }

    public void setDesiredBitmapSize(int desiredBitmapWidth, int desiredBitmapsHeight) {
        // If either dimension is 0, both become unlimited.
        if (desiredBitmapWidth == 0 || desiredBitmapsHeight == 0) {
            mResource.setDesiredBitmapSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else {
            mResource.setDesiredBitmapSize(desiredBitmapWidth, desiredBitmapsHeight);
        }
    }

    public void setDesiredBitmapSizeToSelf() {
        mResource.setDesiredBitmapSize(Math.round(getWidth()), Math.round(getHeight()));
    }

    public int getDesiredBitmapWidth() {
        return mResource.mDesiredBitmapWidth;
    }

    public int getDesiredBitmapHeight() {
        return mResource.mDesiredBitmapHeight;
    }

    public void setAutoSizeToBitmap(boolean autoSize) {
        mAutoSizeToBitmap = autoSize;
    }

    public void setAutoSizeToVideo(boolean autoSize) {
        // Clears the fit targets so that only bitmap auto-sizing applies.
        mAutoSizeToBitmap = autoSize;

        mAutoSizeToFitWidth = 0f;
        mAutoSizeToFitHeight = 0f;
    }

    public void setAutoSizeToFit(float widthToFit, float heightToFit, boolean sizeToBiggestEdge) {
        // Fit sizing replaces bitmap sizing. A target of 0 leaves that axis out: its scale is 0,
        // so it matters only with sizeToBiggestEdge true.
        mAutoSizeToBitmap = false;
        mAutoSizeToFitWidth = widthToFit;
        mAutoSizeToFitHeight = heightToFit;
        mAutoSizeToFitOverflow = sizeToBiggestEdge;
    }

    public void setAutoSizeToFitWidth(float width) {
        // Overflow must be true here: with a height of 0, min would give scale 0, while max picks
        // the width scale. Fitting width 200 on a 400x300 bitmap gives 200x150.
        setAutoSizeToFit(width, 0f, true);
    }

    public void setAutoSizeToFitHeight(float height) {
        setAutoSizeToFit(0f, height, true);
    }

    public PreloaderResource<?> getResource() {
        return mResource;
    }

    @Override
    public void setSize(float w, float h) {
        super.setSize(w, h);
        // Size, pivot and padding are mirrored to the child so it stays aligned with this
        // component.
        mImage.setSize(w, h);
    }

    @Override
    public void setPivotPoint(float x, float y) {
        super.setPivotPoint(x, y);
        mImage.setPivotPoint(x, y);
    }

    @Override
    public void setPivotPoint(float x, float y, boolean updateWorld) {
        super.setPivotPoint(x, y, updateWorld);
        mImage.setPivotPoint(x, y, updateWorld);
    }

    @Override
    public void setPivotPointZ(float localZ) {
        super.setPivotPointZ(localZ);
        mImage.setPivotPointZ(localZ);
    }

    @Override
    public void setPadding(float left, float top, float right, float bottom) {
        super.setPadding(left, top, right, bottom);
        mImage.setPadding(left, top, right, bottom);
    }

    /**
     * Set solid color that will be displayed before image is loaded.
     * @param argb A color as 32 bit ARGB value.
     */
    public void setDefaultColor(int argb) {
        mDefaultColorArgb = argb;

        // While the loaded image is showing, the color is only stored and appears on the next
        // unload.
        if (mShowDefaultColor) {
            showDefaultColor();
        }
    }

    /**
     * Gets the color set by setDefaultColor
     */
    public int getDefaultColor() {
        return mDefaultColorArgb;
    }

    /**
     * Set a memory indicator that can be used without loading a real image.
     * Value is in bytes.
     * Valid options are >= 0 or AUTO.
     */
    public void setEstimatedLoadedSizeBytes(int sizeBytes) {
        // Any negative value is normalised to AUTO.
        mEstimatedLoadedSizeBytes = sizeBytes < 0 ? AUTO : sizeBytes;
    }

    /**
     * Hint to Entrance that estimated size will be reported with. If set to false the default
     * decode width * height * bpp calculation will be used after decoding an image.
     */
    public void setReportEstimatedSize(boolean reportEstimatedSize) {
        mReportEstimatedSize = reportEstimatedSize;
    }

    private void showDefaultColor() {
        mShowDefaultColor = true;
        setBackgroundColor(mDefaultColorArgb);
    }

    private void hideDefaultColor() {
        mShowDefaultColor = false;
        // A background of 0 is fully transparent.
        setBackgroundColor(0);
    }

    /**
     * These overridable hooks run before the listeners; the value returned here is passed to the
     * first listener.
     */
    public Bitmap onBitmapLoaded(Bitmap bitmap, EntranceImage entranceImage) {
        return bitmap;
    }

    /**
     * Returns null by default, so a failed load clears the image unless a listener supplies a
     * replacement.
     */
    public Bitmap onBitmapFailed(EntranceImage entranceImage) {
        return null;
    }

    public void onBitmapShown(Bitmap bitmap, EntranceImage entranceImage) {
    }

    public void onBitmapSet(Bitmap bitmap, EntranceImage entranceImage) {
    }

    public void onBitmapUnloaded() {
    }

    public void addListener(Listener listener) {
        // The list is created lazily, so every reader checks for null.
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    public class PicnicResource extends ComponentResource implements EntranceImageHandler.EntranceImageListener {
        protected String mUrl;
        protected EntranceImageHandler mImageHandler;
        /**
         * Stays -1 until loadImageAsync returns an id; the mem-cache path never updates it.
         */
        protected long mJobId = -1;

        protected int mDesiredBitmapWidth;
        protected int mDesiredBitmapHeight;

        protected ComponentAnimation mFadeInAnim;

        public PicnicResource(PreloaderPicnicImage image, String url, EntranceImageHandler imageHandler) {
            super(image);
            mUrl = url;
            mImageHandler = imageHandler;
        }

        public void setDesiredBitmapSize(int desiredBitmapWidth, int desiredBitmapHeight) {
            mDesiredBitmapWidth = desiredBitmapWidth;
            mDesiredBitmapHeight = desiredBitmapHeight;
        }

        @Override
        public long onEstimateLoadedSizeBytes(Preloader preloader, PreloaderResource<Component> resource) {
            // Four bytes per pixel, e.g. 200x100 gives 80000 bytes.
            return (mEstimatedLoadedSizeBytes != AUTO) ? mEstimatedLoadedSizeBytes : (long) (4.0 * mDesiredBitmapWidth * mDesiredBitmapHeight);
        }

        @Override
        public void onLoadResource(Preloader preloader, PreloaderResource<Component> resource) {
            if (mUrl == null) {
                // With no URL, the resource reports loaded at once and the default color stays.
                notifyLoaded();
            } else {
                if (mUseMemCache) {
                    mImageHandler.loadFromMemCacheAsync(mUrl, mDesiredBitmapWidth, mDesiredBitmapHeight, null, this);
                } else {
                    mJobId = mImageHandler.loadImageAsync(mUrl, mDesiredBitmapWidth, mDesiredBitmapHeight, null, this);
                }
            }
        }

        @Override
        public void onUnloadResource(Preloader preloader, PreloaderResource<Component> resource) {
            // Restores the pre-load state: default background showing and child hidden without a
            // bitmap.
            showDefaultColor();
            mImage.setVisible(false);
            mImage.setBitmap(null);
            synchronized(mEntranceImageLock) {
                if (mEntranceImageToRecycle != null) {
                    // Only images loaded outside the mem cache are recycled; mem-cache images are
                    // just dropped.
                    if (!mUseMemCache) {
                        mEntranceImageToRecycle.recycle();
                    }
                    mEntranceImageToRecycle = null;
                }
            }
            if (mFadeInAnim != null) {
                // A pending fade is removed so that its onFinish cannot hide the default color or
                // report shown after unload.
                getScene().removeTask(mFadeInAnim);
            }
            onBitmapUnloaded();
            int nbrListeners = 0;
            if (mListeners != null) {
                nbrListeners = mListeners.size();
            }
            // The count is taken before the loop, so listeners added during dispatch are not
            // called this round.
            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onBitmapUnloaded();
            }
        }

        @Override
        public void onAbortResourceLoading(Preloader preloader, PreloaderResource<Component> resource) {
            mImageHandler.cancelRequest(mJobId);
            mJobId = 0;
        }

        @Override
        public void onImageLoadedBGThread(String requestedUrl, EntranceImage entranceImage, Object clientObject) {
            int nbrListeners = 0;
            Bitmap bitmap = entranceImage.getBitmap();
            if (bitmap != null) {
                synchronized(mEntranceImageLock) {
                    mEntranceImageToRecycle = entranceImage;
                }
                bitmap = onBitmapLoaded(bitmap, entranceImage);

                if (mListeners != null) {
                    nbrListeners = mListeners.size();
                }
                for (int i = 0; i < nbrListeners; i++) {
                    // Each listener receives the previous one's bitmap, and the last result is the
                    // one applied.
                    bitmap = mListeners.get(i).onBitmapLoaded(bitmap, entranceImage);
                }
            } else {
                // On failure the own hook runs first with no bitmap, and listeners may replace its
                // result.
                bitmap = onBitmapFailed(entranceImage);
                if (mListeners != null) {
                    nbrListeners = mListeners.size();
                }
                for (int i = 0; i < nbrListeners; i++) {
                    bitmap = mListeners.get(i).onBitmapFailed(bitmap, entranceImage);
                }
            }

            final Bitmap result = bitmap;

            // Apply the result on the scene's update thread
            getScene().addTask(new Scheduler.Task() {
                @Override
                public boolean onUpdate(long frameTimeMillis) {
                    mImage.setBitmap(result);
                    // A null result still clears the image, hides the default color, notifies
                    // onBitmapSet and reports loaded; only resizing is skipped.
                    if (result != null) {
                        int width = result.getWidth();
                        int height = result.getHeight();
                        if (mAutoSizeToBitmap) {
                            setSize(width, height);
                        } else if (mAutoSizeToFitWidth > 0 || mAutoSizeToFitHeight > 0) {
                            // Fit 200x200 on a 400x100 bitmap gives sx 0.5 and sy 2. Overflow
                            // picks 2 (800x200), otherwise 0.5 (200x50).
                            float sx = mAutoSizeToFitWidth / width;
                            float sy = mAutoSizeToFitHeight / height;
                            float autoScale;
                            if (mAutoSizeToFitOverflow) {
                                autoScale = Math.max(sx, sy);
                            } else {
                                autoScale = Math.min(sx, sy);
                            }

                            // A zero bitmap dimension makes the division infinite or 0/0 NaN, so
                            // the size is left unchanged.
                            if (!Float.isInfinite(autoScale) && !Float.isNaN(autoScale)) {
                                setSize(width * autoScale, height * autoScale);
                            }
                        }
                    }

                    onBitmapSet(result, entranceImage);
                    int nbrListeners;

                    if (mListeners != null) {
                        nbrListeners = mListeners.size();
                    } else {
                        nbrListeners = 0;
                    }

                    for (int i = 0; i < nbrListeners; i++) {
                        mListeners.get(i).onBitmapSet(result, entranceImage);
                    }

                    // The fade runs only when the component is on screen; otherwise the image
                    // appears at full alpha at once.
                    if (mFadeInOnLoad && isVisibleOnScreen()) {
                        mFadeInAnim = new ComponentAnimation(mImage, 250);
                        mFadeInAnim.setVisibleOnStart(true);
                        mFadeInAnim.setAlpha(0, 1);
                        mFadeInAnim.addListener(new Animation.Listener.Adapter() {
                            @Override
                            public void onFinish(Animation animation) {
                                // The default color is hidden only after the fade, so it stays
                                // behind the image while the image fades in.
                                hideDefaultColor();
                                mFadeInAnim = null;
                                onBitmapShown(result, entranceImage);
                                int nbrListeners = 0;
                                if (mListeners != null) {
                                    nbrListeners = mListeners.size();
                                }
                                for (int i = 0; i < nbrListeners; i++) {
                                    mListeners.get(i).onBitmapShown(result, entranceImage);
                                }
                            }
                        });
                        getScene().addTask(mFadeInAnim);
                    } else {
                        hideDefaultColor();
                        mImage.setVisible(true);
                        mImage.setAlpha(1);
                    }

                    // With estimated-size reporting, no byte count is passed. Otherwise the
                    // decoded bitmap's actual size is reported.
                    if (mReportEstimatedSize) {
                        notifyLoaded();
                    } else {
                        notifyLoaded(Utils.getBitmapSizeBytes(result));
                    }

                    return false;
                }
            });
        }

        @Override
        public void onImageLoadedMainThread(String requestedUrl, EntranceImage entranceImage, Object clientObject) {
        }
    }


    private static String resIdToUri(Context context, int resId) {
        // Builds an android.resource URI from the package name and the numeric resource id.
        return "android.resource://" + context.getPackageName() + "/" + resId;
    }
}
