package com.velnenor.entrance.sdk.data;

import java.util.List;

/**
 * JSON deserializing class to be used together with Gson.
 */
@SuppressWarnings("unused")
public class ExtendedMetaDataInfo {

    List<Icon> icons;

    String listName;

    /**
     * String fields default to "" when the key is absent, but listName and icons stay null.
     */
    String id = "";

    String appType = "";

    String releaseNotesUrl = "";

    String publisher = "";

    String promotionalImageUrl = "";

    String getId() {
        return id;
    }

    String getAppType() {
        return appType;
    }

    public String getListName() {
        return listName;
    }

    /**
     * Create a link pointing to the release notes in XML format.
     * @return the link
     */
    public Link getReleaseNotesLink() {
        // A new Link is built on each call, from "" when no URL was sent.
        return new Link(releaseNotesUrl);
    }

    String getPublisher() {
        return publisher;
    }

    /**
     * Get the url of the icon with the highest resolution, or of the first icon if none has a higher one.
     * @return the icon url, or null if there are no icons
     */
    public String getIconUrl() {
        String iconUrl = null;
        if(icons != null && icons.size() > 0) {
            // Starting at 0 means only a positive resolution replaces the first icon. With
            // resolutions "abc", "48", "96", "96", the first "96" icon wins.
            Long currentResolution = 0L;
            iconUrl = icons.get(0).getUrl();
            for(Icon icon : icons) {
                try {
                    // A null or non-numeric resolution throws NumberFormatException, so that icon
                    // is skipped.
                    Long iconResolution = Long.parseLong(icon.getResolution());
                    if(iconResolution > currentResolution) {
                        currentResolution = iconResolution;
                        iconUrl = icon.getUrl();
                    }
                } catch(NumberFormatException ignored) {
                }
            }
        }

        return iconUrl;
    }

    public String getPromoImage() {
        return promotionalImageUrl;
    }

    private static class Icon {

        String url;

        String resolution;

        public String getUrl() {
            return url;
        }

        public String getResolution() {
            return resolution;
        }

    }
}
