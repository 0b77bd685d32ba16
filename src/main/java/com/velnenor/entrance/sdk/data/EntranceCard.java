package com.velnenor.entrance.sdk.data;

import com.google.gson.annotations.SerializedName;
import com.velnenor.entrance.sdk.internal.model.ListId;

import java.util.List;

/**
 * Model of the Entrance card schema.
 */
public class EntranceCard {
    /**
     * The list of lists included in the card
     */
    public List<ListId> lists = null;

    /**
     * Card ID.
     */
    public String id = null;

    /**
     * Card name.
     */
    public String name = null;

    /**
     * Whether the list is trusted.
     */
    public boolean trusted = false;

    /**
     * The card's version.
     */
    public int version = 0;

    /**
     * Whether the ads in the list are shuffled.
     */
    public boolean shuffle = true;

    /**
     * Maximum allowed ads that can be set in this list.
     */
    @SerializedName("max_count")
    public int maxCount = 0;

    /**
     * Number of ads this card will request.
     */
    @SerializedName("ad_count")
    public int adCount = 0;

    /**
     * The ad placements to use for loading this card.
     */
    @SerializedName("placements")
    public List<AdPlacement> placements = null;

    /**
     * The type of URLs this card supports.
     */
    @SerializedName("link_type")
    public String linkType = null;

    /**
     * The ad unit to use for loading this card, using the Facebook Audience Network
     */
    @SerializedName("fb_ad_unit")
    public String fbAdUnit = null;

    /**
     * The ad unit to use for loading this card
     */
    @SerializedName("ad_unit")
    public String adUnit = null;

    /**
     * The target filter id for ad search
     */
    @SerializedName("target_filter_id")
    public String targetFilterId = null;

    /**
     * Boolean specifying whether we can show New items or not
     */
    @SerializedName("show_new_items")
    public boolean showNewItems = false;

    /**
     * Fallback value
     */
    public EntranceCard fallback = null;

    /**
     * URL related to this card
     */
    public String url = null;

    /**
     * The layout of the card
     */
    public Layout layout = null;

    /**
     * The full layout of the card
     */
    @SerializedName("full_layout")
    public Layout fullLayout = null;

    /**
     * Subtype of the card
     */
    public String subtype;

    /**
     * The label for this card
     */
    @SerializedName("extra_label")
    public Label extraLabel = null;

    /**
     * The hint type to use
     */
    @SerializedName("hint_type")
    public String hintType = "auto";

    /**
     * Gson runs the default constructor, so the values set here apply only when a key is absent:
     * shuffle stays true, hintType stays "auto", and boxed heightWidthRatio stays null.
     */
    @SerializedName("show_media_type")
    public boolean showMediaType = false;

    /**
     * The icon for this card
     */
    public ParallaxIcon image = null;

    /**
     * The publisher logo for this card
     */
    @SerializedName("publisher_logo")
    public ImageReference publisherLogo = null;

    /**
     * If the item is dismissable
     */
    public boolean dismissable = false;

    /**
     * Type of the card
     */
    public String type = null;

    /**
     * Preferred height and width ratio
     */
    @SerializedName("height_width_ratio")
    public Float heightWidthRatio = null;

    /**
     * Hiding package condition
     */
    @SerializedName("hide_pkg_condition")
    public String hidePkgCond = null;

    /**
     * Card label.
     */
    public static class Label {
        /**
         * color stays 0 when the JSON omits it. Layout likewise keeps COLUMNS as its style and 0
         * columns and elements.
         */
        public String label;
        public int color;
    }

    /**
     * UI Layout definition.
     */
    public static class Layout {
        /**
         * Style of the card
         */
        public String style = Constants.CardStyle.COLUMNS;
        /**
         * Number of columns.
         */
        public int columns;
        /**
         * Number of elements.
         */
        public int elements;
    }
}
