/*
 * Holds the payload of a push notification as a plain value object that Gson fills from JSON; the
 * annotations map the keys notification_type, image and trigger_time onto fields named
 * differently, and the getters expose the result to the handlers.
 */
package com.velnenor.entrance.gcm.messagehandler.data;

import com.google.gson.annotations.SerializedName;
import com.velnenor.entrance.sdk.data.IntentInfo;

import java.util.List;

/**
 * The payload of a push notification, read from the JSON of the "notification_data" extra, e.g.
 * {"id":"..","notification_type":"music","title":"..","description":"..","image":"http://..",
 * "icon":null,"category":"promo","intents":[{"data":"entrance://app/movies/","action":
 * "android.intent.action.VIEW","extras":[]}],"script":"<base64 JavaScript>","trigger_time":0}
 */
public class Notification {

    private String id;
    @SerializedName("notification_type")
    private String notificationType;
    private String title;
    private String description;
    @SerializedName("image")
    private String imageHref;
    private String icon;
    private String category;
    /**
     * Null when the JSON has no intents key, since Gson leaves the fields it does not find unset;
     * each entry carries an intent's data, action and extras.
     */
    private List<IntentInfo> intents;
    private String script;
    /**
     * Local wall-clock time in ms at which to show it; 0 or absent means now.
     */
    @SerializedName("trigger_time")
    private long triggerTime;

    /**
     * This constructor sets no trigger time, so it stays at 0 and a notification built here is
     * shown at once.
     */
    public Notification(String id, String notificationType, String title, String description,
            String imageHref, String icon, String category, List<IntentInfo> intents, String script) {
        this.id = id;
        this.notificationType = notificationType;
        this.title = title;
        this.description = description;
        this.imageHref = imageHref;
        this.icon = icon;
        this.category = category;
        this.intents = intents;
        this.script = script;
    }

    public String getId() {
        return id;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageHref() {
        return imageHref;
    }

    public String getCategory() {
        return category;
    }

    public List<IntentInfo> getIntents() {
        return intents;
    }

    /**
     * The base64 encoded script, or null.
     */
    public String getScript() {
        return script;
    }

    /**
     * Gson fills this from trigger_time; a payload without that key leaves it at 0.
     */
    public long getTriggerTime() {
        return triggerTime;
    }
}
