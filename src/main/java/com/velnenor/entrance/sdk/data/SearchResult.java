package com.velnenor.entrance.sdk.data;

import java.util.Collections;
import java.util.List;

/**
 * The result of a search: sets of items, one per kind of result, and the status of the search.
 */
public class SearchResult {

    private List<ResultSet> results = Collections.emptyList();

    /** Set by the client, not read from the server. */
    private transient SearchStatus status;

    public SearchResult() {
    }

    public List<ResultSet> getResults() {
        return results;
    }

    public SearchStatus getStatus() {
        return status;
    }

    public void setStatus(SearchStatus status) {
        this.status = status;
    }

    /**
     * The items of one kind of result.
     */
    public static class ResultSet {
        private String type;
        private List<Item> items = Collections.emptyList();

        public ResultSet() {
        }

        /**
         * @return the kind of result, used as the title of the set
         */
        public String getType() {
            return type;
        }

        public List<Item> getItems() {
            return items;
        }
    }
}
