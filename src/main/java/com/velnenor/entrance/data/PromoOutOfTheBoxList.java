package com.velnenor.entrance.data;

import android.content.res.Resources;

import com.velnenor.entrance.R;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This class handles the "listing" (or more accurately - the creation of
 * program items for listing) of the out-of-the-box (OOB) content.
 * Also gives access to the mapping of which images should be used
 * for which OOB resource.
 */
public class PromoOutOfTheBoxList {

    public static final String OUT_OF_THE_BOX = "Out of the box";

    /** All OOB images in mapping to which resource they should be used for. */
    private static final int[] OOB_IMAGE_RES_IDS = new int[] {
            R.drawable.widget_oob__0003,
            R.drawable.widget_oob__0005,
            R.drawable.widget_oob__0000,
            R.drawable.widget_oob__0002,
            R.drawable.widget_oob__0004,
            R.drawable.widget_oob__0001,
            R.drawable.widget_oob__0016,
            R.drawable.widget_oob__0006,
            R.drawable.widget_oob__0011,
            R.drawable.widget_oob__0012,
            R.drawable.widget_oob__0014,
            R.drawable.widget_oob__0015,
            R.drawable.widget_oob__0007,
            R.drawable.widget_oob__0008,
            R.drawable.widget_oob__0009,
            R.drawable.widget_oob__0010,
            R.drawable.widget_oob__0013
    };

    /** Used internally to use each OOB item resource for an image. */
    private static int sCount = 0;

    /**
     * Creates a concrete list (out of nothing)
     * describing the items that will be used out of the box.
     *
     * @param res Resources so that strings can be translated
     * @return A locally created list of out-of-the-box items
     */
    public static List<PromoItem> getOutOfTheBoxList(Resources res) {
        // The three types are shared by every item of that kind; music items use the "release"
        // type name, and the displayed category names come from localized strings.
        ItemType movieType = new ItemType(null, "movie",
                res.getString(R.string.oob_category_videos));
        ItemType gameType = new ItemType(null, "game",
                res.getString(R.string.oob_category_games));
        ItemType musicType = new ItemType(null, "release",
                res.getString(R.string.oob_category_music));

        List<PromoItem> items = new ArrayList<PromoItem>();

        // Each title is paired with the image of the same number. The order here is only kept by
        // getOutOfTheBoxList callers; getOutOfTheBoxData shuffles it.
        items.add(createItem(res, movieType, R.string.oob_item5, R.drawable.widget_oob__0005));
        items.add(createItem(res, musicType, R.string.oob_item12, R.drawable.widget_oob__0012));
        items.add(createItem(res, musicType, R.string.oob_item13, R.drawable.widget_oob__0013));
        items.add(createItem(res, gameType, R.string.oob_item16, R.drawable.widget_oob__0016));
        items.add(createItem(res, musicType, R.string.oob_item7, R.drawable.widget_oob__0007));
        items.add(createItem(res, movieType, R.string.oob_item3, R.drawable.widget_oob__0003));
        items.add(createItem(res, musicType, R.string.oob_item8, R.drawable.widget_oob__0008));
        items.add(createItem(res, musicType, R.string.oob_item11, R.drawable.widget_oob__0011));
        items.add(createItem(res, movieType, R.string.oob_item4, R.drawable.widget_oob__0004));
        items.add(createItem(res, musicType, R.string.oob_item9, R.drawable.widget_oob__0009));
        items.add(createItem(res, musicType, R.string.oob_item0, R.drawable.widget_oob__0000));
        items.add(createItem(res, gameType, R.string.oob_item15, R.drawable.widget_oob__0015));
        items.add(createItem(res, musicType, R.string.oob_item6, R.drawable.widget_oob__0006));
        items.add(createItem(res, movieType, R.string.oob_item2, R.drawable.widget_oob__0002));
        items.add(createItem(res, gameType, R.string.oob_item14, R.drawable.widget_oob__0014));
        items.add(createItem(res, musicType, R.string.oob_item10, R.drawable.widget_oob__0010));

        return items;
    }

    /**
     * Creates a simple concrete item for listing.
     *
     * @param res Used to extract the name String of the item
     * @param itemType The item type of this item
     * @param textResId The resource id of the title text
     * @param imageResId The resource id of the image resource associated with this item
     * @return A concrete item with a name, type and image identifying resource id.
     */
    private static PromoItem createItem(Resources res, ItemType itemType, int textResId,
            int imageResId) {
        // Only the type and the localized title are set on the raw item; the other two arguments
        // stay null.
        Item rawItem = new Item(null, itemType, res.getString(textResId), null);
        PromoItem item = new PromoItem(rawItem, true);
        // The OOB flag and image id are what tell these local items apart from fetched ones.
        item.setOutOfTheBox(true);
        item.setOobImageResourceId(imageResId);
        return item;
    }

    /**
     * Generates PromoData object containing mock data to be used as
     * "out of the box (OOB)" data.
     *
     * @param res Resources so that strings can be translated
     * @return The PromoData object with the OOB content.
     */
    public static PromoData getOutOfTheBoxData(Resources res) {
        String appName = res.getString(R.string.app_name);

        // The returned data is built entirely from local resources, with no network content.
        PromoData data = new PromoData(true);
        List<PromoItem> itemList = getOutOfTheBoxList(res);

        // A new Random per call, so each call yields a different order of the same 16 items.
        Random random = new Random();
        Utils.shuffle(itemList, random);

        // All OOB items go into one category titled with the app name.
        data.addCategory(new PromoCategory(appName, itemList));

        return data;
    }

    /**
     * Returns the next OOB image resource from this iteration of OOB resources.
     *
     * @return the next OOB image resource from this iteration of OOB resources
     */
    public static int getNextOOBImageResId() {
        // Round-robin shared by all callers: with 17 entries, calls 1 to 17 return entries 0 to 16
        // and the 18th call returns entry 0 again.
        return OOB_IMAGE_RES_IDS[sCount++ % OOB_IMAGE_RES_IDS.length];
    }

}
