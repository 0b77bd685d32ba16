/*
 * Contract for a seen-item cache that loads from storage, adds and checks items, flushes additions
 * and clears everything.
 */
package com.velnenor.entrance.sdk.internal.storage;

import com.velnenor.entrance.sdk.data.Item;

public interface LocalSeenItemCache {

    void load();

    void flush();

    void add(Item item);

    boolean inCache(Item item);

    int clearAll();

}
