package com.velnenor.entrance.landingpage.cards;

/**
 * All items in a new badge card should implement this to be notified when the new item is read
 * or when the new item count changes.
 */
public interface NewBadgeItem {

    /**
     * Requests this item to update its "NEW!"-badge visibility
     */
    void updateNewBadge();

    /**
     * Requests that this item sets itself as not new.
     */
    void resetNewItemWithImpression();
}
