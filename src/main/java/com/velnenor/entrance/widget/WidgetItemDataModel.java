package com.velnenor.entrance.widget;

import java.util.List;

/**
 * Interface for a model of the data used in the widget dataset.
 */
 public interface WidgetItemDataModel {

    /**
     * Updates and fetches the data for the widget. This method should also be used to clear any
     * references to finished items and deallocate items' bitmap material.
     *
     * @param totalItems total number of preferred items in the dataset
     * @param list resulting list to add all the widget items to
     * @return the number of items put into the list
     */
    public int getItemsForWidget(int totalItems, List<WidgetItemData> list);

    /**
     * Gives the entire list of {@link WidgetItemData} available and allows the model to
     * add/change the content in it before placement in the widget grid.
     *
     * @param newItems the resulting items collected by the WidgetManager
     * @param maxItemCount the maximum number of items the manager seeks
     * @return a {@link List} with possibly updated items
     */
    public List<WidgetItemData> updateListBeforePlacement(List<WidgetItemData> newItems,
            int maxItemCount);

    /**
     * Mark items in the dataset as loaded for this key frame.
     *
     * @param keyframe the key number
     */
    public void setLoadedImageKeyframe(int keyframe);

    /**
     * Release any state and material associated with the model.
     */
    public void destroy();

}
