package com.velnenor.entrance.logging.dispatch;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A destination that log entries are written to.
 */
public interface LoggDestination {
    /**
     * Opened once per chunk and closed after it, so each open and close pair carries one batch.
     */
    OutputStream open() throws IOException;
    void close() throws IOException;
}
