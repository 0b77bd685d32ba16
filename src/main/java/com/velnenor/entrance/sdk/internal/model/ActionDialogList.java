package com.velnenor.entrance.sdk.internal.model;

import com.google.gson.annotations.SerializedName;
import com.velnenor.entrance.sdk.data.ActionDialogData;

import java.util.List;

/**
 * The action dialogs the server offers.
 */
public class ActionDialogList {

    @SerializedName("action_dialogs")
    private List<ActionDialogData> actionDialogs;

    public ActionDialogList() {
    }

    /**
     * @return the action dialogs, or null if none were sent
     */
    public List<ActionDialogData> getActionDialogs() {
        return actionDialogs;
    }
}
