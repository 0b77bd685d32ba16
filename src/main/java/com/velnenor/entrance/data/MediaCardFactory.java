/*
 * Builds a PromoCard of media items from a server card definition by fetching its item lists
 * through the SDK and filling a property map. Items are picked round-robin across the lists, with
 * new items placed before older ones. Target filter, title, logo, extra label, layout and new-item
 * flags are then added, and values set on the card itself override values taken from the lists.
 * Returns null when no item passes the SDK's inclusion check, so callers must handle a missing
 * card.
 */
package com.velnenor.entrance.data;

import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.internal.model.Filter;
import com.velnenor.entrance.utils.EntranceEffects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Handles the building of any media-related PromoCard.
 * Such as the ones that display PromoItems (products on store).
 */
public class MediaCardFactory {

    /**
     * Source of item lists and filters, and of the inclusion and newness checks used while picking
     * items.
     */
    private EntranceSdk mSdk;

    public MediaCardFactory(EntranceSdk sdk) {
        mSdk = sdk;
    }

    /**
     * A card maxCount of 0 is treated as a cap of 1000 items. Each picked item takes the card id
     * as its category and the card's showMediaType flag as its subtitle setting.
     */
    public PromoCard createMediaItemsCard(EntranceCard card, PromoCard.Type cardType) {
        HashMap<String, Object> cardProperties = new HashMap<String, Object>();

        List<ItemList> itemLists = mSdk.getItemLists(card);

        // set ID
        cardProperties.put(PromoCard.KEY_ID, card.id);

        // set items
        List<PromoItem> promoItems = getPromoItems(itemLists, (card.maxCount == 0 ? 1000 : card.maxCount),
                card.showMediaType, card.shuffle);
        // A card with no included items is dropped by returning null before any other property is
        // set.
        if (!promoItems.isEmpty()) {
            for (PromoItem item : promoItems) {
                item.setCategoryId(card.id);
                item.setUseTypeAsSubtitle(card.showMediaType);
            }
            cardProperties.put(PromoCard.KEY_DATA, promoItems);
        } else {
            return null;
        }

        // target-filter
        if (card.targetFilterId != null) {
            PromoFilter filter = PromoFilter.fromServerFilter(card.targetFilterId);
            // Drawer filters keep their own name; other filters take the SDK filter's display name
            // when one exists.
            if (!filter.isDrawerFilter()) {
                Filter f = mSdk.getFilter(filter.getServerFilter());
                if (f != null && f.getName() != null) {
                    filter.setName(f.getName());
                }
            }
            cardProperties.put(PromoCard.KEY_TARGET_FILTER, filter);
        }

        // set label and publisher logo
        setNameAndPublisherLogoFromLists(cardProperties, itemLists);
        // The list-derived title and logo were set just above, so a name or logo on the card
        // itself replaces them.
        if (card.name != null) {
            cardProperties.put(PromoCard.KEY_TITLE, card.name);
        }
        if (card.publisherLogo != null) {
            cardProperties.put(PromoCard.KEY_TITLE_LOGO,
                card.publisherLogo.getImageUrlSized(300));
        }

        // set extra-label
        setExtraLabelFromLists(cardProperties, itemLists);
        // Like the title, a card-level extra label replaces one taken from the lists.
        if (card.extraLabel != null) {
            cardProperties.put(PromoCard.KEY_EXTRALABEL, card.extraLabel.label);
            cardProperties.put(PromoCard.KEY_EXTRALABEL_COLOR, card.extraLabel.color);
        }

        // layout
        if (card.layout != null) {
            // A missing style means columns. List style stores layout code 10; columns stores the
            // column count, and the element count defaults to the column count when elements is 0,
            // so 3 columns with elements 0 gives number 3. Any other style sets neither key.
            String style = (card.layout.style == null ? "columns" : card.layout.style);
            if ("list".equals(style)) {
                cardProperties.put(PromoCard.KEY_LAYOUT, 10);
                if (card.layout.elements > 0) {
                    cardProperties.put(PromoCard.KEY_NBR_ELEMENTS, card.layout.elements);
                }
            } else if ("columns".equals(style)) {
                cardProperties.put(PromoCard.KEY_LAYOUT, card.layout.columns);
                int cols = card.layout.elements == 0 ? card.layout.columns : card.layout.elements;
                cardProperties.put(PromoCard.KEY_NBR_ELEMENTS, cols);
            }
        }

        // Category layout
        if (card.fullLayout != null) {
            // List stores 10, columns stores the column count, two plus three stores 23 and three
            // plus two stores 32; any other style leaves the category layout unset.
            String style = card.fullLayout.style == null ? "columns"
                    : card.fullLayout.style;
            if ("list".equals(style)) {
                cardProperties.put(PromoCard.KEY_CATEGORY_LAYOUT, 10);
            } else if ("columns".equals(style)) {
                cardProperties.put(PromoCard.KEY_CATEGORY_LAYOUT, card.fullLayout.columns);
            } else if ("two plus three".equals(style)) {
                cardProperties.put(PromoCard.KEY_CATEGORY_LAYOUT, 23);
            } else if ("three plus two".equals(style)) {
                cardProperties.put(PromoCard.KEY_CATEGORY_LAYOUT, 32);
            }
        }

        // set show-new-items
        if (card.showNewItems) {
            cardProperties.put(PromoCard.KEY_SHOW_NEW_ITEMS, true);
        }

        return new PromoCard(cardType, cardProperties);
    }

    /**
     * Only lists with a name and at least one item qualify; the first such list wins and the loop
     * stops.
     */
    private void setNameAndPublisherLogoFromLists(Map<String, Object> properties, List<ItemList> itemLists) {
        // go through all card item-lists and pick the first one with a name
        for (ItemList l : itemLists) {
            if (l.getName() != null &&
                    (l.getItems() != null && l.getItems().size() > 0)) {

                properties.put(PromoCard.KEY_TITLE, l.getName());
                if (l.getPublisherLogo() != null) {
                    properties.put(PromoCard.KEY_TITLE_LOGO,
                        l.getPublisherLogo().getImageUrlSized(300));
                }
                break;
            }
        }
    }

    /**
     * Only lists with a non-null label text and at least one item qualify; the first one sets both
     * label and color, even if the color is null.
     */
    private void setExtraLabelFromLists(Map<String, Object> properties, List<ItemList> itemLists) {
        // go through all card item-lists and pick the first one with an extra-label
        for (ItemList l : itemLists) {
            ItemList.Label extraLabel = l.getExtraLabel();
            if (extraLabel != null &&
                    extraLabel.label != null &&
                    (l.getItems() != null && l.getItems().size() > 0)) {

                properties.put(PromoCard.KEY_EXTRALABEL, extraLabel.label);
                properties.put(PromoCard.KEY_EXTRALABEL_COLOR, extraLabel.color);
                break;
            }
        }
    }

    /*
     * Builds a list of 'PromoItem', by picking the right amount of from each different lists.
     */
    private List<PromoItem> getPromoItems(List<ItemList> itemLists,
                                    int maxItemCount,
                                    boolean showType,
                                    boolean shuffle) {

        // store items before we know which ones are new or old
        List<PromoItem> oldPromoItems = new ArrayList<PromoItem>(32);
        List<PromoItem> newPromoItems = null;

        // Round-robin: pass n reads item n of every list, so lists A=[a0,a1,a2] and B=[b0] yield
        // a0, b0, a1, a2. The outer loop ends when a pass finds no list long enough. The inner
        // loop stops once maxItemCount included items are reached. Excluded items are skipped
        // without counting toward the cap.
        boolean itemsLeftToAdd =  true;
        int totalItemsPicked = 0;
        int itemIndex = 0;
        while (totalItemsPicked <= maxItemCount && itemsLeftToAdd) {
            // start by assuming all items are added
            itemsLeftToAdd = false;

            // iterate over all lists and try to add as many as possible before hitting the maximum
            // item count
            for (int i = 0; i < itemLists.size() && totalItemsPicked < maxItemCount; i++) {
                List<Item> nextItems = itemLists.get(i).getItems();

                // itemIndex counts finished passes and is the index read from each list.
                if (itemIndex < nextItems.size()) {
                    // there are more items left to add, so continue the outer loop
                    // when done here
                    itemsLeftToAdd = true;

                    Item item = nextItems.get(itemIndex);

                    // add the current item if it should be included
                    if (mSdk.shouldBeIncluded(item)) {
                        // New items are kept in their own list so they can be placed ahead of all
                        // older ones.
                        boolean isNew = mSdk.isNewItem(item);

                        PromoItem promoItem = new PromoItem(item, showType);
                        if (isNew) {
                            if (newPromoItems == null) {
                                newPromoItems = new ArrayList<PromoItem>(32);
                            }
                            newPromoItems.add(promoItem);
                        } else {
                            oldPromoItems.add(promoItem);
                        }
                        totalItemsPicked++;
                    }
                }
            }
            itemIndex++;
        }

        if (shuffle) {
            // Seeded from EntranceEffects.RANDOM_SEED, so the same seed and items give the same
            // order; one Random is shared by both lists.
            final Random rnd = new Random(EntranceEffects.RANDOM_SEED);
            Collections.shuffle(oldPromoItems, rnd);
            if (newPromoItems != null) {
                Collections.shuffle(newPromoItems, rnd);
            }
        }

        List<PromoItem> promoItems;
        // New items come first, and each group keeps its possibly shuffled order.
        if (newPromoItems != null) {
            promoItems = new ArrayList<PromoItem>(oldPromoItems.size() + newPromoItems.size());
            promoItems.addAll(newPromoItems);
            promoItems.addAll(oldPromoItems);
        } else {
            promoItems = oldPromoItems;
        }
        return promoItems;
    }
}
