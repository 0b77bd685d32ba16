package com.velnenor.entrance.sdk.data;

/**
 * A startup dialog: an id and the URL of the page to show.
 */
public class DialogData {

    private int id;
    private String url;

    public DialogData() {
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
