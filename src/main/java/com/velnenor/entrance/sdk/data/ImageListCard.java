package com.velnenor.entrance.sdk.data;

import java.util.Collections;
import java.util.List;

/**
 * A card holding a list of images, for example screenshots.
 */
public class ImageListCard extends Card {

    private List<ImageReference> images = Collections.emptyList();

    public ImageListCard() {
    }

    /**
     * @param images the images
     */
    public ImageListCard(List<ImageReference> images) {
        this.images = images;
    }

    /**
     * @return the images of the card
     */
    public List<ImageReference> getImages() {
        return images;
    }
}
