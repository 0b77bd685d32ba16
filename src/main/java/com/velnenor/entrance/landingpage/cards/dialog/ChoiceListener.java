package com.velnenor.entrance.landingpage.cards.dialog;

/**
 * Told which choice of a dialog card the user picked.
 */
public interface ChoiceListener {
    /**
     * @param index the index of the choice, 0 for the first
     */
    void onChoiceSelected(int index);
}
