package com.velnenor.entrance.utils;

import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * This is an abstraction class to load multiple images.
 * It abstracts out the grouping of multiple images into a single group.
 * The client can then call {@link MultiImageLoader#abortOngoingJobs()}, and all the image loading
 * will be aborted.
 */
public class MultiImageLoader implements EntranceImageHandler.EntranceImageListener {

    private final EntranceImageHandler mImageHandler;
    private final Listener mListener;
    // requestingObjects -> requestIds
    private Map<Object, Long> mImageJobs = new HashMap<>();

    public MultiImageLoader(EntranceImageHandler imageHandler, Listener listener) {
        this.mImageHandler = imageHandler;
        this.mListener = listener;
    }

    /**
     * Starts loading the image in the background, and returns an ID that identifies the image
     * request that can be used to abort requests if necessary.
     * @param url the URL to load
     * @param width the width of the desired image
     * @param height the height of the desired image
     * @return a request ID that can be used to identify and abort the request
     */
    synchronized public long loadImage(String url, int width, int height) {
        // A new Object per call is the map key, so two requests for the same URL stay separate.
        // The handler returns it as clientObject.
        Object requestingObject = new Object();
        long requestId = mImageHandler.loadImageAsync(
                url, width, height,
                /* requestingObject */ requestingObject,
                /* EntranceImageListener */ this);
        // The entry is added after the request starts. Because this method holds the lock, a
        // background callback blocks in its synchronized lookup until the entry exists.
        mImageJobs.put(requestingObject, requestId);
        return requestId;
    }

    synchronized public void abortOngoingJobs() {
        for (Map.Entry<Object, Long> entry : mImageJobs.entrySet()) {
            mImageHandler.cancelRequest(entry.getValue());
        }
        // Entries are removed only here, not on completion. After clearing, late callbacks for
        // cancelled requests find no ID and are dropped.
        mImageJobs.clear();
    }

    /**
     * Intentionally empty; subclasses may override it.
     */
    @Override
    synchronized public void onImageLoadedMainThread(
            String requestedUrl, EntranceImage image, Object clientObject) {
        // client can override this
    }

    @Override
    public void onImageLoadedBGThread(
            String requestedUrl, EntranceImage image, Object clientObject) {

        // this requestingObject has data to transfer.
        Long requestId;
        // Only the map lookup is locked, so the listener runs without holding this object's lock.
        synchronized (this) {
            requestId = mImageJobs.get(clientObject);
        }
        if (requestId != null) {
            mListener.onImageLoadedBgThread(requestId, image);
        }
    }

    public interface Listener {
        void onImageLoadedBgThread(long requestId, EntranceImage image);
    }
}
