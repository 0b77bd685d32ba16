package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

import java.util.Collections;
import java.util.List;

/**
 * A service: its lists and, when it can be searched, its search link.
 */
public class Service {

    private String id;
    private List<ListRef> lists = Collections.emptyList();
    private Link search;

    public Service() {
    }

    public String getId() {
        return id;
    }

    /**
     * @return the search link, or null if the service cannot be searched
     */
    public Link getSearchLink() {
        return search;
    }

    public List<ListRef> getListRefs() {
        return lists;
    }
}
