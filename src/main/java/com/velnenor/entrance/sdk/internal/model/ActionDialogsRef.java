/*
 * Holds a list of links, empty by default, and returns the first link named "default". If none is
 * named that, it returns the first link, or null when the list is empty.
 */
package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

import java.util.Collections;
import java.util.List;

public class ActionDialogsRef {
    private static final String DEFAULT_LINK = "default";
    private List<Link> links = Collections.emptyList();

    public Link getLink() {
        Link defaultLink = null;
        for (Link link : links) {
            if (DEFAULT_LINK.equals(link.getName())) {
                defaultLink = link;
                return defaultLink;
            }
        }

        if (links.size() > 0) {
            defaultLink = links.get(0);
        }
        return defaultLink;
    }
}
