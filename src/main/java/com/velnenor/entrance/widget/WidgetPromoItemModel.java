package com.velnenor.entrance.widget;

import android.content.Context;
import android.text.TextUtils;

import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.data.PromoOutOfTheBoxList;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for the Entrance widget incorporating information from the
 * {@link EntranceDataHandler} and {@link EntranceImageHandler}.
 * The EntranceDataHandler provides the promo cards. The EntranceImageHandler keeps track of the
 * downloaded promo item images.
 */
public class WidgetPromoItemModel implements WidgetItemDataModel {

    private static final String TAG = WidgetPromoItemModel.class.getSimpleName();

    private static final boolean DEBUG = false;
    private static final boolean DEBUG_BAD_ITEMS = false;
    private static final boolean DEBUG_GOOD_ITEMS = false;

    private static final boolean LIFE_LOG_TILE_ENABLED = false;

    /**
     * Items built on the last rebuild. Later calls are served from this list until a rebuild is
     * triggered.
     */
    private List<WidgetItemData> mItems;

    /** Data handler keeping data of promo cards */
    private EntranceDataHandler mDataHandler;

    /** Image handler that keeps track of image downloads */
    private EntranceImageHandler mImageHandler;

    /**
     * Flag indicating that the {@link #mItems} list could not be filled up with the total number of
     * requested items.
     */
    private boolean mShortageOfItems;

    private final WidgetDataDownloader mWidgetDataDownloader;

    private Context mApplicationContext;

    private LifeLogItemWidgetData mLifeLogItem;

    private boolean mShowLifeLogTile;

    /**
     * Constructs a new {@link WidgetPromoItemModel}. The {@link EntranceDataHandler dataHandler} and
     * {@link EntranceImageHandler imageHandler} handles the cards/items to be retrieved.
     *
     * @param dataHandler {@link EntranceDataHandler} that keeps track of the promo data
     * @param imageHandler {@link EntranceImageHandler} that keeps track of image downloads
     * @param widgetDataDownloader {@link WidgetDataDownloader} for downloading items for the widget
     * @param context the application context
     */
    public WidgetPromoItemModel(EntranceDataHandler dataHandler,
            EntranceImageHandler imageHandler, WidgetDataDownloader widgetDataDownloader,
            Context context) {
        mDataHandler = dataHandler;
        mImageHandler = imageHandler;
        mWidgetDataDownloader = widgetDataDownloader;
        mItems = new ArrayList<WidgetItemData>();
        // Keeps only the application context, so the model does not hold the caller's context.
        mApplicationContext = context.getApplicationContext();
        mShowLifeLogTile = false;
    }

    /**
     * Fetch the promo items and extract the required information.
     *
     * @param totalItems The total number of items that is preferred in the widget.
     * @param widgetData The list for the current data items set.
     * @return The current number of items
     */
    @Override
    public int getItemsForWidget(int totalItems, List<WidgetItemData> widgetData) {
        // Rebuild only when the cached list is shorter than requested and the previous rebuild did
        // not come up short. Otherwise the cached items are returned.
        if (mItems.size() < totalItems && !mShortageOfItems) {
            // Recycles the old items' bitmaps before the list is refilled.
            clearModel();
            final List<PromoCard> cards = getData();
            List<PromoItem> tempList = new ArrayList<PromoItem>();
            int numberOfItemsAdded = 0;
            // A null or empty card list falls back to the out-of-the-box items.
            if (cards == null || cards.size() <= 0) {
                tempList.addAll(getOutOfBoxContent());
            } else {
                tempList.addAll(
                        mWidgetDataDownloader.getItems(cards));
            }

            // At most two passes. The first uses the gathered items; if none pass itemOkForWidget,
            // the second tries the out-of-the-box list. The returned count reflects the last pass
            // only.
            for (int i = 0; i < 2; i++) {
                // getOutOfBoxContent returns null when there is no context.
                if (tempList != null) {
                    numberOfItemsAdded = addOkItems(mItems, tempList, totalItems);
                }
                if (mItems.size() == 0) {
                    tempList = getOutOfBoxContent();
                } else {
                    break;
                }
            }

            // For example, 6 requested and 4 added sets the flag, so later calls reuse those 4
            // without rebuilding.
            mShortageOfItems = numberOfItemsAdded < totalItems;
            numberOfItemsAdded = fillWithLoadedItems(widgetData, numberOfItemsAdded);
            return numberOfItemsAdded;
        } else {
            return fillWithLoadedItems(widgetData, totalItems);
        }
    }

    /**
     * Adds a number of the good items of a source list to the internal item list.
     *
     * @param destinationList the list to put good items into
     * @param sourceList the list to get the items from
     * @param totalItems the total number of items to fill
     * @return the resulting number of items added
     */
    private int addOkItems(List<WidgetItemData> destinationList,
            List<PromoItem> sourceList, int totalItems) {
        int numberOfItemsAdded = 0;
        for (int i = 0; i < sourceList.size(); i++) {
            PromoItem item = sourceList.get(i);

            if (itemOkForWidget(item)) {
                PromoItemWidgetData newItem = new PromoItemWidgetData(item, mImageHandler);
                mItems.add(newItem);
                numberOfItemsAdded++;

                // The check runs after the increment, so a totalItems of 0 or less never matches
                // and every acceptable item is added.
                if (numberOfItemsAdded == totalItems) {
                    break;
                }
            }
        }
        return numberOfItemsAdded;
    }

    private List<PromoItem> getOutOfBoxContent() {
        if (mApplicationContext != null) {
            return PromoOutOfTheBoxList.getOutOfTheBoxList(
                    mApplicationContext.getResources());
        }
        return null;
    }

    /**
     * Clears the list of items and recycles the bitmaps that are no longer in use.
     */
    private void clearModel() {
        for (WidgetItemData item : mItems) {
            item.recycleBitmap();
        }
        mItems.clear();
    }

    /**
     * Adds items from the internal list to the resulting list.
     *
     * @param widgetDataList the list to put the items into
     * @param numberOfItems the maximum number of items to add
     * @return the number of items added to the resulting list
     */
    private int fillWithLoadedItems(
            List<WidgetItemData> widgetDataList, int numberOfItems) {
        int collectedItems = 0;
        for (int i = 0; i < mItems.size(); i++) {
            widgetDataList.add(mItems.get(i));
            collectedItems++;

            // As in addOkItems, a numberOfItems of 0 or less never matches, so all cached items
            // are copied.
            if (collectedItems == numberOfItems) {
                break;
            }
        }

        return collectedItems;
    }

    /**
     * Check whether an item can be shown in the widget. Out of the box items are always okay,
     * other items need their images to be downloaded.
     *
     * @param item The item to be checked against the image download filter
     * @return if the item is okay for inclusion in the widget
     */
    private boolean itemOkForWidget(PromoItem item) {
        // A null item is rejected and an out-of-the-box item is always accepted. Any other item
        // needs a non-empty medium image URL that is downloaded, plus a downloaded publisher logo
        // when it has one.
        boolean ok = true;
        if (item != null && item.isOutOfTheBox()) {
            return true;
        }
        if (item != null &&
                !TextUtils.isEmpty(item.getImageUrl(ImageSize.MEDIUM))) {

            if (!mImageHandler.imageDownloaded(item.getImageUrl(ImageSize.MEDIUM))) {
                ok = false;
            } else if (item.getPublisherLogoUrlSimple() != null &&
                    !mImageHandler.imageDownloaded(item.getPublisherLogoUrlSimple())){
                ok = false;
            }
        } else {
            ok = false;
        }

        return ok;
    }

    /**
     * Fetches the current data from the {@link #mDataHandler}.
     */
    private List<PromoCard> getData() {
        return mDataHandler.getCards(PromoFilter.ALL);
    }

    /**
     * Should be called every check for new downloaded images.
     *
     * @param index the key frame communicated from the widget item manager
     */
    @Override
    public void setLoadedImageKeyframe(int index) {
        for (WidgetItemData item : mItems) {
            // Only update items that have a loaded image
            if (item.getTimeOfBitmapLoad() != WidgetItemData.KEY_FRAME_IMAGE_NOT_LOADED) {
                item.setTimeOfBitmapLoad(index);
            }
        }
    }

    @Override
    public void destroy() {
        clearModel();
    }

    @Override
    public List<WidgetItemData> updateListBeforePlacement(List<WidgetItemData> newItems,
            int maxItemCount) {
        // Remove any excessive items
        ArrayList<WidgetItemData> resultingList = new ArrayList<WidgetItemData>(newItems);
        // Trims from the end. For example, 9 items with maxItemCount 6 drops the last 3; fewer
        // items than the maximum removes none.
        int unnecessaryItemCount = Math.max(0, resultingList.size() - maxItemCount);
        for (int i = 0; i < unnecessaryItemCount; i++) {
            resultingList.remove(resultingList.size() - 1);
        }

        // Replace the last item, if necessary, with Life Log and put in the list
        if (mShowLifeLogTile && resultingList != null && resultingList.size() > 0) {
            // A full list gives up its last item to the Life Log tile; a shorter list simply grows
            // by one.
            if (maxItemCount == resultingList.size()) {
                resultingList.remove(resultingList.size() - 1);
            }
            resultingList.add(mLifeLogItem);
        }
        return resultingList;
    }
}
