package com.velnenor.entrance.sdk.data;

/**
 * A service that can be searched, with its search link.
 */
public class SearchServiceInfo {

    private final String id;
    private final Link searchLink;

    /**
     * @param id the service id
     * @param searchLink the link to search the service with
     */
    public SearchServiceInfo(String id, Link searchLink) {
        this.id = id;
        this.searchLink = searchLink;
    }

    public String getId() {
        return id;
    }

    public Link getSearchLink() {
        return searchLink;
    }
}
