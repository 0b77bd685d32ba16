package com.velnenor.entrance.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.velnenor.entrance.DeepLinkActivity;
import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.TempBitmap;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads data for the AdapterView to use.
 */
public class CardListWidgetService extends RemoteViewsService {


    /** Tag for logging. */
    private static final String TAG = CardListWidgetService.class.getSimpleName();
    /** Verbose debugging. */
    private static final boolean DEBUG = false;
    /** Only show bad items. */
    private static final boolean DEBUG_BAD_ITEMS = false && DEBUG;
    /** Only show good items. */
    private static final boolean DEBUG_GOOD_ITEMS = false && DEBUG;

    /**
     * The filter corresponding to the item which was clicked on can be sent as an extra in the
     * intent for entrance main activity. To get it use:
     * {@code getIntent().getStringExtra(FILTER_NAME_FROM_WIDGET)}.
     */
    public static final String FILTER_NAME_FROM_WIDGET = "filter_name_from_widget";

    /** Number of different views in this adapter. */
    private static final int NUM_CARD_TYPES = 3;

    /**
     * Built in onCreate and handed out unchanged by getLoadingView. It is a field of the service,
     * not the factory, so each factory's onCreate replaces it.
     */
    private RemoteViews mLoadingView;

    /**
     * Refreshed on every onDataSetChanged. When true and a card has a target filter, item clicks
     * open that filter instead of the landing page.
     */
    private boolean goToFilterFromDetailView;

    /** Represents a widget card based on EntranceData. */
    private static class MediaCard {
        /** Our card. */
        private final PromoCard mCard;
        /** The PromoItems of the card. */
        private final List<PromoItem> mItems;
        /** Generated id. */
        private final int mId;
        /** Card target filter. */
        private final PromoFilter mTargetFilter;

        /**
         * @param card The card as in the data provided by Entrance.
         * @param items List with the (in total 3) items on this card where the images
         *     are already downloaded.
         */
        public MediaCard(final PromoCard card, final List<PromoItem> items) {
            mItems = items;
            mCard = card;
            String title = (String) mCard.getProperty("title");
            Object data = mCard.getProperty("data");

            // A missing title or data becomes an empty string, so hashCode is never called on
            // null.
            title = TextUtils.isEmpty(title) ? "" : title;
            data = data == null ? "" : data;

            // Two cards with equal title and data get the same id. Integer overflow in the sum
            // just wraps, which still yields a usable id.
            mId = title.hashCode() + data.hashCode();
            // May be null. setFillInIntent then falls back to the landing page.
            mTargetFilter = card.getProperty("target-filter", null);
        }

        /** @return The items in this card. */
        public List<PromoItem> getItems() {
            return mItems;
        }

        /** @return Id. */
        public int getId() {
            return mId;
        }

        public PromoFilter getTargetFilter() {
            return mTargetFilter;
        }
    }
    /**
     * Filters out what types of cards to include and which not.
     * @param card the card to test.
     * @return Whether or not it is ok to show in the widget.
     */
    public static boolean showCardContentInWidget(final PromoCard card) {
        // Always returns true, so every MEDIA_ITEMS card passes this check.
        boolean show = true;
        return show;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        return new CardListRemoteViewsFactory(getApplicationContext(), intent);
    }

    /**
     * The child class that will use the data.
     */
    class CardListRemoteViewsFactory implements  RemoteViewsFactory {

        private ArrayList<MediaCard> mValidCards;
        /** caches images that are used in the plate. */
        private WidgetTileImageCache mWidgetTileImageCache;

        /** Related EntranceimageHandler. */
        private EntranceImageHandler mImageHandler;
        /** Dummy bitmap. Is used in case some data is not in the cache. Then the user at least does
         *  not see that there is something wrong. */
        private Bitmap mDummyBitmap;

        /**
         * Both arguments are ignored. All setup happens in onCreate, which the framework calls
         * after construction.
         */
        public CardListRemoteViewsFactory(Context applicationContext, Intent intent) {
        }

        @Override
        public void onCreate() {
            mValidCards = new ArrayList<MediaCard>();

            // Must be paired with releaseImageHandler under this factory as key, which onDestroy
            // does.
            mImageHandler = EntranceApplication.obtainImageHandler(this,
                    CardListWidgetService.this);
            mWidgetTileImageCache = new WidgetTileImageCache();

            // Create an empty loading view, the actual loading view will eventually show.
            mLoadingView = new RemoteViews(getPackageName(), R.layout.widget_row_loading_view);
            // The same MEDIUM-square bitmap fills all three image slots of the loading row.
            // It is a copy of mDummyBitmap, because onDestroy recycles mDummyBitmap.
            mDummyBitmap = Bitmap.createBitmap(ImageSize.MEDIUM, ImageSize.MEDIUM, Bitmap.Config.ARGB_8888);
            final Bitmap loadingBitmap = mDummyBitmap.copy(Bitmap.Config.ARGB_8888, false);
            mLoadingView.setImageViewBitmap(R.id.image_1, loadingBitmap);
            mLoadingView.setImageViewBitmap(R.id.image_2, loadingBitmap);
            mLoadingView.setImageViewBitmap(R.id.image_3, loadingBitmap);
        }

        /**
         * Gets the goToFilterFromDetailView flag and the list of promo items together with
         * metadata cards.
         */
        @Override
        public void onDataSetChanged() {
            // This runs inside a binder call from the widget host. Clearing the identity lets the
            // data handler work as this app rather than as the caller. It must be restored before
            // returning, which happens after the last handler call.
            long identityToken = Binder.clearCallingIdentity();
            EntranceDataHandler dataHandler = new EntranceDataHandler(
                    CardListWidgetService.this);

            // get list of promoitems together with metadata cards.
            List<PromoCard> cards = dataHandler.getCards(PromoFilter.ALL,
                    null);

            goToFilterFromDetailView = dataHandler.goToFilterFromWidgetToDetail();

            Binder.restoreCallingIdentity(identityToken);

            // When no cards arrive, the previous list is kept rather than cleared, so the widget
            // keeps its last content.
            if (cards != null && cards.size() != 0) {
                updateValidCards(cards);
            }
        }

        /** Sets the valid cards that are valid to use in the widget. */
        private void updateValidCards(List<PromoCard> cards) {
            if (cards != null) {
                // Rebuilt from scratch, keeping the order getCards returned.
                mValidCards.clear();
                for (PromoCard card : cards) {
                    addIfOkForWidget(card);
                }
            }
        }

        /** Tests if a card is ok, and then adds it to the lists of valid cards if it is.
         * @param card The card to test and add.
         * @return true if it was ok, and otherwise false.
         * */
        private boolean addIfOkForWidget(PromoCard card) {
            // TODO: What about none-media cards? Should they also be listed?
            boolean ok = card != null && card.getType() == PromoCard.Type.MEDIA_ITEMS
                    && showCardContentInWidget(card);
            // NUM_CARD_TYPES (3) doubles as the number of items per card. A card needs at least 3
            // items. It takes the first 3 whose images are downloaded and skips the rest. Example:
            // with 5 items where items 2 and 4 are not ready, it keeps items 1, 3 and 5. With
            // fewer than 3 ready items the card is dropped.
            if (ok) {
                // need all the items
                List<PromoItem> items = (List<PromoItem>) card.getData();
                int nitems = (items == null) ? 0 : items.size();
                if (nitems < NUM_CARD_TYPES) {
                    ok = false;
                } else {
                    ok = false;
                    List<PromoItem> foundOkItems = new ArrayList<PromoItem>();
                    int numFoundItems = 0;
                    for (PromoItem item : items) {
                        // false means the promotional image is not required, only the thumb and
                        // the publisher logo.
                        if (hasAllNecessaryImagesDownloaded(item, false)) {
                            foundOkItems.add(item);
                            ++numFoundItems;
                        }
                        // Stops at 3 so later items are neither checked nor kept.
                        if (numFoundItems == NUM_CARD_TYPES) {
                            ok = true;
                            break;
                        }
                    }
                    if (ok) {
                        mValidCards.add(new MediaCard(card, foundOkItems));
                    }
                }
            }
            return ok;
        }

        /**
         * Test whether all necessary images have been downloaded yet.
         * @param item Item to test.
         * @param onTile Whether the promotional image is also needed, or only the thumb and the
         * publishers logo.
         * @return false if not all necessary images have been downloaded yet.
         */
        private boolean hasAllNecessaryImagesDownloaded(final PromoItem item,
                final boolean onTile) {
            boolean ok = false;
            EntranceImageHandler ieHandler = mImageHandler;
            // A null handler (after onDestroy) reports false, so no card can become valid.
            if (ieHandler != null) {
                ok = true;
                if (onTile) {
                    ok &= ieHandler.imageDownloaded(
                            item.getPromotionalImageUrl(ImageSize.MEDIUM));
                }
                ok &= ieHandler.imageDownloaded(item.getImageUrl(ImageSize.MEDIUM));
                // An item without a logo URL is not blocked; setPublisherLogoForItem hides the
                // logo view instead.
                ok &= TextUtils.isEmpty(item.getPublisherLogoUrlSimple()) ? true
                        : ieHandler.imageDownloaded(item.getPublisherLogoUrlSimple());
            }
            return ok;
        }

        @Override
        public void onDestroy() {
            if (mWidgetTileImageCache != null) {
                mWidgetTileImageCache.clear();
                mWidgetTileImageCache = null;
            }
            if (mDummyBitmap != null) {
                // mLoadingView holds its own copy, not this bitmap.
                mDummyBitmap.recycle();
                mDummyBitmap = null;
            }
            EntranceApplication.releaseImageHandler(this);
            mImageHandler = null;
        }

        @Override
        public int getCount() {
            int numValidCards = 0;
            // Returns 0 before onCreate or when nothing is valid. The host then shows the empty
            // view set by the provider.
            if ((mValidCards != null) && (mValidCards.size() > 0)) {
                numValidCards = mValidCards.size();
            }
            return numValidCards;
        }

        @Override
        public RemoteViews getViewAt(final int position) {
            RemoteViews rv = null;
            // An out-of-range position yields null instead of throwing.
            if ((mValidCards != null) && (position < mValidCards.size())) {
                MediaCard card = mValidCards.get(position);

                rv = createThreeItemCard(card);
                rv.setDisplayedChild(R.id.root, 1);
            }
            return rv;

        }

        /**
         * Create a widget card with three columns in it and the publishers name.
         *
         * @return RemoteViews that the items fields are set in.
         */
        private RemoteViews createThreeItemCard(MediaCard card) {
            RemoteViews rv = new RemoteViews(getPackageName(),
                    R.layout.widget_three_item_card);

            List<PromoItem> items = card.getItems();
            // addIfOkForWidget always stores exactly 3 items. If that ever fails, the layout is
            // returned with no fields set.
            if (items != null && items.size() >= 3) {

                PromoFilter cardTargetFilter = card.getTargetFilter();
                // PICTURE 1
                PromoItem item = items.get(0);
                if (item != null) {
                    setThumbImageAndPlateColor(rv, item, R.id.image_1, R.id.widget_item_1);
                    setPublisherLogoForItem(rv, item, R.id.logo_1);
                    rv.setTextViewText(R.id.text1_1, item.getTitle());
                    rv.setTextViewText(R.id.text2_1, item.getSubtitle());

                    setFillInIntent(rv, R.id.widget_item_1, item, cardTargetFilter);
                }
                // PICTURE 2
                item = items.get(1);
                if (item != null) {
                    setThumbImageAndPlateColor(rv, item, R.id.image_2,
                            R.id.widget_item_2);
                    setPublisherLogoForItem(rv, item, R.id.logo_2);
                    rv.setTextViewText(R.id.text1_2, item.getTitle());
                    rv.setTextViewText(R.id.text2_2, item.getSubtitle());

                    setFillInIntent(rv, R.id.widget_item_2, item, cardTargetFilter);
                }
                // PICTURE 3

                item = items.get(2);
                if (item != null) {
                    setThumbImageAndPlateColor(rv, item, R.id.image_3,
                            R.id.widget_item_3);
                    setPublisherLogoForItem(rv, item, R.id.logo_3);
                    rv.setTextViewText(R.id.text1_3, item.getTitle());
                    rv.setTextViewText(R.id.text2_3, item.getSubtitle());

                    setFillInIntent(rv, R.id.widget_item_3, item, cardTargetFilter);
                }
            }

            return rv;

        }

        /**
         * Creates a FillInIntent for the clicked item and sets it to rv.
         *
         * @param rv
         *            The RemoteViews to which the intent should be set.
         * @param clickedView
         *            The id of the clicked view.
         * @param item
         *            The clicked PromoItem.
         * @param cardTargetFilter
         *            The target filter of the card, may be null.
         */
        private void setFillInIntent(RemoteViews rv, int clickedView,
                PromoItem item, PromoFilter cardTargetFilter) {
            CharSequence filterNamePreference = null;
            String filterPreference = "landingpage";
            if (goToFilterFromDetailView  && cardTargetFilter != null) {
                filterPreference = cardTargetFilter.getServerFilter();
                filterNamePreference = cardTargetFilter.getName(getApplicationContext());
            }

            Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("entrance://app/" + filterPreference));

            // An explicit class means only DeepLinkActivity receives the entrance URI. NEW_TASK is
            // required when starting an activity from outside an activity context.
            clickIntent.setClass(CardListWidgetService.this, DeepLinkActivity.class);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            clickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The receiving activity gets the whole raw item as JSON in this extra.
            clickIntent.putExtra("com.velnenor.entrance.extra.ITEM", GsonUtil.getGson().toJson(
                    item.getRawItem()));
            clickIntent.putExtra("com.velnenor.entrance.extra.ANIMATION_INFO_USE_INTENT_SOURCE",
                    true);

            if (filterNamePreference != null) {
                clickIntent.putExtra(FILTER_NAME_FROM_WIDGET, filterNamePreference);
            }

            // The widget host merges this into the template PendingIntent that the provider sets
            // on list_view. Without that template, the click does nothing.
            rv.setOnClickFillInIntent(clickedView, clickIntent);
        }

        /**
         * Sets the publisher logo image as a full size image in the card.
         * @param views RemoteViews to add the logo image to.
         * @param item The PromoItem to get the publishers logo from.
         * @param imageID The id of the logo icon.
         */
        private void setPublisherLogoForItem(RemoteViews views,
                PromoItem item, int imageID) {

            final EntranceImageHandler imageHandler = mImageHandler;
            String imageUrl = item.getPublisherLogoUrlSimple();
            // Blocks this thread until the background callback arrives or 1000 ms pass. The
            // main-thread callback is left empty because the bitmap is needed synchronously here.
            final CountDownLatch cd = new CountDownLatch(1);
            // A one-element array lets the anonymous listener hand back the result, since captured
            // locals must be final.
            final Bitmap[] bitmap = new Bitmap[] {null};
            if (imageHandler != null && !TextUtils.isEmpty(imageUrl)) {
                final int logoSize = U.dpi(64.0f);

                imageHandler.loadFromMemCacheAsync(imageUrl, logoSize, logoSize, this,
                        new EntranceImageHandler.EntranceImageListener() {
                            @Override
                            public void onImageLoadedMainThread(final String requestedUrl,
                                    final EntranceImage entranceImage, final Object clientObject) {
                            }
                            @Override
                            public void onImageLoadedBGThread(final String requestedUrl,
                                    final EntranceImage entranceImage, final Object clientObject) {
                                bitmap[0] = (entranceImage != null)
                                        ? entranceImage.getBitmap()
                                            : null;
                                cd.countDown();
                            }
                        });
                try {
                    cd.await(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // ignored, the logo is set with whatever has been loaded so far
                }
                // On timeout bitmap[0] is still null, so the logo view gets no bitmap but stays
                // visible.
                views.setImageViewBitmap(imageID, bitmap[0]);
            } else {
                // Without a handler or a logo URL, the logo view is removed from the layout
                // instead.
                views.setViewVisibility(imageID, View.GONE);
            }
        }

        /**
         * Sets the thumb bitmap of the item to the thumbID
         *
         * @param views
         *            The RemoteViews to add the bitmap to.
         * @param item
         *            The PromoItem to get the bitmap from.
         * @param thumbId
         *            The id of the icon.
         * @param backgroundViewId
         *            The id of the tile view whose background is colored.
         */
        private void setThumbImageAndPlateColor(final RemoteViews views, final PromoItem item,
                int thumbId, int backgroundViewId) {
            final EntranceImageHandler imageHandler = mImageHandler;
            final WidgetTileImageCache widgetTileImageCache = mWidgetTileImageCache;
            // After onDestroy both are null. The method then returns without setting the image or
            // the colors.
            if (imageHandler == null || widgetTileImageCache == null) {
                return;
            }
            // The cache holds bitmaps that are already cropped, keyed by the MEDIUM image URL.
            Bitmap bitmap = widgetTileImageCache.get(item.getImageUrl(ImageSize.MEDIUM));
            if (bitmap == null) {
                String imageUrl = item.getImageUrl(ImageSize.MEDIUM);
                EntranceImage ei = imageHandler.loadImage(imageUrl, ImageSize.MEDIUM,
                        ImageSize.MEDIUM);
                if (ei == null) {
                    bitmap = mDummyBitmap;
                } else {
                    bitmap = ei.getBitmap();
                    if (bitmap != null) {
                        if (item.needsAppScaling()) {
                            bitmap = EntranceEffects.addBackground(bitmap, 0.9f, 0,
                                    bitmap.getWidth(), bitmap.getHeight(), TempBitmap.get(
                                            bitmap.getWidth(), bitmap.getHeight()));
                        }
                        // The square side is the shorter edge. For example, 300x200 gives 200, so
                        // the stored image is always square.
                        final int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                        bitmap = Utils.cropBitmap(bitmap, size, size, .5f, .0f);
                        // store cropped bitmap
                        ei.setBitmap(bitmap);
                        // cache cropped image
                        widgetTileImageCache.put(imageUrl, bitmap);
                    } else {
                        bitmap = mDummyBitmap;
                    }
                }
            } else if (bitmap.isRecycled()) {
                // A recycled bitmap cannot be placed in RemoteViews, so the views are left
                // untouched.
                return;
            }

            views.setImageViewBitmap(thumbId, bitmap);
            int plateColor = EntranceUtils.retrieveAccentColorWidget(bitmap);
            // The image plate is the accent color raised by 0x0E0E0E. The tile behind it is that
            // plate lowered by 0x0A0A0A, so the two differ slightly in shade.
            plateColor = Utils.ColorUtils.addArgb(plateColor, 0x0E0E0E);
            views.setInt(thumbId, "setBackgroundColor", plateColor);

            views.setInt(backgroundViewId, "setBackgroundColor",
                    Utils.ColorUtils.subtractArgb(plateColor, 0x0A0A0A));
        }

        @Override
        public RemoteViews getLoadingView() {
            return mLoadingView;
        }

        @Override
        public int getViewTypeCount() {
            // Reuses NUM_CARD_TYPES (3) as the number of view types the host reserves for
            // recycling.
            return NUM_CARD_TYPES;
        }

        @Override
        public long getItemId(int position) {
            if (mValidCards != null && position < mValidCards.size()) {
                // hasStableIds relies on this. A card with the same title and data keeps its id
                // across refreshes.
                return mValidCards.get(position).getId();
            }
            // An out-of-range position gets id 0.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
