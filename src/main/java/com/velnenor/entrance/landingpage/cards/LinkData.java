/*
 * Fixed catalogue of link cards. Each entry pairs a background drawable, an icon drawable, a title
 * string and a button string, in the form LinkCard's constructor, setTitleText and setButtonText
 * take them. Both entries share the same background and button text.
 */
package com.velnenor.entrance.landingpage.cards;

import com.velnenor.entrance.R;

public enum LinkData {
    DISCOVER_LINK(R.drawable.dialog_card_bg2, R.drawable.launcher,
            R.string.notification_inactive_user_reminder_text,
            R.string.hint_button2),
    THEMES_LINK(R.drawable.dialog_card_bg2, R.drawable.themes_link,
            R.string.theme_goto_hint,
            R.string.hint_button2);

    /**
     * String keys naming link types; nothing in this enum maps them to its constants.
     */
    public static final String LINK_TYPE_DISCOVER = "discover-link";
    public static final String LINK_TYPE_THEME = "theme-link";
    private int mBackgroundResId;
    private int mIconResId;
    private int mTitleResId;
    private int mButtonResId;

    LinkData(int backgroundResId, int iconResId, int titleResId, int buttonResId) {
        mBackgroundResId = backgroundResId;
        mIconResId = iconResId;
        mTitleResId = titleResId;
        mButtonResId = buttonResId;
    }

    public int getBackgroundResId() {
        return mBackgroundResId;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getButtonResId() {
        return mButtonResId;
    }
}
