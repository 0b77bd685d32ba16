package com.velnenor.entrance.security;

public class Keys {
    // Public key used to verify notifications.
    public static final String NOTIFICATION_PUBLIC_KEY = "notif_public_key2";

    // Private key used to generate notifications.
    public static final String NOTIFICATION_PRIVATE_KEY = "notif_private_key2";

    // Legacy public key used to verify notifications.
    public static final String NOTIFICATION_LEGACY_PUBLIC_KEY = "notif_public_key";

    // Legacy private key used to generate notifications.
    public static final String NOTIFICATION_LEGACY_PRIVATE_KEY = "notif_private_key";
}
