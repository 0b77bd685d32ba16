package com.velnenor.entrance.sdk.data;

/**
 * The operator of the device's network, as named by the server.
 */
public class Operator {

    private String title;

    public Operator() {
    }

    /**
     * @return the operator's name
     */
    public String getTitle() {
        return title;
    }
}
