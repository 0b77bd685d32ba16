package com.velnenor.entrance.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Promo content made of categories, either from the server or out of the box.
 */
public class PromoData {

    private final boolean mIsOutOfTheBox;
    private final List<PromoCategory> mCategories = new ArrayList<PromoCategory>();

    /**
     * @param isOutOfTheBox true if the content is the local out of the box content
     */
    public PromoData(boolean isOutOfTheBox) {
        mIsOutOfTheBox = isOutOfTheBox;
    }

    public void addCategory(PromoCategory category) {
        mCategories.add(category);
    }
}
