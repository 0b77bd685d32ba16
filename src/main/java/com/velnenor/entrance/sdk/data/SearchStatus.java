/*
 * A changeable holder of one StatusCode, so a search's status can be given at creation and
 * replaced later through set().
 */
package com.velnenor.entrance.sdk.data;

/**
 * The status of a search.
 */
public class SearchStatus {

    public enum StatusCode {
        OK, NO_RESULT, NO_NETWORK, SERVER_ERROR
    }

    private StatusCode code;

    public SearchStatus(StatusCode code) {
        this.code = code;
    }

    public StatusCode get() {
        return code;
    }

    public void set(StatusCode code) {
        this.code = code;
    }
}
