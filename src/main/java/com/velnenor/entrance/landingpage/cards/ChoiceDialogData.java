package com.velnenor.entrance.landingpage.cards;

import com.velnenor.entrance.R;

/**
 * This is the data holder for background, texts and buttons for
 * ChoiceDialogs.
 */
public enum ChoiceDialogData {

    /**
     * The trailing -1 is taken as varargs, giving a one-element button array.
     */
    FOO_PLACEHOLDER(-1, -1, -1, -1),

    /**
     * Shown by the games club pages when no item is left; it has no buttons.
     */
    GAMES_CLUB_NO_ITEMS(R.drawable.dialog_card_bg2, R.string.games_club_title2,
            R.string.no_content_hint_summary);

    private int mBackgroundResId;
    private int mTitleResId;
    private int mDescriptionResId;
    private int[] mButtonResIds;

    /**
     * Data enum for ChoiceDialogCards
     */
    ChoiceDialogData(int backgroundResId, int titleResId, int descriptionResId,
            int... buttonResIds) {
        mBackgroundResId = backgroundResId;
        mTitleResId = titleResId;
        mDescriptionResId = descriptionResId;
        // The array is stored as given, and getButtonResIds returns it directly, so changing it
        // changes this constant for every user.
        mButtonResIds = buttonResIds;
    }

    /**
     * Get backgroundId for this data
     *
     * @return id for modular background drawable
     */
    public int getBackgroundResId() {
        return mBackgroundResId;
    }

    /**
     * Get titleId for this data
     *
     * @return id for String resource
     */
    public int getTitleResId() {
        return mTitleResId;
    }

    /**
     * Get descriptionId for this data
     *
     * @return id for String resource
     */
    public int getDescriptionResId() {
        return mDescriptionResId;
    }

    /**
     * Get buttonId for this data
     *
     * @return id for String resources for button as an array
     */
    public int[] getButtonResIds() {
        return mButtonResIds;
    }
}
