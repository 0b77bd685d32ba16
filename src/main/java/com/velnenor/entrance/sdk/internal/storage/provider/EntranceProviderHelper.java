/*
 * Wraps a ContentResolver to read and write the provider's key-value, list, search-service and
 * seen-item tables, turning model objects into ContentValues and cursor rows back into models.
 * Lists and search services are written with bulkInsert, which the provider turns into one
 * replace-on-conflict insert per row, while seen items go in one transaction. Gson converts list
 * types, the stored filter config and raw list JSON. migrateToNewBadgeDatabase ties these
 * together: it loads the filter config from the key-value table, reads the stored lists with their
 * JSON and records their items that are not new as seen.
 */
package com.velnenor.entrance.sdk.internal.storage.provider;

import static com.velnenor.entrance.sdk.internal.storage.provider.EntranceProvider.BASE_URI;
import static com.velnenor.entrance.sdk.internal.storage.provider.EntranceProvider.KEY_VALUE_URI;
import static com.velnenor.entrance.sdk.internal.storage.provider.EntranceProvider.LISTS_URI;
import static com.velnenor.entrance.sdk.internal.storage.provider.EntranceProvider.SEARCH_SERVICES_URI;
import static com.velnenor.entrance.sdk.internal.storage.provider.EntranceProvider.SEEN_ITEMS_URI;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.entrance.sdk.data.SeenItemInfo;
import com.velnenor.entrance.sdk.internal.model.Filter;
import com.velnenor.entrance.sdk.internal.model.FilterConfig;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.model.ServerList;
import com.velnenor.entrance.sdk.internal.model.ServerSearchService;
import com.velnenor.entrance.sdk.internal.storage.provider.ProviderContract.CallMethod;
import com.velnenor.entrance.sdk.internal.storage.provider.ProviderContract.KeyValue;
import com.velnenor.entrance.sdk.internal.storage.provider.ProviderContract.SearchService;
import com.velnenor.entrance.sdk.internal.storage.provider.ProviderContract.SeenItems;
import com.velnenor.entrance.sdk.internal.util.CursorUtil;
import com.velnenor.entrance.sdk.internal.util.StringUtils;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to facilitate communication with the Entrance provider
 */
public class EntranceProviderHelper {
    /**
     * Binds one service id and matches rows of every other service.
     */
    private static final String SERVICE_ID_SELECTION = ProviderContract.List.SERVICE_ID_FIELD + " != ?";
    /**
     * Binds service id then list id, in that order, e.g. ListId("svc","top") gives args
     * {"svc","top"} and matches rows having both values.
     */
    private static final String LIST_ID_SELECTION = ProviderContract.List.SERVICE_ID_FIELD + " = ? AND "
            + ProviderContract.List.LIST_ID_FIELD + " = ?";
    private static final String[] LIST_ALL_FIELDS = new String[] {
            ProviderContract.List.SERVICE_ID_FIELD,
            ProviderContract.List.LIST_ID_FIELD,
            ProviderContract.List.CREATED_FIELD,
            ProviderContract.List.VALID_UNTIL_FIELD,
            ProviderContract.List.URL_FIELD,
            ProviderContract.List.LIST_TYPE_FIELD,
            ProviderContract.List.JSON_FIELD };
    /**
     * Same columns as LIST_ALL_FIELDS minus json, so rows read with it carry no json column for
     * toServerList to read.
     */
    private static final String[] LIST_ALL_FIELDS_BUT_JSON = new String[] {
            ProviderContract.List.SERVICE_ID_FIELD,
            ProviderContract.List.LIST_ID_FIELD,
            ProviderContract.List.CREATED_FIELD,
            ProviderContract.List.VALID_UNTIL_FIELD,
            ProviderContract.List.URL_FIELD,
            ProviderContract.List.LIST_TYPE_FIELD };
    /**
     * A single-column projection, which lets load read the value at cursor index 0.
     */
    private static final String[] KEYVALUE_ONLY_VALUE_FIELD = new String[] { KeyValue.VALUE_FIELD };
    private static final String[] SEARCH_ALL_FIELDS = new String[] {
            SearchService.SERVICE_ID_FIELD,
            SearchService.JSON_SEARCH_LINK_FIELD };

    /**
     * All reads and writes go through this resolver; the helper holds no other state.
     */
    private final ContentResolver mContentResolver;

    public EntranceProviderHelper(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * The provider resets the whole database on this call and ignores the arg and extras.
     */
    public void clear() {
        //none of the arguments have any effect on the call to clear, so using null seems safe
        mContentResolver.call(BASE_URI, CallMethod.CLEAR, null, null);
    }

    /**
     * Store a key-value pair in the database
     *
     * @param key the key
     * @param value the associated value
     */
    public void store(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put(KeyValue.KEY_FIELD, key);
        cv.put(KeyValue.VALUE_FIELD, value);
        // The provider inserts with replace-on-conflict, so storing a key again overwrites its
        // value if the key column is unique.
        mContentResolver.insert(KEY_VALUE_URI, cv);
    }

    /**
     * Load a value from the database using a specified key.
     *
     * @param key the key
     * @return the value, or null if not found
     */
    public String load(String key) {
        Cursor c = null;
        try {
            c = mContentResolver.query(KEY_VALUE_URI, KEYVALUE_ONLY_VALUE_FIELD, KeyValue.KEY_FIELD + " = ?",
                    StringUtils.toArray(key), null);
            // Only the first matching row is read; a null cursor (unknown URI or SQL error in the
            // provider) or no match yields null.
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
            return null;
        } finally {
            CursorUtil.closeSilently(c);
        }
    }

    public void storeLists(List<ServerList> lists) {
        // One ContentValues per list, in list order; an empty list yields an empty array and
        // nothing is written.
        ContentValues[] cvs = new ContentValues[lists.size()];
        for (int i = 0; i < lists.size(); i++) {
            ServerList list = lists.get(i);
            cvs[i] = getContentValues(list);
        }

        // The provider has no bulk path for lists, so each row is inserted on its own with
        // replace-on-conflict.
        mContentResolver.bulkInsert(LISTS_URI, cvs);
    }

    /**
     * Stores a server list into database, overwriting any previous lists with
     * the same id.
     *
     * @param serverList
     */
    public void storeList(ServerList serverList) {
        // Wrapped in a one-element list so that a single store takes the same bulkInsert path.
        storeLists(Collections.singletonList(serverList));
    }

    /**
     * @return how many server lists there are.
     */
    public int getListCount() {
        Cursor c = null;
        try {
            // A null projection returns all columns; only the row count is used.
            c = mContentResolver.query(LISTS_URI, null, null, null, null);
            if (c != null) {
                return c.getCount();
            }
        } catch (JsonSyntaxException e) {
            Logx.e("Bad json syntax when parsing server list: " + e.getMessage());
        } finally {
            CursorUtil.closeSilently(c);
        }

        // Returned when the provider gives back a null cursor.
        return 0;
    }

    /**
     * Get the server lists.
     * @param includeJson True if the whole json content should be included, false otherwise.
     * @param isMixLists Not used.
     * @return the server lists
     */
    public List<ServerList> getLists(boolean includeJson, boolean isMixLists) {
        List<ServerList> result = new ArrayList<>();
        // includeJson decides whether the raw json column is part of each returned row.
        String[] fields = includeJson ? LIST_ALL_FIELDS : LIST_ALL_FIELDS_BUT_JSON;
        //all entries will be returned if selection is null
        String selection = null;
        String[] selectionArgs = null;
        Cursor c = null;
        try {
            c = mContentResolver.query(LISTS_URI, fields, selection, selectionArgs, null);

            // The null check sits in the loop condition, so a null cursor yields an empty list; a
            // JsonSyntaxException from one row's type stops the loop and keeps the lists read so
            // far.
            while (c != null && c.moveToNext()) {
                result.add(toServerList(c));
            }
        } catch (JsonSyntaxException e) {
            Logx.e("Bad json syntax when parsing server list: " + e.getMessage());
        } finally {
            CursorUtil.closeSilently(c);
        }

        return result;
    }

    /**
     * Marks the items that are not new in lists of cards showing new items as seen in the seen items
     * database.
     */
    public void migrateToNewBadgeDatabase() {
        // Lists are read with their JSON because getSeenItems parses each list's raw JSON for its
        // items.
        List<ServerList> mixLists = getLists(true, false);
        // A set collapses items found in several lists, as far as SeenItemInfo equality treats
        // them as equal, before one bulk write.
        Set<SeenItemInfo> itemsToMarkAsSeen = new HashSet<>();

        List<EntranceCard> badgeCards = getCards();
        for (ServerList mixList : mixLists) {
            if (doesCardAllowShowNewItems(badgeCards, mixList)) {
                List<SeenItemInfo> seenItemsFromList = getSeenItems(mixList);
                itemsToMarkAsSeen.addAll(seenItemsFromList);
            }
        }

        // Skips the provider round trip when nothing qualifies.
        if (!itemsToMarkAsSeen.isEmpty()) {
            List<SeenItemInfo> items = new ArrayList<>(itemsToMarkAsSeen);
            storeSeenItems(items);
        }
    }

    private boolean doesCardAllowShowNewItems(List<EntranceCard> cards, ServerList list) {
        for (EntranceCard card : cards) {
            // A list qualifies if any card has showNewItems set and names the list's id in its
            // lists; a card with null lists never matches.
            if (card.showNewItems && card.lists != null && card.lists.contains(list.getId())) {
                return true;
            }
        }
        return false;
    }

    private FilterConfig getFilterConfig() {
        // The filter config is stored as a JSON string under this key in the key-value table; a
        // missing key gives null and no parsing.
        String config = load("filterconfig");
        FilterConfig filterConfig = null;
        if (config != null) {
            Gson gson = GsonUtil.getGson();
            filterConfig = gson.fromJson(config, FilterConfig.class);
        }
        return filterConfig;
    }

    private List<EntranceCard> getCards() {
        ArrayList<EntranceCard> cards = new ArrayList<>();
        FilterConfig filterConfig = getFilterConfig();
        if (filterConfig != null) {
            // Cards from every filter are gathered into one list; with no stored config the result
            // is empty, so migrateToNewBadgeDatabase marks nothing.
            for (Filter filter : filterConfig.getFilters()) {
                cards.addAll(filter.getCards());
            }
        }
        return cards;
    }

    private List<SeenItemInfo> getSeenItems(ServerList list) {
        List<SeenItemInfo> itemsToMarkAsSeen = new ArrayList<>();
        // A null list or one with null raw JSON contributes no items.
        if (list != null && list.getRawJson() != null) {
            Gson gson = GsonUtil.getGson();
            ItemList itemList = gson.fromJson(list.getRawJson(), ItemList.class);
            List<Item> items = itemList.getItems();
            for (Item item : items) {
                // Only items not flagged new and having both a type and an id are kept; the
                // service comes from the item's type, so an item whose type service is "a" and id
                // is "7" becomes SeenItemInfo("a","7").
                if (!item.isNewItem() && item.getType() != null && item.getId() != null) {
                    itemsToMarkAsSeen.add(new SeenItemInfo(item.getType().getService(), item.getId()));
                }
            }
        }
        return itemsToMarkAsSeen;
    }

    private void storeSeenItems(List<SeenItemInfo> itemsToMarkAsSeen) {
        // Delegates to addSeenInfo, which writes all items in one provider transaction.
        addSeenInfo(itemsToMarkAsSeen);
    }

    /**
     * Get a specified server list.
     *
     * @param id
     * @return the server list, null if not found
     */
    public ServerList getList(ListId id) {
        // Service id and list id fill the two placeholders of LIST_ID_SELECTION in order.
        String[] selectionArgs = new String[] { id.getServiceId(), id.getListId() };
        Cursor c = null;

        try {
            c = mContentResolver.query(LISTS_URI, LIST_ALL_FIELDS, LIST_ID_SELECTION,
                    selectionArgs, null);

            // Only the first matching row becomes a ServerList; no row, a null cursor or a bad
            // type JSON returns null.
            if (c != null && c.moveToFirst()) {
                return toServerList(c);
            }
        } catch (JsonSyntaxException e) {
            Logx.e("Bad json syntax when parsing server list: " + e.getMessage());
        } finally {
            CursorUtil.closeSilently(c);
        }
        return null;
    }

    /**
     * Remove a list from the database.
     *
     * @param id
     */
    public void removeList(ListId id) {
        String[] selectionArgs = new String[] { id.getServiceId(), id.getListId() };
        mContentResolver.delete(LISTS_URI, LIST_ID_SELECTION, selectionArgs);
    }

    /**
     * Remove all lists with a specified service id.
     *
     * @param serviceId
     */
    public void removeListsFromService(String serviceId) {
        // Deletes every list row of the service, whatever its list id.
        mContentResolver.delete(LISTS_URI, ProviderContract.List.SERVICE_ID_FIELD + " = ?",
                StringUtils.toArray(serviceId));
    }

    private ServerList toServerList(Cursor c) {
        Gson gson = GsonUtil.getGson();

        // Columns are read by name, so projection order does not matter; each read names its
        // fallback, null for strings and 0L for the two longs.
        String serviceId = CursorUtil.getString(c, ProviderContract.List.SERVICE_ID_FIELD, null);
        String listId = CursorUtil.getString(c, ProviderContract.List.LIST_ID_FIELD, null);
        long created = CursorUtil.getLong(c, ProviderContract.List.CREATED_FIELD, 0L);
        long validUntil = CursorUtil.getLong(c, ProviderContract.List.VALID_UNTIL_FIELD, 0L);
        String url = CursorUtil.getString(c, ProviderContract.List.URL_FIELD, null);
        String rawJson = CursorUtil.getString(c, ProviderContract.List.JSON_FIELD, null);
        ItemType itemType;

        String itemTypeStr = CursorUtil.getString(c, ProviderContract.List.LIST_TYPE_FIELD, null);
        // The type is stored as Gson JSON by getContentValues; a null column leaves the type null,
        // and malformed JSON throws JsonSyntaxException to the callers, which catch it.
        itemType = itemTypeStr == null ? null : gson.fromJson(itemTypeStr, ItemType.class);

        ServerList list = new ServerList(new ListId(serviceId, listId), url, created, validUntil, rawJson);
        list.setType(itemType);
        return list;
    }

    private ContentValues getContentValues(ServerList serverList) {
        Gson gson = GsonUtil.getGson();

        ContentValues cv = new ContentValues();
        cv.put(ProviderContract.List.SERVICE_ID_FIELD, serverList.getId().getServiceId());
        cv.put(ProviderContract.List.LIST_ID_FIELD, serverList.getId().getListId());
        cv.put(ProviderContract.List.CREATED_FIELD, serverList.getCreated());
        // The type is serialized to JSON here and parsed back in toServerList; with Gson a null
        // type is written as the text null, which reads back as null.
        cv.put(ProviderContract.List.LIST_TYPE_FIELD, gson.toJson(serverList.getType()));
        cv.put(ProviderContract.List.VALID_UNTIL_FIELD, serverList.getValidUntil());
        cv.put(ProviderContract.List.URL_FIELD, serverList.getUrl());
        cv.put(ProviderContract.List.JSON_FIELD, serverList.getRawJson());
        return cv;
    }

    /**
     * Store a collection of search links. These will replace (overwrite) any existing ones with identical service
     * identifiers.
     *
     * @param searchServices the links to import
     */
    public void storeSearchServices(List<ServerSearchService> searchServices) {
        ContentValues[] cvs = new ContentValues[searchServices.size()];
        for (int i = 0; i < searchServices.size(); i++) {
            ServerSearchService ss = searchServices.get(i);
            ContentValues cv = new ContentValues();
            // Each row pairs the service id with its search link JSON, stored as text without
            // parsing.
            cv.put(SearchService.SERVICE_ID_FIELD, ss.getId());
            cv.put(SearchService.JSON_SEARCH_LINK_FIELD, ss.getSearchLinkJson());
            cvs[i] = cv;
        }

        // As with lists, bulkInsert falls back to one replace-on-conflict insert per row in the
        // provider.
        mContentResolver.bulkInsert(SEARCH_SERVICES_URI, cvs);
    }

    /**
     * Get all service identifiers and their corresponding server json urls used for searching.
     *
     * @return a list of search services, empty list if none are stored
     */
    public List<ServerSearchService> getSearchServices() {
        List<ServerSearchService> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = mContentResolver.query(SEARCH_SERVICES_URI, SEARCH_ALL_FIELDS, null, null, null);
            // A null cursor from the provider gives the empty list the Javadoc promises.
            while (c != null && c.moveToNext()) {
                result.add(toServerSearchService(c));
            }
        } finally {
            CursorUtil.closeSilently(c);
        }

        return result;
    }

    private ServerSearchService toServerSearchService(Cursor c) {
        String serviceId = CursorUtil.getString(c, SearchService.SERVICE_ID_FIELD, null);
        String json = CursorUtil.getString(c, SearchService.JSON_SEARCH_LINK_FIELD, null);
        return new ServerSearchService(serviceId, json);
    }

    /**
     * Remove all search services.
     */
    public void removeAllSearchServices() {
        // A null selection deletes every row of the table.
        mContentResolver.delete(SEARCH_SERVICES_URI, null, null);
    }

    /**
     * Get the info about seen item ids.
     *
     * @return list of seen item info
     */
    public List<SeenItemInfo> getSeenInfo() {
        List<SeenItemInfo> result = new ArrayList<>();
        Cursor c = null;
        try {
            //all columns and entries will be returned if projection and selection is null
            String[] projection = null;
            String selection = null;
            String sortOrder = null;
            String[] selectionArgs = null;
            // Rows come back with all columns, but only service id and item id are mapped.
            c = mContentResolver.query(SEEN_ITEMS_URI, projection, selection, selectionArgs, sortOrder);
            while (c != null && c.moveToNext()) {
                result.add(toSeenItemInfo(c));
            }
        } finally {
            CursorUtil.closeSilently(c);
        }

        return result;
    }

    /**
     * Store item ids, identifying items that the user has seen.
     */
    public void addSeenInfo(List<SeenItemInfo> seenItems) {
        // One ContentValues per item, in list order, holding only service id and item id.
        ContentValues[] cvs = new ContentValues[seenItems.size()];
        for (int i = 0; i < seenItems.size(); i++) {
            SeenItemInfo seenItemInfo = seenItems.get(i);
            cvs[i] = getContentValues(seenItemInfo);
        }

        // The provider inserts these in one transaction and skips rows that fail, e.g. ones
        // breaking a table constraint; its inserted count is not returned here.
        mContentResolver.bulkInsert(SEEN_ITEMS_URI, cvs);
    }

    /**
     * Clears the seen items from the database.
     *
     * @return the number of seen items removed from the database
     */
    public int clearSeenItems() {
        // Returns the provider's delete count, which is -1 if the delete raised an
        // SQLiteException.
        return mContentResolver.delete(SEEN_ITEMS_URI, null, null);
    }

    private SeenItemInfo toSeenItemInfo(Cursor c) {
        String serviceId = CursorUtil.getString(c, SeenItems.SERVICE_ID_FIELD, null);
        // These names must match the seen-items columns, since getContentValues below writes under
        // the same names.
        String itemId = CursorUtil.getString(c, SeenItems.ITEM_ID, null);
        return new SeenItemInfo(serviceId, itemId);
    }

    private ContentValues getContentValues(SeenItemInfo seenItemInfo) {
        ContentValues cv = new ContentValues();
        cv.put(SeenItems.SERVICE_ID_FIELD, seenItemInfo.getService());
        cv.put(SeenItems.ITEM_ID, seenItemInfo.getId());
        return cv;
    }

}
