/*
 * Before a widget refresh, walks the promo items in batches of six and requests each item's
 * thumbnail and publisher logo unless the image handler already holds them. An item is done when
 * both images are present or a load fails. preloadWidgetResources starts a run: it obtains the
 * shared handler, replaces the single-thread executor, cancels leftover thumbnail requests, resets
 * the counters and builds the item list. Background image callbacks are passed to that executor,
 * which moves each request to its next stage. The run ends, notifying the widget provider and
 * releasing the handler, when enough items succeed or the list runs out.
 */
package com.velnenor.entrance.widget;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.flix.util.U;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads needed resources (thumbnails and publisher logos) for the
 * items shown in the widget, before the widget is updated.
 */
public class WidgetDataDownloader {

    private static final String TAG = WidgetDataDownloader.class.getSimpleName();
    private static final boolean DEBUG = false;

    public interface WidgetCardProvider {
        List<PromoCard> getCards();
    }

    private final List<ItemResourceLoadRequest> mImageLoadRequests;
    private final Context mApplicationContext;
    private final WidgetCardProvider mCardProvider;
    /**
     * Upper bound on successfully loaded items; reaching it ends the run early.
     */
    private final int mMaxItemsInWidget;
    private int mItemsAtFirstWidgetUpdate;
    /**
     * Counts items of the current run whose images loaded without failure; failed items finish but
     * are not counted.
     */
    private int mNumOkItems;

    /**
     * Items of the current batch not yet finished; the next batch starts only when this drops to
     * zero.
     */
    private int mItemsLeftInCurrentBatch;
    /**
     * Index where the next batch starts; it is advanced by the full batch size even when the last
     * batch is shorter, so it can pass the end of the list.
     */
    private int mNextBatchStartIndex;
    private List<PromoItem> mItems;
    /**
     * Set at the start of a run and swapped to null on release, so each acquired handler is
     * released at most once.
     */
    private AtomicReference<EntranceImageHandler> mImageHandlerRef = new AtomicReference<EntranceImageHandler>();
    /**
     * Set once the success limit is hit; completions and callbacks arriving afterwards are ignored
     * until the next run clears it.
     */
    private AtomicBoolean mHasShutDown = new AtomicBoolean(false);
    /**
     * Single-thread executor of the current run; it makes the image callbacks of one run execute
     * one at a time.
     */
    private ExecutorService mExecutor;
    private boolean mPreventNextPreload;
    private ItemResourceLoaderListener mItemResourceLoaderListener;

    public WidgetDataDownloader(Context context, WidgetCardProvider cardProvider) {
        mApplicationContext = context.getApplicationContext();
        mCardProvider = cardProvider;

        // We show 3 items max per card.
        mMaxItemsInWidget = 3 * context.getResources().getInteger(R.integer.widget_num_cards_to_show);

        // Threshold for the partial widget update, truncated toward zero: with 3 cards the maximum
        // is 9 items, and at 50 percent 4.5 becomes 4.
        mItemsAtFirstWidgetUpdate = (int) (mMaxItemsInWidget
                * (context.getResources().getInteger(R.integer.widget_partial_update_percent) / 100f));

        mImageLoadRequests = new ArrayList<ItemResourceLoadRequest>();
    }

    /**
     * Preload resources for the widget.
     * @param items List with items we are going to show.
     */
    private void preloadItemResources(List<PromoItem> items) {

        // One listener serves every thumbnail and logo request of the run; the request object
        // passed with each load tells the callback which item and stage it belongs to.
        mItemResourceLoaderListener = new ItemResourceLoaderListener();

        mItems = items;
        runNextBatch();
    }

    /**
     * Run image loading for one batch of items.
     * @param items List with items.
     * @param startIndex Start index of batch to run.
     * @param numItemsInBatch Number of items in batch.
     */
    private void runBatch(List<PromoItem> items, int startIndex, int numItemsInBatch) {

        int totNumItems = items.size();
        // Counts only the items that exist: a batch starting at 12 of 15 items holds 3, not 6.
        mItemsLeftInCurrentBatch = Math.min(numItemsInBatch, totNumItems - startIndex);
        // After that short batch this becomes 18, so runNextBatch sees the end of the list and
        // finishes the run.
        mNextBatchStartIndex = startIndex + numItemsInBatch;

        // Also stops once the success limit is reached, which can happen inside this loop when
        // cached items complete at once.
        for (int i = startIndex; i < startIndex + numItemsInBatch && i < totNumItems
                && mNumOkItems < mMaxItemsInWidget; i++) {
            PromoItem item = items.get(i);

            ItemResourceLoadRequest req = ItemResourceLoadRequest.create(item, mImageHandlerRef.get());

            // Items whose images the handler already reports as downloaded finish at once on this
            // thread; if a whole batch does, the last completion starts the next batch from inside
            // this loop, so batches chain recursively.
            if (req.isComplete()) {
                onItemFullyLoaded(req);
            } else {
                // The thumbnail comes first; the logo is requested here only when the thumbnail is
                // already stored, otherwise from the thumbnail callback.
                if (!req.hasLoadedThumb) {
                    downloadThumb(req);
                } else {
                    downloadPublisherLogo(req);
                }
            }
        }
    }

    private void runNextBatch() {

        // An empty item list goes straight to the else branch, so the widget is told the data is
        // loaded without any request.
        if (mNextBatchStartIndex < mItems.size()) {
            runBatch(mItems, mNextBatchStartIndex, 6);
        } else {

            // Every caller already holds this monitor, so the lock is re-entered; getAndSet leaves
            // null behind so a handler already released by onItemFullyLoaded is not released
            // again.
            synchronized (this) {
                EntranceImageHandler imageHandler = mImageHandlerRef.getAndSet(null);
                if (imageHandler != null) {
                    EntranceApplication.releaseImageHandler(WidgetDataDownloader.class);
                }
                WhatsNewAppWidgetProvider.onWidgetDataLoaded(mApplicationContext);
            }
        }
    }

    private void downloadThumb(ItemResourceLoadRequest req) {
        String url = req.item.getImageUrl(ImageSize.MEDIUM);

        EntranceImageHandler imageHandler = mImageHandlerRef.get();
        if (imageHandler != null) {
            req.thumbRequest = imageHandler.loadImageAsync(
                    WhatsNewAppWidgetProvider.class,
                    url,
                    ImageSize.MEDIUM,
                    ImageSize.MEDIUM,
                    req,
                    -1,
                    mItemResourceLoaderListener);

            // An invalid id means the load was not queued, so the item finishes as failed; valid
            // requests are tracked so abortRemainingJobs can cancel them.
            if (req.thumbRequest != EntranceImageHandler.REQUEST_INVALID) {
                synchronized (mImageLoadRequests) {
                    mImageLoadRequests.add(req);
                }
            } else {
                onItemFailedToLoad(req);
            }
        }
    }

    /**
     * Download publisher logo (only load from memory cache)
     * @param req Request which logo to load.
     */
    private void downloadPublisherLogo(ItemResourceLoadRequest req) {
        String logoUrl = req.item.getPublisherLogoUrlSimple();
        if (!TextUtils.isEmpty(logoUrl)) {
            int logoSize = U.dpi(64.0f);

            EntranceImageHandler imageHandler = mImageHandlerRef.get();
            // A false return from the memory-cache lookup finishes the item as failed; logo
            // requests are never added to mImageLoadRequests, so an abort does not cancel them.
            if (imageHandler != null
                    && !imageHandler.loadFromMemCacheAsync(logoUrl, logoSize, logoSize, req, mItemResourceLoaderListener)) {
                onItemFailedToLoad(req);
            }
        }
    }

    /**
     * Called when a load request failed. Here we set the "loaded flags" to true
     * so that we don't wait for completion of the failed load request.
     * @param req the request.
     */
    private void onItemFailedToLoad(ItemResourceLoadRequest req) {
        req.hasFailedImageLoad = true;
        req.hasLoadedThumb = true;
        req.hasLoadedProviderIcon = true;
        onItemFullyLoaded(req);
    }

    /**
     * Preloads the widget resources, aborting any load still running.
     * @param promoCards List with promo cards.
     */
    public synchronized void preloadWidgetResources(List<PromoCard> promoCards) {

        // A prevented call skips everything, including the executor swap and the abort, and each
        // preventNextPreload skips only one call.
        if (mPreventNextPreload) {
            mPreventNextPreload = false;
            return;
        }

        EntranceImageHandler imageHandler = mImageHandlerRef.get();

        if (imageHandler == null) {
            mImageHandlerRef.set(EntranceApplication.obtainImageHandler(WidgetDataDownloader.class, mApplicationContext));
        }

        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }

        // Must be assigned before preloadItemResources builds the run's listener, which captures
        // this executor.
        mExecutor = Executors.newSingleThreadExecutor();

        if (mImageLoadRequests != null && mImageLoadRequests.size() > 0) {
            // Abort remaining jobs from the previous batch.
            abortRemainingJobs();
        }

        // The counters are reset only after the abort, so nothing from the previous run is
        // counted; clearing mHasShutDown lets completions through again.
        mHasShutDown.set(false);
        mItemsLeftInCurrentBatch = 0;
        mNextBatchStartIndex = 0;
        mNumOkItems = 0;
        List<PromoItem> items = getItems(promoCards);
        preloadItemResources(items);
    }

    /**
     * Gets the list of items we can show.
     *
     * @param promoCards List with promo card.
     * @return The list of items we can show.
     */
    public ArrayList<PromoItem> getItems(List<PromoCard> promoCards) {

        ArrayList<PromoItem> items;
        // Null or empty input gives an empty list, which makes the run finish immediately.
        if (promoCards == null || promoCards.size() == 0) {
            items = new ArrayList<PromoItem>();
        } else {
            // Add max 3 items per category.
            // Put all these in a main list.
            // In a second step, add all remaining items from all categories

            items = new ArrayList<PromoItem>();
            ArrayList<PromoItem> mainItems = new ArrayList<PromoItem>();
            ArrayList<PromoItem> remainingItems = new ArrayList<PromoItem>();

            // Example: card A with a1..a5 and card B with b1, b2 give a1 a2 a3 b1 b2 a4 a5, so
            // every eligible category appears before any category gets a fourth item.
            for (PromoCard card : promoCards) {
                if (card.getType() == PromoCard.Type.MEDIA_ITEMS) {
                    List<PromoItem> categoryItems = (List<PromoItem>) card.getData();
                    if (categoryItems != null && CardListWidgetService.showCardContentInWidget(card)) {
                        // The copy is consumed by remove(0), leaving the card's own list
                        // unchanged.
                        categoryItems = new ArrayList<PromoItem>(categoryItems);

                        // Add max 3 items from each category
                        int maxItemsPerCategory = 3;

                        int numItemsThisCategory = Math.min(maxItemsPerCategory, categoryItems.size());
                        for (int i = 0; i < numItemsThisCategory; i++) {
                            mainItems.add(categoryItems.remove(0));
                        }

                        remainingItems.addAll(categoryItems);
                    }
                }
            }

            items.addAll(mainItems);
            items.addAll(remainingItems);
        }
        return items;
    }

    /**
     * Called when all resources (thumbnail and publisher logo) for an item has been loaded.
     * @param req Load request.
     */
    private synchronized void onItemFullyLoaded(ItemResourceLoadRequest req) {

        // Completions after the limit was reached are dropped because that run has already ended.
        if (!mHasShutDown.get()) {

            // Removing the finished request here keeps abortRemainingJobs from cancelling it.
            removeImageLoadRequest(req);

            if (!req.hasFailedImageLoad) {
                mNumOkItems++;
            }

            mItemsLeftInCurrentBatch--;

            if (mNumOkItems >= mMaxItemsInWidget) {

                mHasShutDown.set(true);

                abortRemainingJobs();

                WhatsNewAppWidgetProvider.onWidgetDataLoaded(mApplicationContext);
                EntranceImageHandler imageHandler = mImageHandlerRef.getAndSet(null);
                if (imageHandler != null) {
                    EntranceApplication.releaseImageHandler(WidgetDataDownloader.class);
                }

                // shutdownNow also discards callbacks still queued for this run.
                mExecutor.shutdownNow();

            } else if (mNumOkItems == mItemsAtFirstWidgetUpdate) {

                // The equality is checked on every completion, failed ones included since they
                // leave the count unchanged; when the threshold equals the limit, the branch above
                // wins and no partial update is sent.
                WhatsNewAppWidgetProvider.onWidgetDataPartiallyLoaded(mApplicationContext);

                // Loading continues only when this was the batch's last item, the same as in the
                // plain branch below.
                if (mItemsLeftInCurrentBatch <= 0) {
                    runNextBatch();
                }

            } else if (mItemsLeftInCurrentBatch <= 0) {
                // Start loading items in next batch
                runNextBatch();
            }
        }
    }

    /**
     * Abort remaining image load jobs.
     */
    private void abortRemainingJobs() {
        // Locks the list rather than this object because ImageLoadedRunnable removes entries
        // outside the monitor; only thumbnail requests are ever in the list.
        synchronized (mImageLoadRequests) {
            Iterator<ItemResourceLoadRequest> iter = mImageLoadRequests.iterator();
            while (iter.hasNext()) {
                ItemResourceLoadRequest req = iter.next();
                EntranceImageHandler imageHandler = mImageHandlerRef.get();

                if (imageHandler != null) {
                    imageHandler.cancelRequest(req.thumbRequest);
                }
                iter.remove();
            }
        }
    }

    private void removeImageLoadRequest(ItemResourceLoadRequest req) {
        synchronized (mImageLoadRequests) {
            mImageLoadRequests.remove(req);
        }
    }

    /**
     * Tracks one item's two images; the same object is the client object of both image loads, and
     * its flags decide which stage a callback completes.
     */
    private static final class ItemResourceLoadRequest {
        public boolean hasLoadedThumb;
        public boolean hasLoadedProviderIcon;
        /**
         * Id of the queued thumbnail load, kept for cancellation; it stays invalid when no
         * thumbnail was requested.
         */
        public long thumbRequest = EntranceImageHandler.REQUEST_INVALID;
        public boolean hasFailedImageLoad = false;
        public PromoItem item;

        private ItemResourceLoadRequest(PromoItem item) {
            this.item = item;
        }

        /**
         * Returns null for a null item; the flags start from what the handler already has stored.
         */
        public static ItemResourceLoadRequest create(PromoItem item, EntranceImageHandler imageHandler) {
            ItemResourceLoadRequest ret = null;
            if (item != null) {
                ret = new ItemResourceLoadRequest(item);
                ret.updateStatus(imageHandler);
            }
            return ret;
        }

        public boolean isComplete() {
            return hasLoadedThumb && hasLoadedProviderIcon;
        }

        /**
         * With no handler both flags stay false, so the item takes the thumbnail path; a missing
         * logo URL counts as loaded, so only the thumbnail is needed.
         */
        private void updateStatus(EntranceImageHandler imageHandler) {
            if (imageHandler != null && item != null) {
                hasLoadedThumb = imageHandler.imageDownloaded(item.getImageUrl(ImageSize.MEDIUM));

                String logoUrl = item.getPublisherLogoUrlSimple();
                if (!TextUtils.isEmpty(logoUrl)) {
                    hasLoadedProviderIcon = imageHandler.imageDownloaded(logoUrl);
                } else {
                    hasLoadedProviderIcon = true;
                }
            }
        }
    }

    /**
     * Runs on the run's executor and advances one request by one stage: a missing bitmap finishes
     * it as failed, otherwise the thumbnail flag tells whether this is the thumbnail or the logo
     * result.
     */
    private class ImageLoadedRunnable implements Runnable {

        private final EntranceImage mImage;
        private final ItemResourceLoadRequest mClientObject;

        public ImageLoadedRunnable(EntranceImage image, ItemResourceLoadRequest clientObject) {
            mImage = image;
            mClientObject = clientObject;
        }

        @Override
        public void run() {
            if (!mHasShutDown.get()) {
                ItemResourceLoadRequest req = mClientObject;
                boolean hasData = mImage != null && mImage.getBitmap() != null;
                if (hasData) {
                    if (!req.hasLoadedThumb) {
                        req.hasLoadedThumb = true;

                        // Once the thumbnail has arrived there is nothing left to cancel, so the
                        // request leaves the tracked list before the logo step.
                        removeImageLoadRequest(req);

                        if (req.hasLoadedProviderIcon) {
                            WidgetDataDownloader.this.onItemFullyLoaded(req);
                        } else {
                            WidgetDataDownloader.this.downloadPublisherLogo(req);
                        }

                    } else {
                        req.hasLoadedProviderIcon = true;
                        WidgetDataDownloader.this.onItemFullyLoaded(req);
                    }
                } else {
                    onItemFailedToLoad(req);
                }
            }
        }
    }

    private class ItemResourceLoaderListener implements EntranceImageHandler.EntranceImageListener {
        // Executor of the run that created this listener. Callbacks from an earlier run go to its
        // shut-down executor and are rejected.
        private final ExecutorService mRunExecutor = mExecutor;
        @Override
        public void onImageLoadedBGThread(String requestedUrl, EntranceImage image, Object clientObject) {
            // Note this will be run on background IO thread
            if (!mHasShutDown.get()) {
                try {
                    // Handing off to the single-thread executor moves the work off the IO thread
                    // and runs the callbacks one at a time.
                    mRunExecutor.submit(new ImageLoadedRunnable(image, (ItemResourceLoadRequest) clientObject));
                } catch (RejectedExecutionException e) {
                    // Ignore; the executor has been shut down.
                }
            }
        }

        @Override
        public void onImageLoadedMainThread(String requestedUrl, EntranceImage image, Object clientObject) {
            // Note: This is called from main thread
        }
    }

    /**
     * Sets a flag to avoid preload during next {@link #preloadWidgetResources(java.util.List)}.
     */
    public synchronized void preventNextPreload() {
        // Read and cleared by the next preloadWidgetResources; both methods synchronize on this
        // object.
        mPreventNextPreload = true;
    }
}
