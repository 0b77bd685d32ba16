/*
 * Supplies public and private keys looked up by a string identifier.
 */
package com.velnenor.entrance.security;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface KeyStore {
    PublicKey getPublicKey(String keyId);
    PrivateKey getPrivateKey(String keyId);
}
