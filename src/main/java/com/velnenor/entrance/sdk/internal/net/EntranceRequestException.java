package com.velnenor.entrance.sdk.internal.net;

/**
 * Exception class for {@link EntranceRequest} in case of failure.
 */
public class EntranceRequestException extends Exception {

    /**
     * Raised for TLS setup failures. connectToServer wraps it in an IOException.
     */
    public EntranceRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
