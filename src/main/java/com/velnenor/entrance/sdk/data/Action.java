package com.velnenor.entrance.sdk.data;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;
import com.velnenor.entrance.sdk.util.IntentUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Model of the Action object.
 */
public class Action {
    /** Type of action. @see {@link com.velnenor.entrance.sdk.data.Constants.Type} */
    private String type;

    /** The link associated with this action.  */
    private Link link;

    /** The android intent info associated with this action. Use getIntent to get the resolved intent.  */
    private IntentInfo intent = new IntentInfo();

    /** Contains one or more intents associated with this action. */
    private List<IntentInfo> intents = Collections.emptyList();

    /** The log values associated with this action.  */
    @SerializedName("log_values")
    private Map<String, String> logValues;

    /** An action has a link.  */
    public Action(Link link, String type) {
        // Leaves intent and intents at their defaults, so only the link and type come from the
        // caller.
        this.link = link;
        this.type = type;
    }

    /**
     * Default Constructor
     */
    public Action(){

    }

    /**
     * Get type.
     * @return the type of action
     * @see {@link com.velnenor.entrance.sdk.data.Constants.Type}
     */
    public String getType() {
        return type;
    }

    /**
     * Get link.
     * @return the link
     */
    public Link getLink() {
        return link;
    }

    /**
     * Get log values.
     * @return the log values associated to the action.
     */
    public Map<String, String> getLogValues() {
        // Has no default, so this is null when the log_values key is absent.
        return logValues;
    }

    /**
     * Get the target package for the intent.
     * @return the target package.
     */
    public String getTargetPackage(){
        // Relies on intent being non-null. It defaults to an empty IntentInfo and only becomes
        // null if deserialization writes null into it.
        return intent.getTarget();
    }

    /**
     * Get an android intent associated to this action, resolved from the intent infos
     * and the single intent info of this action.
     * @return an intent defined for this action, or null if none could be resolved.
     */
    public Intent getIntent() {
        // Passes both sources together. With the defaults, the list is empty and the single info
        // is an empty IntentInfo, not null.
        return IntentUtil.getResolvableIntent(getIntentInfos(), getIntentInfo());
    }

    /**
     *
     * get the intent info associated to this action.
     * @return an intent info associated to this action. Null if not defined.
     */
    public IntentInfo getIntentInfo() {
        // Keeps its empty default when the JSON has no intent key, because the no-argument
        // constructor runs first.
        return intent;
    }


    /**
     *
     * get the intent infos associated to this action.
     * @return a list of intent info associated to this action. Empty list if not defined.
     */
    public List<IntentInfo> getIntentInfos() {
        return intents;
    }
}
