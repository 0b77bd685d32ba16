package com.velnenor.entrance.sdk;

import android.content.Context;
import android.os.Build;
import android.os.ResultReceiver;
import android.util.Pair;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.R;
import com.velnenor.entrance.data.InstalledPackageHelper;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.install.InstallElement;
import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.ApplicationUpdateItem;
import com.velnenor.entrance.sdk.data.DataUtil;
import com.velnenor.entrance.sdk.data.DelegatingDetailItem;
import com.velnenor.entrance.sdk.data.DetailedItem;
import com.velnenor.entrance.sdk.data.DetailedUpdateCenterItem;
import com.velnenor.entrance.sdk.data.DialogData;
import com.velnenor.entrance.sdk.data.DialogDataLink;
import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.data.SearchResult;
import com.velnenor.entrance.sdk.data.SearchServiceInfo;
import com.velnenor.entrance.sdk.data.SearchStatus;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.sdk.internal.CardProvider;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.entranceserver.EntranceServer;
import com.velnenor.entrance.sdk.internal.entranceserver.EntranceServerFactory;
import com.velnenor.entrance.sdk.internal.model.Filter;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.model.StartupDialogConfig;
import com.velnenor.entrance.sdk.internal.model.StartupDialogMetaData;
import com.velnenor.entrance.sdk.internal.sync.SyncService;
import com.velnenor.entrance.sdk.internal.sync.SyncTimestampHelper;
import com.velnenor.entrance.sdk.internal.uepserver.UepServer;
import com.velnenor.entrance.sdk.internal.uepserver.UepServerFactory;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The Entrance SDK for Entrance.
 */
public class EntranceSdk {

    /** sync completed, nothing new in the entrance server. */
    public static final int SYNC_RESULT_NO_CHANGE = 0;

    /** sync completed successfully. */
    public static final int SYNC_RESULT_SUCCESS = 1;

    /** sync completed, there is new content from the entrance server. */
    public static final int SYNC_RESULT_NEW_CONTENT = 3;

    /** sync failed, no data available from server. */
    public static final int SYNC_RESULT_FAILURE = 2;

    /** Key for recommended next sync time. */
    public static final String RECOMMENDED_NEXT_SYNC_TIME = "recommended-next-sync-time";

    private final Context mContext;

    private final CardProvider mCardProvider;

    /**
     * Constructor.
     *
     * @param context The Activity to supply the Sdk.
     */
    public EntranceSdk(Context context) {
        this.mContext = context;
        // One provider per SDK instance; every card and filter lookup goes through it.
        this.mCardProvider = new CardProvider(mContext);
    }

    /**
     * Synchronizes the cards from a backend server and call onComplete when
     * done.
     *
     * @param clientInfo The information about the device.
     * @param flush If the local data should be flushed.
     * @param onComplete The action to be called after sync, can supply data to the caller.
     */
    public void requestSync(ClientInfo clientInfo, boolean flush, ResultReceiver onComplete) {
        // Delegates to SyncService, which reports its result through onComplete.
        SyncService.start(mContext, flush, clientInfo, onComplete);
    }

    /**
     * Gets a list of cards based on the given filter.
     *
     * @param optionalFilter The filter name.
     * @return A List of EntranceCards.
     */
    public List<EntranceCard> getCards(String optionalFilter) {
        return mCardProvider.getCards(optionalFilter);
    }

    /**
     * Gets the {@link Filter} with the supplied filter ID.
     *
     * @param rspId The filter ID to get the {@link Filter} object for.
     * @return A {@link Filter} object.
     */
    public Filter getFilter(String rspId) {
        return mCardProvider.getFilter(rspId);
    }

    /**
     * Gets the current Cards from storage.
     *
     * @return The current Cards.
     */
    public List<EntranceCard> getCards() {
        return mCardProvider.getCards();
    }

    /**
     * Gets the item list identified by the ListId.
     *
     * @param id The ListId to get the ItemList for.
     * @return The item list identified by id.
     */
    public ItemList getItemList(ListId id) {
        // No filtering is applied here; shouldBeIncluded is the per-item check.
        ItemList unfilteredList = getItemListFromStorage(id);
        return unfilteredList;
    }

    /**
     * Gets the Item Lists associated with the Card.
     *
     * @param card The card to get the Item List for.
     * @return The Item List associated with the card.
     */
    public List<ItemList> getItemLists(EntranceCard card) {
        // The result follows the order of card.lists. Lists that are missing or have no items are
        // skipped, and a card without lists gives an empty result.
        List<ItemList> lists = new ArrayList<ItemList>();
        if (card.lists != null) {
            for (ListId id : card.lists) {
                ItemList unfilteredList = getItemList(id);
                if (unfilteredList != null && unfilteredList.getItems() != null) {
                    lists.add(unfilteredList);
                }
            }
        }
        return lists;
    }

    /**
     * Checks if the item should be included when showing data to the user.
     * @param item The item to check.
     * @return true if this item should be included to the user, false otherwise.
     */
    public boolean shouldBeIncluded(Item item) {
        String serviceId = item.getType().getService();
        boolean show = true;
        // Update center items bypass every check below, including the installed-package check.
        if ("updatecenter".equals(serviceId)) {
            // Update center items are always included
            return true;
        }

        // Checks run in this order and stop at the first failure, so the package lookup runs only
        // for items that pass the SDK level and image checks.
        if (item.getMinSdkVersion() > android.os.Build.VERSION.SDK_INT) {
            /* Not sufficient API level */
            show = false;
        } else if (!DataUtil.containsValidImageUrl(item)) {
            /* No valid image url */
            show = false;
        } else {
            InstalledPackageHelper pkgHelper = InstalledPackageHelper.getInstance(mContext);
            if (pkgHelper.isInstalled(item.getPackageName())) {
                /* Item is already installed */
                show = false;
            }

        }
        return show;
    }

    /**
     * Checks if the item was new when the list cache was flushed.
     *
     * @param item The item to check.
     * @return True if the item was new.
     */
    public boolean isNewItem(Item item) {
        // An item counts as new when the seen-item cache does not hold it, so the answer depends
        // on when the cache was last loaded or flushed.
        return !DataSources.localSeenItemCache(mContext).inCache(item);
    }

    /**
     * Stores the list cache.
     */
    public void storeListCache() {
        DataSources.localSeenItemCache(mContext).flush();
    }

    /**
     * Loads the list cache.
     */
    public void loadListCache() {
        DataSources.localSeenItemCache(mContext).load();
    }

    private ItemList getItemListFromStorage(ListId id) {
        ItemList itemList;
        // The "updatecenter" service ID routes to the update center source; every other ID reads
        // local storage.
        if ("updatecenter".equals(id.getServiceId())) {
            itemList = DataSources.updateCenter(mContext).getList(id);
        } else {
            itemList = DataSources.localStorage(mContext).getList(id);
        }
        return itemList;
    }

    /**
     * Gets the Item from the active database.
     *
     * @param cardId The card ID.
     * @param itemId The item ID.
     * @return The Item or null if not in the database.
     */
    public Item getItem(String cardId, String itemId) {
        // Returns the first item with a matching ID in the first card whose ID matches, searching
        // that card's lists in order.
        List<EntranceCard> cards = getCards();
        List<Item> items;
        for (EntranceCard card: cards) {
            if (cardId.equals(card.id) && card.lists != null) {
                for (ListId listId: card.lists) {
                    ItemList itemList = getItemListFromStorage(listId);
                    if (itemList != null) {
                        items = itemList.getItems();
                        for (Item item: items) {
                            if (itemId.equals(item.getId())) {
                                return item;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the ListId that the item belongs to.
     *
     * @param item The item we are looking for.
     * @return The ListId or null if not in the database.
     */
    public ListId getListIdForItem(Item item) {
        // Matching is by item ID only, over all cards in order. If the ID appears in several
        // lists, the first one wins. Null cards and cards without lists are skipped.
        List<EntranceCard> cards = getCards();
        List<Item> items;
        for (EntranceCard card : cards) {
            if (card != null && card.lists != null) {
                for (ListId listId : card.lists) {
                    ItemList itemList = getItemList(listId);
                    if (itemList != null) {
                        items = itemList.getItems();
                        for (Item i : items) {
                            if (i.getId().equals(item.getId())) {
                                return listId;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the list of {@link ItemType}s that the data contains.
     *
     * @return The list with available item types.
     */
    public List<ItemType> getAvailableTypes() {
        return DataSources.localStorage(mContext).getFoundTypes();
    }

    /**
     * Gets a detailed view of the supplied/received <ItemList>ItemList</ItemList>.
     *
     * @param item The item with detailed information.
     * @return A detailed item.
     */
    public DetailedItem getDetailedItem(Item item) {
        DetailedItem detailedItem;
        // The order of these checks matters. An item that is already a DetailedItem is returned as
        // it is, even if it is also an update center item or has a details link.
        if (item == null) {
            detailedItem = null;
        } else if (item instanceof DetailedItem) {
            detailedItem = (DetailedItem) item;
        } else if (item instanceof UpdateCenterItem) {
            // Prefers a refreshed copy of the update center item and falls back to the given one
            // when none is found.
            UpdateCenterItem ucItem =
                    DataSources.updateCenter(mContext).getRefreshedUpdateCenterItem(item);
            if (ucItem == null) {
                ucItem = (UpdateCenterItem) item;
            }
            UepServer uepServer = UepServerFactory.createUepServer(mContext);
            // Without a release notes link, or when fetching the notes returns null, no detailed
            // item is produced.
            if (ucItem.getReleaseNotesLink() != null) {
                String releaseNotes =
                    uepServer.getReleaseNotes(ucItem.getReleaseNotesLink(), mContext);
                if (releaseNotes != null) {
                    detailedItem = new DetailedUpdateCenterItem(ucItem, releaseNotes);
                } else {
                    detailedItem = null;
                }
            } else {
                detailedItem = null;
            }
        } else if (item.getDetailsLink() != null) {
            Link detailsLink = item.getDetailsLink();
            detailedItem = EntranceServerFactory.createEntranceServer(mContext).
                           getDetailedItem(detailsLink);
        } else {
            // Items with no details link are wrapped rather than fetched.
            detailedItem = new DelegatingDetailItem(item);
        }
        return detailedItem;
    }

    /**
     * Get the startup dialog data for displaying a notification to the user.
     * @return DialogData if the startup dialog data has changed, otherwise null.
     */
    public DialogData getStartUpDialogData() {
        // Fetches new dialog data at most once per configured interval. On success the data is
        // returned and the metadata is left unchanged. When the server has nothing new or anything
        // is thrown, the metadata is rewritten with the same last ID and the current time, which
        // restarts the interval.
        StartupDialogConfig config =
                DataSources.localStorage(mContext).getStartupDialogConfig();
        StartupDialogMetaData data =
                DataSources.localStorage(mContext).getStartupDialogMetaData();
        // Check if we must contact the server when sync or when the dialog is shown
        if (allowFetchStartupDialogData(data, config)) {
            //Get link to download startup dialog data
            Link link = config.getLink();
            // With no stored metadata the request is made with last ID 0.
            int lastId = (data != null) ? data.getLastId() : 0;
            Link dialogLink = new DialogDataLink(link, lastId);
            boolean dataIsOk = false;
            try {
                // Get new dialog data from server and check return value
                DialogData dialogData = getDialogData(dialogLink);
                if (dialogData != null) {
                    //Got new data
                    dataIsOk = true;
                    // The finally block still runs after this return, but dataIsOk is already
                    // true, so the metadata is kept.
                    return dialogData;
                }
            } catch (Throwable e) {

            } finally {
                // Update meta data if we have got no new dialog data or
                //if an exception is thrown while we parse the json
                if (!dataIsOk) {
                    long lastSyncTime = System.currentTimeMillis();
                    StartupDialogMetaData newData =
                            new StartupDialogMetaData(Integer.valueOf(lastId), Long.valueOf(lastSyncTime));
                    DataSources.localStorage(mContext).setStartupDialogMetaData(newData);
                }
            }
        }
        return null;
    }

    /**
     * Set a dialog as seen/already shown
     * @param id ID of the dialog
     */
    public void setDialogSeen(int id) {
        // Stores the dialog ID together with the current time, so a later fetch waits for the
        // configured interval counted from now.
        long lastSyncTime = System.currentTimeMillis();
        StartupDialogMetaData newData =
                new StartupDialogMetaData(Integer.valueOf(id), Long.valueOf(lastSyncTime));
        DataSources.localStorage(mContext).setStartupDialogMetaData(newData);
    }

    /**
     * Check if we should try to fetch data from server
     * @param data
     * @param config
     * @return true if we should contact server
     */
    private boolean allowFetchStartupDialogData(StartupDialogMetaData data,
            StartupDialogConfig config) {
        // Without a config no fetch is allowed. Without metadata, or without an interval, a fetch
        // is always allowed.
        if (config != null) {
            if (data == null) {
                // Always OK to contact server if no meta data exist
                       return true;
            } else {
                //We only want to contact server if at least interval time has passed
                Long interval;
                if (config.getConfig() != null) {
                    interval = config.getConfig().getInterval();
                } else {
                    interval = null;
                }
                Long lastFetchTime = data.getLastSyncTime();
                long now = System.currentTimeMillis();
                // Fetches once the interval has fully elapsed. For example, a last fetch at 1,000
                // ms with a 500 ms interval allows a fetch from 1,500 ms on.
                if (interval == null || (lastFetchTime + interval) <= now ) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Fetch dialog data from server
     * @param link
     * @return DialogData if the startup dialog data has changed,
     *        null if no changes or error while fetching data from server.
     */
    private DialogData getDialogData(Link link) {
        return EntranceServerFactory.createEntranceServer(mContext).getDialogData(link);
    }

    /**
     * Perform a search operation, based on input parameters.
     *
     * @param query The query to perform.
     * @param searchServiceLink The search service to search in.
     * @param serviceId The service ID associated with the search.
     * @return A pair containing the result of the search and a list of the result sets.
     * The order of the list reflects the order provided by the backend.
     */
    public Pair<SearchStatus, ArrayList<ItemList>> search(String query,
            Link searchServiceLink, String serviceId) {
        Pair<SearchStatus, ArrayList<ItemList>> ret = null;
        // Returns null if any argument is null; no request is made then.
        if (query != null && searchServiceLink != null && serviceId != null) {
            Map<String, String[]> parameters = new HashMap<>();
            parameters.put("query", new String[]{query});
            // Every search asks for at most 15 results. Music and video searches also restrict the
            // object kinds.
            parameters.put("limit", new String[]{"15"});

            if ("music".equals(serviceId)) {
                parameters.put("object_kind", new String[]{"song", "release"});
            }

            if ("videos".equals(serviceId)) {
                parameters.put("object_kind", new String[]{"movie"});
            }

            SearchResult result = EntranceServerFactory.createEntranceServer(mContext)
                    .getSearch(searchServiceLink, parameters);
            // On any status other than OK the pair carries the status and a null list.
            if (result.getStatus().get() != SearchStatus.StatusCode.OK) {
                ret = new Pair<>(result.getStatus(), null);
            } else {
                ArrayList<ItemList> resultList =
                        new ArrayList<>(result.getResults().size());
                // Result sets keep the backend order, and each one is wrapped as an ItemList
                // tagged with the given service ID.
                for (int i = 0; i < result.getResults().size(); ++i) {
                    resultList.add(new ItemList(serviceId,
                            result.getResults().get(i).getType(),
                            result.getResults().get(i).getItems(), false));
                }
                ret = new Pair<>(result.getStatus(), resultList);
            }
        }
        return ret;
    }

    /**
     * Gets the last synchronization timestamp.
     * @return The timestamp of the last synchronization.
     */
    public long getLastSyncTime() {
        return DataSources.localStorage(mContext).getLastSyncTimestamp();
    }

    /**
     * This method gives back a sensible value when synch should take place.
     * The value is based on the validUntil timestamp stored for all Lists.
     * If there are not timestamps or if the current timestamps are not valid any longer
     * the current time is returned.
     * @return The time of synch recommended, or current time as long as a proper
     * recommended sync time can not be set.
     */
    public long getRecommendedSynchTime() {

        Long syncRecommendedTime = null;

        // Invalid timestamps force an immediate sync. Otherwise the earliest validUntil across
        // lists is used, and with none stored the current time is returned.
        if (!SyncTimestampHelper.areSyncTimestampsValid(DataSources.localStorage(mContext))) {
            //We must refresh the data even if we have new data
            syncRecommendedTime = System.currentTimeMillis();
        }

        if (syncRecommendedTime == null) {
            //We may not refresh the data but we might have set a next recommended sync time.
            Long lastValid = SyncTimestampHelper.getEarliestValidUntilTimestampForLists(
                    DataSources.localStorage(mContext));
            if (lastValid != null) {
                syncRecommendedTime = lastValid;
            }
        }

        if (syncRecommendedTime == null) {
            //We have not yet been told when new sync can take place.
            syncRecommendedTime = System.currentTimeMillis();
        }
        return syncRecommendedTime;
    }

    /**
     * Gets the metadata about available search services, current limits on search query length,
     * as well as meta information used to describe available search filters.
     * @return A list of search service metadata.
     */
    public List<SearchServiceInfo> getSearchServices() {
        return DataSources.localStorage(mContext).getSearchServices();
    }

    /**
     * Gets the feature config.
     *
     * @return The latest client-side feature config.
     */
    public FeatureConfig getFeatureConfig() {
        return DataSources.localStorage(mContext).getFeatureConfig();
    }

    /**
     * Gets the current setting for automatic download updates from Update Center.
     * @return The current setting for automatic download updates from Update Center.
     */
    public UpdateCenterItem.AutomaticDownloadSetting getUpdateCenterDownloadSetting() {
        return DataSources.updateCenter(mContext).getDownloadSetting();
    }

    /**
     * Sets the current setting for automatic download updates from Update Center.
     * @param automaticDownloadSetting Current setting
     */
    public void setUpdateCenterDownloadSetting(
            UpdateCenterItem.AutomaticDownloadSetting automaticDownloadSetting) {
        DataSources.updateCenter(mContext).setDownloadSetting(automaticDownloadSetting);
    }

    /**
     * Get item for a specific application in the Update Center.
     * @param packageName The package name for the application to get update status for.
     * @return ApplicationUpdateItem if an update exists, otherwise null.
     */
    public ApplicationUpdateItem getApplicationUpdateItem(String packageName) {
        return DataSources.updateCenter(mContext).getApplicationUpdateItem(packageName);
    }

    /**
     * Gets the number of unseen updates available.
     * @return The number of unseen updates available.
     */
    public int getNrOfUnseenUpdates() {
        return DataSources.updateCenter(mContext).getNrOfUnseenUpdates();
    }

    /**
     * Marks all updates as seen.
     */
    public void markUpdatesAsOld() {
        DataSources.updateCenter(mContext).markUpdatesAsOld();
    }

    /**
     * Get a list of available applications in the Operator bundle.
     * @return List of application.
     */
    public ItemList getUpdateCenterOperatorList() {
        // Uses the same "updatecenter" service ID that getItemListFromStorage routes to the update
        // center source.
        final ListId listId = new ListId("updatecenter", "operator");
        return DataSources.updateCenter(mContext).getList(listId);

    }

    /**
     * Returns current operator package for app updates.
     * @return Package name as string or null if operator package not found
     */
    public String getOpAppsProvider() {
        // Builds a fresh ClientInfo with no root URL and with personal data and explicit content
        // allowed, then asks the server for the operator package.
        String ENTRANCE_API_KEY = mContext.getResources().getString(R.string.entrance_api_key);
        ClientInfo syncContext = new ClientInfo(mContext, null, ENTRANCE_API_KEY, true, true, "entrance",
                EntranceApplication.getApplicationVersionName());
        EntranceServer entranceServer = EntranceServerFactory.createEntranceServer(mContext, syncContext, false);
        return entranceServer.getAppOperator();
    }

    public UpdateCenterItem getApplicationUpdateItemByPackage(String packageName) {
        return DataSources.updateCenter(mContext).getItemByPackage(packageName);
    }

    /**
     * Get the set of bookmarked items in list promo(home) page.
     * @return LinkedHashSet of bookmarked items
     */
    public LinkedHashSet<PromoItem> getBookmarkedItems(){
        return  DataSources.localStorage(mContext).getBookmarkedItems();
    }

    /**
     * Set the list of bookmarked items
     */
    public void setBookmarkedItems(LinkedHashSet<PromoItem> liked){
         DataSources.localStorage(mContext).setBookmarkedItems(liked);
    }

    /**
     * Get a list of IDs of the startupdialogs the user has consumed.
     * @return List of IDs.
     */
    public List<Integer> getConsumedActionDialogs() {
        return DataSources.localStorage(mContext).getConsumedActionDialogs();
    }

    /**
     * Set a list of IDs as consumed action dialogs.
     * @param consumedActionDialogs List of IDs.
     */
    public void setConsumedActionDialogs(List<Integer> consumedActionDialogs) {
        DataSources.localStorage(mContext).setConsumedActionDialogs(consumedActionDialogs);
    }

    /**
     * Get a list of available action dialogs.
     * @return List of action dialogs.
     */
    public List<ActionDialogData> getAvailableActionDialogs() {
        return DataSources.localStorage(mContext).getAvailableActionDialogs();
    }

    /**
     * Add a UpdateCenterItem to list of ignored updates.
     * This will make sure that the UpdateCenterItem doesn't show up as
     * available.
     * @param updateCenterItem The UpdateCenterItem to add to ignored list
     */
    public void addIgnoredAppUpdate(UpdateCenterItem updateCenterItem) {
        DataSources.updateCenter(mContext).addIgnoredAppUpdate(updateCenterItem);
    }

    /**
     * Checks if the update for specified item is marked as ignored.
     * @param updateCenterItem The item to check.
     * @return True if the item is on the ignore list.
     */
    public boolean isAppUpdateIgnored(UpdateCenterItem updateCenterItem) {
        return DataSources.updateCenter(mContext).isAppUpdateIgnored(updateCenterItem);
    }

    /**
     * Clear all ignored updates so that all updates will show up as available.
     */
    public void removeAllIgnoredAppUpdates() {
        DataSources.updateCenter(mContext).removeAllIgnoredAppUpdates();
    }

    /**
     * Get Number of UpdateCenterItems that are marked as ignored.
     * @return Number of ignored items.
     */
    public int getNbrIgnoredAppUpdates() {
        return DataSources.updateCenter(mContext).getNbrIgnoredAppUpdates();
    }

    /**
     * Get Feedback url saved on database.
     * @return Feedback url.
     */
    public String getFeedbackUrl() {
        return DataSources.localStorage(mContext).getFeedbackUrl();
    }

    /**
     * Get install element
     * @return null if no install item is found otherwise install element.
     */
    public InstallElement getInstallElement(String itemId) {
        return DataSources.installs(mContext).getInstallItemByItemId(itemId);
    }

    /**
     * Get install element
     * @return null if no install item is found otherwise install element.
     */
    public InstallElement getInstallElementbyPackage(String packageName) {
        return DataSources.installs(mContext).getInstallItemByPackage(packageName);
    }

    /**
     * Get generic update
     * @return null if no generic update is found otherwise generic update.
     */
    public UpdateCenterListProvider.GenericUpdate getGenericUpdate(String packageName) {
        return DataSources.updateCenter(mContext).getGenericUpdate(packageName);
    }

    /**
     * Get generic update
     * @return null if no generic update is found otherwise generic update.
     */
    public UpdateCenterListProvider.GenericUpdate getGenericUpdate(long downloadId) {
        return DataSources.updateCenter(mContext).getGenericUpdate(downloadId);
    }

    public boolean isInstallEnabled() {
        FeatureConfig config =  getFeatureConfig();
        // A missing feature config means install is disabled.
        return config != null ? config.install().isEnabled() : false;
    }

    /**
     * Reads update data through the given context rather than the SDK's own. A null package name
     * or no matching generic update gives false; otherwise the item's minimum SDK level must not
     * exceed the device's.
     */
    public boolean isInstallAvailable(String packageName, Context context) {
        boolean installEnabled = false;
        if (packageName != null) {
            UpdateCenterListProvider.GenericUpdate installItem =
                    DataSources.updateCenter(context).getGenericUpdate(packageName);
            if (installItem != null) {
                int minApi = installItem.getMinSdkVersion();
                installEnabled = minApi <= Build.VERSION.SDK_INT;
            }
        }
        return installEnabled;
    }
}
