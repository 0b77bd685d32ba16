package com.velnenor.entrance.logging.dispatch;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A destination implementation that sends logs to the logcat system log
 * using the Log.d method.
 * A resulting log entry will have the "Entrance SDK" tag.
 */
public class LogCatDestination implements LoggDestination {

    private ByteArrayOutputStream out;

    @Override
    public OutputStream open() {
        // Each open starts an empty buffer, so close logs only the bytes written since the latest
        // open.
        out = new ByteArrayOutputStream();
        return out;
    }

    @Override
    public void close() {
        // Requires a prior open. Closing a ByteArrayOutputStream has no effect, so its bytes stay
        // readable; they decode with the platform default charset.
        try {
            out.close();
            Log.d("Entrance SDK", "Sent log data:");
            Log.d("Entrance SDK", new String(out.toByteArray()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
