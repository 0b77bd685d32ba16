/*
 * Lists channels and finds the one whose id matches, or null. The aggregator link is the link with
 * rel "services" on the channel with id "mobile"; it is null when either is absent.
 */
package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

import java.util.Collections;
import java.util.List;

public class Root {
    private List<Channel> channels = Collections.emptyList();

    public Channel getChannelById(String id) {
        for (Channel channel : channels) {
            // The first channel whose id has the same characters as the argument wins.
            if (id.contentEquals(channel.getId())) {
                return channel;
            }
        }
        return null;
    }

    public Link getAggregatorLink() {
        Channel channel = getChannelById("mobile");
        if (channel != null) {
            return channel.getLinkByRel("services");
        } else {
            return null;
        }
    }

    private static class Channel {
        private List<Link> links = Collections.emptyList();
        private String id;

        public Link getLinkByRel(String relValue) {
            for (Link link : getLinks()) {
                if (relValue.equals(link.getRel())) {
                    return link;
                }
            }
            return null;
        }

        public String getId() {
            return id;
        }

        public List<Link> getLinks() {
            return links;
        }
    }
}
