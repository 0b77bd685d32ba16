/*
 * Root settings: feedback URL, the link from the udl section, the startup dialog, links for
 * features and action dialogs, and filters built from cards. getFilterConfig fills each filter
 * with its cards on the first call only.
 */
package com.velnenor.entrance.sdk.internal.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.data.Link;

import java.util.List;

public class RootConfiguration {

    @SerializedName("feedback-url")
    private String feedbackUrl;
    private UdlConfig udl;
    @SerializedName("startup_dialog")
    private StartupDialogConfig startupDialogConfig;

    private FeatureRef features;
    @SerializedName("action_dialogs")
    private ActionDialogsRef actionDialogs;

    private List<EntranceCard> cards;

    private List<Filter> filters;

    /**
     * Ensures cards are added to filters only once; without it, each getFilterConfig call would
     * append the same cards again.
     */
    private boolean cardsAreAddedToFilters = false;

    public RootConfiguration() {
    }

    public RootConfiguration(List<Filter> filters) {
        this.filters = filters;
    }

    public Link getUdlLink() {
        return udl != null ? udl.link : null;
    }

    public StartupDialogConfig getStartupDialogConfig() {
        return startupDialogConfig;
    }

    public FilterConfig getFilterConfig() {
        if (!cardsAreAddedToFilters) {
            addCardsToFilters();
        }
        // Each call wraps the same filters list in a new FilterConfig.
        return new FilterConfig(filters);
    }

    /**
     * Looks up each card id of each filter among cards; ids that match no card are skipped. When
     * ids repeat, the first matching card is used.
     */
    private void addCardsToFilters() {
        for (Filter filter : filters) {
            List<String> cardIds = filter.getCardIds();
            for (String cardId : cardIds) {
                EntranceCard card = getCard(cardId);
                if (card != null) {
                    filter.addCard(card);
                }
            }
        }
        cardsAreAddedToFilters = true;
    }

    private EntranceCard getCard(String cardId) {
        for (EntranceCard card : cards) {
            if (cardId.equals(card.id)) {
                return card;
            }
        }
        return null;
    }

    public Link getFeatureRefLink() {
        return features != null ? features.getLink() : null;
    }

    public Link getActionDialogsLink() {
        return actionDialogs != null ? actionDialogs.getLink() : null;
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    /**
     * This nested type, not the top-level UdlConfig in this package, is the type of the udl field.
     */
    private static class UdlConfig {
        private UdlLink link;

        public UdlConfig() {
        }
    }


}
