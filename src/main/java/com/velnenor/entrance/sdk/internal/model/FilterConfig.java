package com.velnenor.entrance.sdk.internal.model;

import java.util.List;

/**
 * The filters of the configuration, each one a group of cards.
 */
public class FilterConfig {

    private List<Filter> filters;

    /**
     * Only for deserialization.
     */
    public FilterConfig() {
    }

    public FilterConfig(List<Filter> filters) {
        this.filters = filters;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * @return true if a card of any filter uses a list of the service
     */
    public boolean containsService(String serviceId) {
        for (Filter filter : filters) {
            if (filter.isUsingService(serviceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if a card of any filter shows the list
     */
    public boolean containsList(ListId listId) {
        for (Filter filter : filters) {
            if (filter.contains(listId)) {
                return true;
            }
        }
        return false;
    }
}
