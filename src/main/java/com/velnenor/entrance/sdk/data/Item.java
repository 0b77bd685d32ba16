package com.velnenor.entrance.sdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An Item. An item has an ID and a type.
 * Other fields are typically populated depending on which type the item has.
 */
public class Item {
    private ItemType type;
    private String id;
    private String name;
    /**
     * Gson builds items through the public no-arg constructor, so this immutable empty default
     * remains when the key is absent. An explicit JSON null still replaces it with null.
     */
    private List<Action> actions = Collections.emptyList();
    private ImageReference icon;
    @SerializedName("promotional_image")
    private ImageReference promotionalImage;
    @SerializedName("super_promotional_image")
    private ImageReference superPromotionalImage;
    @SerializedName("publisher-logo")
    private ImageReference publisherLogo;
    private String reason;
    private Rating rating;
    private String genre;
    private String studio;
    private String subtitle;
    /**
     * These snake_case fields are read under their JSON names. getName, getGenre and getArtist
     * fall back to them when the primary field is null.
     */
    private String track_name;
    private String release_name;
    private String artist_name;
    private String genre_name;
    @SerializedName("bundle_id")
    private String packageName;
    @SerializedName("min_sdk_version")
    private int minSdkVersion;
    private boolean explicit;
    private List<String> platform = Collections.emptyList();
    @SerializedName("release_year")
    private String releaseYear;
    private String artist;
    private String label;
    private String vendor;
    /** {@link ItemType#APP} only */
    private String provider;
    /** {@link ItemType#APP} only */
    @SerializedName("release_date")
    private String releaseDate;
    /** {@link ItemType#APP} only */
    private String price;
    /** See {@link Card} */
    private List<Card> cards = Collections.emptyList();
    /** {@link ItemType#MOVIE} only */
    @SerializedName("age_limit")
    private int ageLimit;
    /** {@link ItemType#VIDEO} only */
    @SerializedName("series_name")
    private String seriesName;
    /** {@link ItemType#VIDEO} only */
    @SerializedName("season_number")
    private String seasonNumber;
    /** {@link ItemType#VIDEO} only */
    @SerializedName("season_name")
    private String seasonName;
    /** {@link ItemType#VIDEO} only */
    @SerializedName("episode_number")
    private String episodeNumber;

    @SerializedName("content_rating")
    private Item.ContentRating contentRating;
    /**
     * Gson skips transient fields, so every deserialized item starts with false here.
     */
    private transient boolean mHasMadeImpression;

    private Date campaignEndDate;

    private Boolean virtualPreload;

    /** The linked UEP item id */
    @SerializedName("uepId")
    private String uepId;

    @SerializedName("author")
    private String author;

    /**
     * {@link ItemType#APP} Link to the app's privacy policy
     */
    @SerializedName("privacy_policy_url")
    private String privacyPolicyUrl;

    /** Information about how an application can be downloaded and installed */
    @SerializedName("installation")
    private Installation installation;

    /**
     * @deprecated
     */
    @Deprecated
    @SerializedName("newItem")
    private boolean newItem;

    /**
     * Download and install data for an app, read from the "installation" object. Only parts,
     * permissions and the getters below are exposed.
     */
    public static class Installation {

        @SerializedName("parts")
        private List<InstallationPart> parts = Collections.emptyList();
        @SerializedName("usesPermissions")
        private List<String> permissions = Collections.emptyList();
        @SerializedName("minSdkVersion")
        private int minSdkVersion;
        @SerializedName("targetSdkVersion")
        private int targetSdkVersion;
        @SerializedName("versionName")
        private String versionName;
        @SerializedName("versionCode")
        private int versionCode;
        @SerializedName("packageName")
        private String pkg;
        @SerializedName("name")
        private String name;

        public List<InstallationPart> getParts() {
            return parts;
        }

        public List<String> getPermissions() {
            return permissions;
        }

        /**
         * Sums the part sizes, and no parts gives 0. This needs a non-null parts list, which the
         * empty default provides unless the JSON sets it to null.
         */
        public long getSize() {
            long size = 0;
            for (InstallationPart part : parts) {
                size += part.getSize();
            }
            return size;
        }

        public int getTargetSdkVersion() {
            return targetSdkVersion;
        }

        public String getVersionName() {
            return versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }

        public String getPackageName() {
            return pkg;
        }
    }

    /**
     * One downloadable piece of an installation. The JSON key "uri" is exposed through getUrl.
     */
    public static class InstallationPart {
        @SerializedName("uri")
        private String url;
        @SerializedName("type")
        private String type;
        @SerializedName("size")
        private long size;
        @SerializedName("signature")
        private String signature;
        @SerializedName("validation")
        private String validation;

        public String getUrl() {
            return url;
        }

        public String getType() {
            return type;
        }

        public long getSize() {
            return size;
        }

        public String getSignature() {
            return signature;
        }

        public String getValidation() {
            return validation;
        }
    }

    /**
     * The content rating info
     */
    public static class ContentRating {
        /**
         * Content rating system
         */
        private String rating_system;
        /**
         * Content rating url
         */
        private String url;

        public ContentRating() {
        }

        public String getUrl() {
            return url;
        }

        public String getRatingSystem() {
            return rating_system;
        }
    }

    /**
     * Constructs an item. Only here for reflection.
     */
    public Item() {
    }

    /**
     * Constructs an item specified by an ID and its {@link ItemType type}.
     * @param id the ID
     * @param type the type
     * @param name name of item
     * @param reason reason of item
     */
    public Item(String id, ItemType type, String name, String reason) {
        // Only these four fields are set here. The lists keep their empty defaults and the numeric
        // fields stay 0.
        super();
        this.id = id;
        this.type = type;
        this.name = name;
        this.reason = reason;
    }

    /**
     * Gets the item's ID.
     * @return the ID
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the type.
     * @return the type
     */
    public ItemType getType() {
        return type;
    }

    /**
     * Get the name of the item.
     *
     * <p>This is not applicable for all types of items, so it will be null if it does not exist.</p>
     *
     * @return The name, or null.
     */
    public String getName() {
        // Tries name, then track_name, release_name and artist_name in that order, and returns
        // null when all four are null. For example, with name null and track_name "A" the result
        // is "A".
        return name != null ? name : track_name != null ? track_name : release_name != null ?
                release_name : artist_name != null ? artist_name : name;
    }

    /**
     * @return the bundle id for the item
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Get the min SDK version required for the item
     * @return the minimum SDK version
     */
    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    /**
     * Gets the available actions.
     * @return available actions, or null
     */
    public List<Action> getActions() {
        return actions;
    }

    /**
     * Adds an action to this item.
     * @param action the action
     */
    public void addAction(Action action) {
        actions = actions != null ? new ArrayList<Action>(actions) : new ArrayList<Action>();
        actions.add(action);
    }

    /**
     * Gets a specific action, if existing.
     * @param actionType id
     * @return the action, or null
     */
    public Action getAction(String actionType) {
        // Goes through getActions so that an overriding getActions is searched too, such as the
        // lazily built list in UpdateCenterItem. actionType must be non-null because it receives
        // the equals call. The first match wins.
        List<Action> actions = getActions();
        if (actions != null) {
            for (Action action : actions) {
                if (actionType.equals(action.getType())) {
                    return action;
                }
            }
        }
        return null;
    }

    /**
     * @return the type icon, suitable for small areas
     */
    public ImageReference getIcon() {
        return this.icon;
    }

    /**
     * @return the promotional image, suitable for more detailed views
     */
    public ImageReference getPromotionalImage() {
        return promotionalImage;
    }

    /**
     * Sets the promotional image. Mostly useful for hard-coded items.
     * @param promotionalImage The promotional image
     */
    public void setPromotionalImage(ImageReference promotionalImage) {
        this.promotionalImage = promotionalImage;
    }

    /**
     * @return the promotional image, suitable for full screen croppable views
     */
    public ImageReference getSuperPromotionalImage() {
        return superPromotionalImage;
    }

    public String getReason() {
        return reason;
    }

    /**
     * Gets the genre.
     * @return the genre, or blank
     */
    public String getGenre() {
        // Falls back to genre_name when genre is null.
        return genre != null ? genre : genre_name;
    }

    /**
     * Gets the studio.
     * @return the studio, or blank
     */
    public String getStudio() {
        return studio;
    }

    /**
     * @return a rating summary
     */
    public Rating getRating() {
        return rating;
    }

    /**
     * Gets the release year.
     * @return the release year, or blank
     */
    public String getReleaseYear() {
        return releaseYear;
    }

    /**
     * Gets the artist name.
     * @return the artist, or blank
     */
    public String getArtist() {
        // Falls back to artist_name when artist is null.
        return artist != null ? artist : artist_name;
    }

    /**
     * See if the content is explicit (not suitable for all).
     * @return TRUE if explicit
     */
    public boolean isExplicit() {
        return explicit;
    }

    /**
     * Gets the label.
     * @return the label, or blank
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets the vendor name (for generic and media types).
     * @return the name, or blank
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * Returns the link that links to the details page in the item's original store.
     * These links have the 'detail' tag in the rel parameter of the corresponding action link.
     * @return Link to details page in the original store, or null if none exists.
     */
    public Link getDetailsLink() {
        // Reads the field directly rather than calling getActions, so an override of getActions is
        // not consulted here.
        return DataUtil.getLinkAction(actions, "detail");
    }

    /**
     * Gets the developer name (for apps).
     * @return the name, or blank
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Gets the release date (for apps).
     * @return the release date, or blank
     */
    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * Gets the price (for apps). Expressed in local currency.
     * @return the price, or blank
     */
    public String getPrice() {
        return price;
    }

    /**
     * Gets supported platforms
     * @return List of platforms
     */
    public List<String> getPlatform() {
        return platform;
    }

    /**
     * Gets the subtitle
     * @return subtitle
     */
    public String getSubTitle() {
        return subtitle;
    }

    /**
     * Gets the url of the publisher logo with the <i>simple</i> rel link.
     * @return The URL of the logo, or null
     */
    public String getPublisherLogoUrlSimple() {
        // Null when no publisher logo was supplied; otherwise the URL is looked up by the "simple"
        // rel.
        return publisherLogo != null ? publisherLogo.getUrlByRel("simple") : null;
    }

    /**
     * Gets the url of the publisher logo with the <i>detailed</i> rel link.
     * @return The URL of the logo, or null
     */
    public String getPublisherLogoUrlDetailed() {
        // Null when no publisher logo was supplied; otherwise the URL is looked up by the
        // "detailed" rel.
        return publisherLogo != null ? publisherLogo.getUrlByRel("detailed") : null;
    }

    /**
     * @return Content rating for the item
     */
    public Item.ContentRating getContentRating() {
        return contentRating;
    }

    /**
     * Get the list of cards of an item.
     * @return cards
     */
    public List<Card> getCards() {
        return cards;
    }

    /**
     * Gets the age limit for the item.
     * @return the age limit
     */
    public int getAgeLimit() {
        return ageLimit;
    }

    /**
     * Gets the series name (for videos).
     * @return series name
     */
    public String getSeriesName() {
        return seriesName;
    }

    /**
     * Gets the season number (for videos).
     * @return season number
     */
    public String getSeasonNumber() {
        return seasonNumber;
    }

    /**
     * Gets the season name (for videos).
     * @return season name
     */
    public String getSeasonName() {
        return seasonName;
    }

    /**
     * Gets the episode number (for videos).
     * @return episode number
     */
    public String getEpisodeNumber() {
        return episodeNumber;
    }


    /**
     * @return the virtual preload flag, or null if not set
     */
    public Boolean getVirtualPreload() {
        return virtualPreload;
    }

    /**
     * Gets the campaign end date.
     * @return The end date, after which the item should be removed
     */
    public Date getCampaignEndDate() {
        return campaignEndDate;
    }

    /**
     * @return The linked UEP item id
     */
    public String getUepId() {
        return uepId;
    }

    /**
     * Gets the author of the item
     * @return the author
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Link to the app's privacy policy
     * @return the link to the privacy policy
     */
    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }

    /**
     * Information about how an application can be downloaded and installed.
     * @return the installation
     */
    public Installation getInstallation() {
        return installation;
    }

    /**
     * Whether the item is marked as new.
     *
     * @deprecated
     */
    @Deprecated
    public boolean isNewItem() {
        return newItem;
    }

    /**
     * Sets whether this item has made an impression.
     */
    public void setHasMadeImpression(boolean hasMadeImpression) {
        // The flag is transient, so it is not kept across serialization.
        if (hasMadeImpression != mHasMadeImpression) {
            mHasMadeImpression = hasMadeImpression;
        }
    }

    /**
     * Identity is the id alone. Items with the same id but a different type or content are equal,
     * and two null ids are equal. The getClass check means a subclass instance never equals a
     * plain Item.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Item item = (Item) o;

        if (id != null ? !id.equals(item.id) : item.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals treating two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }
}
