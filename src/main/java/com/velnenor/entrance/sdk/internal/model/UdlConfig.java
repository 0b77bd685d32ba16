package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.Link;

import java.util.List;

public class UdlConfig {

    private List<UdlLink> links;
    /**
     * False unless the value is set.
     */
    private boolean personalDataAllowed;

    public boolean isPersonalDataAllowed() {
        return personalDataAllowed;
    }

    /**
     * Returns the <link> element with <em>rel</em> attribute equal to: {@code allowpersonaldata}
     */
    public Link getAllowLink() {
        return getLinkWithRel("allowpersonaldata");
    }

    /**
     * Returns the <link> element with <em>rel</em> attribute equal to: {@code disallowpersonaldata}
     */
    public Link getDisallowLink() {
        return getLinkWithRel("disallowpersonaldata");
    }

    /**
     * Returns the first link whose rel equals the given value, or null when none matches.
     */
    private Link getLinkWithRel(String rel) {
        for (UdlLink link : links) {
            if (rel.equals(link.getRel())) {
                return link;
            }
        }
        return null;
    }
}
