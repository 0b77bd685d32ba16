package com.velnenor.entrance.sdk.data;

import android.text.TextUtils;

/**
 * Represent an image with link and size info.
 */
@SuppressWarnings("WeakerAccess")
public class ImageReference {

    public static class ImageLink {

        private String href;

        private SizeInfo size;

        private String rel;

        ImageLink() {
        }

        public ImageLink(String href, SizeInfo size) {
            this.href = href;
            this.size = size;
        }

        public String getHref() {
            return href;
        }

        public SizeInfo getSize() {
            return size;
        }

        public String getRel() {
            return this.rel;
        }

    }

    private ImageLink[] links;

    public ImageReference() {
    }

    public ImageReference(String href, int size) {
        this(new ImageLink[]{new ImageLink(href, new SizeInfo(size))});
    }

    public ImageReference(ImageLink[] links) {
        this.links = links;
    }

    /**
     * Get the links for available representations.
     *
     * @return the links.
     */
    public ImageLink[] getLinks() {
        return links;
    }

    /**
     * Get the URL to an image representation that is best suited for the requested size.
     *
     * @param requestedSize the requested size.
     * @return the URL to an image with the specified size, or null if no applicable URL exists.
     */
    public String getImageUrlSized(int requestedSize) {
        // Picks the smallest link at least requestedSize, or the largest link below it if none is
        // that large. A link without size counts as 0, and ties keep the earlier link. Example:
        // with sizes 100, 300 and 500, a request of 250 gives 300 and a request of 600 gives 500.
        String url = null;
        if (links != null && links.length > 0 && links[0] != null) {
            ImageLink closestLink = links[0];
            int closestSize = closestLink.getSize() == null ? 0 :
                    closestLink.getSize().getLessThan();

            for (int i = 1; i < links.length; i++) {
                ImageLink cadidateLink = links[i];
                if (cadidateLink == null) {
                    continue;
                }
                int candidateSize = cadidateLink.getSize() == null ? 0 :
                        cadidateLink.getSize().getLessThan();

                if (candidateSize >= requestedSize) {
                    // Take the candidate when it fits more tightly, or when the current pick is
                    // still smaller than requested.
                    if (candidateSize < closestSize || closestSize < requestedSize) {
                        closestLink = cadidateLink;
                        closestSize = candidateSize;
                    }
                } else if (candidateSize > closestSize &&
                        closestSize < requestedSize) {
                    closestLink = cadidateLink;
                    closestSize = candidateSize;
                }
            }
            url = closestLink.getHref();
        }
        return url;
    }

    /**
     * Check if the {@link ImageReference} is empty.
     *
     * @return true if there are no references, otherwise false.
     */
    public boolean isEmpty() {
        // An array holding only null entries counts as not empty here, yet containsValidImageUrl()
        // returns false for it.
        return links == null || links.length == 0;
    }

    /**
     * See if there is a valid image link in any link.
     *
     * @return true if at least one link is valid, otherwise false.
     */
    public boolean containsValidImageUrl() {
        if (links == null || links.length == 0) {
            return false;
        }

        boolean valid = false;
        for (ImageLink link : links) {
            if (link != null && !TextUtils.isEmpty(link.getHref())) {
                valid = true;
                break;
            }
        }
        return valid;
    }


    /**
     * Gets the url to an image representation that is defined by the {@code rel} parameter.
     *
     * @param rel The image representation type.
     * @return The URL of the image if found, otherwise null.
     */
    public String getUrlByRel(final String rel) {
        if (rel != null && links != null) {
            for (ImageLink il : links) {
                // The exact, case-sensitive match on the first link wins, even if later links
                // share the same rel.
                if (il != null && rel.equals(il.getRel())) {
                    return il.getHref();
                }
            }
        }
        return null;
    }

}
