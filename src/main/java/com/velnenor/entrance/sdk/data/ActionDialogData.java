package com.velnenor.entrance.sdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * A dialog card with a title, a description and one button that runs an action.
 */
public class ActionDialogData {

    private int id;
    private String title;
    private String description;
    @SerializedName("button_caption")
    private String buttonCaption;
    private Action action;
    @SerializedName("hide_instantly")
    private boolean hideInstantly;

    public ActionDialogData() {
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getButtonCaption() {
        return buttonCaption;
    }

    /**
     * @return the action of the button, or null
     */
    public Action getAction() {
        return action;
    }

    /**
     * @return true if the dialog hides as soon as the button is pressed
     */
    public boolean shouldHideInstantly() {
        return hideInstantly;
    }
}
