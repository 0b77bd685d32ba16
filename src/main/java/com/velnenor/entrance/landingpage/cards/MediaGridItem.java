/*
 * Base grid entry. Every accessor returns null here, so subclasses supply the item data, bitmap
 * and source bounds by overriding them, and callers get null from a plain instance.
 */
package com.velnenor.entrance.landingpage.cards;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.velnenor.entrance.data.PromoItem;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

/**
 * Representation of an item in the media grid.
 */
public class MediaGridItem extends Component {

    public MediaGridItem(Scene scene) {
        super(scene);
    }

    public PromoItem getItemData() {
        return null;
    }

    public Bitmap getBitmap() {
        return null;
    }

    public RectF getSourceBounds() {
        return null;
    }

}
