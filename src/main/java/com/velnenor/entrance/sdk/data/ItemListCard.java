package com.velnenor.entrance.sdk.data;

import java.util.Collections;
import java.util.List;

/**
 * A card holding a list of items, for example related items.
 */
public class ItemListCard extends Card {

    private List<Item> items = Collections.emptyList();

    public ItemListCard() {
    }

    /**
     * @return the items of the card
     */
    public List<Item> getItems() {
        return items;
    }
}
