/*
 * Pairs an id with links, returning the link named "default", else the first link, or null when
 * there are no links.
 */
package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ListRef {
    private static final String DEFAULT = "default";

    private String id;
    private List<Link> links = Collections.emptyList();

    public ListRef() {

    }

    public ListRef(String serviceId, Link link) {
        this.id = serviceId;
        // Arrays.asList gives a fixed-size list of one element.
        this.links = Arrays.asList(link);
    }

    public String getId() {
        return id;
    }

    public Link getLink() {
        if (links == null || links.isEmpty()) {
            return null;
        }
        for (Link link : links) {
            if (DEFAULT.equals(link.getName())) {
                return link;
            }
        }
        return links.get(0);
    }
}
