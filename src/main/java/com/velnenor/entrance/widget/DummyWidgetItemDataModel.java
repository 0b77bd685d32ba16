/*
 * Holds a fixed list of 64 placeholder items that is built once in the constructor. Callers can
 * take items from the front of the list, move the load key frame of items that already have a
 * bitmap, and free all bitmaps through destroy.
 */
package com.velnenor.entrance.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a dummy class used for listing UI when cloud info is not available.
 */
public class DummyWidgetItemDataModel implements WidgetItemDataModel {
    List<WidgetItemData> mItems = new ArrayList<WidgetItemData>();

    private static final int DUMMY_MAX_SIZE = 64;

    /** Create a new DummyWidgetItemDataModel. */
    public DummyWidgetItemDataModel() {
        mItems.clear();
        for (int ii = 0; ii < DUMMY_MAX_SIZE; ii ++) {
            mItems.add(new DummyWidgetItemData());
        }
    }

    @Override
    public int getItemsForWidget(int length, List<WidgetItemData> itemData) {
        int ii;
        // Appends items in list order without clearing itemData first, and returns how many were
        // added. With length 10 it adds 10 and returns 10; with length 100 it stops at the list
        // size and returns 64. A length of zero or less returns 0.
        for (ii = 0; ii < length; ii++) {
            if (ii < mItems.size()) {
                itemData.add(mItems.get(ii));
            } else {
                break;
            }
        }
        return ii;
    }

    @Override
    public void setLoadedImageKeyframe(int keyframe) {
        for (WidgetItemData item : mItems) {
            // Items that have not loaded a bitmap keep the not-loaded marker, so only loaded items
            // take on the new key frame.
            if (item.getTimeOfBitmapLoad() != WidgetItemData.KEY_FRAME_IMAGE_NOT_LOADED) {
                item.setTimeOfBitmapLoad(keyframe);
            }
        }
    }

    @Override
    public void destroy() {
        for (WidgetItemData item : mItems) {
            // Frees each item's bitmap but leaves the items in the list, so a later loadBitmap
            // call can recreate a bitmap.
            item.recycleBitmap();
        }
    }

    @Override
    public List<WidgetItemData> updateListBeforePlacement(List<WidgetItemData> itemData,
            int itemsShown) {
        // Returns a new list with the same items in the same order, so the caller can change it
        // without altering the input list.
        return new ArrayList<WidgetItemData>(itemData);
    }
}
