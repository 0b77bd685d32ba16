package com.velnenor.entrance.npam;

/**
 * A SEN account on the device.
 */
public class SenAccount {

    /** The account name. */
    public final String name;
    /** The account type. */
    public final String type;

    /**
     * Constructs an instance.
     *
     * @param name the account name
     * @param type the account type
     */
    public SenAccount(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
