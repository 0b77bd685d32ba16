/*
 * Holds the three Android resource ids that make up one error or empty-state message (title text,
 * description text and icon), with ready-made instances for no updates, no network, no Wi-Fi and
 * no content.
 */
package com.velnenor.entrance.view.errors;

import com.velnenor.entrance.R;

public class ErrorData {

    public static final ErrorData NO_UPDATES
            = new ErrorData(R.string.drawer_filter_updates,
            R.string.apps_up_to_date,
            R.drawable.msg_updates);

    public static final ErrorData NO_NETWORK
            = new ErrorData(R.string.no_network_title2,
            R.string.no_network_text_main_view,
            R.drawable.msg_connection);

    public static final ErrorData NO_WIFI_NETWORK
            = new ErrorData(R.string.no_wifi_network_title,
            R.string.no_wifi_network_text_main_view,
                R.drawable.msg_connection);

    /**
     * NO_CONTENT reuses the connection icon, as NO_NETWORK and NO_WIFI_NETWORK do; only NO_UPDATES
     * has its own icon.
     */
    public static final ErrorData NO_CONTENT
            = new ErrorData(R.string.no_content_hint_text,
            R.string.no_content_hint_summary,
            R.drawable.msg_connection);

    /**
     * The ids are set only in the constructor and are read back through the getters below.
     */
    private int mTitleId;
    private int mDescriptionId;
    private int mIconResId;

    public ErrorData(int titleId, int descriptionId, int iconResId) {
        mTitleId = titleId;
        mDescriptionId = descriptionId;
        mIconResId = iconResId;
    }

    public int getTitleId() {
        return mTitleId;
    }

    public int getDescriptionId() {
        return mDescriptionId;
    }

    public int getIconResId() {
        return mIconResId;
    }
}
