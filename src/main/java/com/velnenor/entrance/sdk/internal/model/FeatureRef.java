/*
 * Holds a list of links, empty by default, and returns the first one named "default". If none is
 * named that, it returns the first link in the list, or null when the list is empty.
 */
package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

import java.util.Collections;
import java.util.List;

public class FeatureRef {

    private static final String DEFAULT_LINK = "default";

    private List<Link> links = Collections.emptyList();

    public Link getLink() {
        Link defaultLink = null;
        for (Link link : links) {
            if (DEFAULT_LINK.equals(link.getName())) {
                defaultLink = link;
                break;
            }
        }
        if (defaultLink == null && !links.isEmpty()) {
            defaultLink = links.get(0);
        }

        return defaultLink;
    }

}
