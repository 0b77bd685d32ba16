package com.velnenor.entrance.sdk.internal.model;

import com.velnenor.entrance.sdk.data.ItemType;

/**
 * A list as downloaded from the server and stored locally: its id, the URL it came from, when it
 * was fetched, until when it is valid, the type of its items and its raw JSON.
 */
public class ServerList {

    private final ListId id;
    private final String url;
    private final long created;
    private final long validUntil;
    private final String rawJson;
    private ItemType type;

    /**
     * Creates a list fetched now.
     * @param id the list id
     * @param url the URL the list was fetched from
     * @param validUntil the time in ms until the list is valid
     * @param rawJson the list as JSON, may be null when only the metadata is read
     */
    public ServerList(ListId id, String url, long validUntil, String rawJson) {
        this(id, url, System.currentTimeMillis(), validUntil, rawJson);
    }

    /**
     * @param id the list id
     * @param url the URL the list was fetched from
     * @param created the time in ms the list was fetched
     * @param validUntil the time in ms until the list is valid
     * @param rawJson the list as JSON, may be null when only the metadata is read
     */
    public ServerList(ListId id, String url, long created, long validUntil, String rawJson) {
        this.id = id;
        this.url = url;
        this.created = created;
        this.validUntil = validUntil;
        this.rawJson = rawJson;
    }

    public ListId getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public long getCreated() {
        return created;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public String getRawJson() {
        return rawJson;
    }

    /**
     * @return the type of the list's items, or null
     */
    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }
}
