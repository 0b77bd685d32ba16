package com.velnenor.entrance.sdk.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * Identifies a list: the id of the service it belongs to and the id of the list in that service.
 */
public class ListId {

    @SerializedName("service_id")
    private String serviceId;
    @SerializedName("list_id")
    private String listId;

    /**
     * Only for deserialization.
     */
    public ListId() {
    }

    /**
     * @param serviceId the id of the service
     * @param listId the id of the list within the service
     */
    public ListId(String serviceId, String listId) {
        this.serviceId = serviceId;
        this.listId = listId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getListId() {
        return listId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListId other = (ListId) o;
        return (serviceId == null ? other.serviceId == null : serviceId.equals(other.serviceId))
                && (listId == null ? other.listId == null : listId.equals(other.listId));
    }

    @Override
    public int hashCode() {
        int result = serviceId != null ? serviceId.hashCode() : 0;
        result = 31 * result + (listId != null ? listId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return serviceId + "/" + listId;
    }
}
