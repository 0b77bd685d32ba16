package com.velnenor.entrance.sdk.data;

/**
 * Size info of an image representation: the image is smaller than the given size in pixels.
 */
public class SizeInfo {

    private int lessThan;

    SizeInfo() {
    }

    /**
     * @param lessThan the size in pixels the image is smaller than
     */
    public SizeInfo(int lessThan) {
        this.lessThan = lessThan;
    }

    /**
     * @return the size in pixels the image is smaller than
     */
    public int getLessThan() {
        return lessThan;
    }
}
