package com.velnenor.entrance.sdk.data;

import android.content.Intent;

import java.util.Iterator;
import java.util.List;

/**
 * Helper methods for items and actions.
 * 1. get link representation of the abstract Action concept.
 */
public class DataUtil {
    /**
     * Retrieves an action matching {@link com.velnenor.entrance.sdk.data.Constants.Type} via it's corresponding link.
     *
     * @param actions is a list of {@link com.velnenor.entrance.sdk.data.Action}
     * @param type    is the value to look for in the action list
     * @return the link associated to the respective action type
     */
    public static Link getLinkAction(List<Action> actions, String type) {
        Link result = null;
        // A null list or null type gives null instead of throwing.
        if(actions != null && type != null) {
            for (Action action : actions) {
                // The first matching action wins, even when its link is null.
                if (type.equals(action.getType())) {
                    result = action.getLink();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Retrieves an action matching {@link com.velnenor.entrance.sdk.data.Constants.Type} via it's corresponding Intent.
     * @param item the item that has the action
     * @param type is the value to look for in the action list
     * @return the intent of the requested action, or null if none.
     */
    public static Intent getIntent(Item item, String type) {
        Intent intent = null;
        if (item != null){
            Action action = item.getAction(type);
            if ( action != null) {
                intent = action.getIntent();
                // Falls back to the action's link. If that is also null, toIntent returns null, so
                // the result can still be null.
                if( intent == null){
                    // in case there is no intent use the link to do a call
                    intent = toIntent(action.getLink());
                }
            }
        }
        return intent;
    }

    /**
     * Retrieves an link action matching {@link com.velnenor.entrance.sdk.data.Constants.Type} via it's corresponding Intent.
     *
     * @param actions is a list of {@link com.velnenor.entrance.sdk.data.Action}
     * @param type    is the value to look for in the action list
     * @return the Intent associated to the respective action type
     */
    public static Intent getLinkActionIntent(List<Action> actions, String type) {
        Intent intent = null;
        Link link = getLinkAction(actions, type);
        // Unlike getIntent, this requires a non-null href before converting.
        if (link != null && link.getHref() != null) {
            intent = toIntent(link);
        }
        return intent;
    }

    /**
     * Transforms a link to an Intent.
     * @param link the link to convert to an intent
     * @return an Intent
     */
    private static Intent toIntent(Link link) {
        Intent intent;
        if (link == null) {
            intent = null;
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(link.getCompleteUrl());
            // NEW_TASK lets the intent start from a non-activity context. CLEAR_TASK only takes
            // effect together with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    /**
     * Retrieves an action matching Constants.Type via it's corresponding {@link android.content.Intent}.
     *
     * @param actions is a list of {@link com.velnenor.entrance.sdk.data.Action}
     * @param type    is the value to look for in the action list, for allowed values see {@link com.velnenor.entrance.sdk.data.Constants.Type}
     * @return the intent associated to the respective action type
     */
    public static Intent getIntentAction(List<Action> actions, String type) {
        Intent result = null;
        if( actions != null && type != null) {
            for (Action action : actions) {
                // Stops at the first match and never falls back to its link, so null is possible
                // even when a link exists.
                if (type.equals(action.getType())) {
                    result = action.getIntent();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Check if the item's icon contains a valid image url.
     * @param rawItem the item to check.
     * @return true if the icon contains a valid image url, false otherwise.
     */
    public static boolean containsValidImageUrl(Item rawItem) {
        boolean result = false;
        // rawItem must be non-null. Only a missing icon is handled.
        ImageReference imageReference = rawItem.getIcon();
        if( imageReference != null){
            result = imageReference.containsValidImageUrl();
        }
        return result;
    }
}
