package com.velnenor.entrance.sdk.internal.net.tls;

/**
 * Exception class for TLS setup errors
 */
public class TLSException extends Exception {

    /**
     * Wraps the underlying cause, so callers handle one checked type for both key store and
     * certificate failures.
     */
    public TLSException(String text, Throwable throwable) {
        super(text, throwable);
    }
}
