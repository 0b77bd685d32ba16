package com.velnenor.entrance.sdk.internal.model;

/**
 * A search service as stored locally: the service id and its search link as JSON.
 */
public class ServerSearchService {

    private final String id;
    private final String searchLinkJson;

    public ServerSearchService(String id, String searchLinkJson) {
        this.id = id;
        this.searchLinkJson = searchLinkJson;
    }

    public String getId() {
        return id;
    }

    public String getSearchLinkJson() {
        return searchLinkJson;
    }
}
