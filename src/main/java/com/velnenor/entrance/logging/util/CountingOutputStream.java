package com.velnenor.entrance.logging.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to the wrapped stream and counts them.
 */
public class CountingOutputStream extends FilterOutputStream {

    private long mByteCount;

    public CountingOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Bytes written so far, whether or not they have been flushed.
     */
    public long getByteCount() {
        return mByteCount;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        mByteCount++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        mByteCount += len;
    }
}
