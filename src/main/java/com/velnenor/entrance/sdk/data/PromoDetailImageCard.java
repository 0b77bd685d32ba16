package com.velnenor.entrance.sdk.data;

/**
 * PromoDetailImageCard is a card containing large image, commonly a promotional image in an item.
 */
public class PromoDetailImageCard extends Card {

    private ImageReference image;

    /**
     * Leaves image null, so getImage returns null for cards created this way.
     */
    PromoDetailImageCard() {}

    /**
     * Create a new detail image card with the provided image.
     *
     * @param image the image containing links to the actual image.
     */
    public PromoDetailImageCard(ImageReference image) {
        this.image = image;
    }

    /**
     * Get the image of the card.
     *
     * @return An ImageReference containing the actual image. Use {@link
     * com.velnenor.entrance.sdk.data.ImageReference#getUrlByRel}
     * with a "simple" rel to get the the link for the image.
     */
    public ImageReference getImage() {
        return image;
    }
}
