package com.velnenor.entrance.utils;

/**
 * Marks a listener type that a {@link ListenerHandler} can keep and notify.
 */
public interface Listener {
}
