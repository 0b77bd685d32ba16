/*
 * A named filter whose card groups list card ids. Its cards list is filled later by addCard with
 * the resolved card objects, and contains and isUsingService search the list ids of those cards.
 * Cards without list ids are skipped in both searches.
 */
package com.velnenor.entrance.sdk.internal.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.entrance.sdk.data.EntranceCard;

import java.util.ArrayList;
import java.util.List;

public class Filter {

    private String id;
    private String name;
    @SerializedName("card_groups")
    private List<CardGroup> cardGroups;
    /**
     * Initialized here so that addCard has a list to append to when the object is built through
     * the no-arg constructor.
     */
    private List<EntranceCard> cards = new ArrayList<>();

    public Filter() {
    }

    public Filter(String name, List<EntranceCard> cards) {
        this.name = name;
        // The given list is stored as it is, and addCard appends to that same list.
        this.cards = cards;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Concatenates the card ids of each group in group order and keeps duplicates. The result is
     * empty when there are no groups.
     */
    public List<String> getCardIds() {
        List<String> cardIds = new ArrayList<>();
        if (cardGroups == null) {
            return cardIds;
        }
        for (CardGroup cardGroup : cardGroups) {
            cardIds.addAll(cardGroup.cards);
        }
        return cardIds;
    }

    void addCard(EntranceCard card) {
        cards.add(card);
    }

    public List<EntranceCard> getCards() {
        return cards;
    }

    public boolean contains(ListId listId) {
        for (EntranceCard card : getCards()) {
            List<ListId> cardListIds = card.lists;
            if (cardListIds == null) {
                continue;
            }
            for (ListId cardListId : cardListIds) {
                if (listId.equals(cardListId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches on the service id of any list id, so one card using the service is enough.
     */
    public boolean isUsingService(String serviceId) {
        for (EntranceCard card : getCards()) {
            List<ListId> cardListIds = card.lists;
            if (cardListIds == null) {
                continue;
            }
            for (ListId cardListId : cardListIds) {
                if (serviceId.equals(cardListId.getServiceId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class CardGroup {
        public String id;
        public List<String> cards;
    }
}
