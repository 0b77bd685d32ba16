package com.velnenor.entrance.sdk.data;

/**
 * An extra of an intent: a name, a value and the type of the value (see the intent extra types
 * of {@link Constants.Type}).
 */
public class Extra {

    private String name;
    private String value;
    private String type;

    public Extra() {
    }

    /**
     * @param name the name of the extra
     * @param value the value as a string
     * @param type the type of the value, for example "String" or "Integer"
     */
    public Extra(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
