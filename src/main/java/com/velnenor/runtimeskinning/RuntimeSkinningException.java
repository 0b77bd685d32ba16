package com.velnenor.runtimeskinning;

/**
 * Thrown when a skin can't be applied to an app.
 */
public class RuntimeSkinningException extends Exception {

    public RuntimeSkinningException(Throwable cause) {
        super(cause);
    }
}
