package com.velnenor.entrance.sdk.data;

/**
 * An ad placement
 *
 * @see EntranceCard
 */
public class AdPlacement {
    /**
     * The ad ID.
     */
    public String id = null;

    /**
     * The ad network to use.
     */
    public String provider = null;
}
