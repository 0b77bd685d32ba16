/*
 * Holds a service name and an item id as a final pair, with equals and hashCode both built from
 * these two fields so that instances compare by value.
 */
package com.velnenor.entrance.sdk.data;

/**
 * Info about a seen item
 */
public class SeenItemInfo {
    private final String service;
    private final String id;

    /**
     * Constructor
     */
    public SeenItemInfo(String service, String id) {
        this.service = service;
        this.id = id;
    }

    /**
     * @return the service
     */
    public String getService() {
        return service;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SeenItemInfo that = (SeenItemInfo) o;

        // Two infos are equal only when both fields match, and a null field matches only another
        // null.
        if (service != null ? !service.equals(that.service) : that.service != null) return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null field adds 0, so an info with both fields null hashes to 0; the id is added after
        // multiplying the service hash by 31.
        int result = service != null ? service.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SeenItemInfo [service:" + service + ", id:" + id + "]";
    }
}
