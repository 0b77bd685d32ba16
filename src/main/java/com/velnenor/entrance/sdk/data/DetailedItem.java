package com.velnenor.entrance.sdk.data;

/**
 * An item with all its details, including its cards. Read from an item's detail link.
 */
public class DetailedItem extends Item {

    /**
     * Constructs a detailed item. Mostly for deserialization.
     */
    public DetailedItem() {
    }
}
