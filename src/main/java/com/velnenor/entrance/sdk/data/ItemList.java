package com.velnenor.entrance.sdk.data;

import com.google.gson.annotations.SerializedName;
import com.velnenor.entrance.sdk.internal.model.ListId;

import java.util.Collections;
import java.util.List;

/**
 * A list of items, with an ID, a Name and an access for which ones it contains.
 */
public class ItemList {
    private String id;
    private String name;
    private String category;
    @SerializedName("publisher_logo")
    private ImageReference publisherLogo;
    private String region;
    /**
     * Stays false for deserialized lists unless the JSON sets it. In code, only the four-argument
     * constructor sets it.
     */
    private boolean isMixedList = false;
    /**
     * This default is immutable, and getItems returns this same reference. Callers that add items
     * need a mutable list, for example one passed to the constructor.
     */
    private List<Item> items = Collections.emptyList();
    /**
     * This default is non-null and setIcon ignores null. getIcon therefore returns null only when
     * the JSON explicitly sets icon to null.
     */
    private ImageReference icon = new ImageReference();
    private List<ListId> listsToMixIn = Collections.emptyList();
    private ParallaxIcon parallaxIcon;
    @SerializedName("extra_label")
    private Label extraLabel = new Label();

    /**
     * Constructs an empty list, mostly for deserialization.
     */
    public ItemList() {
    }

    /**
     * @param id the id of the list
     * @param name The name of the list
     * @param expectedItems a list that will be used for this list
     * @param isMixedList Whether this is a list originating from a mixed list
     */
    public ItemList(String id, String name, List<Item> expectedItems, boolean isMixedList) {
        this.id = id;
        this.name = name;
        // Stores the caller's list itself rather than a copy, so later changes on either side are
        // shared. A null argument makes getItems return null.
        this.items = expectedItems;
        this.isMixedList = isMixedList;
    }

    /**
     * @return the id of this list
     */
    public String getId() {
        return id;
    }

    /**
     * @return true if it is a list originating from a mixed list
     */
    public boolean isMixedList() {
        return isMixedList;
    }

    /**
     * Retrieves the category tag for this list, which can be used to loosely group disparate lists.
     * @return the name of the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param name the name, which can be displayed in a GUI
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name, which can be displayed in a GUI
     */
    public String getName() {
        return name;
    }

    /**
     * @return the publisher logo, or null
     */
    public ImageReference getPublisherLogo() {
        return publisherLogo;
    }

    /**
     * Retrieves the region the list is most relevant for.
     * @return the region code (such as "US", "EU", "JP"), or blank
     */
    public String getRegion() {
        return region;
    }

    /**
     * @return A list of supplied items. Empty list if none.
     * This reference is the same that is used internally.
     * Modifications of the returned list will also affect the lists internal items.
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * Sets an icon for the list (to override the item defaults). Used by hard coded lists mostly.
     *
     * @param icon the imagereference link to use as icon.
     */
    public void setIcon(ImageReference icon) {
        if(icon != null) {
            this.icon = icon;
        }
    }

    /**
     * Image reference used to indicate the type of item, i.e an icon representing a movie and the
     * words "Movie".
     * @return The reference, retrieve the url from rel simple.
     */
    public ImageReference getIcon() {
        return icon;
    }

    /**
     * Sets the ParallaxIcon for this list.
     */
    public void setParallaxIcon(ParallaxIcon parallaxIcon) {
        this.parallaxIcon = parallaxIcon;
    }

    /**
     * Gets the ParallaxIcon if it has been set.
     */
    public ParallaxIcon getParallaxIcon() {
        return parallaxIcon;
    }

    /**
     * Set a list of list ids to fill this list with needed values.
     * <p>Applies to lists coming from a Mixed list service.
     * @param listsToMixIn the ids of the lists to mix in
     */
    public void setListsThatShouldBeMixedIn(List<ListId> listsToMixIn) {
        this.listsToMixIn = listsToMixIn;
    }

    /**
     * @return A list of list ids to fill this list with needed values.
     * <p>Applies to lists coming from a Mixed list service.
     */
    public List<ListId> getListsThatShouldBeMixedIn() {
        return listsToMixIn;
    }

    /**
     * Gets the label to be displayed in the header.
     * @return A label that should be displayed in the header of a row.
     */
    public Label getExtraLabel() {
        return extraLabel;
    }

    /**
     * The extra header label bean
     */
    public static class Label {
        /** Color of the extra header label. */
        public int color;
        /** Text of the extra header label. */
        public String label;
    }
}
