/*
 * Turns an item list card into a list of intent items whose kind (play, image link or trailer) is
 * decided once for the whole card. create picks the subclass, and getIntentItemList then calls
 * that subclass's createItem for each non-null raw item. Each item kind reads its intent and
 * action from the raw item's actions under one fixed key. Name, icon URL, detail link and
 * recommendation callback URL are shared in IntentItem.
 */
package com.velnenor.entrance.data;

import android.content.Intent;

import com.velnenor.entrance.sdk.data.Action;
import com.velnenor.entrance.sdk.data.Card;
import com.velnenor.entrance.sdk.data.DataUtil;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemListCard;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.storage.ImageSize;

import java.util.ArrayList;
import java.util.List;

/**
 * One card kind is chosen for the whole list from the actions of its first non-null item.
 */
public abstract class DetailIntentItemListCard extends DetailCard {

    protected DetailIntentItemListCard(Card card) {
        super(card);
    }

    /**
     * Builds a new list on every call, dropping null items, so a raw list of [a, null, b] gives
     * two intent items. The raw item list must be non-null here, since it is read again at call
     * time.
     */
    public List<IntentItem> getIntentItemList() {
        List<Item> itemList = ((ItemListCard) mRawCard).getItems();
        List<IntentItem> detailItemList = new ArrayList<IntentItem>(itemList.size());
        for (Item item : itemList) {
            if (item != null) {
                detailItemList.add(createItem(item));
            }
        }
        return detailItemList;
    }

    /**
     * Priority is play, then details link, then trailer. Null is returned for a null or empty
     * list, a list of only null items, or when the first non-null item has none of these.
     */
    static DetailIntentItemListCard create(ItemListCard rawCard) {
        DetailIntentItemListCard card = null;

        List<Item> list = rawCard.getItems();
        if (list != null && list.size() > 0) {
            // Currently only assume that all list items has same type of actions
            Item item = null;
            // The loop stops at the first non-null element, so [null, x, y] sets item to x on the
            // second pass. Only x's actions decide the kind, and later items are not checked.
            for (int i = 0; item == null && i < list.size(); i++) {
                item = list.get(i);
            }
            // Reached when every element is null; card is already null, so null is returned.
            if (item == null) {
                card = null;
            } else if (item.getAction("play") != null) {
                card = new PlayIntentItemCard(rawCard);
            } else if (item.getDetailsLink() != null) {
                card = new ImageLinksCard(rawCard);
            } else if (item.getAction("trailer") != null) {
                card = new TrailerItemListCard(rawCard);
            }
        }

        return card;
    }

    /**
     * Called once per non-null raw item by getIntentItemList. Each subclass wraps the item in its
     * matching IntentItem kind.
     */
    protected abstract IntentItem createItem(Item item);

    public abstract static class IntentItem {

        protected final Item mRawItem;

        protected IntentItem(Item item) {
            mRawItem = item;
        }

        public abstract Action getAction();

        public abstract Intent getIntent();

        public PromoItem getPromoItem() {
            return new PromoItem(mRawItem);
        }

        /**
         * Always asks for the medium size, and gives null when the item has no icon.
         */
        public String getImageUrl() {
            String url = null;
            if (mRawItem.getIcon() != null) {
                url = mRawItem.getIcon().getImageUrlSized(ImageSize.MEDIUM);
            }
            return url;
        }

        public String getName() {
            return mRawItem.getName();
        }

        /**
         * The feedback URL comes from the log values of the item's "detail" action, whatever the
         * card kind. It is null when that action or its log values are missing.
         */
        public String getRecommendationCallbackUrl() {
            Action action = mRawItem.getAction("detail");

            return action != null && action.getLogValues() != null ?
                    action.getLogValues().get("on_view_recommendation_feedback_url") : null;
        }

        public Link getDetailLink() {
            return mRawItem.getDetailsLink();
        }
    }

    public static class PlayIntentItemCard extends DetailIntentItemListCard {

        protected PlayIntentItemCard(Card card) {
            super(card);
        }

        @Override
        protected PlayIntentItem createItem(Item item) {
            return new PlayIntentItem(item);
        }

        private static class PlayIntentItem extends IntentItem {

            protected PlayIntentItem(Item rawItem) {
                super(rawItem);
            }

            /**
             * Resolves the intent through DataUtil from the raw actions under the "play" key, the
             * same key create used to choose this card kind.
             */
            @Override
            public Intent getIntent() {
                  return mRawItem != null ?
                        DataUtil.getIntentAction(mRawItem.getActions(), "play") : null;
            }

            @Override
            public Action getAction() {
                return mRawItem.getAction("play");
            }
        }
    }

    public static class ImageLinksCard extends DetailIntentItemListCard {

        private ImageLinksCard(Card card) {
            super(card);
        }

        @Override
        protected ImageLinkItem createItem(Item item) {
            return new ImageLinkItem(item);
        }

        /**
         * Unlike the other item kinds, this class and its constructor are public, so it can be
         * built outside the card.
         */
        public static class ImageLinkItem extends IntentItem {

            public ImageLinkItem(Item item) {
                super(item);
            }

            /**
             * The card kind is chosen by a details link, but the intent and action here come from
             * the item's "get" action. The link itself is read through getDetailLink.
             */
            @Override
            public Intent getIntent() {
                return DataUtil.getLinkActionIntent(mRawItem.getActions(), "get");
            }

            @Override
            public Action getAction() {
                return mRawItem.getAction("get");
            }
        }
    }

    public static class TrailerItemListCard extends DetailIntentItemListCard {

        private TrailerItemListCard(Card card) {
            super(card);
        }

        @Override
        protected TrailerItem createItem(Item item) {
            return new TrailerItem(item);
        }

        private static class TrailerItem extends IntentItem {

            protected TrailerItem(Item item) {
                super(item);
            }

            @Override
            public Intent getIntent() {
                // Uses the "trailer" key, which create checked only after play and details link
                // were absent on the first item.
                return DataUtil.getIntentAction(mRawItem.getActions(), "trailer");
            }

            @Override
            public Action getAction() {
                return mRawItem.getAction("trailer");
            }
        }
    }

}
