/*
 * Persists the SDK's synced lists, configuration and per-user state through an
 * EntranceProviderHelper built on the app's ContentResolver. Most values are turned into JSON with
 * the shared Gson instance and stored under a fixed string key. On read they are decoded, and an
 * empty or default object is returned when the key is absent; filter config, feature config and
 * item lists also fall back this way on bad JSON. Lists, seen items and search services use their
 * own helper calls instead of the key-value store. Shown notifications are read and rewritten in
 * storage on every change, while shown ad ids live in memory in mAdIds between initShownAdsList
 * and saveShownAdsList.
 */
package com.velnenor.entrance.sdk.internal.storage;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.data.SearchServiceInfo;
import com.velnenor.entrance.sdk.data.SeenItemInfo;
import com.velnenor.entrance.sdk.internal.model.FilterConfig;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.model.ServerList;
import com.velnenor.entrance.sdk.internal.model.ServerSearchService;
import com.velnenor.entrance.sdk.internal.model.StartupDialogConfig;
import com.velnenor.entrance.sdk.internal.model.StartupDialogMetaData;
import com.velnenor.entrance.sdk.internal.storage.provider.EntranceProviderHelper;
import com.velnenor.entrance.sdk.internal.util.StringUtils;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.flix.debug.Logx;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentProviderStorage implements LocalStorageListProvider {
    private static final String FILTERCONFIG_KEY = "filterconfig";
    private static final String SYNCCONTEXT_KEY = "synccontext";
    private static final String FEATURECONFIG_KEY = "featureconfig";
    private static final String LAST_SYNC_TIMESTAMP_KEY = "LastSyncTimestamp";
    private static final String BOOKMARKED_ITEMS_KEY = "bookmarkedItems";
    private static final String CONSUMED_ACTION_DIALOGS_KEY = "consumedActionDialogs";
    private static final String ALL_ACTION_DIALOGS_KEY = "availableActionDialogs";
    private static final String FEEDBACK_URL = "feedback-url";
    private static final String STARTUP_DIALOG_KEY = "startup-dialog";
    private static final String STARTUP_DIALOG_METADATA_KEY = "startup-dialog-metadata";
    private static final String SHOWN_NOTIFICATIONS_KEY = "shownNotifications";
    private static final String SHOWN_ADS_KEY = "shownAds";
    /**
     * Caps enforced through capSetSize, which drops entries from the front of the set before each
     * add so the stored set never grows past this many ids.
     */
    private static final int MAX_STORED_SHOWN_NOTIFICATIONS = 50;
    private static final int MAX_STORED_SHOWN_ADS = 100;

    private final EntranceProviderHelper mHelper;
    private final Gson mGson;
    private final Context mContext;
    /**
     * In-memory shown ad ids, null until initShownAdsList runs; setAdShown, isAdShown and
     * clearAdsShown read it directly, so they need that call first, and changes reach storage only
     * through saveShownAdsList.
     */
    private Set<String> mAdIds;

    public ContentProviderStorage(Context context) {
        mContext = context;
        mHelper = new EntranceProviderHelper(context.getContentResolver());
        mGson = GsonUtil.getGson();
    }

    @Override
    public void clear() {
        mHelper.clear();
    }

    @Override
    public List<ServerList> getMetadataForSyncedLists() {
        // Returns the helper's list rows using the same query arguments that getFoundTypes uses.
        return mHelper.getLists(false, false);
    }

    @Override
    public void setFilterConfig(FilterConfig filterConfig) {
        String filterconfigJson = mGson.toJson(filterConfig);
        mHelper.store(FILTERCONFIG_KEY, filterconfigJson);
    }

    @Override
    public FilterConfig getFilterConfig() {
        String filterconfigJson = mHelper.load(FILTERCONFIG_KEY);
        FilterConfig filterConfig;
        // A missing key and malformed JSON both produce a FilterConfig with an empty list, so
        // callers never receive null here.
        if (filterconfigJson != null) {
            try {
                filterConfig = mGson.fromJson(filterconfigJson, FilterConfig.class);
            } catch (JsonSyntaxException e) {
                Logx.e("Bad Json syntax when parsing filter config: " + e.getMessage());
                filterConfig = new FilterConfig(Collections.emptyList());
            }
        } else {
            filterConfig = new FilterConfig(Collections.emptyList());
        }
        return filterConfig;
    }

    @Override
    public ItemList getList(ListId listId) {
        // Reads the stored row and then decodes its raw JSON body; an absent row or bad JSON both
        // give a new empty ItemList.
        ServerList list = mHelper.getList(listId);
        if (list != null) {
            try {
                return mGson.fromJson(list.getRawJson(), ItemList.class);
            } catch (JsonSyntaxException e) {
                Logx.e("Bad Json syntax when parsing item list: " + e.getMessage());
            }
        }
        return new ItemList();
    }

    @Override
    public void storeLists(List<ServerList> metadataLists) {
        mHelper.storeLists(metadataLists);
    }

    @Override
    public void removeLists(List<ListId> lists) {
        // Calls the helper once per id; an empty list makes no calls.
        for (ListId id : lists) {
            mHelper.removeList(id);
        }
    }

    @Override
    public void addSeenItems(Set<SeenItemInfo> seenItemIds) {
        // Null or empty input skips the helper call entirely; the set is copied into a new
        // ArrayList because the helper takes a List.
        if (seenItemIds != null && !seenItemIds.isEmpty()) {
            mHelper.addSeenInfo(new ArrayList<SeenItemInfo>(seenItemIds));
        }
    }

    @Override
    public Set<SeenItemInfo> getSeenItems() {
        // The result is a new HashSet built here, so duplicates from the helper collapse into one
        // entry.
        return new HashSet<SeenItemInfo>(mHelper.getSeenInfo());
    }

    @Override
    public int clearSeenItems() {
        return mHelper.clearSeenItems();
    }

    @Override
    public void setSyncContextValues(Map<String, String> values) {
        // Replaces the previous context map as a whole, stored as one JSON object.
        String syncContextsJson = mGson.toJson(values);
        mHelper.store(SYNCCONTEXT_KEY, syncContextsJson);
    }

    @Override
    public Map<String, String> getSyncContextValues() {
        String syncContextJson = mHelper.load(SYNCCONTEXT_KEY);
        Map<String, String> mapValues;
        if (syncContextJson != null) {
            // The TypeToken carries the generic Map<String, String> type to Gson; when nothing is
            // stored, a new empty HashMap is returned.
            Type type = new TypeToken<Map<String, String>>(){}.getType();
            mapValues = mGson.fromJson(syncContextJson, type);
        } else {
            mapValues = new HashMap<String, String>();
        }
        return mapValues;
    }

    @Override
    public void setLastSyncTimestamp(long timestamp) {
        // Stored as decimal text, for example 1700 becomes "1700", and parsed back by
        // getLastSyncTimestamp.
        mHelper.store(LAST_SYNC_TIMESTAMP_KEY, "" + timestamp);
    }

    @Override
    public long getLastSyncTimestamp() {
        String lastSyncTimestamp = mHelper.load(LAST_SYNC_TIMESTAMP_KEY);
        // Long.MIN_VALUE is the fallback value handed to parseLong.
        return StringUtils.parseLong(lastSyncTimestamp, Long.MIN_VALUE);
    }

    @Override
    public void setSearchServices(Collection<SearchServiceInfo> serviceInfoList) {
        List<ServerSearchService> searchServices = new ArrayList<ServerSearchService>();
        // Null entries are skipped; each link is serialized on its own and paired with its id, and
        // the whole batch goes to the helper in one call.
        for (SearchServiceInfo entry : serviceInfoList) {
            if (entry != null) {
                String jsonLink = mGson.toJson(entry.getSearchLink());
                ServerSearchService addService = new ServerSearchService(entry.getId(), jsonLink);
                searchServices.add(addService);
            }
        }
        mHelper.storeSearchServices(searchServices);
    }

    @Override
    public List<SearchServiceInfo> getSearchServices() {
        ArrayList<SearchServiceInfo> services = new ArrayList<SearchServiceInfo>();
        List<ServerSearchService> serverServiceList = mHelper.getSearchServices();
        // Reverses setSearchServices: null rows, and rows whose link JSON decodes to null, are
        // left out of the result.
        for (ServerSearchService serverService : serverServiceList) {
            if (serverService != null) {
                Link link = mGson.fromJson(serverService.getSearchLinkJson(), Link.class);
                if (link != null) {
                    services.add(new SearchServiceInfo(serverService.getId(), link));
                }
            }
        }
        return services;
    }

    @Override
    public void removeAllSearchServices() {
        mHelper.removeAllSearchServices();
    }

    @Override
    public void setFeatureConfig(FeatureConfig featureConfig) {
        String featureConfigJson = mGson.toJson(featureConfig);
        mHelper.store(FEATURECONFIG_KEY, featureConfigJson);
    }

    @Override
    public FeatureConfig getFeatureConfig() {
        String featureConfigJson = mHelper.load(FEATURECONFIG_KEY);
        FeatureConfig featureConfig;
        // Same fallback as getFilterConfig: a missing key or bad JSON yields a default
        // FeatureConfig.
        if (featureConfigJson != null) {
            try {
                featureConfig = mGson.fromJson(featureConfigJson, FeatureConfig.class);
            } catch (JsonSyntaxException e) {
                Logx.e("Bad Json syntax when parsing feature config: " + e.getMessage());
                featureConfig = new FeatureConfig();
            }
        } else {
            featureConfig = new FeatureConfig();
        }
        return featureConfig;
    }

    @Override
    public List<ItemType> getFoundTypes() {
        List<ServerList> lists = mHelper.getLists(false, false);
        // The HashSet keeps one copy of each non-null type found across all lists, so the returned
        // order does not follow the lists' order.
        Set<ItemType> foundTypes = new HashSet<ItemType>();
        for (ServerList list : lists) {
            if (list.getType() != null) {
                foundTypes.add(list.getType());
            }
        }
        return new ArrayList<ItemType>(foundTypes);
    }

    @Override
    public LinkedHashSet<PromoItem> getBookmarkedItems() {
        String bookmarkedItemsJson = mHelper.load(BOOKMARKED_ITEMS_KEY);
        LinkedHashSet<PromoItem> bookmarkedItems;
        // The LinkedHashSet type in the TypeToken keeps the stored bookmark order; when nothing is
        // stored, an empty set is returned.
        if (bookmarkedItemsJson != null) {
            Type type = new TypeToken<LinkedHashSet<PromoItem>>(){}.getType();
            bookmarkedItems = mGson.fromJson(bookmarkedItemsJson, type);
        } else {
            bookmarkedItems = new LinkedHashSet<PromoItem>();
        }
        return bookmarkedItems;
    }

    @Override
    public void setBookmarkedItems(LinkedHashSet<PromoItem> bookmarkedItems) {
        // Overwrites the whole stored bookmark set with this one.
        String bookmarkedItemsJson = mGson.toJson(bookmarkedItems);
        mHelper.store(BOOKMARKED_ITEMS_KEY, bookmarkedItemsJson);
    }

    @Override
    public List<Integer> getConsumedActionDialogs() {
        String consumedItemsJson = mHelper.load(CONSUMED_ACTION_DIALOGS_KEY);
        List<Integer> consumedItems;
        // Consumed dialog ids as a JSON array; when nothing is stored, an empty mutable list is
        // returned.
        if (consumedItemsJson != null) {
            Type type = new TypeToken<ArrayList<Integer>>(){}.getType();
            consumedItems = mGson.fromJson(consumedItemsJson, type);
        } else {
            consumedItems = new ArrayList<Integer>();
        }
        return consumedItems;
    }

    @Override
    public void setConsumedActionDialogs(List<Integer> consumedItems) {
        String consumedItemsJson = mGson.toJson(consumedItems);
        mHelper.store(CONSUMED_ACTION_DIALOGS_KEY, consumedItemsJson);
    }

    @Override
    public void setActionDialogs(List<ActionDialogData> availableItems) {
        // Stores the complete dialog list; which dialogs count as available is worked out at read
        // time against the consumed ids.
        String availableItemsJson = mGson.toJson(availableItems);
        mHelper.store(ALL_ACTION_DIALOGS_KEY, availableItemsJson);
    }

    @Override
    public List<ActionDialogData> getAvailableActionDialogs() {
        List<ActionDialogData> allActionDialogs = getAllActionDialogs();
        List<Integer> consumed = getConsumedActionDialogs();
        List<ActionDialogData> available = new ArrayList<ActionDialogData>();
        // Keeps stored order and drops consumed ids: with dialogs 1, 2, 3 stored and consumed [2],
        // dialogs 1 and 3 are returned.
        for (ActionDialogData data : allActionDialogs) {
            if (!consumed.contains(data.getId())) {
                available.add(data);
            }
        }
        return available;
    }

    @Override
    public Set<String> getShownNotifications() {
        String shownNotificationsJson = mHelper.load(SHOWN_NOTIFICATIONS_KEY);
        Set<String> shownNotifications;
        // Read as a LinkedHashSet so iteration follows stored order, which is what lets capSetSize
        // remove the earliest ids first.
        if (shownNotificationsJson != null) {
            Type type = new TypeToken<LinkedHashSet<String>>(){}.getType();
            shownNotifications = mGson.fromJson(shownNotificationsJson, type);
        } else {
            shownNotifications = new LinkedHashSet<String>();
        }
        return shownNotifications;
    }

    @Override
    public void setNotificationShown(String shownNotification) {
        // Null is ignored; each call loads the stored set, trims it, adds the id and writes the
        // set back.
        if (shownNotification != null) {
            Set<String> shownNotifications = getShownNotifications();

            // Trimming to one below the cap leaves room for the add: with 50 stored ids the first
            // is removed, leaving 49, and the add brings the set back to 50.
            capSetSize(shownNotifications, MAX_STORED_SHOWN_NOTIFICATIONS - 1);

            shownNotifications.add(shownNotification);
            setShownNotifications(shownNotifications);
        }
    }

    @Override
    public boolean isNotificationShown(String shownNotification) {
        // A null id is never reported as shown.
        if (shownNotification == null) {
            return false;
        }

        Set<String> shownNotifications = getShownNotifications();
        return shownNotifications.contains(shownNotification);
    }

    @Override
    public void clearNotificationsShown() {
        // Writes an empty set back instead of removing the key.
        Set<String> shownNotifications = getShownNotifications();
        shownNotifications.clear();
        setShownNotifications(shownNotifications);
    }

    @Override
    public void initShownAdsList() {
        String shownAdsJson = mHelper.load(SHOWN_ADS_KEY);
        Set<String> shownAds;
        if (shownAdsJson != null) {
            Type type = new TypeToken<LinkedHashSet<String>>(){}.getType();
            shownAds = mGson.fromJson(shownAdsJson, type);
        } else {
            shownAds = new LinkedHashSet<String>();
        }
        mAdIds = shownAds;
    }

    @Override
    public void saveShownAdsList() {
        // Does nothing before initShownAdsList has run; otherwise it overwrites the stored ids
        // with the in-memory set.
        if (mAdIds != null) {
            String shownAdsJson = mGson.toJson(mAdIds);
            mHelper.store(SHOWN_ADS_KEY, shownAdsJson);
        }
    }

    @Override
    public void setAdShown(String shownAd) {
        // Changes memory only, and null is ignored; with 100 ids held, the first in iteration
        // order is dropped before the add.
        if (shownAd != null) {
            capSetSize(mAdIds, MAX_STORED_SHOWN_ADS - 1);
            mAdIds.add(shownAd);
        }
    }

    @Override
    public boolean isAdShown(String shownAd) {
        if (shownAd == null) {
            return false;
        }

        // Checks the in-memory set only, so ids added since the last save count as shown.
        return mAdIds.contains(shownAd);
    }

    @Override
    public void clearAdsShown() {
        // Clears memory only; storage keeps the old ids until saveShownAdsList writes the empty
        // set.
        mAdIds.clear();
    }

    @Override
    public void setFeedbackUrl(String url) {
        // The URL is stored as a JSON string literal that getFeedbackUrl decodes; a null URL
        // leaves any earlier value in place.
        if (url != null) {
            String json = mGson.toJson(url);
            mHelper.store(FEEDBACK_URL, json);
        }
    }

    @Override
    public String getFeedbackUrl() {
        String json = mHelper.load(FEEDBACK_URL);
        String url = null;
        // Returns null when nothing is stored.
        if (json != null) {
            url = mGson.fromJson(json, String.class);
        }
        return url;
    }

    @Override
    public void setStartupDialog(StartupDialogConfig startupDialogData) {
        String json = null;
        // A null config still calls store with null under the same key instead of skipping the
        // write.
        if (startupDialogData != null) {
            json = mGson.toJson(startupDialogData);
        }
        mHelper.store(STARTUP_DIALOG_KEY, json);
    }

    @Override
    public StartupDialogConfig getStartupDialogConfig() {
        StartupDialogConfig startupDialogData = null;
        String json = mHelper.load(STARTUP_DIALOG_KEY);
        // Returns null when nothing is stored under the key.
        if (json != null) {
            startupDialogData = mGson.fromJson(json, StartupDialogConfig.class);
        }
        return startupDialogData;
    }

    @Override
    public void setStartupDialogMetaData(StartupDialogMetaData startupDialogData) {
        String json = null;
        // Same pattern as setStartupDialog: a null value is passed to store as null.
        if (startupDialogData != null) {
            json = mGson.toJson(startupDialogData);
        }
        mHelper.store(STARTUP_DIALOG_METADATA_KEY, json);
    }

    @Override
    public StartupDialogMetaData getStartupDialogMetaData() {
        StartupDialogMetaData startupDialogData = null;
        String json = mHelper.load(STARTUP_DIALOG_METADATA_KEY);
        if (json != null) {
            startupDialogData = mGson.fromJson(json, StartupDialogMetaData.class);
        }
        return startupDialogData;
    }

    private List<ActionDialogData> getAllActionDialogs() {
        List<ActionDialogData> actionDialogs = null;
        String actionDialogsJson = mHelper.load(ALL_ACTION_DIALOGS_KEY);
        if (actionDialogsJson != null) {
            Type type = new TypeToken<ArrayList<ActionDialogData>>(){}.getType();
            actionDialogs = mGson.fromJson(actionDialogsJson, type);
        }

        // Both a missing key and a null decode result become an immutable empty list, so
        // getAvailableActionDialogs can loop without a null check.
        if (actionDialogs == null) {
            actionDialogs = Collections.emptyList();
        }
        return actionDialogs;
    }

    private void setShownNotifications(Set<String> shownNotifications) {
        // A null set is ignored and storage is left unchanged.
        if (shownNotifications != null) {
            String shownNotificationJson = mGson.toJson(shownNotifications);
            mHelper.store(SHOWN_NOTIFICATIONS_KEY, shownNotificationJson);
        }
    }

    /**
     * Removes entries from the front of the set's iteration order until at most maxNbrElements
     * remain; for the LinkedHashSets used here, those are the earliest stored ids. For example,
     * size 52 with a max of 49 removes 3, and a set already within the cap loses nothing.
     */
    private void capSetSize(Set<String> set, int maxNbrElements) {
        int nbrItemsRemove = Math.max(0, set.size() - maxNbrElements);
        if (nbrItemsRemove > 0) {
            Iterator<String> iterator = set.iterator();
            // The post-decrement tests the count before lowering it, so exactly nbrItemsRemove
            // elements are removed, and hasNext stops the loop at the end of the set.
            while (0 < nbrItemsRemove-- && iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
    }
}
