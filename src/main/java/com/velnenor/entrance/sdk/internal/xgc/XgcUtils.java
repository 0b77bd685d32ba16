/*
 * Static helpers for games-club (XGC) data. isUpdateCenterXgcEnabled queries the Update Center API
 * version once and caches whether it is at least 4. The getProvisionedItems overloads read
 * gamesClub lists named by the cards in the stored filter config, and getAvailableItems reads the
 * Update Center games club list through a caller's ItemFilter; both return items keyed by UEP id.
 * isGamesClubEnabled always returns false.
 */
package com.velnenor.entrance.sdk.internal.xgc;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.sonyericsson.updatecenter.api.UpdateContractExtensions;
import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.filter.ItemFilter;
import com.velnenor.entrance.sdk.internal.model.Filter;
import com.velnenor.entrance.sdk.internal.model.FilterConfig;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.storage.LocalStorageListProvider;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;
import com.velnenor.entrance.sdk.internal.util.CursorUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Utilities for Entrance Service to handle XGC-related tasks
 *
 */
public class XgcUtils {

    /**
     * Null means not probed yet; after the first probe the result is reused for the life of the
     * process unless a caller forces a new query.
     */
    private static Boolean sUpdateCenterXgcEnabled = null;

    private static final int UPDATE_CENTER_VERSION_XGC_SUPPORT = 4;

    /**
     * Synchronized, so probes and cache writes happen one at a time; forced = true skips the
     * cached value and queries again.
     */
    public static synchronized boolean isUpdateCenterXgcEnabled(Context context, boolean forced) {
        if (sUpdateCenterXgcEnabled != null && !forced) {
            return sUpdateCenterXgcEnabled;
        }

        final ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        // Stays -1 if the query throws, returns null, or has no rows, which caches false.
        int version = -1;
        try {
            cursor = resolver.query(UpdateContractExtensions.ApiVersion.CONTENT_URI, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int versionColIdx = cursor.getColumnIndex("api_version");
                version = cursor.getInt(versionColIdx);
            }
        } catch (Exception e) {
            // Update Center not present
        } finally {
            // Runs on success and on exception, so the cursor is released in every path.
            CursorUtil.closeSilently(cursor);
        }

        // Example: api_version 3 gives false, while 4 or 5 gives true.
        sUpdateCenterXgcEnabled =
                version >= UPDATE_CENTER_VERSION_XGC_SUPPORT;
        return sUpdateCenterXgcEnabled;
    }

    /**
     * Get current XGC items (games clubs apps) that are being provisioned
     * to Entrance. This is based on what cards are found in config.
     * @param context
     * @return provisioned items keyed by UEP id
     */
    public static HashMap<String, Item> getProvisionedItems(Context context) {
        LocalStorageListProvider localStorage = DataSources.localStorage(context);
        FilterConfig config = localStorage.getFilterConfig();
        return getProvisionedItems(config, context);
    }

    /**
     * Get XGC items from a specific filter config
     *
     * @param config
     * @param context
     * @return provisioned items keyed by UEP id
     */
    public static HashMap<String, Item> getProvisionedItems(FilterConfig config, Context context) {
        // LinkedHashMap keeps the order in which UEP ids were first seen; a duplicate id later
        // replaces the value but keeps its original position.
        HashMap<String, Item> result = new LinkedHashMap<String, Item>();
        List<Filter> filters = config.getFilters();
        for (Filter filter : filters) {
            // Three checks must all pass: the filter uses the gamesClub service, the card list id
            // has service id gamesClub, and the item type id is gamesClub; items without a UEP id
            // are dropped.
            if (filter.isUsingService("gamesClub")) {
                List<EntranceCard> cards = filter.getCards();
                for (EntranceCard card : cards) {
                    // Cards with no lists, and list ids for which storage returns null, are
                    // skipped rather than failing the whole scan.
                    if (card.lists != null) {
                        for (ListId listId : card.lists) {
                            if ("gamesClub".equals(listId.getServiceId())) {
                                LocalStorageListProvider contentProvider =
                                        DataSources.localStorage(context);
                                ItemList list = contentProvider.getList(listId);
                                if (list != null) {
                                    List<Item> items = list.getItems();
                                    for (Item item : items) {
                                        ItemType itemType = item.getType();
                                        String itemTypeId = itemType.getId();
                                        if ("gamesClub".equals(itemTypeId)) {
                                            String uepId = item.getUepId();
                                            if (uepId != null) {
                                                result.put(uepId, item);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Games Club is always disabled.
     * @param featureConfig
     * @return false
     */
    public static boolean isGamesClubEnabled(FeatureConfig featureConfig) {
        // The config argument is ignored; the result is constant.
        return false;
    }

    /**
     * Get items currently available in Update Center
     *
     * @param context
     * @param filter filter to apply on items
     * @return available games clubs items
     */
    public static HashMap<String, Item> getAvailableItems(
            Context context, ItemFilter filter) {
        // Plain HashMap, so iteration order is unspecified, and when two items share a UEP id the
        // later one wins.
        HashMap<String, Item> result = new HashMap<String, Item>();

        UpdateCenterListProvider ucProvider = DataSources.updateCenter(context);
        ItemList ucItemList = ucProvider.getGamesClubList();

        List<Item> ucItems = ucItemList.getItems();
        for (Item ucItem : ucItems) {
            String uepId = ucItem.getUepId();
            // Items without a UEP id are dropped before the filter is consulted, so the filter
            // only sees items that can be keyed.
            if (uepId != null
                    && filter.isIncluded(ucItem)) {
                result.put(uepId, ucItem);
            }
        }
        return result;
    }
}
