/*
 * Turns the content synced by the entrance SDK into the promo cards, categories and items the
 * landing page shows, and answers feature switches from the last fetched feature config. getCards
 * pulls the raw entrance cards for a filter, refreshes mFeatureConfig and mAvailableContentTypes,
 * then builds a PromoCard per raw card. Media item cards are built first and keyed by their index
 * in the raw list, so in_focus and hint cards can inspect them. The feature getters all read
 * mFeatureConfig, so until getCards has run they return their own defaults. Static helpers wrap
 * listeners in watchers for the update-center and install observers, and list cache saving runs on
 * a background thread guarded by a static flag.
 */
package com.velnenor.entrance.data;

import android.content.Context;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.R;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.install.InstallElement;
import com.velnenor.entrance.landingpage.cards.LinkData;
import com.velnenor.entrance.mock.EntranceMock;
import com.velnenor.entrance.sdk.ClientInfo;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.DataUtil;
import com.velnenor.entrance.sdk.data.DetailedItem;
import com.velnenor.entrance.sdk.data.DialogData;
import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.entrance.sdk.data.Question;
import com.velnenor.entrance.sdk.data.SearchServiceInfo;
import com.velnenor.entrance.sdk.data.TwoChoicesQuestion;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.sdk.internal.install.InstallElementObserver;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterObserver;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.view.hints.HintData;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Main Data handler class that owns main internal entrance data representation.
 * It also contains the sdk and some helpers for creating a full representation
 * of the data.
 */
public class EntranceDataHandler {
    /** Whether or not to print debug messages using Log.d. */
    private static final boolean DEBUG = false;

    /**
     * Log tag used by the static listener helpers when an update-center item's raw object has the
     * wrong class.
     */
    private static final String TAG = EntranceDataHandler.class.getSimpleName();

    /** The client used by Entrance */
    public static final String SONY_ENTRANCE_CLIENT_NAME = "entrance";

    private static final int MAX_STORED_SHOWN_NOTIFICATIONS = 100;

    /**
     * Cap on consumed action dialog ids handed back to the SDK; consumeActionDialog drops the
     * oldest ids first once the list grows past it.
     */
    private static final int MAX_STORED_ACTION_DIALOG_IDS = 100;

    private static final int DEBUG_SEARCH_SERVICE_MAX = 5;

    /**
     * Item count given to a media card when it is the only media card on the page, in effect
     * letting that card show its whole list.
     */
    public static final int MAX_ITEMS_PER_LIST = 1000;

    /**
     * Static and read from resources only by the first handler constructed; every later handler
     * reuses it when building the ClientInfo for a sync.
     */
    private static String sApiKey;

    /**
     * True while a background list cache store is running. It is static, so across all handlers
     * only one store thread runs at a time.
     */
    private static final AtomicBoolean listCacheLock = new AtomicBoolean(false);

    /**
     * Layout values cycled through by fillInLayoutIfNecessary when a media card has no layout of
     * its own. The constructor shuffles them once with a Random seeded from RANDOM_SEED.
     */
    int[] mLayouts = new int[]{32, 23, 3};

    /**
     * Null until initFeatureConfig runs inside getCards, and it may stay null if the SDK returns
     * none; each feature getter checks for null and falls back to its own default.
     */
    private FeatureConfig mFeatureConfig;

    private final Context mContext;

    /**
     * May be null when the one-argument constructor is used; every use checks for null first, and
     * without it ad and minigame cards never get ad placements.
     */
    private final MoPubHelper mAdsHandler;

    private final EntranceSdk mEntranceSdk;

    /**
     * Starts empty and is replaced as a whole by initAvailableTypes on each getCards call, so
     * hasItemsOfType answers false for every type before the first getCards.
     */
    private EnumSet<PromoItem.ContentType> mAvailableContentTypes = EnumSet
            .noneOf(PromoItem.ContentType.class);

    /**
     * Shared by callers that have no handler of their own, such as the widget.
     */
    private static EntranceDataHandler sInstance;

    /**
     * Number of games club items shown on the xmas special pages.
     */
    private static final int MAX_NUM_OF_XMAS_SPECIAL_ITEMS = 3;

    /**
     * Builds a handler with no ads handler, so ad cards are never produced by it.
     */
    public EntranceDataHandler(Context context) {
        this(context, null);
    }

    /**
     * The shared instance is made on the first call, with the application context.
     */
    public static synchronized EntranceDataHandler getInstance(Context context) {
        // Synchronized, so concurrent first calls create one instance. It keeps the application
        // context rather than the caller's, and it has no ads handler.
        if (sInstance == null) {
            sInstance = new EntranceDataHandler(context.getApplicationContext());
        }
        return sInstance;
    }

    public EntranceDataHandler(Context context, MoPubHelper adsHandler) {
        mContext = context;
        mAdsHandler = adsHandler;
        // Only the first construction reads the key; later handlers keep the value already stored,
        // whatever context they are given.
        if (sApiKey == null) {
            sApiKey = context.getResources().getString(R.string.entrance_api_key);
        }
        mEntranceSdk = new EntranceSdk(context);

        // Shuffle layouts.
        Utils.shuffle(mLayouts, new Random(EntranceEffects.RANDOM_SEED));
    }

    public DialogData getDialogData() {
        return mEntranceSdk.getStartUpDialogData();
    }

    public void setDialogSeen(int id) {
        mEntranceSdk.setDialogSeen(id);
    }

    /**
     * A fresh ClientInfo is built on each call with the root url currently in preferences, so a
     * changed root url takes effect on the next sync; the SDK reports the outcome through
     * resultReceiver.
     */
    public void requestSync(boolean usePersonalData, boolean allowExplicitContent,
            boolean forceSync, ResultReceiver resultReceiver) {

        String rootUrl = EntrancePreferences.getRootUrl();
        final ClientInfo config = new ClientInfo(mContext, rootUrl, sApiKey,
                usePersonalData, allowExplicitContent, SONY_ENTRANCE_CLIENT_NAME,
                EntranceApplication.getApplicationVersionName());
        mEntranceSdk.requestSync(config, forceSync, resultReceiver);
    }

    public List<PromoCard> getCards(PromoFilter filter) {
        return getCards(filter, null);
    }

    /**
     * Returns null rather than an empty list when the SDK has no cards yet, so callers must treat
     * null as "nothing synced" and not as "no cards".
     */
    public List<PromoCard> getCards(PromoFilter filter, String focusCard) {
        List<EntranceCard> entranceCards = mEntranceSdk.getCards(
                filter.getServerFilter());

        if (entranceCards == null) {
            // No content available yet.
            return null;
        }

        // Must run before createPromoCards, because the webview, ad and hint choices and the promo
        // or trailer checks in layout picking all read mFeatureConfig.
        initFeatureConfig();
        initAvailableTypes();

        List<PromoCard> promoCards = createPromoCards(entranceCards, filter);
        // focusCard is matched against the "id" property of MEDIA_ITEMS cards only.
        if (focusCard != null) {
            putFocusCardAtTop(promoCards, focusCard);
        }
        return promoCards;
    }

    /**
     * Finds out the number of new items.
     * @param items all items
     * @return the number of items that are new
     */
    private int getNumberOfNewItems(List<Item> items) {
        // Counts only items that the SDK reports as both new and to be included; an empty list
        // gives 0.
        int nbrNewItems = 0;
        for (Item item : items) {
            if (isNewItemToInclude(item)) {
                nbrNewItems++;
            }
        }
        return nbrNewItems;
    }

    private boolean isNewItemToInclude(Item item) {
        return mEntranceSdk.isNewItem(item)
                && mEntranceSdk.shouldBeIncluded(item);
    }

    /**
     * getAndSet returns the old flag, so only a caller that saw false starts a thread; calls made
     * while a store is running are dropped, not queued. The finally block clears the flag even
     * when storeListCache throws, so later calls can run again.
     */
    public void storeListCacheAsync() {
        boolean locked = listCacheLock.getAndSet(true);
        // Already in progress, only run it once!
        if (!locked) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        mEntranceSdk.storeListCache();
                    } finally {
                        listCacheLock.set(false);
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on the caller's thread, unlike storeListCacheAsync.
     */
    public void loadListCache() {
        mEntranceSdk.loadListCache();
    }

    /**
     * Put focus card at top of card stack.
     */
    private void putFocusCardAtTop(List<PromoCard> promoCards, String focusCard) {
        // Swaps rather than moves, so the former first media card takes the focus card's old
        // place. Example: [BACKGROUND, MEDIA(a), HINT, MEDIA(b)] with focus "b" gives first media
        // 1 and focus 3, and becomes [BACKGROUND, MEDIA(b), HINT, MEDIA(a)]. If no media card has
        // the id, the list is left unchanged; if several do, the last one found is used.
        int firstMediaItemCardPos = -1;
        int focusCardPos = -1;

        for (int i = 0; i < promoCards.size(); i++) {
            PromoCard card = promoCards.get(i);
            if (card.getType() == PromoCard.Type.MEDIA_ITEMS) {
                if (firstMediaItemCardPos == -1) {
                    firstMediaItemCardPos = i;
                }

                // Cards without an id get "", so they only match an empty focus id.
                String id = card.getProperty("id", "");
                if (focusCard.equals(id)) {
                    focusCardPos = i;
                }
            }
        }

        if (focusCardPos >= 0 && firstMediaItemCardPos >= 0) {
            // Super simple, move the focus card to be on top of the first
            // mediaItemsCard (which can be the focus card).
            Collections.swap(promoCards, focusCardPos, firstMediaItemCardPos);
        }
    }

    /**
     * Counts from the raw SDK lists instead of built promo cards, looking only at cards with
     * showNewItems. Each category is cut to the card's maxCount (0 keeps all) and, for shuffled
     * cards, reordered with a Random seeded from RANDOM_SEED before counting. Example: maxCount 4
     * on a category of 10 items checks only its first 4. Returns 0 when the SDK has no cards yet.
     */
    public int getNumberOfNewItems(PromoFilter filter) {
        int nbrNewItems = 0;
        List<EntranceCard> entranceCards = mEntranceSdk.getCards(
                filter.getServerFilter());
        if (entranceCards == null) {
            // No content available yet.
            return nbrNewItems;
        }
        // Contains the currently visible items, according to card config and
        // filter
        List<Item> items = new ArrayList<Item>();
        for (EntranceCard card : entranceCards) {
            if (card.showNewItems) {
                List<ItemList> allCategories = mEntranceSdk.getItemLists(card);
                for (ItemList category : allCategories) {
                    List<Item> abbreviatedList = category.getItems();
                    if (card.maxCount != 0) {
                        // 0 mean display all items
                        // Only use N items from each category
                        int toIndex = Math.min(card.maxCount, abbreviatedList.size());
                        abbreviatedList = abbreviatedList.subList(0, toIndex);
                    }
                    if (card.shuffle) {
                        Random rand = new Random(EntranceEffects.RANDOM_SEED);
                        Collections.shuffle(abbreviatedList, rand);
                    }
                    items.addAll(abbreviatedList);

                    nbrNewItems += getNumberOfNewItems(abbreviatedList);
                    items.clear();
                }
            }
        }

        return nbrNewItems;
    }

    /**
     * Works on a built card: only cards whose "show-new-items" property is true are counted, and
     * only the PromoItem entries of a list-valued data are checked; any other data gives 0.
     */
    public int getNumberOfNewItems(PromoCard card) {
        int nbrNewItems = 0;
        if (card.getProperty("show-new-items", false)) {
            Object data = card.getData();
            if (data instanceof List<?>) {
                List<?> dataList = (List<?>)data;
                for (Object o : dataList) {
                    if (o instanceof PromoItem) {
                        PromoItem promoItem = (PromoItem)o;

                        Item item = promoItem.getRawItem();
                        if (isNewItemToInclude(item)) {
                            nbrNewItems++;
                        }
                    }
                }
            }
        }
        return nbrNewItems;
    }

    /**
     * Creates the collection of promo cards that represents the given lists of
     * entrance cards. The order of elements in the promo card list represents the
     * order in which the different card types should be displayed
     * (from left to right).
     */
    private List<PromoCard> createPromoCards(List<EntranceCard> entranceCards,
                                             PromoFilter filter) {
         // Output follows the order of entranceCards. Each raw card gives at most one promo card,
         // and unrecognised types, or cards whose conditions fail, give none.
         List<PromoCard> promoCards = new ArrayList<PromoCard>();

        List<ActionDialogData> availableActionDialogs = mEntranceSdk.getAvailableActionDialogs();

        // The Random is seeded with the filter's icon id plus RANDOM_SEED, so each filter draws
        // its own sequence, and rebuilding the same filter with the same cards and settings
        // repeats the same layout picks.
        int idForCurrentFilter = filter.getIconId();
        int filterSeed = idForCurrentFilter + EntranceEffects.RANDOM_SEED;
        Random rand = new Random(filterSeed);
        // Index into mLayouts, passed through fillInLayoutIfNecessary and advanced only when that
        // method takes a layout from mLayouts.
        int layoutType = 0;

        // Keyed by position in entranceCards; a position with no entry means the factory built no
        // card there.
        SparseArray<PromoCard> mediaItemCards = createMediaItemCards(entranceCards);
        // Counts both media_items and in_focus cards, so a page with one of each counts 2 and does
        // not get the single-card layout.
        int nrOfMediaItemCards = getNrOfMediaItemCards(mediaItemCards);

        // Process entrance cards in order.
        for (int i = 0; i < entranceCards.size(); i++) {
            EntranceCard card = entranceCards.get(i);

            if ("image".equals(card.type)) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("data", card.image);
                promoCards.add(new PromoCard(PromoCard.Type.BACKGROUND, properties));
            } else if ("in_focus".equals(card.type)) {
                // Check if we should show promotional image - else fallback.
                PromoCard promoCard = mediaItemCards.get(i);
                // The fallback is used when no media card was built for this position or none of
                // its items has promotional images. The fallback image becomes a BACKGROUND card,
                // and with no fallback the card is left out.
                boolean useFallback = !(promoCard != null &&
                        hasItemWithPromoImages(promoCard));

                // Attempt to display the in_focus card from the fallback.
                if (useFallback) {
                    if (card.fallback != null) {
                        Map<String, Object> properties = new HashMap<>();
                        properties.put("data", card.fallback.image);
                        promoCard = new PromoCard(PromoCard.Type.BACKGROUND, properties);
                    } else {
                        promoCard = null;
                    }
                }

                if (promoCard != null) {
                    promoCards.add(promoCard);
                }
            } else if ("hint".equals(card.type)) {
                // A hint looks at the card right after it; if that position holds no media card,
                // the lookup is null and a "more" hint is not offered.
                PromoCard mediaItemsCard = mediaItemCards.get(i + 1);
                addHintCard(promoCards, card, mediaItemsCard);
            } else if ("link".equals(card.type)) {
                addLinkCard(promoCards, card);
            } else if ("webview".equals(card.type)) {
                // Webview cards are added only when a feature config exists and its webcards
                // config is enabled.
                if (mFeatureConfig != null && mFeatureConfig.getWebcardsConfig().isEnabled()) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("id", card.id);
                    properties.put("url", card.url);
                    properties.put("title", card.name);
                    properties.put("height-width-ratio", card.heightWidthRatio);
                    properties.put("dismissable", card.dismissable);
                    properties.put("trusted", card.trusted);
                    properties.put("hide-pkg-condition", card.hidePkgCond);
                    promoCards.add(new PromoCard(PromoCard.Type.WEBVIEW, properties));
                }
            } else if ("media_items".equals(card.type)) {
                // Layout, item count and category layout are filled in here as each media card is
                // added, so the draws from rand follow the card order.
                PromoCard promoCard = mediaItemCards.get(i);
                if (promoCard != null) {
                    layoutType = fillInLayoutIfNecessary(promoCard, rand, layoutType, filter, nrOfMediaItemCards);
                    promoCards.add(promoCard);
                }
            } else if ("action_dialog".equals(card.type)) {
                // Every action_dialog card shows the first available dialog, so several such cards
                // on one page show the same dialog.
                if (!availableActionDialogs.isEmpty()) {
                    // Only the first available action dialog is shown.
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("data", availableActionDialogs.get(0));
                    promoCards.add(new PromoCard(PromoCard.Type.ACTION_DIALOG, properties));
                }
            } else if ("ad".equals(card.type)) {
                // showAds() is evaluated first, so it also writes the ads preference each time an
                // ad card is met. A card is added only if ads are enabled in the config, an ads
                // handler exists and is activated, and placements are non-empty.
                boolean showAds = showAds() && mAdsHandler != null && mAdsHandler.isAdsActivated();
                if (showAds && card.placements != null && !card.placements.isEmpty()) {
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("ad_placements", card.placements);
                    promoCards.add(new PromoCard(PromoCard.Type.ADVERTISEMENT, properties));
                }
            } else if ("minigame".equals(card.type)) {
                // A minigame card is always added; ad placements are attached only when the same
                // ad conditions as for ad cards hold.
                Map<String, Object> properties = new HashMap<>();
                properties.put("data", card.subtype);
                properties.put("title", card.name);
                boolean showAds = showAds() && mAdsHandler != null && mAdsHandler.isAdsActivated();
                if (showAds && card.placements != null && !card.placements.isEmpty()) {
                    properties.put("ad_placements", card.placements);
                }
                promoCards.add(new PromoCard(PromoCard.Type.MINIGAME, properties));
            } else if ("competition".equals(card.type)) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("url", card.url);
                properties.put("hide-pkg-condition", card.hidePkgCond);
                promoCards.add(new PromoCard(PromoCard.Type.COMPETITION, properties));
            }
        }
        if (PromoFilter.ALL == filter && EntranceMock.sShowAllHints) {
        }
        return promoCards;
    }

    /**
     * Create all cards that involve displaying items. Pre-init as much as possible, since it might be heavy
     * things to sort/retrieve.
     */
    private SparseArray<PromoCard> createMediaItemCards(List<EntranceCard> entranceCards) {
        // All media and in_focus cards are built here before the main loop, so the heavy sorting
        // and retrieving in the factory happens once per getCards call.
        MediaCardFactory mediaCardFactory = new MediaCardFactory(mEntranceSdk);

        SparseArray<PromoCard> mediaItemCards = new SparseArray<>(entranceCards.size());
        for (int i = 0; i < entranceCards.size(); i++) {
            EntranceCard mediaCard = entranceCards.get(i);
            if ("media_items".equals(mediaCard.type) ||
                    "in_focus".equals(mediaCard.type)) {
                // media_items becomes a MEDIA_ITEMS card and in_focus an INFOCUS_BACKGROUND card;
                // a null result is not stored, so get(i) later returns null.
                PromoCard promoCard = mediaCardFactory.createMediaItemsCard(mediaCard, "media_items"
                        .equals(mediaCard.type) ? PromoCard.Type.MEDIA_ITEMS : PromoCard.Type.INFOCUS_BACKGROUND);
                if (promoCard != null) {
                    mediaItemCards.put(i, promoCard);
                }
            }
        }
        return mediaItemCards;
    }

    /**
     * createMediaItemCards never stores null, so this equals the array's size.
     */
    private int getNrOfMediaItemCards(SparseArray<PromoCard> mediaItemCards) {
        int nrOfMediaItemCards = 0;
        for (int i = 0; i < mediaItemCards.size(); i++) {
            PromoCard currentCard = mediaItemCards.valueAt(i);
            if (currentCard != null) {
                nrOfMediaItemCards++;
            }
        }
        return nrOfMediaItemCards;
    }

    /**
     * Fills in the "layout", "number" and "category-layout" properties of a media card only where
     * they are 0 or missing, and returns the possibly advanced index into mLayouts.
     */
    private int fillInLayoutIfNecessary(PromoCard promoCard, Random rand,
                                        int layoutType, PromoFilter filter, int nrOfMediaItemCards) {
        int layout = promoCard.getProperty("layout", 0);
        int numberOfItems = promoCard.getProperty("number", 0);
        // With overrideLayout false, each "|| overrideLayout" test reduces to its other
        // conditions, so values already on the card are kept.
        boolean overrideLayout = false;
        if (layout == 0 || overrideLayout) {
            float layoutRand;
            // A lone media card gets layout 3 when nextFloat() is at least 0.4, a 60% chance, and
            // layout 2 otherwise.
            if (nrOfMediaItemCards == 1) {
                layoutRand = rand.nextFloat();
                if (layoutRand >= 0.4) {
                    layout = 3;
                } else {
                    layout = 2;
                }
            } else if (rand.nextFloat() >= 0.3f && hasItemWithValidPromoOrTrailer(promoCard)) {
                layout = 13;
            } else {
                // Cycles through the shuffled mLayouts; with an order of [23, 3, 32], layoutType 0
                // gives 23, 1 gives 3, 2 gives 32 and 3 gives 23 again.
                layout = mLayouts[layoutType % mLayouts.length];
                layoutType++;
            }
            promoCard.setProperty("layout", layout);
        }
        if (numberOfItems == 0 || overrideLayout) {
            // Example: a lone card gets 1000 whatever its layout; with several cards, layout 3
            // gets 6, layout 13 gets 13 and layout 32 gets 32.
            if (nrOfMediaItemCards == 1) {
                numberOfItems = MAX_ITEMS_PER_LIST;
            } else if (layout == 3) {
                // This layout defaults to 6
                numberOfItems = 6;
            } else {
                // A layout uses as many items as the layout number.
                numberOfItems = layout;
            }
            promoCard.setProperty("number", numberOfItems);
        }

        // Configure the category-layout property
        int categoryLayout = promoCard.getProperty("category-layout", 0);
        // When this mock flag is on, every card gets category layout 10, and cards outside landing
        // page filters also get layout 10.
        if (EntranceMock.sAlwaysShowListLayout) {
            promoCard.setProperty("category-layout", 10);
            if (!PromoFilter.isLandingPageFilter(filter)) {
                promoCard.setProperty("layout", 10);
            }
        } else if ((categoryLayout == 1123
                || categoryLayout == 112
                || categoryLayout == 0 || overrideLayout)
                && (numberOfItems > 5 && numberOfItems < 50)
                && containsAppsOrGamesItems(promoCard)) {
            // Update the category layout
            if (categoryLayout == 0 || overrideLayout) {
                // Drawn only when no category layout was set, so cards that already have one do
                // not advance rand here.
                float layoutRand = rand.nextFloat();
                if (layoutRand >= 0.5) {
                    categoryLayout = 1123;
                } else {
                    categoryLayout = 112;
                }
            }

            if (categoryLayout == 1123) {
                promoCard.setProperty("category-layout", 1123);
            } else if (categoryLayout == 112) {
                promoCard.setProperty("category-layout", 112);
            }
        } else if (categoryLayout == 0) {
           promoCard.setProperty("category-layout", 2);
        }
        return layoutType;
    }

    /**
     * Stops at the first item that can show a promo image or trailer; an empty card gives false.
     * Each check reads the feature config and may read the autoplay preference and Wi-Fi state.
     */
    private boolean hasItemWithValidPromoOrTrailer(PromoCard promoCard) {
        List<PromoItem> itemDatas = promoCard.getData();

        for (int i = 0; i < itemDatas.size(); i++) {
            if (showPromoOrTrailerCard(itemDatas.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True on the first item with promotional images; an empty card gives false.
     */
    private static boolean hasItemWithPromoImages(PromoCard promoCard) {
        List<PromoItem> itemDatas = promoCard.getData();

        for (int i = 0; i < itemDatas.size(); i++) {
            if (itemDatas.get(i).hasPromotionalImages()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True on the first app or game item; an empty card gives false.
     */
    private static boolean containsAppsOrGamesItems(PromoCard promoCard) {
        List<PromoItem> itemDatas = promoCard.getData();

        for (int i = 0; i < itemDatas.size(); i++) {
            if (itemDatas.get(i).isAppOrGameItem()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only "theme-link" and "discover-link" produce a card; any other link type adds nothing.
     */
    private void addLinkCard(List<PromoCard> cards, EntranceCard card) {
        Map<String, Object> properties = new HashMap<>();
        if ("theme-link".equals(card.linkType)) {
            properties.put("data", LinkData.THEMES_LINK);
            cards.add(new PromoCard(PromoCard.Type.LINK, properties));
        } else if ("discover-link".equals(card.linkType)) {
            properties.put("data", LinkData.DISCOVER_LINK);
            cards.add(new PromoCard(PromoCard.Type.LINK, properties));
        }
    }

    /**
     * hintType must not be null, since a switch on a null String throws NullPointerException. Each
     * hint also needs its own preference to be on, and no card is added when no hint qualifies.
     */
    private void addHintCard(List<PromoCard> cards, EntranceCard card, PromoCard nextMediaItemsCard) {
        Map<String, Object> properties = new HashMap<>();
        HintData hintData = null;
        switch (card.hintType) {
            case "drawer":
                if (EntrancePreferences.showDrawerHint()) {
                    hintData = HintData.DRAWER;
                }
                break;

            case "more":
                // The more hint needs the more-below feature off, its preference on and a
                // following media card with more than three items.
                if (!showMoreBelow() && EntrancePreferences.showMoreHint() &&
                        checkMoreButton(nextMediaItemsCard)) {
                    hintData = HintData.MORE;
                }
                break;

            case "dismiss":
                if (EntrancePreferences.showDismissHint()) {
                    hintData = HintData.DISMISS;
                }
                break;

            case "theme":
                if (EntrancePreferences.showThemeHint()) {
                    hintData = HintData.CHANGE_THEME;
                }
                break;

            case "discover":
                if (EntrancePreferences.showDiscoverHint()) {
                    hintData = HintData.DISCOVER;
                }
                break;

            case "personal-data":
                if (showPersonalDataHint() && EntrancePreferences.showPersonalDataHint()) {
                    hintData = HintData.PERSONAL_DATA;
                }
                break;

            // Picks the first eligible hint in the order drawer, more, dismiss, theme; discover
            // and personal-data are never chosen by "auto".
            case "auto":
                if (EntrancePreferences.showDrawerHint()) {
                    hintData = HintData.DRAWER;
                } else if (!showMoreBelow() && EntrancePreferences.showMoreHint() && checkMoreButton(nextMediaItemsCard)) {
                    hintData = HintData.MORE;
                } else if (EntrancePreferences.showDismissHint()) {
                    hintData = HintData.DISMISS;
                } else if (EntrancePreferences.showThemeHint()) {
                    hintData = HintData.CHANGE_THEME;
                }
                break;

            default:
                break;
        }

        if (hintData != null) {
            properties.put("data", hintData);
            cards.add(new PromoCard(PromoCard.Type.HINT, properties));
        }
    }

    /**
     * Needs more than three items in the following card: 4 items show the hint, 3 do not, and a
     * missing card never does.
     */
    private boolean checkMoreButton(PromoCard nextMediaItemsCard) {
        boolean displayHint = false;
        if (nextMediaItemsCard != null) {
            int landscapeTileCount = 3;
            List<PromoItem> nextItems = nextMediaItemsCard.getData();
            if (nextItems.size() > landscapeTileCount) {
                displayHint = true;
            }
        }
        return displayHint;
    }

    /**
     * Adds one card for each of the six hints, with none of the preference checks that addHintCard
     * applies.
     */
    private void addAllHints(List<PromoCard> promoCards) {
        Map<String, Object> properties;

        properties = new HashMap<>();
        properties.put("data", HintData.DRAWER);
        promoCards.add(new PromoCard(PromoCard.Type.HINT, properties));

        properties = new HashMap<>();
        properties.put("data", HintData.MORE);
        promoCards.add(new PromoCard(PromoCard.Type.HINT, properties));

        properties = new HashMap<>();
        properties.put("data", HintData.DISMISS);
        promoCards.add(new PromoCard(PromoCard.Type.HINT, properties));

        properties = new HashMap<>();
        properties.put("data", HintData.CHANGE_THEME);
        promoCards.add(new PromoCard(PromoCard.Type.HINT, properties));

        properties = new HashMap<>();
        properties.put("data", HintData.DISCOVER);
        promoCards.add(new PromoCard(PromoCard.Type.HINT, properties));

        properties = new HashMap<>();
        properties.put("data", HintData.PERSONAL_DATA);
        promoCards.add(new PromoCard(PromoCard.Type.HINT, properties));
    }

    /**
     * Replaced on each call, possibly with null; the ads handler, when present, gets the same
     * config each time.
     */
    private void initFeatureConfig() {
        mFeatureConfig = mEntranceSdk.getFeatureConfig();

        // notify the ads manager of config data
        if (mAdsHandler != null) {
            mAdsHandler.initAdsConfigData(mFeatureConfig);
        }
    }

    /**
     * Builds a new set and then swaps it in. Several item type ids can map to the same content
     * type, and the set keeps each type once.
     */
    private void initAvailableTypes() {
        List<ItemType> availableTypes = mEntranceSdk.getAvailableTypes();
        EnumSet<PromoItem.ContentType> availableContentTypes = EnumSet.noneOf(PromoItem.ContentType.class);

        for (ItemType itemType : availableTypes) {
            PromoItem.ContentType contentType = PromoItem.ContentType.map(PromoItem.Type.parseType(itemType.getId()));
            availableContentTypes.add(contentType);
        }
        mAvailableContentTypes = availableContentTypes;
    }

    /**
     * Returns null for a null item or when the SDK has no detailed item for it.
     */
    public DetailItem getDetailItem(Item itemData) {
        DetailItem detailItem = null;
        if (itemData != null) {
            DetailedItem detailedItem = mEntranceSdk.getDetailedItem(itemData);
            if (detailedItem != null) {
                detailItem = new DetailItem(detailedItem);
            }
        }
        return detailItem;
    }

    public long getNextSyncTime() {
        return mEntranceSdk.getRecommendedSynchTime();
    }

    public boolean hasSynced() {
        // Long.MIN_VALUE from getLastSyncTime is read as "never synced".
        return mEntranceSdk.getLastSyncTime() != Long.MIN_VALUE;
    }

    /**
     * Returns null for a null or empty input. It can also return a PromoData with no categories
     * when createPromoCategory drops them all.
     */
    private PromoData createPromoData(List<ItemList> rawItemLists,
            PromoFilter filter) {
        PromoData promoData = null;
        if (rawItemLists != null && rawItemLists.size() > 0) {
            promoData = new PromoData(false);
            InstalledPackageHelper pkgHelper = InstalledPackageHelper.getInstance(mContext);
            for (ItemList rawCategory : rawItemLists) {
                PromoCategory promoCategory = createPromoCategory(rawCategory,
                        filter, pkgHelper);
                if (promoCategory != null) {
                    promoData.addCategory(promoCategory);
                }
            }
        }
        return promoData;
    }

    public boolean hasItemsOfType(PromoItem.ContentType type) {
        return mAvailableContentTypes.contains(type);
    }

    /**
     * Returns null when the raw list has no items, or when filtering leaves none under a drawer
     * filter; other filters keep an empty category.
     */
    private PromoCategory createPromoCategory(ItemList rawCategory,
            PromoFilter filter, InstalledPackageHelper pkgHelper) {
        PromoCategory promoCategory = null;

        if (rawCategory != null && rawCategory.getItems() != null
                && rawCategory.getItems().size() != 0) {
            promoCategory = new PromoCategory(rawCategory.getName());
            promoCategory.setId(rawCategory.getId());
            promoCategory.setCategory(rawCategory.getCategory());
            promoCategory.setRegion(rawCategory.getRegion());
            promoCategory.setMixed(rawCategory.isMixedList());
            List<Item> rawItems = rawCategory.getItems();

            List<PromoItem> itemList = new ArrayList<PromoItem>(rawItems.size());
            for (Item rawItem : rawItems) {
                // An item is kept when it has a valid image url or comes from the update center,
                // and is an app update, or no package helper is given, or its package is not
                // installed. Example: an installed app with a valid image is dropped, while an
                // "app-update" item for that same app is kept.
                if (rawItem != null
                        && (DataUtil.containsValidImageUrl(rawItem) || "updatecenter"
                                .equals(rawItem.getType().getService()))
                        && ("app-update".equals(rawItem.getType().getId())
                        || pkgHelper == null
                        || !pkgHelper.isInstalled(rawItem.getPackageName()))) {

                    PromoItem promoItem = new PromoItem(rawItem, rawCategory.isMixedList());
                    promoItem.setCategoryId(rawCategory.getId());
                    itemList.add(promoItem);
                }
            }
            if (itemList.isEmpty() && filter.isDrawerFilter()) {
               promoCategory = null;
            } else {
                // Category images are always requested at ImageSize.LARGE.
                int nativeSize = ImageSize.LARGE;
                promoCategory.setImageSize(nativeSize);
                promoCategory.setImageUrl(rawCategory.getIcon().getImageUrlSized(nativeSize));
                promoCategory.setParallaxImage(rawCategory.getParallaxIcon());
                promoCategory.setItems(itemList);
            }
        }
        return promoCategory;
    }

    /**
     * Maps each content type to the id of its search service; any other type gives null and is
     * never offered for search.
     */
    private String getServiceId(PromoItem.ContentType type) {
        String serviceId = null;
        switch (type) {
            case APPS_AND_GAMES:
                serviceId = "apps";
                break;

            case MOVIES:
                serviceId = "videos";
                break;

            case MUSIC:
                serviceId = "music";
                break;

            case PLAYSTATION:
                serviceId = "playstation";
                break;

            case XPERIENCE:
                serviceId = "lounge";
                break;

            case AUDIO_BOOKS:
                serviceId = "audible";
                break;

            default:
                break;
        }
        return serviceId;
    }

    /**
     * Defaults to false without a config, and writes the result to preferences on every call,
     * including each time createPromoCards meets an ad or minigame card.
     */
    public boolean showAds() {
        boolean showAds = false;

        if (mFeatureConfig != null && mFeatureConfig.getAds() != null) {
            showAds = mFeatureConfig.getAds().isEnabled();
        }

        // Save the ads config data to the preferences.
        EntrancePreferences.setIsAdsAllowed(showAds);
        return showAds;
    }

    /**
     * Defaults to true when the config has no personal data hint setting.
     */
    private boolean showPersonalDataHint() {
        boolean showPersonalDataHint = true;

        if (mFeatureConfig != null && mFeatureConfig.showPersonalDataHint() != null) {
            showPersonalDataHint = mFeatureConfig.showPersonalDataHint().isEnabled();
        }
        return showPersonalDataHint;
    }

    /**
     * The content types whose service offers a search, in the order of the content types.
     */
    public List<PromoItem.ContentType> getSearchableContentTypes() {
        // Follows the order of ContentType.values(), and the inner break adds each type at most
        // once even if several services share its id.
        List<PromoItem.ContentType> contentTypes = new ArrayList<PromoItem.ContentType>();
        List<SearchServiceInfo> searchServices = mEntranceSdk.getSearchServices();
        for (PromoItem.ContentType type : PromoItem.ContentType.values()) {
            String serviceId = getServiceId(type);
            if (serviceId != null) {
                for (SearchServiceInfo searchService : searchServices) {
                    if (serviceId.equals(searchService.getId())) {
                        contentTypes.add(type);
                        break;
                    }
                }
            }
        }
        return contentTypes;
    }

    public int getMaxNumOfXmasSpecialItems() {
        return MAX_NUM_OF_XMAS_SPECIAL_ITEMS;
    }

    public boolean isSearchAvailable() {
        return false;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean showSmallAds() {
        boolean showAds = false;

        if (mFeatureConfig != null && mFeatureConfig.showSmallAds() != null) {
            showAds = mFeatureConfig.showSmallAds().isEnabled();
        }
        return showAds;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean showDetailAds() {
        boolean showDetailAds = false;

        if (mFeatureConfig != null && mFeatureConfig.showDetailAds() != null) {
            showDetailAds = mFeatureConfig.showDetailAds().isEnabled();
        }
        return showDetailAds;
    }

    public FeatureConfig.DetailAdsConfig getDetailAdsConfig() {
        // Null when there is no config or no detail ads config.
        return mFeatureConfig != null && mFeatureConfig.showDetailAds() != null ? mFeatureConfig
                .showDetailAds() : null;
    }
    
    public FeatureConfig.PostTrailerAdConfig getPostTrailerAdConfig() {
        return mFeatureConfig != null && mFeatureConfig.getPostTrailerAdConfig() != null ? mFeatureConfig
                .getPostTrailerAdConfig() : null;
    }

    /**
     * Defaults to true without a config or setting.
     */
    public boolean showPromoInDetailView() {
        boolean showPromoInDetail = true;

        if (mFeatureConfig != null && mFeatureConfig.showPromoInDetailView() != null) {
            showPromoInDetail = mFeatureConfig.showPromoInDetailView().isEnabled();
        }
        return showPromoInDetail;
    }

    /**
     * Defaults to true without a config or setting.
     */
    public boolean showPromoImages() {
        boolean showPromoImages = true;

        if (mFeatureConfig != null && mFeatureConfig.showPromoImages() != null) {
            showPromoImages = mFeatureConfig.showPromoImages().isEnabled();
        }
        return showPromoImages;
    }

    /**
     * Trailers need landing page video to be enabled, then the autoplay preference decides:
     * "ALWAYS" keeps true, "WIFI" follows the current Wi-Fi state, and "NEVER" or any other value
     * gives false. The preference must not be null, since a String switch throws on null.
     */
    public boolean showTrailers() {
        boolean showTrailers = isPlayingVideoInLandingPageEnabled();
        // Check the auto play option.
        if (showTrailers) {
            String autoPlayOption = EntrancePreferences.autoPlayOption();
            switch (autoPlayOption) {
                case "ALWAYS":
                    break;
                case "NEVER":
                    showTrailers = false;
                    break;
                case "WIFI":
                    showTrailers = EntranceUtils.isWifiConnected(mContext);
                    break;
                default:
                    showTrailers = false;
            }
        }

        return showTrailers;
    }

    public boolean showPromoOrTrailerCard(PromoItem item) {
        // Short-circuits, so the trailer path, with its preference and Wi-Fi reads, runs only when
        // no promo image applies.
        return (showPromoImages() && item.hasPromotionalImage()) || (showTrailers() && item
                .hasTrailer());
    }

    /**
     * @return true if video is allowed to play in landing page or if there is no online info
     *         whether or not it is allowed.
     */
    private boolean isPlayingVideoInLandingPageEnabled() {
        // Defaults to true without online info, as the method comment states.
        boolean showVideoInLandingPage = true;

        if (mFeatureConfig != null && mFeatureConfig.playVideoInLandingPage() != null) {
            showVideoInLandingPage = mFeatureConfig.playVideoInLandingPage().isEnabled();
        }

        return showVideoInLandingPage;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean showMoreCardInDetailView() {
        boolean showMoreCardInDetailView = false;

        if (mFeatureConfig != null && mFeatureConfig.showMoreCardInDetailView() != null) {
            showMoreCardInDetailView = mFeatureConfig.showMoreCardInDetailView().isEnabled();
        }
        return showMoreCardInDetailView;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean showFloatingActionButton() {
        boolean showFloatingActionButton = false;

        if (mFeatureConfig != null && mFeatureConfig.showFloatingActionButton() != null) {
            showFloatingActionButton = mFeatureConfig.showFloatingActionButton().isEnabled();
        }
        return showFloatingActionButton;
    }

    /**
     * Defaults to true, so updates stay hidden until a config says otherwise.
     */
    public boolean hideUpdates() {
        boolean hideUpdates = true;

        if (mFeatureConfig != null && mFeatureConfig.hideUpdates() != null) {
            hideUpdates = mFeatureConfig.hideUpdates().isEnabled();
        }
        return hideUpdates;
    }

    public boolean preventLeavingApp() {
        return false;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean showWebGames() {
        boolean showWebGames = false;

        if (mFeatureConfig != null && mFeatureConfig.showWebGames() != null) {
            showWebGames = mFeatureConfig.showWebGames().isEnabled();
        }

        return showWebGames;
    }

    /**
     * Defaults to false; when true, addHintCard never offers the more hint.
     */
    public boolean showMoreBelow() {
        boolean showMoreBelow = false;

        if (mFeatureConfig != null && mFeatureConfig.getMoreBelowConfig() != null) {
            showMoreBelow = mFeatureConfig.getMoreBelowConfig().isEnabled();
        }
        return showMoreBelow;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean showAddToHomeScreenButton() {
        boolean show = false;
        if (mFeatureConfig != null && mFeatureConfig.getShowAddToHomeScreenButton() != null) {
            show = mFeatureConfig.getShowAddToHomeScreenButton().isEnabled();
        }

        return show;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean hasGetButtonForAds() {
        return mFeatureConfig != null && mFeatureConfig.getGetButtonForAdsConfig() != null ?
                mFeatureConfig.getGetButtonForAdsConfig().isEnabled() : false;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean shouldShowVideoAds() {
        return mFeatureConfig != null && mFeatureConfig.getVideoAdsConfig() != null ?
                mFeatureConfig.getVideoAdsConfig().isEnabled() : false;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean shouldShowCarouselAds() {
        return mFeatureConfig != null && mFeatureConfig.getCarouselAdsConfig() != null ?
                mFeatureConfig.getCarouselAdsConfig().isEnabled() : false;
    }

    /**
     * Defaults to false without a config or setting.
     */
    public boolean goToFilterFromWidgetToDetail() {
        boolean goToFilter = false;
        if (mFeatureConfig != null && mFeatureConfig.getWigetToDetail() != null) {
            goToFilter = mFeatureConfig.getWigetToDetail().isEnabled();
        }
        return goToFilter;
    }

    /**
     * Null when there is no config or no welcome screen resurface config.
     */
    public FeatureConfig.WelcomScreenResurfaceConfig getWelcomScreenResurfaceConfig() {
        return mFeatureConfig != null
                && mFeatureConfig.getWelcomScreenResurfaceConfig() != null ? mFeatureConfig
                .getWelcomScreenResurfaceConfig() : null;
    }

    /**
     * Defaults to true without a config or setting, as do the two new-item switches below.
     */
    public boolean isShowNewItemBadgeEnabled() {
        return mFeatureConfig != null && mFeatureConfig.getShowNewItemBadgeConfig() != null ?
               mFeatureConfig.getShowNewItemBadgeConfig().isEnabled() : true;
    }

    public boolean isShowNewItemAdsEnabled() {
        return mFeatureConfig != null && mFeatureConfig.getShowNewItemAdsConfig() != null ?
               mFeatureConfig.getShowNewItemAdsConfig().isEnabled() : true;
    }

    public boolean isShowNewItemAllBadgeEnabled() {
        return mFeatureConfig != null && mFeatureConfig.getShowNewItemAllBadgeConfig() != null ?
               mFeatureConfig.getShowNewItemAllBadgeConfig().isEnabled() : true;
    }

    public int getNrOfUnseenUpdates() {
        return mEntranceSdk.getNrOfUnseenUpdates();
    }

    public void markUpdatesAsSeen() {
        mEntranceSdk.markUpdatesAsOld();
    }

    /** Get the item object which contains the correct information. */
    public PromoItem getQualifiedUpdateCenterItem(Item item) {
        PromoItem promoItem = null;
        if (item != null) {
            if ("app-update".equals(item.getType().getId())) {
                // App updates are replaced by their application update item.
                String appId = item.getId();
                item = mEntranceSdk.getApplicationUpdateItem(appId);
            }
            if (item != null) {
                promoItem = new PromoItem(item);
            }
        }
        return promoItem;
    }

    /**
     * A new observer and watcher are made per call; the watcher forwards count changes to the
     * listener's onItemsChanged.
     */
    public static void addNbrItemsChangeListener(Context context, ItemStateListener itemListener) {
        UpdateCenterObserver ucObserver = UpdateCenterObserver.create(context);
        UpdateCenterItemWatcher itemWatcher = new UpdateCenterItemWatcher(itemListener);
        ucObserver.watchNbrItemsChanged(itemWatcher);
    }

    /**
     * The fresh watcher equals the one made when adding, since UpdateCenterItemWatcher's equals
     * and hashCode compare only the wrapped listener.
     */
    public static void removeNbrItemsChangeListener(Context context, ItemStateListener itemListener) {
        UpdateCenterObserver ucObserver = UpdateCenterObserver.create(context);
        UpdateCenterItemWatcher itemWatcher = new UpdateCenterItemWatcher(itemListener);
        ucObserver.unWatchNbrItemsChanged(itemWatcher);
    }

    /**
     * Update-center items are watched only when their raw item is an UpdateCenterItem, otherwise a
     * warning is logged and nothing is registered. Install items go to the install observer, and
     * items of neither kind are ignored.
     */
    public static void addItemStateListener(Context context, PromoItem item, ItemStateListener itemListener) {
        if (item.isUpdateCenterItem()) {
            if (item.getRawItem() instanceof UpdateCenterItem) {
                UpdateCenterObserver ucObserver = UpdateCenterObserver.create(context);
                UpdateCenterItemWatcher itemWatcher = new UpdateCenterItemWatcher(itemListener);
                ucObserver.watchItem((UpdateCenterItem)item.getRawItem(), itemWatcher);
            } else {
                Log.w(TAG, "Item not instance of UpdateCenterItem. Type is " + item.getType() + ". Class is: "
                        + item.getRawItem().getClass());
            }
        } else if (item.isInstallItem()) {
            InstallElementObserver observer = InstallElementObserver.getInstance(context);
            InstallItemWatcher itemWatcher = new InstallItemWatcher(itemListener);
            observer.watchItem(item.getRawItem(), itemWatcher);
        }
    }

    public static void setUserInitiatedInstall(Context context, PromoItem item, boolean isUserInitiatedInstall) {
        if (item.isUpdateCenterItem()) {
            if (item.getRawItem() instanceof UpdateCenterItem) {
                UpdateCenterObserver ucObserver = UpdateCenterObserver.create(context);
                ucObserver.setUserInitiatedInstall((UpdateCenterItem) item.getRawItem(), isUserInitiatedInstall);
            } else {
                Log.w(TAG, "Item not instance of UpdateCenterItem. Type is " + item.getType() + ". Class is: "
                        + item.getRawItem().getClass());
            }
        }
    }

    /**
     * Returns null, not false, for items that are not update-center items or whose raw item has
     * the wrong class, so callers must check before unboxing.
     */
    public static Boolean isUserInitiatedInstall(Context context, PromoItem item) {
        if (item.isUpdateCenterItem()) {
            if (item.getRawItem() instanceof UpdateCenterItem) {
                UpdateCenterObserver ucObserver = UpdateCenterObserver.create(context);
                return ucObserver.isUserInitiatedInstall((UpdateCenterItem) item.getRawItem());
            } else {
                Log.w(TAG, "Item not instance of UpdateCenterItem. Type is " + item.getType() + ". Class is: "
                        + item.getRawItem().getClass());
            }
        }
        return null;
    }

    /**
     * Mirrors addItemStateListener; removal works with a new watcher because each watcher's
     * equality depends only on its listener.
     */
    public static void removeItemStateListener(Context context, PromoItem item, ItemStateListener itemListener) {
        if (item.isUpdateCenterItem()) {
            if (item.getRawItem() instanceof UpdateCenterItem) {
                UpdateCenterObserver ucObserver = UpdateCenterObserver.create(context);
                UpdateCenterItemWatcher itemWatcher = new UpdateCenterItemWatcher(itemListener);
                ucObserver.unWatchItem((UpdateCenterItem) item.getRawItem(), itemWatcher);
            } else {
                Log.w(TAG, "Item not instance of UpdateCenterItem. Type is " + item.getType() + ". Class is: "
                        + item.getRawItem().getClass());
            }
        } else if (item.isInstallItem()) {
            InstallElementObserver observer = InstallElementObserver.getInstance(context);
            InstallItemWatcher itemWatcher = new InstallItemWatcher(itemListener);
            observer.unWatchItem(item.getRawItem(), itemWatcher);
        }
    }

    /**
     * Appends the id, then trims from the front to keep at most 100 ids. Example: 100 stored ids
     * plus a new one make 101, so the oldest is removed. A null list from the SDK starts a new
     * one, and duplicate ids are not checked.
     */
    public void consumeActionDialog(ActionDialogData actionDialog) {
        // Don't show this dialog the next time!
        List<Integer> actionDialogIds = mEntranceSdk.getConsumedActionDialogs();
        if (actionDialogIds == null) {
            actionDialogIds = new ArrayList<>();
        }
        actionDialogIds.add(actionDialog.getId());
        while (actionDialogIds.size() > MAX_STORED_ACTION_DIALOG_IDS) {
            actionDialogIds.remove(0);
        }
        mEntranceSdk.setConsumedActionDialogs(actionDialogIds);
    }

    /**
     * @return a fixed list of dummy questions.
     */
    public List<Question> getActiveQuestions() {
        // A new list with two fixed questions, ids 0 and 1, is built on each call.
        List<Question> dummyQuestions = new ArrayList<>();

        dummyQuestions.add(TwoChoicesQuestion.createDummy(0, "DUMMY_QUESTION_0", "Getting to know you", "Do you like to watch romantic movies?", "No", "Yes", "No romance for you then!", "We'll look for more romantic movies for you!"));
        dummyQuestions.add(TwoChoicesQuestion.createDummy(1, "DUMMY_QUESTION_1", "Getting to know you", "Do you want to get notifications when new content arrives?", "No", "Yes", "We won't spam you with notifications!", "We'll let you know when something new arrives!"));

        return dummyQuestions;
    }

    public void consumeQuestion(Question question) {
    }

    public void addIgnoredAppUpdate(UpdateCenterItem ucItem) {
        mEntranceSdk.addIgnoredAppUpdate(ucItem);
    }

    public boolean isAppUpdateIgnored(UpdateCenterItem ucItem) {
        return mEntranceSdk.isAppUpdateIgnored(ucItem);
    }

    public void removeAllIgnoredAppUpdates() {
        mEntranceSdk.removeAllIgnoredAppUpdates();
    }

    public int getNbrIgnoredAppUpdates() {
        return mEntranceSdk.getNbrIgnoredAppUpdates();
    }

    /**
     * @return the promo item that uniquely can be identified by both cardId and itemId.
     */
    public PromoItem getPromoItem(String cardId, String itemId) {
        // Returns null when the SDK has no item for that card and item id pair.
        Item item = mEntranceSdk.getItem(cardId, itemId);
        return item != null ? new PromoItem(item) : null;
    }

    /**
     * @return the install element given a unique id.
     */
    public InstallElement getInstallElement(String itemId) {
        return mEntranceSdk.getInstallElement(itemId);
    }

    /**
     * @return a generic update given a package name.
     */
    public UpdateCenterListProvider.GenericUpdate getGenericUpdate(String packageName) {
        return mEntranceSdk.getGenericUpdate(packageName);
    }

    /**
     * Listener used to be notified of item state changes.
     */
    public interface ItemStateListener {
        /**
         * Called when the list of items has changed, nbrItems is the current
         * number of items in the list.
         */
        void onItemsChanged(int nbrItems);

        /**
         * Called when the state of an item has changed. Either it is
         * installing or installed, downloaded number of bytes.
         */
        void onStateChanged(PromoItem.InstallState newState, long currentSize, long totalSize);
    }

    /**
     * Forwards a change only when the state, current size or total size differs from the last one
     * forwarded; the first call always forwards because the stored values start null. It always
     * reports installs as user-initiated.
     */
    private static class InstallItemWatcher implements InstallElementObserver.ItemObserver {
        private ItemStateListener mItemStateListener;
        private Integer mLastState;
        private Long mLastCurrentSize;
        private Long mLastTotalSize;

        public InstallItemWatcher(ItemStateListener itemListener) {
            mItemStateListener = itemListener;
        }

        /**
         * Objects.equals compares the boxed stored values with the autoboxed new ones, so a null
         * stored value counts as changed.
         */
        private boolean hasStateChanged(int newState, long currentSize, long totalSize) {
            return !Objects.equals(mLastState, newState)
                    || !Objects.equals(mLastCurrentSize, currentSize)
                    || !Objects.equals(mLastTotalSize, totalSize);
        }

        private void setLastState(int newState, long currentSize, long totalSize) {
            mLastState = newState;
            mLastCurrentSize = currentSize;
            mLastTotalSize = totalSize;
        }

        @Override
        public void onStateChanged(int newState, long currentSize, long totalSize) {
            if (hasStateChanged(newState, currentSize, totalSize)) {
                mItemStateListener.onStateChanged(
                        PromoItem.InstallState.toInstallState(newState, true /* isUserInitiatedInstall */),
                        currentSize,
                        totalSize);
                setLastState(newState, currentSize, totalSize);
            }
        }

        /**
         * Hashes only the listener, matching equals, so a new watcher for the same listener
         * matches a registered one when unwatching.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((mItemStateListener == null) ? 0 : mItemStateListener.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            InstallItemWatcher other = (InstallItemWatcher)obj;
            if (mItemStateListener == null) {
                if (other.mItemStateListener != null)
                    return false;
            } else if (!mItemStateListener.equals(other.mItemStateListener))
                return false;
            return true;
        }
    }

    /**
     * Forwards every state and count change without filtering, passing the observer's
     * user-initiated flag, which may be null, on to InstallState.toInstallState.
     */
    private static class UpdateCenterItemWatcher implements UpdateCenterObserver.ItemObserver {

        private ItemStateListener mItemStateListener;

        public UpdateCenterItemWatcher(ItemStateListener itemListener) {
            mItemStateListener = itemListener;
        }

        @Override
        public void onStateChanged(int newState, long currentSize, long totalSize, Boolean isUserInitiatedInstall) {
            mItemStateListener.onStateChanged(PromoItem.InstallState.toInstallState(newState, isUserInitiatedInstall),
                    currentSize, totalSize);
        }

        @Override
        public void onNbrItemsChanged(int nbrNotInstalledItems) {
            mItemStateListener.onItemsChanged(nbrNotInstalledItems);
        }

        /**
         * Hashes only the listener, matching equals, so removeNbrItemsChangeListener and
         * removeItemStateListener can pass a newly built watcher.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((mItemStateListener == null) ? 0 : mItemStateListener.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            UpdateCenterItemWatcher other = (UpdateCenterItemWatcher)obj;
            if (mItemStateListener == null) {
                if (other.mItemStateListener != null)
                    return false;
            } else if (!mItemStateListener.equals(other.mItemStateListener))
                return false;
            return true;
        }
    }
}
