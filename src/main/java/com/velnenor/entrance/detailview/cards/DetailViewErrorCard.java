package com.velnenor.entrance.detailview.cards;

import android.text.Layout;

import com.velnenor.entrance.R;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;

/**
 * A <code>DetailViewCard</code> used for error/alert messages on the detail view.
 */
public class DetailViewErrorCard extends DetailViewCard {

    /**
     * @param scene This scene
     * @param width Width of the card
     * @param height Height of the card
     */
    public DetailViewErrorCard(Scene scene, float width, float height) {
        super(scene, width, height);
    }

    /**
     * @param scene This scene
     * @param width Width of the card
     * @param height Height of the card
     * @param borderColor Color for border of the card [AARRGGBB]
     */
    public DetailViewErrorCard(Scene scene, float width, float height, int borderColor) {
        super(scene, width, height, borderColor);
    }

    /**
     * Set the body text for the detail view card which notifies the user that there is no content.
     */
    public void setCardBodyTextNoContent() {
        // Each call adds a new label to the content; earlier labels stay.
        String text = getScene().getContext().getResources().getString(R.string.no_content_hint_text);

        createErrorMessage(text);
    }

    /**
     * Set the body text for the detail view card which notifies the user that there is no network
     * connection.
     *
     * @param onlyWifi Whether only WIFI should be used or not.
     */
    public void setCardBodyTextNoNetwork(boolean onlyWifi) {
        int resId = onlyWifi ? R.string.no_wifi_network_text : R.string.no_network_text;
        String text = getScene().getContext().getResources().getString(resId);

        createErrorMessage(text);
    }

    /**
     * Creates a <code>Label</code> with the error-<code>String</code> passed and adds it to the center of
     * <code>DetailViewCard</code>.
     *
     * @param text The error-<code>String</code>.
     */
    private void createErrorMessage(String text) {
        Label label = new Label(getScene(), text, TextAppearance.CAPTION);
        label.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        // Long messages are cut off at six lines.
        label.setTextMaxLines(6);
        label.setTextColor(Theme.DetailPageTextColorPrimary);
        // Wraps within the body width so the text stays inside the horizontal margins.
        label.setTextMaxWidth(getBodyWidth());
        getCardContent().addChild(label);

        // Centered on the whole card (this), not on the content, then snapped to whole pixels
        // because centering can produce half-pixel positions.
        Layouter.place(label, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.snapToPixel(label);
    }
}
