package com.velnenor.entrance.widget;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemType;

/**
 * A data item with data for the LifeLog app.
 */
public class LifeLogPromoItem extends PromoItem {

    private static final String NAME = "LifeLog";
    /**
     * A single raw item is shared by every instance, with type "experience" and name "LifeLog".
     */
    private static final Item RAWITEM = new Item(null, new ItemType(
            null, "experience", ""), NAME, null);

    /**
     * Creates a new promo item for the LifeLog app.
     */
    public LifeLogPromoItem() {
        super(RAWITEM, false);
    }

    @Override
    public int getOobImageResourceId() {
        // The image is always the bundled drawable.
        return R.drawable.launcher_lifelog;
    }

    @Override
    public int getContentTypeColor() {
        // A fixed color, not taken from the raw item.
        return 0x19CBD;
    }
}
