package com.velnenor.entrance.sdk.data;

/**
 * The type of an item. A type belongs to a service, has an id (see the item types of
 * {@link Constants.Type}) and a name that can be shown.
 */
public class ItemType {

    private String service;
    private String id;
    private String name;

    /**
     * Constructs a type. Only here for reflection.
     */
    public ItemType() {
    }

    /**
     * @param service the id of the service the type belongs to
     * @param id the type id
     * @param name the name of the type
     */
    public ItemType(String service, String id, String name) {
        this.service = service;
        this.id = id;
        this.name = name;
    }

    /**
     * @return the id of the service the type belongs to
     */
    public String getService() {
        return service;
    }

    /**
     * @return the type id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name of the type
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ItemType other = (ItemType) o;
        return equal(service, other.service) && equal(id, other.id) && equal(name, other.name);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = service != null ? service.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return service + "/" + id;
    }
}
