package com.velnenor.entrance.sdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * An image made of layers that move against each other. The first layer is the background.
 */
public class ParallaxIcon {

    private SubImage[] images = new SubImage[0];

    public ParallaxIcon() {
    }

    /**
     * @return the layers, background first
     */
    public SubImage[] getImages() {
        return images;
    }

    /**
     * One layer of a parallax image, placed at an offset.
     */
    public static class SubImage {
        private String href;
        @SerializedName("offset_x")
        private int offsetX;
        @SerializedName("offset_y")
        private int offsetY;

        public SubImage() {
        }

        public String getHref() {
            return href;
        }

        public int getOffsetX() {
            return offsetX;
        }

        public int getOffsetY() {
            return offsetY;
        }
    }
}
