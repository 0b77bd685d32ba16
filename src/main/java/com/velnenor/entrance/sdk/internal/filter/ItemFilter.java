package com.velnenor.entrance.sdk.internal.filter;

import com.velnenor.entrance.sdk.data.Item;

/**
 * Simple interface for filters of {@link com.velnenor.entrance.sdk.data.Item items}.
 */
public interface ItemFilter {

    /**
     * Returns true when the given item passes this filter and should be kept.
     */
    boolean isIncluded(Item item);

}
