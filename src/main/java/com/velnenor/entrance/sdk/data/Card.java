package com.velnenor.entrance.sdk.data;

import android.content.Context;

/**
 * A card of an item's details, such as a list of texts, items or images.
 * The kind of card is given by its type, see {@link Constants.Type}.
 */
public abstract class Card {

    /** Type of card. @see {@link Constants.Type} */
    private String type;

    /** The name of the card, as given by the server. */
    private String name;

    /** Resource id of the title of a card made by the client, 0 if none. */
    private transient int titleResId;

    /**
     * Constructs a card. Mostly for deserialization.
     */
    protected Card() {
    }

    /**
     * Constructs a card with a title from the resources.
     * @param titleResId the string resource id of the title
     */
    protected Card(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * @return the type of card
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the name of the card. The name from the server is used when present, otherwise the
     * title resource.
     * @param context the context to read the title resource with
     * @return the name, or null
     */
    public String getName(Context context) {
        if (name == null && titleResId != 0) {
            return context.getResources().getString(titleResId);
        }
        return name;
    }
}
