package com.velnenor.entrance.widget;

import java.util.List;

/**
 * Defining the load distribution throughout the widget.
 */
public interface TileLoadStrategy {
    /**
     * Sort the item based on the strategy.
     *
     * @param items
     *            The {@link List} with {@link WidgetItem}s to be sorted.
     */
    void shuffleList(List<WidgetItem> items);
}
