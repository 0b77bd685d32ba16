package com.velnenor.entrance.sdk.internal;

import android.content.Context;

import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.internal.model.Filter;
import com.velnenor.entrance.sdk.internal.model.FilterConfig;
import com.velnenor.entrance.sdk.internal.storage.LocalStorageListProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides cards stored on local storage.
 * <p>The cards are organized in filters.
 */

public class CardProvider {

    /**
     * This is the process-wide instance from DataSources. Other CardProvider objects use the same
     * storage, but each locks only on itself, not on the storage.
     */
    private final LocalStorageListProvider mLocalStorage;


    /**
     * Creates a card provider.
     * @param context The context to use.
     */
    public CardProvider(Context context) {
        mLocalStorage = DataSources.localStorage(context);
    }


    /**
     * Returns cards in a given filter.
     * @param filterId The filter to use.
     * @return A list of cards in that filter. The list will be empty if no such filter exists.
     */
    public synchronized List<EntranceCard> getCards(String filterId) {
        Filter filter = getFilter(filterId);
        if (filter == null) {
            // This is an immutable empty list, so callers must not add to the result.
            return Collections.emptyList();
        }
        return getCards(filter);
    }


    private synchronized List<EntranceCard> getCards(Filter filter) {
        return filter.getCards();
    }


    /**
     * Returns a filter object by id.
     * @param filterId The filter id.
     * @return The filter object. Will be {@code null} if no filter with that id exists.
     */
    public synchronized Filter getFilter(String filterId) {
        FilterConfig config = getFilterConfig();

        Filter result = null;
        // The scan is linear, and with duplicate ids the first matching filter wins. A null
        // filterId throws NullPointerException because equals is called on it.
        for(Filter filter: config.getFilters()) {
            if (filterId.equals(filter.getId())) {
                result = filter;
                break;
            }
        }
        return result;
    }


    /**
     * Returns all cards, independent of filter.
     * <p>A card can appear in multiple filters, and will be returned once for every filter it
     * appears in.
     * @return A list of all cards.
     */
    public synchronized List<EntranceCard> getCards() {
        List<EntranceCard> result = new ArrayList<>();
        // Each filter's cards are appended in filter order, with no de-duplication.
        FilterConfig config = getFilterConfig();
        List<Filter> filters = config.getFilters();
        for (Filter filter: filters) {
            result.addAll(getCards(filter));
        }
        return result;
    }


    private synchronized FilterConfig getFilterConfig() {
        return mLocalStorage.getFilterConfig();
    }

}
