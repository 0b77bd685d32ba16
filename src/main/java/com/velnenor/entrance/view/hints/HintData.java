package com.velnenor.entrance.view.hints;

import com.velnenor.entrance.R;

/**
 * Holds one string resource ID per hint. The HINT_TYPE_* keys are separate strings and are not
 * linked to these instances here.
 */
public class HintData {

    /**
     * Hint type for dismissing an Entrance card.
     */
    public static final String HINT_TYPE_DISMISS = "dismiss";

    /**
     * Hint type for opening/closing the drawer
     */
    public static final String HINT_TYPE_DRAWER = "drawer";

    /**
     * Hint type for showing the 'more' button
     */
    public static final String HINT_TYPE_MORE = "more";

    /**
     * Hint type for choosing theme
     */
    public static final String HINT_TYPE_THEME = "theme";

    /**
     * Hint type for discovering the drawer
     */
    public static final String HINT_TYPE_DISCOVER = "discover";

    /**
     * Hint type for personal data in a card.
     */
    public static final String HINT_TYPE_PERSONAL_DATA = "personal-data";


    /**
     * Automatic hint type
     */
    public static final String HINT_TYPE_AUTO = "auto";


    public static final HintData DRAWER
            = new HintData(R.string.drawer_hint);
    public static final HintData MORE
            = new HintData(R.string.more_hint);
    public static final HintData DISMISS
            = new HintData(R.string.dismiss_card_hint);
    public static final HintData CHANGE_THEME
            = new HintData(R.string.theme_hint);
    /**
     * DISCOVER reuses the inactive-user reminder text, so editing that string changes both.
     */
    public static final HintData DISCOVER
            = new HintData(R.string.notification_inactive_user_reminder_text);
    public static final HintData PERSONAL_DATA = new HintData(
            R.string.personal_data_hint);

    private final int mTitleId;

    /**
     * The single ID passed in is what getTitleId returns, and there is no separate description ID.
     */
    public HintData(int descriptionId) {
        mTitleId = descriptionId;
    }

    public int getTitleId() {
        return mTitleId;
    }
}
