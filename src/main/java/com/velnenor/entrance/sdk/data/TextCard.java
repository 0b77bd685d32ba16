package com.velnenor.entrance.sdk.data;

/**
 * A card holding a text body, which may contain HTML.
 */
public class TextCard extends Card {

    private String text;

    public TextCard() {
    }

    /**
     * @param titleResId the string resource id of the title
     */
    protected TextCard(int titleResId) {
        super(titleResId);
    }

    /**
     * @return the text, or null
     */
    public String getText() {
        return text;
    }
}
