package com.velnenor.entrance.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.entrance.DeepLinkActivity;
import com.velnenor.entrance.EntranceActivity;
import com.velnenor.entrance.R;

/**
 * Takes care of the generation and update of individual widget tiles.
 */
public class WidgetTileCreator {

    private static final String TAG = WidgetTileCreator.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Shared by every tile this creator builds and cycles 0..4, so consecutive changed tiles get
     * different animation layouts.
     */
    private int mCurrentAnimationIndex = 0;

    private int mTilePadding;

    /**
     * Map for storing the different animation flipper layout
     */
    private static final int[] ANIMATION_INDEX_SMALL_LAYOUT_MAP = new int[] {
        R.layout.widget_item_small_animate_1,
        R.layout.widget_item_small_animate_2,
        R.layout.widget_item_small_animate_3,
        R.layout.widget_item_small_animate_4,
        R.layout.widget_item_small_animate_5,
    };

    /**
     * Map for storing the different animation flipper layout
     */
    private static final int[] ANIMATION_INDEX_LARGE_LAYOUT_MAP = new int[] {
        R.layout.widget_item_large_animate_1,
        R.layout.widget_item_large_animate_2,
        R.layout.widget_item_large_animate_3,
        R.layout.widget_item_large_animate_4,
        R.layout.widget_item_large_animate_5,
    };

    public WidgetTileCreator(Context context) {
        // Read once; every tile uses the same spacing.
        mTilePadding = context.getResources().getDimensionPixelOffset(
                R.dimen.widget_cell_spacing_2);
    }

    /**
     * Generate or update a tile with correct layout and information for a widget item.
     *
     * @param context Application context
     * @param item The item to be visualized
     * @param currentKeyFrame the current number of the timed update operation
     * @return the tile as a {@link RemoteViews}
     */
    public RemoteViews createTile(Context context, WidgetItem item, int currentKeyFrame) {

        boolean imageChanged = false;
        boolean imageNotDownloaded = false;

        // Empty items never count as not downloaded. They fall through to the changed check using
        // EmptyData's load time.
        if (!item.isEmpty() && item.getData().getTimeOfBitmapLoad()
                == WidgetItemData.KEY_FRAME_IMAGE_NOT_LOADED) {
            imageNotDownloaded = true;
        } else {
            // A tile animates when its image was stamped with the previous key frame. For example,
            // load time 6 animates at key frame 7.
            imageChanged = item.getData().getTimeOfBitmapLoad() == currentKeyFrame - 1;
        }

        // Detect whether to use static or animating layout for update.
        RemoteViews widgetItem;
        if (imageChanged) {
            // The layout must be picked before the index advances below.
            widgetItem = new RemoteViews(context.getPackageName(), getAnimationLayout(item));
            // The wrap uses the small map's length. Both maps hold 5 layouts, so the index also
            // stays valid for the large map; keep their lengths equal.
            mCurrentAnimationIndex = (mCurrentAnimationIndex + 1)
                    % ANIMATION_INDEX_SMALL_LAYOUT_MAP.length;
        } else {
            widgetItem = new RemoteViews(context.getPackageName(),
                    item.isLarge() ? R.layout.widget_item_large_static
                            : R.layout.widget_item_small_static);
        }

        Bitmap bitmapToUse = null;
        boolean hideTexts = false;
        // Empty is checked before loading so an empty tile never shows the placeholder.
        // getEmptyTileBitmap returns null, which leaves the image blank.
        if (item.isEmpty()) {
            bitmapToUse = item.getEmptyTileBitmap();
            hideTexts = true;
        } else if (imageNotDownloaded) {
            bitmapToUse = item.getLoadingBitmap();
            hideTexts = true;
        } else {
            bitmapToUse = item.getScaledBitmap(context);
        }

        // Set the bitmap as the tile image
        widgetItem.setBitmap(R.id.image, "setImageBitmap", bitmapToUse);

        // Set the text to be shown on the tile. Ignore for empty tiles
        if (hideTexts) {
            // Only the extras group is hidden; text1 is left unset.
            setTileTextsHidden(item, widgetItem);
        } else {
            setTileTexts(item, widgetItem);
            setTileExtraGraphics(item, widgetItem);
        }

        if (imageChanged) {
            // Moves the flipper to its next child so the new image is shown by the animating
            // layout.
            widgetItem.showNext(R.id.widget_item_flipper);
        }

        // Provide content description for screen readers.
        widgetItem.setContentDescription(R.id.widget_item, item.getContentDescription());

        // Generate the click intent that will be fired from this tile
        setOnClickIntent(context, widgetItem, item);

        adjustPadding(context, widgetItem, item);

        return widgetItem;
    }

    /**
     * Get the layout for the next layout set of the animating tile layout.
     *
     * @param item item to be updated in the animator
     * @return a layout id from the map of animating layouts
     */
    private int getAnimationLayout(WidgetItem item) {
        return item.isLarge() ? ANIMATION_INDEX_LARGE_LAYOUT_MAP[mCurrentAnimationIndex]
                : ANIMATION_INDEX_SMALL_LAYOUT_MAP[mCurrentAnimationIndex];
    }

    private void adjustPadding(Context context, RemoteViews newWidget, WidgetItem item) {
        // Tile spacing plus the item's extra padding per side. For example, spacing 4 and extra
        // left 6 gives 10, or 0 when the item has no left padding.
        int paddingLeft = mTilePadding + item.getExtraPaddingLeftPx();
        int paddingTop = mTilePadding + item.getExtraPaddingTopPx();
        int paddingRight = mTilePadding + item.getExtraPaddingRightPx();
        int paddingBottom = mTilePadding + item.getExtraPaddingBottomPx();

        if (!item.hasLeftPadding()) {
            paddingLeft = 0;
        }
        if (!item.hasTopPadding()) {
            paddingTop = 0;
        }
        if (!item.hasRightPadding()) {
            paddingRight = 0;
        }
        if (!item.hasBottomPadding()) {
            paddingBottom = 0;
        }

        newWidget.setViewPadding(R.id.widget_item, paddingLeft, paddingTop, paddingRight,
                paddingBottom);
    }

    /**
     * Set color and icon needed for the tile corners.
     *
     * @param item item to be visualized
     * @param widgetItem resulting remote view
     */
    private void setTileExtraGraphics(WidgetItem item, RemoteViews widgetItem) {
        // Set the category color
        widgetItem.setInt(R.id.color_field,
                "setBackgroundColor",
                item.getData().getContentTypeColor()
                        | 0xFF000000);

        // Set the logo if there is one available
        Bitmap bitmap = item.getData().getProviderIconBitmap();
        if (bitmap != null) {
            widgetItem.setBitmap(R.id.logo, "setImageBitmap", bitmap);
        } else {
            // Without a provider icon, the logo view is removed rather than left empty.
            widgetItem.setViewVisibility(R.id.logo, View.GONE);
        }
    }

    /**
     * Hides only necessary elements needed by an image/text tile.
     *
     * @param item item to be visualized
     * @param widgetItem resulting remote view
     */
    private void setTileTextsHidden(WidgetItem item, RemoteViews widgetItem) {
        // Set everything in the extras to gone
        widgetItem.setViewVisibility(R.id.extras, View.GONE);
    }

    /**
     * Set the visible image/text elements contained by an image/text tile.
     *
     * @param item item to be visualized
     * @param widgetItem resulting remote view
     */
    private void setTileTexts(WidgetItem item, RemoteViews widgetItem) {
        widgetItem.setTextViewText(R.id.text1, item.getData().getTitle());
        // Only the large layout shows the category line.
        if (item.isLarge()) {
            widgetItem.setTextViewText(R.id.text2, item.getData().getCategoryName());
        }
    }

    private void setOnClickIntent(Context context, RemoteViews newWidget, WidgetItem item) {
        WidgetItemData widgetData = item.getData();
        Intent clickIntent = widgetData.getClickIntent(context);
        if (clickIntent == null) {
            // Fallback when the data has no intent: open the landing page through
            // DeepLinkActivity. A new task is required because the intent is started from outside
            // an activity.
            clickIntent = new Intent("android.intent.action.VIEW", Uri.parse(
                    "entrance://app/landingpage"));
            clickIntent.setClass(context, DeepLinkActivity.class);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // The thumb size is square (width by width), matching the square bitmap from
        // getScaledBitmap.
        clickIntent.putExtra(
                "com.velnenor.entrance.extra.ANIMATION_INFO_WIDGET_THUMB_SIZE", new int[] {
                        item.getWidth(), item.getWidth()
                });
        // Only the base tile spacing is reported, and only for a padded left or top side; extra
        // padding is not included.
        clickIntent.putExtra(
                EntranceActivity.ANIMATION_INFO_INTENT_POS_DISPLACEMENT_EXTRA, new int[] {
                        item.hasLeftPadding() ? mTilePadding : 0,
                        item.hasTopPadding() ? mTilePadding : 0
                });
        // The item id as request code keeps each tile's PendingIntent separate.
        // FLAG_UPDATE_CURRENT replaces the extras when the same id is reused.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, item.getId(), clickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        newWidget.setOnClickPendingIntent(R.id.widget_item, pendingIntent);
    }
}
