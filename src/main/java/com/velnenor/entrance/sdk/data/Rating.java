package com.velnenor.entrance.sdk.data;

/**
 * A rating summary of an item.
 */
public class Rating {

    /** The average score. */
    private float score;
    /** The number of votes. */
    private int total;

    public Rating() {
    }

    /**
     * @return the average score
     */
    public float getScore() {
        return score;
    }

    /**
     * @return the number of votes
     */
    public int getTotal() {
        return total;
    }
}
