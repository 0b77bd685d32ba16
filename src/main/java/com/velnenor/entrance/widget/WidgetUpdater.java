/*
 * Builds the home-screen widget's RemoteViews and pushes them through AppWidgetManager, laying out
 * a grid of image tiles in a portrait and a landscape container of one template. update and resize
 * clear the tile caches and call createAndUpdateWidgetView, which sends a first frame with
 * placeholder bitmaps, then loads missing images and lets an IncrementalUpdater rebuild and resend
 * the whole view at throttled intervals with a rising key frame. Placement runs from
 * createWidgetView through fillLayoutWithItems and placeRowsAndColumns into addLargeRow and
 * addSmallRow, which share a running index into one WidgetItem list. A per-widget visibility map,
 * shared with fadeOutExistingContent, picks the flipper child shown, and a caller-supplied
 * AtomicBoolean is polled to abandon work.
 */
package com.velnenor.entrance.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.entrance.EntranceActivity;
import com.velnenor.entrance.R;
import com.velnenor.entrance.widget.TileCalculator.TileMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WidgetUpdater {

    private static final String TAG = WidgetUpdater.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_BITMAP_LOADING = false;
    private static final boolean DEBUG_PLACED_ITEMS = false;
    private static final boolean DEBUG_TILE_CREATION = false;
    private static final boolean DEBUG_PROVIDED_DATA = false;

    /**
     * Bit flags for the four outer edges of a row, OR-ed into a paddingFlags int and tested with
     * masks in addLargeRow and addSmallRow; a set bit turns on padding for that edge of the tiles
     * at the row's border.
     */
    private static final int FLAG_LEFT_PADDING = 0x1;
    private static final int FLAG_TOP_PADDING = 0x2;
    private static final int FLAG_RIGHT_PADDING = 0x4;
    private static final int FLAG_BOTTOM_PADDING = 0x8;
    /**
     * Number of loaded images after which the first incremental redraw is sent even if the minimum
     * interval since the previous send has not passed yet.
     */
    private static final int NUM_ITEMS_TO_FORCE_FIRST_DRAW = 5;

    private final WidgetItemDataModel mItemDataModel;
    private final Context mApplicationContext;
    private WidgetTileImageCache mPortraitTileImageCache;
    private WidgetTileImageCache mLandscapeTileImageCache;
    private TileCalculator mTileCalculator;
    private TileLoadStrategy mAnimationStrategy;
    private WidgetTileCreator mTileCreator;
    /**
     * Per widget id, whether content is showing (flipper child 0) or faded out (child 1); only
     * read and written through getAndSetWidgetContentVisible, which locks the map.
     */
    private SparseArray<AtomicBoolean> mWidgetContentVisiblityMap =
            new SparseArray<AtomicBoolean>();
    /**
     * Abort flag of the current update or resize, replaced at the start of each and polled during
     * loading and before the closing redraws.
     */
    private AtomicBoolean mAborted;

    public WidgetUpdater(WidgetItemDataModel itemDataModel,
            WidgetTileImageCache portraitImageCache, WidgetTileImageCache landscapeImageCache,
            TileCalculator tileCalculator, TileLoadStrategy animationStrategy,
            WidgetTileCreator tileCreator, Context context) {
        mItemDataModel = itemDataModel;
        mPortraitTileImageCache = portraitImageCache;
        mLandscapeTileImageCache = landscapeImageCache;
        mTileCalculator = tileCalculator;
        mAnimationStrategy = animationStrategy;
        mTileCreator = tileCreator;
        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Synchronized with resize, so one full rebuild runs at a time on this updater, including its
     * sleeps. The success flag is set to false first; maybeSendUpdate sets it to true only after
     * the manager accepts a view, so a pass whose sends all fail leaves it false.
     */
    public synchronized void update(Context context, AppWidgetManager appWidgetManager, int widgetId,
            AtomicBoolean abortFlag) {
        mAborted = abortFlag;
        SharedPreferences prefs = mApplicationContext.getSharedPreferences(
                "Sony Entrance Widget", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("last widget update successful", false)
                .apply();
        recycleBitmaps();
        Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
        createAndUpdateWidgetView(widgetId, appWidgetManager, context, options, mItemDataModel);
    }

    /**
     * Builds one template holding both orientation containers, each filled from the same fetched
     * item list but sized by its own TileMetrics. Non-null output lists receive the placed
     * WidgetItems; the redraws from IncrementalUpdater pass null lists and a key frame above 0.
     */
    private RemoteViews createWidgetView(Context context, Bundle widgetOptions,
            WidgetItemDataModel itemDataModel, List<WidgetItem> outputItemsPortrait,
            List<WidgetItem> outputItemsLandscape, int keyFrame) {
        RemoteViews widgetTemplate = new RemoteViews(context.getPackageName(),
                R.layout.appwidget);

        setRootClickIntent(context, widgetTemplate);
        // Containers are emptied so the rows added below end up as their only children.
        widgetTemplate.removeAllViews(R.id.main_container);
        widgetTemplate.removeAllViews(R.id.main_container_land);
        // Both loading texts are hidden because this view supplies tile content.
        widgetTemplate.setViewVisibility(R.id.loading_text_port, View.GONE);
        widgetTemplate.setViewVisibility(R.id.loading_text_land, View.GONE);
        TileLayoutStrategy layoutStrategy = new TileLayoutStrategy();
        TileMetrics tileMetricsPortrait = new TileMetrics();
        mTileCalculator.getMetrics(tileMetricsPortrait, context, widgetOptions, true);
        TileMetrics tileMetricsLandscape = new TileMetrics();
        mTileCalculator.getMetrics(tileMetricsLandscape, context, widgetOptions, false);
        int widgetCapacityPortrait = layoutStrategy.getMaxItemCount(tileMetricsPortrait);
        int widgetCapacityLandscape = layoutStrategy.getMaxItemCount(tileMetricsLandscape);
        List<WidgetItemData> items = new ArrayList<WidgetItemData>();
        // Data is fetched once for the larger capacity and shared; e.g. capacities 9 and 7 request
        // up to 9 items, and the landscape pass places only as many as its 7 tiles take.
        int maxItemCount = Math.max(widgetCapacityPortrait, widgetCapacityLandscape);
        itemDataModel.getItemsForWidget(maxItemCount, items);
        // A capacity of 0 only arises when rows or columns are 0, and then that container is left
        // empty.
        if (widgetCapacityPortrait > 0) {
            fillLayoutWithItems(context, widgetTemplate, items,
                    tileMetricsPortrait, layoutStrategy,
                    widgetOptions, true, outputItemsPortrait, keyFrame);

        }
        if (widgetCapacityLandscape > 0) {
            fillLayoutWithItems(context, widgetTemplate, items,
                    tileMetricsLandscape, layoutStrategy,
                    widgetOptions, false, outputItemsLandscape, keyFrame);
        }
        return widgetTemplate;
    }

    /**
     * A tap on either root opens EntranceActivity in a new task with an extra naming the widget as
     * the launch source; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
     * rebuilds while refreshing its extras.
     */
    private void setRootClickIntent(Context context, RemoteViews widgetTemplate) {
        Intent start = new Intent(context, EntranceActivity.class);
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start.putExtra("com.velnenor.entrance.launch.start.EXTRA",
                "com.velnenor.entrance.launch.start.extra.WIDGET");
        PendingIntent entrancePendingIntent = PendingIntent.getActivity(context, 0, start,
                PendingIntent.FLAG_UPDATE_CURRENT);
        widgetTemplate.setOnClickPendingIntent(R.id.root, entrancePendingIntent);
        widgetTemplate.setOnClickPendingIntent(R.id.root_land, entrancePendingIntent);
    }

    /**
     * Sends a first frame where unloaded tiles show placeholder bitmaps, then loads the missing
     * bitmaps and hands each finished load to IncrementalUpdater, which resends the view as images
     * arrive, until all are done or the abort flag is set.
     */
    private void createAndUpdateWidgetView(int widgetId, AppWidgetManager appWidgetManager,
            Context context, Bundle widgetOptions,
            WidgetItemDataModel itemDataModel) {

        // Key frame 0 marks the initial frame; every later redraw passes a higher one.
        itemDataModel.setLoadedImageKeyframe(0);
        List<WidgetItem> placedItemsPortrait = new ArrayList<WidgetItem>();
        List<WidgetItem> placedItemsLandscape = new ArrayList<WidgetItem>();
        RemoteViews widgetTemplate = createWidgetView(context, widgetOptions, itemDataModel,
                placedItemsPortrait, placedItemsLandscape, 0);
        if (mAborted.get()) {
        }
        // A widget id not yet in the map counts as already visible, so the branch below is only
        // taken after fadeOutExistingContent has marked the widget hidden.
        boolean wasAlreadyVisible = getAndSetWidgetContentVisible(widgetId, true);

        if (!wasAlreadyVisible) {
            // We haven't drawn this widget with content yet,
            // force a fast update to show the user everything works.
            int minTimeBetweenUpdatesMillis = context.getResources()
                    .getInteger(R.integer.widget_tile_animation_interval_millis);
            // Child 0 shows the content side again; the sleep of one animation interval lets that
            // switch play before further updates arrive.
            widgetTemplate.setDisplayedChild(R.id.widget_flipper, 0);
            widgetTemplate.setDisplayedChild(R.id.widget_flipper_land, 0);
            // When the send fails, nothing is loaded for this widget.
            if (!maybeSendUpdate(appWidgetManager, widgetId, widgetTemplate)) {
                return;
            }
            try {
                Thread.sleep(minTimeBetweenUpdatesMillis);
            } catch (InterruptedException e) {
            }
        } else {
            if (!maybeSendUpdate(appWidgetManager, widgetId, widgetTemplate)) {
                return;
            }
        }
        // Only tiles that have data whose bitmap is not loaded yet are queued; empty tiles and
        // loaded data are left out.
        List<WidgetItem> itemsToLoadPortrait = new ArrayList<WidgetItem>();
        List<WidgetItem> itemsToLoadLandscape = new ArrayList<WidgetItem>();
        getItemsToLoad(itemsToLoadPortrait, placedItemsPortrait);
        getItemsToLoad(itemsToLoadLandscape, placedItemsLandscape);

        if (itemsToLoadPortrait.size() > 0 || itemsToLoadLandscape.size() > 0) {
            // The strategy reorders both lists, which sets the order in which tiles receive their
            // images.
            mAnimationStrategy.shuffleList(itemsToLoadLandscape);
            mAnimationStrategy.shuffleList(itemsToLoadPortrait);
            IncrementalUpdater widgetUpdater = new IncrementalUpdater(context, appWidgetManager,
                    itemDataModel, widgetId, widgetOptions);
            // The list for the orientation currently in use is loaded first, so its container
            // fills before the other one.
            if (context.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                loadItems(context, itemsToLoadPortrait, widgetUpdater);
                loadItems(context, itemsToLoadLandscape, widgetUpdater);
            } else {
                loadItems(context, itemsToLoadLandscape, widgetUpdater);
                loadItems(context, itemsToLoadPortrait, widgetUpdater);
            }
            // After an abort the closing redraws are skipped, so an update held back by throttling
            // is never sent.
            if (!mAborted.get()) {
                widgetUpdater.onAllItemsLoaded();
            }
        }
    }

    /**
     * Appends to outputList, in placement order, each placed item that has data and no loaded
     * bitmap.
     */
    private void getItemsToLoad(List<WidgetItem> outputList, List<WidgetItem> listOfAllItems) {
        for (WidgetItem placedItem : listOfAllItems) {
            if (placedItem.getData().getTimeOfBitmapLoad() == WidgetItemData.KEY_FRAME_IMAGE_NOT_LOADED
                    && !placedItem.isEmpty()) {
                outputList.add(placedItem);
            }
        }
    }

    /**
     * Makes sure the orientation's cache holds both placeholder bitmaps, then places tiles into
     * that orientation's container. If either placeholder is missing, both are replaced: a blank
     * bitmap of the large tile size and a scaled copy at the small tile size. Returns the index
     * after the last placed tile, which equals the tile count.
     */
    private int fillLayoutWithItems(Context context, RemoteViews widgetTemplate,
            List<WidgetItemData> items, TileMetrics tileMetrics,
            TileLayoutStrategy layoutStrategy, Bundle widgetOptions, boolean portrait,
            List<WidgetItem> outputItems, int keyFrame) {
        Bitmap bitmapPendingFrameLarge;
        if (portrait) {
            bitmapPendingFrameLarge = mPortraitTileImageCache.getDefaultLargeImage();
        } else {
            bitmapPendingFrameLarge = mLandscapeTileImageCache.getDefaultLargeImage();
        }
        Bitmap bitmapPendingFrameSmall;
        if (portrait) {
            bitmapPendingFrameSmall = mPortraitTileImageCache.getDefaultSmallImage();
        } else {
            bitmapPendingFrameSmall = mLandscapeTileImageCache.getDefaultSmallImage();
        }
        if (bitmapPendingFrameSmall == null || bitmapPendingFrameLarge == null) {
            bitmapPendingFrameLarge = createImagePendingFrame(tileMetrics.largeTileWidthPx,
                    tileMetrics.largeTileHeightPx);
            bitmapPendingFrameSmall = Bitmap.createScaledBitmap(bitmapPendingFrameLarge,
                    tileMetrics.smallTileWidthPx, tileMetrics.smallTileHeightPx, true);
            if (portrait) {
                mPortraitTileImageCache.setDefaultImages(bitmapPendingFrameSmall,
                        bitmapPendingFrameLarge);
            } else {
                mLandscapeTileImageCache.setDefaultImages(bitmapPendingFrameSmall,
                        bitmapPendingFrameLarge);
            }
        }
        WidgetTileImageCache imageCache;
        if (portrait) {
            imageCache = mPortraitTileImageCache;
        } else {
            imageCache = mLandscapeTileImageCache;
        }
        int maxNumItems = layoutStrategy.getMaxItemCount(tileMetrics);
        // The model gets this orientation's capacity and returns the list that is actually placed.
        items = mItemDataModel.updateListBeforePlacement(items, maxNumItems);
        return placeRowsAndColumns(context, layoutStrategy, tileMetrics, items,
                portrait ? R.id.main_container : R.id.main_container_land,
                widgetTemplate, outputItems, bitmapPendingFrameSmall,
                bitmapPendingFrameLarge, keyFrame, imageCache);
    }

    /**
     * A new ARGB_8888 bitmap starts fully transparent, so placeholders draw nothing over the tile
     * background.
     */
    private Bitmap createImagePendingFrame(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Loads bitmaps one item at a time and stops when the abort flag is seen before or after a
     * load, so an aborted load never triggers a redraw. Each load gets the updater's current key
     * frame, and each completed one is reported so the updater can decide whether to redraw.
     */
    private void loadItems(Context context, List<WidgetItem> itemsToLoad,
            IncrementalUpdater widgetUpdater) {
        for (WidgetItem item : itemsToLoad) {
            if (mAborted.get()) {
                break;
            }
            // Rechecked here because the list was built before any loading started.
            if (item.getData().getTimeOfBitmapLoad() != WidgetItemData.KEY_FRAME_IMAGE_NOT_LOADED) {
                continue;
            }
            // The tile width is passed as both dimensions, matching the square size given to
            // setSize during placement.
            item.getData().loadBitmap(context, item.getWidth(), item.getWidth(),
                    widgetUpdater.getCurrentKeyFrame());
            if (mAborted.get()) {
                break;
            }
            widgetUpdater.onItemLoaded();
        }
    }

    /**
     * Creates one WidgetItem per tile, gives them column spacing, then adds the optional large
     * block and the small rows to the container, consuming items in order. Returns the index after
     * the last tile used.
     */
    private int placeRowsAndColumns(Context context, TileLayoutStrategy layoutStrategy,
            TileMetrics tileMetrics, List<WidgetItemData> items, int containerViewId,
            RemoteViews widgetTemplate, List<WidgetItem> outputItems,
            Bitmap bitmapPendingFrameSmall, Bitmap bitmapPendingFrameLarge, int keyFrame,
            WidgetTileImageCache imageCache) {
        // Redraws pass null, and the items then go to a local list that is dropped afterwards.
        if (outputItems == null) {
            outputItems = new ArrayList<WidgetItem>();
        }

        // Create one item per tile, without data where there is none left.
        int itemIndex = 0;
        boolean largeTileAtTopLeft = layoutStrategy.getTopLeftTileIsLarge(tileMetrics);
        int numTilesToPlace = layoutStrategy.getMaxItemCount(tileMetrics);
        int currentRow = 0;
        // Tiles beyond the data list get null data; e.g. 9 tiles with 6 data entries give items 6
        // to 8 no data.
        for (int i = 0; i < numTilesToPlace; i++) {
            WidgetItemData dataForItem = null;
            if (items != null && i < items.size()) {
                dataForItem = items.get(i);
            }
            outputItems.add(new WidgetItem(dataForItem, imageCache));
        }
        adjustSpacingToFitWidth(tileMetrics, outputItems, largeTileAtTopLeft);

        // Add the views to the widget as rows.
        if (largeTileAtTopLeft) {
            int paddingFlags = 0;
            // With more than two rows, small rows follow the large block, so it pads its bottom
            // toward them.
            if (tileMetrics.numRows > 2) {
                paddingFlags |= FLAG_BOTTOM_PADDING;
            }
            itemIndex = addLargeRow(context, widgetTemplate, containerViewId,
                    itemIndex, bitmapPendingFrameSmall, bitmapPendingFrameLarge, tileMetrics,
                    paddingFlags, numTilesToPlace - 1, keyFrame, outputItems, imageCache);
            // The large block covers two grid rows.
            currentRow += 2;
        }
        boolean isLastRow = false;
        // Example for 4 columns by 3 rows: the large block uses items 0 to 4 and leaves currentRow
        // at 2, then one small row, marked last, takes items 5 to 8 and returns 9.
        while (itemIndex < numTilesToPlace) {
            if (currentRow == tileMetrics.numRows - 1) {
                isLastRow = true;
            }
            // Every small row pads its top; only the last grid row drops bottom padding.
            int paddingFlags = FLAG_TOP_PADDING;
            if (!isLastRow) {
                paddingFlags |= FLAG_BOTTOM_PADDING;
            }
            itemIndex = addSmallRow(context, widgetTemplate, containerViewId,
                    itemIndex, tileMetrics.numCols, numTilesToPlace - 1,
                    bitmapPendingFrameSmall, bitmapPendingFrameLarge, tileMetrics,
                    paddingFlags, keyFrame, outputItems, imageCache
                    );
            currentRow++;
        }
        return itemIndex;
    }

    /**
     * Spreads leftOverWidthPx as extra left padding over the columns after the first, or after the
     * first two when the large tile occupies them, so rows fill the available width.
     */
    private void adjustSpacingToFitWidth(TileMetrics tileMetrics, List<WidgetItem> items,
            boolean largeTileOnFirstRow) {
        float[] colExtraSpacing = new float[tileMetrics.numCols];
        int numColsToDivideAmong;
        if (largeTileOnFirstRow) {
            numColsToDivideAmong = tileMetrics.numCols - 2;
        } else {
            numColsToDivideAmong = tileMetrics.numCols - 1;
        }
        // Example: 6 px left over with 4 columns and no large tile gives 2 px to each of columns 1
        // to 3; with a large tile the 6 px go to columns 2 and 3 as 3 px each.
        float extraSpacingPerCol = tileMetrics.leftOverWidthPx / numColsToDivideAmong;
        float accumulatedExtraSpacing = extraSpacingPerCol;
        int itemIndex = 0;
        int startingCol;
        if (largeTileOnFirstRow) {
            startingCol = 2;
        } else {
            startingCol = 1;
        }
        // Each column takes the whole-pixel part of the running total and keeps the fraction, so a
        // fractional share is carried to later columns instead of lost.
        for (int col = startingCol; col < tileMetrics.numCols; col++) {
            if (accumulatedExtraSpacing >= 1) {
                colExtraSpacing[col] = (int) accumulatedExtraSpacing;
                accumulatedExtraSpacing = accumulatedExtraSpacing
                        - (int) accumulatedExtraSpacing;
            }
            accumulatedExtraSpacing += extraSpacingPerCol;
        }
        // Walks the grid in row order the way placement consumes items. With a large tile and 4
        // columns, row 0 visits item 0 twice and then items 1 and 2; row 1 visits item 3 at
        // columns 0, 1 and 2 and item 4 at column 3, matching the two small rows beside the large
        // tile.
        for (int row = 0; row < tileMetrics.numRows; row++) {
            for (int col = 0; col < tileMetrics.numCols; col++) {
                WidgetItem item = items.get(itemIndex);
                if (!largeTileOnFirstRow) {
                    item.setExtraPadding((int) colExtraSpacing[col], 0, 0, 0);
                    itemIndex++;
                } else {
                    if (col > 1) {
                        item.setExtraPadding((int) colExtraSpacing[col], 0, 0, 0);
                    }
                    // Cells covered by the large tile don't move on to the next item.
                    if (row == 0 && col == 0 || row == 1 && col <= 1) {
                        continue;
                    }
                    itemIndex++;
                }
            }
        }
    }

    /**
     * Builds the two-row block: the large tile on the left and two stacked small rows to its
     * right, taking items from itemIndexStart on and returning the next unused index.
     */
    private int addLargeRow(Context context, RemoteViews widgetTemplate, int containerViewId,
            int itemIndexStart, Bitmap bitmapPendingFrameSmall, Bitmap bitmapPendingFrameLarge,
            TileMetrics tileMetrics, int paddingFlags, int maxItemIndex, int currentKeyFrame,
            List<WidgetItem> items, WidgetTileImageCache imageCache) {
        int itemIndex = itemIndexStart;
        boolean addLeftPadding = (paddingFlags & FLAG_LEFT_PADDING) == FLAG_LEFT_PADDING;
        boolean addTopPadding = (paddingFlags & FLAG_TOP_PADDING) == FLAG_TOP_PADDING;
        boolean addBottomPadding = (paddingFlags & FLAG_BOTTOM_PADDING) == FLAG_BOTTOM_PADDING;
        RemoteViews largeFirstRow = new RemoteViews(context.getPackageName(),
                R.layout.widget_row_large);
        largeFirstRow.removeAllViews(R.id.largeLeftTile);
        largeFirstRow.removeAllViews(R.id.row1);
        largeFirstRow.removeAllViews(R.id.row2);
        WidgetItem item;

        item = items.get(itemIndex);
        item.setIsLarge(true);
        item.setDefaultBitmap(bitmapPendingFrameLarge);
        // The large tile is square, using its width for both sides.
        item.setSize(tileMetrics.largeTileWidthPx, tileMetrics.largeTileWidthPx);
        // Right padding is always on because small tiles follow on that side.
        item.setPaddingFlags(addLeftPadding, addTopPadding, true, addBottomPadding);

        RemoteViews tile = mTileCreator.createTile(context, item, currentKeyFrame);
        largeFirstRow.addView(R.id.largeLeftTile, tile);
        itemIndex++;
        // Each stacked row has numCols - 2 cells; the upper one pads its bottom and the lower one
        // its top, and both pad their left edge toward the large tile.
        itemIndex = addSmallRow(context, largeFirstRow, R.id.row1, itemIndex,
                tileMetrics.numCols - 2, maxItemIndex, bitmapPendingFrameSmall,
                bitmapPendingFrameLarge, tileMetrics,
                paddingFlags | FLAG_LEFT_PADDING | FLAG_BOTTOM_PADDING, currentKeyFrame,
                items, imageCache);
        itemIndex = addSmallRow(context, largeFirstRow, R.id.row2, itemIndex,
                tileMetrics.numCols - 2, maxItemIndex,
                bitmapPendingFrameSmall, bitmapPendingFrameLarge,
                tileMetrics, paddingFlags | FLAG_LEFT_PADDING | FLAG_TOP_PADDING,
                currentKeyFrame, items, imageCache);
        widgetTemplate.addView(containerViewId, largeFirstRow);
        return itemIndex;
    }

    /**
     * Adds one row of up to numCells small tiles, taking items from itemIndexStart on without
     * passing maxItemIndex, and returns the next unused index. The row view is added to the
     * container even if no cell was filled.
     */
    private int addSmallRow(Context context, RemoteViews widgetTemplate, int containerViewId,
            int itemIndexStart, int numCells, int maxItemIndex,
            Bitmap bitmapPendingFrameSmall, Bitmap bitmapPendingFrameLarge, TileMetrics tileMetrics,
            int paddingFlags, int keyFrame, List<WidgetItem> items,
            WidgetTileImageCache imageCache) {
        int itemIndex = itemIndexStart;
        boolean addLeftPadding = (paddingFlags & FLAG_LEFT_PADDING) == FLAG_LEFT_PADDING;
        boolean addTopPadding = (paddingFlags & FLAG_TOP_PADDING) == FLAG_TOP_PADDING;
        boolean addRightPadding = (paddingFlags & FLAG_RIGHT_PADDING) == FLAG_RIGHT_PADDING;
        boolean addBottomPadding = (paddingFlags & FLAG_BOTTOM_PADDING) == FLAG_BOTTOM_PADDING;
        int cell = 0;
        RemoteViews smallTileRow = new RemoteViews(context.getPackageName(),
                R.layout.widget_row_small);
        // Stops at whichever comes first, a full row or the last tile index.
        while (cell < numCells && itemIndex <= maxItemIndex) {
            WidgetItem item;
            item = items.get(itemIndex);
            item.setIsLarge(false);
            item.setDefaultBitmap(bitmapPendingFrameSmall);
            item.setSize(tileMetrics.smallTileWidthPx, tileMetrics.smallTileWidthPx);
            boolean isFirstCell = cell == 0;
            boolean isLastCell = cell == numCells - 1;
            // Inner edges are always padded; only the first cell's left and the last cell's right
            // edge follow the row's flags.
            item.setPaddingFlags(isFirstCell ? addLeftPadding : true, addTopPadding,
                    isLastCell ? addRightPadding : true, addBottomPadding);

            RemoteViews tile = mTileCreator.createTile(context, item, keyFrame);
            // Every tile goes into row1 inside the row layout; containerViewId only names where
            // the whole row is attached.
            smallTileRow.addView(R.id.row1, tile);
            cell++;
            itemIndex++;
        }
        widgetTemplate.addView(containerViewId, smallTileRow);
        return itemIndex;
    }

    /**
     * Same rebuild as update with the new options, but without resetting the success flag.
     */
    public synchronized void resize(Context context, AppWidgetManager appWidgetManager,
            int widgetId, Bundle newOptions, AtomicBoolean abortFlag) {
        mAborted = abortFlag;
        recycleBitmaps();
        createAndUpdateWidgetView(widgetId, appWidgetManager, context, newOptions,
                mItemDataModel);
    }

    /**
     * @return true if the update was done, false if sending it failed.
     */
    private boolean maybeSendUpdate(AppWidgetManager appWidgetManager, int widgetId,
            RemoteViews widgetTemplate) {
        boolean updateWasDone = false;
        if (mAborted.get()) {
        }
        // Any exception from the manager is swallowed and reported as false, and the success flag
        // is written only after the call returns.
        try {
            appWidgetManager.updateAppWidget(widgetId, widgetTemplate);
            updateWasDone = true;
            SharedPreferences prefs = mApplicationContext.getSharedPreferences(
                    "Sony Entrance Widget", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("last widget update successful", true)
                    .apply();
        } catch (Exception e) {
        }
        return updateWasDone;
    }

    /**
     * Runs at the start of update and resize, before any tile is created for the new pass.
     */
    private void recycleBitmaps() {
        mPortraitTileImageCache.clear();
        mLandscapeTileImageCache.clear();
    }


    /**
     * Switches both flippers to child 1 and sleeps one animation interval so the switch can play
     * before the next update; nothing is sent if the widget was already marked hidden.
     */
    public void fadeOutExistingContent(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        // A widget id seen here for the first time counts as visible, so it is still switched to
        // child 1.
        boolean wasAlreadyVisible = getAndSetWidgetContentVisible(appWidgetId, false);
        if (wasAlreadyVisible) {
            RemoteViews widgetTemplate = new RemoteViews(context.getPackageName(),
                    R.layout.appwidget);
            widgetTemplate.setDisplayedChild(R.id.widget_flipper, 1);
            widgetTemplate.setDisplayedChild(R.id.widget_flipper_land, 1);
            try {
                appWidgetManager.updateAppWidget(appWidgetId, widgetTemplate);
            } catch (Exception e) {
            }
            int minTimeBetweenUpdatesMillis = context.getResources()
                    .getInteger(R.integer.widget_tile_animation_interval_millis);
            // Wait for the new widget to show.
            try {
                Thread.sleep(minTimeBetweenUpdatesMillis);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stores visible for the widget id and returns the earlier value; an unknown id is stored and
     * reported as true.
     */
    private boolean getAndSetWidgetContentVisible(int widgetId, boolean visible) {
        synchronized (mWidgetContentVisiblityMap) {
            boolean wasAlreadyVisible;
            if (mWidgetContentVisiblityMap.get(widgetId) == null) {
                mWidgetContentVisiblityMap.put(widgetId, new AtomicBoolean(visible));
                wasAlreadyVisible = true;
            } else {
                wasAlreadyVisible = mWidgetContentVisiblityMap.get(widgetId).getAndSet(visible);
            }
            return wasAlreadyVisible;
        }
    }

    /**
     * Throttles redraws while images load: each redraw rebuilds the whole view with the next key
     * frame, and at most one is sent per minimum interval, except for the forced first one. Must
     * be fed through onItemLoaded and closed with onAllItemsLoaded.
     */
    private class IncrementalUpdater {

        private int mNumItemsLoaded = 0;
        private AppWidgetManager mAppWidgetManager;
        private int mAppWidgetId;
        private Bundle mWidgetOptions;
        private Context mContext;
        private WidgetItemDataModel mModel;
        /**
         * Elapsed-realtime of the last send, or 0 before any; 0 also disables the wait in
         * waitForNextRenderCycle.
         */
        private long mTimeOfLastUpdate;
        private long mMinTimeBetweenUpdatesMillis;
        /**
         * True until the first redraw is sent; only that redraw can be forced by the item count.
         */
        private boolean mFirstUpdate;
        /**
         * Set when a load was reported but its redraw was held back, so onAllItemsLoaded knows to
         * send it.
         */
        private boolean mWaitingForNextUpdateCycle;
        /**
         * Passed to loadBitmap and into each rebuilt view; raised before every redraw, so it
         * equals the number of redraws built so far.
         */
        private int mCurrentKeyFrame;

        public IncrementalUpdater(Context context, AppWidgetManager appWidgetManager,
                WidgetItemDataModel model, int widgetId, Bundle widgetOptions) {
            mAppWidgetManager = appWidgetManager;
            mAppWidgetId = widgetId;
            mWidgetOptions = widgetOptions;
            mContext = context;
            mModel = model;
            mTimeOfLastUpdate = 0;
            mMinTimeBetweenUpdatesMillis = context.getResources()
                    .getInteger(R.integer.widget_tile_animation_interval_millis);
            mFirstUpdate = true;
        }

        /**
         * Sends up to two frames, each after waiting out the minimum interval since the previous
         * send.
         */
        public void onAllItemsLoaded() {
            // If an update was held back, send it first, then send one final update
            // so that the entire widget shows the loaded images.
            if (mWaitingForNextUpdateCycle) {
                waitForNextRenderCycle();
                stepUpKeyFrame();
                RemoteViews widget = createWidgetView(mContext, mWidgetOptions, mModel, null,
                        null, mCurrentKeyFrame);
                if (!maybeSendUpdate(mAppWidgetManager, mAppWidgetId, widget)) {
                    return;
                }
                // Recording the send time makes the final frame wait a full interval after this
                // one.
                mTimeOfLastUpdate = SystemClock.elapsedRealtime();
            }
            waitForNextRenderCycle();
            stepUpKeyFrame();
            RemoteViews widget = createWidgetView(mContext, mWidgetOptions, mModel, null, null,
                    mCurrentKeyFrame);
            // The final send's time isn't recorded because nothing follows it on this updater.
            maybeSendUpdate(mAppWidgetManager, mAppWidgetId, widget);
        }

        /**
         * Sleeps for whatever is left of the minimum interval since the last send; e.g. an
         * interval of 300 ms with 120 ms elapsed sleeps 180 ms.
         */
        private void waitForNextRenderCycle() {
            long time = SystemClock.elapsedRealtime();
            if (time - mTimeOfLastUpdate < mMinTimeBetweenUpdatesMillis) {
                try {
                    // No wait is needed before the very first update.
                    if (mTimeOfLastUpdate > 0) {
                        Thread.sleep(
                                Math.max(
                                        0,
                                        mMinTimeBetweenUpdatesMillis
                                                - (time - mTimeOfLastUpdate)));
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        public int getCurrentKeyFrame() {
            return mCurrentKeyFrame;
        }

        /**
         * Counts a load and sends a redraw unless it comes too soon. Example with a 300 ms
         * interval: the first call stamps the current time, loads 1 to 4 within 120 ms are held
         * back, and the fifth load forces the first redraw with key frame 1; later redraws wait at
         * least 300 ms since the previous send.
         */
        public void onItemLoaded() {
            mNumItemsLoaded++;
            long time = SystemClock.elapsedRealtime();
            // The first load starts the clock, so the first redraw is measured from that load
            // rather than from the initial frame.
            if (mTimeOfLastUpdate == 0) {
                mTimeOfLastUpdate = time;
            }
            if (time - mTimeOfLastUpdate < mMinTimeBetweenUpdatesMillis
                    && (!mFirstUpdate || mNumItemsLoaded < NUM_ITEMS_TO_FORCE_FIRST_DRAW)) {
                // Not enough time have passed yet skip until the update cycle
                // is done.
                mWaitingForNextUpdateCycle = true;
                return;
            }
            stepUpKeyFrame();
            mTimeOfLastUpdate = time;
            mWaitingForNextUpdateCycle = false;
            // Null output lists make placement use throwaway lists, since only the rebuilt view is
            // needed.
            RemoteViews widget = createWidgetView(mContext, mWidgetOptions, mModel, null, null,
                    mCurrentKeyFrame);
            maybeSendUpdate(mAppWidgetManager, mAppWidgetId, widget);
            mFirstUpdate = false;
        }

        private void stepUpKeyFrame() {
            mCurrentKeyFrame++;
        }

    }

    /**
     * Picks the grid shape: a 2 by 2 large tile in the top-left corner when the grid has room for
     * it.
     */
    private static class TileLayoutStrategy {

        /**
         * True for at least 3 columns by 2 rows or 2 columns by 3 rows; e.g. 2 by 2 gives false, 3
         * by 2 gives true.
         */
        public boolean getTopLeftTileIsLarge(TileMetrics tileMetrics) {
            return tileMetrics.numRows >= 2 && tileMetrics.numCols >= 3
                    || tileMetrics.numCols >= 2 && tileMetrics.numRows >= 3;
        }

        /**
         * The large tile covers four cells but holds one item, hence minus 3; e.g. 4 columns by 3
         * rows gives 12 - 3 = 9, and 2 by 2 gives 4.
         */
        public int getMaxItemCount(TileMetrics tileMetrics) {
            return tileMetrics.numCols * tileMetrics.numRows
                    - (getTopLeftTileIsLarge(tileMetrics) ? 3 : 0);
        }

    }

}
