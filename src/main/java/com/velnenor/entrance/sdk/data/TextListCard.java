package com.velnenor.entrance.sdk.data;

import java.util.Collections;
import java.util.List;

/**
 * A card holding a list of texts, shown as a bullet list.
 */
public class TextListCard extends Card {

    private List<String> strings = Collections.emptyList();

    public TextListCard() {
    }

    /**
     * @param titleResId the string resource id of the title
     * @param strings the texts
     */
    public TextListCard(int titleResId, List<String> strings) {
        super(titleResId);
        this.strings = strings;
    }

    /**
     * @return the texts of the card
     */
    public List<String> getStrings() {
        return strings;
    }
}
