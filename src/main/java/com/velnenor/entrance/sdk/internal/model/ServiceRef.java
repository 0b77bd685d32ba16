/*
 * Refers to a service by id and picks one of its links: the first named "default", otherwise the
 * first in the list. Equality and hashing use only the id.
 */
package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceRef {

    private static final String DEFAULT_LINK = "default";

    private List<Link> links = Collections.emptyList();
    private String id;

    public ServiceRef() {
    }

    public ServiceRef(String id, Link link) {
        this.id = id;
        links = new ArrayList<>();
        links.add(link);
    }

    public String getId() {
        return id;
    }

    public Link getLink() {
        Link defaultLink = null;
        for (Link link : links) {
            if (DEFAULT_LINK.equals(link.getName())) {
                defaultLink = link;
                return defaultLink;
            }
        }

        defaultLink = links.get(0);
        return defaultLink;
    }

    /**
     * Based only on id, matching equals. For a null id the result is 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ServiceRef other = (ServiceRef) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }
}
