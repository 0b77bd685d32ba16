package com.velnenor.entrance.data;

import com.velnenor.entrance.sdk.data.ParallaxIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * A named category of promo items, made from an item list.
 */
public class PromoCategory {

    private final String mName;
    private String mId;
    private String mCategory;
    private String mRegion;
    private boolean mMixed;
    private int mImageSize;
    private String mImageUrl;
    private ParallaxIcon mParallaxImage;
    private List<PromoItem> mItems;

    /**
     * @param name the name of the category
     */
    public PromoCategory(String name) {
        this(name, new ArrayList<PromoItem>());
    }

    /**
     * @param name the name of the category
     * @param items the items of the category
     */
    public PromoCategory(String name, List<PromoItem> items) {
        mName = name;
        mItems = items;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public void setRegion(String region) {
        mRegion = region;
    }

    public void setMixed(boolean mixed) {
        mMixed = mixed;
    }

    /**
     * @param imageSize the size in pixels the image URL was picked for
     */
    public void setImageSize(int imageSize) {
        mImageSize = imageSize;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setParallaxImage(ParallaxIcon parallaxImage) {
        mParallaxImage = parallaxImage;
    }

    public void setItems(List<PromoItem> items) {
        mItems = items;
    }

    public List<PromoItem> getItems() {
        return mItems;
    }
}
