package com.velnenor.entrance.landingpage;

import com.velnenor.entrance.mainview.CardListCard;

/**
 * Told when the user has dismissed a card.
 */
public interface DismissableCardListener {
    /**
     * @param card the dismissed card
     * @param toBack true when the app goes to the back (an activity was started), so the card is
     *               removed when it comes to the front again; false to remove it at once
     */
    void onDismissed(CardListCard card, boolean toBack);
}
