package com.velnenor.entrance.logging.dispatch;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.velnenor.entrance.logging.db.LogEntryHelper;
import com.velnenor.entrance.logging.db.LogEntryTable;
import com.velnenor.entrance.logging.util.CountingOutputStream;
import com.velnenor.entrance.sdk.internal.util.CursorUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * Fetches the entries from the database and sends them to the server.
 * // An example of how to use this class:
 * Dispatcher dispatcher = Dispatcher.create(context, chunkSize, dispatchInfo);
 * dispatcher.dispatch();
 */
public class Dispatcher {
    /**
     * Byte threshold per request. A chunk ends after the first entry that brings the bytes written
     * to the stream to this value or above, so it can exceed it by one entry.
     */
    public static final int DEFAULT_CHUNK_SIZE = 10000;
    private final Context mContext;
    private final LoggDestination mDestination;
    private final DispatcherHelper mDispatcherHelper;
    private final DispatchInfo mInfo;
    private int mChunkSize;
    private long mLastSentId;

    /**
     * Create a new Dispatcher
     */
    public static Dispatcher create(Context appContext, int chunkSize, DispatchInfo info) {
        LoggDestination destination = new Network(info.rootUrl, info.apiKey);
        return new Dispatcher(appContext, destination, chunkSize, info);
    }

    public Dispatcher(Context context, LoggDestination destination, int chunkSize, DispatchInfo info) {
        this.mContext = context;
        this.mDestination = destination;
        this.mDispatcherHelper = new DispatcherHelper();
        this.mChunkSize = chunkSize;
        this.mInfo = info;
    }

    /**
     * Go through all DB entries and dispatch them to the server.
     *
     * @return true if any entries have been sent.
     */
    public boolean dispatch() {
        int entriesWritten = sendData(mContext);
        // Deletes only the rows of the chunks that went out: rows of a failed chunk, and rows
        // logged while sending, stay. Nothing is deleted when no entry went out.
        if (entriesWritten > 0) {
            deleteSentEntries(mContext);
        }
        return entriesWritten > 0;
    }

     /**
     * Delete the sent entries from the DB table.
     */
    private void deleteSentEntries(Context context) {
        int rowsDeleted = LogEntryHelper.deleteLogEntriesUpTo(context, mLastSentId);

        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Deleted a total of " + rowsDeleted + " LogEntrys from database.");
        }
    }

    /**
     * Send data from the DB down a stream to the server.
     *
     * Send until all data has been sent, or some error occured.
     *
     * @return how many entries that has been sent.
     */
    private int sendData(Context context) {
        Cursor logEntryCursor = null;
        int count = 0;
        try {
            logEntryCursor = LogEntryHelper.getAllLogEntries(context);

            // An empty cursor counts as after last, so the destination is never opened. A new
            // cursor starts before the first row, so the first pass reads nothing there and moves
            // to row 0. Each pass sends one chunk and leaves the cursor on the first unsent row.
            while (logEntryCursor != null && !logEntryCursor.isAfterLast()) {
                // If logEntryCursor is empty, don't try anything at all, doesn't make sense.
                // Let's build something reasonably sized.
                count += sendEntries(context, logEntryCursor);
            }
        } catch (IOException e) {
            if (DispatchConfig.DEBUG) {
                Log.w(DispatchConfig.LOG_TAG, "Problems sending entries/connecting to server.", e);
            }

            // We got a connectivity/connection problem, break and don't try more.
        } catch (SQLException e) {
            if (DispatchConfig.DEBUG) {
                Log.w(DispatchConfig.LOG_TAG, "Problems sending entries.", e);
            }
            // Something is wrong with the database, abort for now.
        } finally {
            CursorUtil.closeSilently(logEntryCursor);
        }

        return count;
    }

    /**
     * Send as many entries as possible according to the given {@link Dispatcher#mChunkSize}.
     *
     * Updates the logEntryCursor to keep track on the current position.
     * @return number of successfully dispatched entries.
     */
    private int sendEntries(Context context, Cursor logEntryCursor) throws IOException {
        int count = 0;
        long lastId = mLastSentId;
        // Counts the written bytes so that each chunk stops once it reaches mChunkSize.
        CountingOutputStream stream = new CountingOutputStream(
                new BufferedOutputStream(this.mDestination.open(), mChunkSize * 2));
        try {
            mDispatcherHelper.prepareForSendingLogEntries(context, stream, mInfo);
            do {
                String entry = LogEntryHelper.getDataFromCursor(logEntryCursor);
                if (entry != null) {
                    // isLast refers to the final row of the whole table, not of this chunk.
                    mDispatcherHelper.sendLogEntry(entry, logEntryCursor.isLast());
                    lastId = logEntryCursor.getLong(
                            logEntryCursor.getColumnIndex(LogEntryTable.Columns.ID));
                    ++count;
                }
            } while (logEntryCursor.moveToNext() && stream.getByteCount() < mChunkSize);
            // The logEntryCursor is at the next entry that should be sent, or it's after last.

            // Force the entries to be sent by flushing.
            stream.flush();

            // Must follow the flush so all buffered bytes reach the destination before the helper
            // finishes and the destination closes.
            mDispatcherHelper.doneSendingLogEntries();
        } finally {
            this.mDestination.close();
        }
        // The chunk counts as sent only once the destination has closed without an error.
        mLastSentId = lastId;

        if (DispatchConfig.DEBUG) {
            Log.d(DispatchConfig.LOG_TAG, "Dispatcher sent " + count + " entries");
        }

        return count;
    }

}
