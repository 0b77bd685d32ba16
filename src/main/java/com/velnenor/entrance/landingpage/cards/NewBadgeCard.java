package com.velnenor.entrance.landingpage.cards;

import com.velnenor.entrance.data.PromoCard;

/**
 * Items are reached by index, from 0 to getNbrItems() minus one.
 */
public interface NewBadgeCard {

    /**
     * Requests this card to set the new item count.
     *
     * @param count The new value to set.
     */
    void setNewItemCount(int count);

    /**
     * Gets the total amount of items in this card.
     *
     * @return The total amount of items.
     */
    int getNbrItems();

    /**
     * Gets the PromoCard associated with this NewBadgeCard.
     *
     * @return The promo card.
     */
    PromoCard getPromoCard();

    /**
     * Gets a specified item in this card.
     *
     * @param index The item index of the item to get.
     * @return The item found at given index.
     */
    NewBadgeItem getItem(int index);

}
