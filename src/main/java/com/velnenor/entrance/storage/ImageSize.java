package com.velnenor.entrance.storage;

/**
 * Image sizes in pixels, used to pick an image representation and to size bitmaps.
 */
public final class ImageSize {

    public static final int SMALL = 256;
    public static final int MEDIUM = 512;
    public static final int LARGE = 1024;

    private ImageSize() {
    }
}
