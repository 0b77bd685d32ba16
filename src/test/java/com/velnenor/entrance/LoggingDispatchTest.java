/*
 * Runs the logging path end to end against a ContentServer on the log_url root. Entries reach the
 * LogEntryHelper table through LoggingService, and Dispatcher, alone or inside DispatchService,
 * posts them to /log/ as JSON with an entries array and deletes what was sent. Each test checks
 * the table count and the server's recorded requests. Chunk size, a failing endpoint and a
 * destination that drops after two opens show which entries stay stored. setUp turns on personal
 * data and completes the legal text before any entry is logged.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.velnenor.entrance.logging.LoggingService;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.logging.db.LogEntryHelper;
import com.velnenor.entrance.logging.dispatch.DispatchInfo;
import com.velnenor.entrance.logging.dispatch.DispatchService;
import com.velnenor.entrance.logging.dispatch.Dispatcher;
import com.velnenor.entrance.logging.dispatch.LoggDestination;
import com.velnenor.entrance.logging.dispatch.Network;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.stub.ContentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Usage logging and dispatch: usage log entries reach LogEntryProvider through LoggingService, and a dispatch posts them
 * to the log server and empties the table.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingDispatchTest {

    private Application mApp;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The stub serves the log server's root, so posts to /log/ under log_url land here and can
        // be read back with requests.
        mServer = ContentServer.forRootUrl(mApp.getString(R.string.log_url));
        mServer.start();
        BackgroundTestSupport.bindPreferences(mApp);
        EntrancePreferences.setUsePersonalData(mApp, true);
        EntrancePreferences.setResurfaceLegalTextCompleted();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void loggedEventIsStoredThenDispatchedAndDeleted() throws Exception {
        // Logging the error doesn't write the table by itself; it starts LoggingService, whose
        // intent runStartedLoggingService then handles.
        UsageLogging.logClientError("boom");
        runStartedLoggingService();
        assertEquals(1, LogEntryHelper.getCount(mApp));

        // DispatchService with ACTION_SYNC_LOGS runs the whole dispatch: one post for the single
        // entry, then the table is emptied.
        BackgroundTestSupport.handle(Robolectric.setupService(DispatchService.class),
                new Intent(DispatchService.ACTION_SYNC_LOGS));

        List<ContentServer.Request> posts = mServer.requests("/log/");
        assertEquals(1, posts.size());
        assertEquals("POST", posts.get(0).method);
        JSONObject body = new JSONObject(posts.get(0).body);
        JSONObject entry = body.getJSONArray("entries").getJSONObject(0);
        assertEquals("client-error", entry.getString("event"));
        assertEquals("boom", entry.getString("error"));
        // The service sends the app's log_api_key resource as the Api-Key header, whereas the
        // dispatchers built below are given the key "key".
        assertEquals(mApp.getString(R.string.log_api_key), posts.get(0).header("Api-Key"));
        assertEquals(0, LogEntryHelper.getCount(mApp));
    }

    @Test
    public void failedDispatchKeepsEntries() throws Exception {
        LogEntryHelper.addLogEntry(mApp, "{\"event\":\"a\"}");
        // setFailing makes the server fail requests under /log/, so the post can't succeed.
        mServer.setFailing("/log/");

        boolean sent = newDispatcher(Dispatcher.DEFAULT_CHUNK_SIZE).dispatch();

        // dispatch returns false and deletes nothing, which leaves the entry for a later dispatch.
        assertEquals(false, sent);
        assertEquals(1, LogEntryHelper.getCount(mApp));
    }

    @Test
    public void entriesBeyondChunkSizeGoInFurtherPosts() throws Exception {
        for (int i = 0; i < 3; i++) {
            LogEntryHelper.addLogEntry(mApp, "{\"event\":\"e" + i + "\"}");
        }

        // A chunk size of 1 byte is smaller than any entry, which pushes the three entries across
        // several posts.
        assertTrue(newDispatcher(1).dispatch());

        // A chunk closes once the bytes written reach its size, so the entries spread over posts.
        List<ContentServer.Request> posts = mServer.requests("/log/");
        assertTrue(posts.size() > 1);
        StringBuilder events = new StringBuilder();
        for (ContentServer.Request post : posts) {
            JSONArray entries = new JSONObject(post.body).getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                events.append(entries.getJSONObject(i).getString("event"));
            }
        }
        // Joining the events over all posts in order gives e0e1e2, so the chunks keep the table's
        // order and no entry is sent twice or dropped.
        assertEquals("e0e1e2", events.toString());
        assertEquals(0, LogEntryHelper.getCount(mApp));
    }

    @Test
    public void entriesOfAFailedLaterChunkStay() throws Exception {
        for (int i = 0; i < 3; i++) {
            LogEntryHelper.addLogEntry(mApp, "{\"event\":\"e" + i + "\"}");
        }
        // The real Network carries the two posts that succeed; the wrapper only decides when open
        // starts failing.
        final Network network = new Network(mApp.getString(R.string.log_url), "key");
        // The connection is lost after two posts: the first chunk holds no entry, the second one.
        LoggDestination lostAfterTwoPosts = new LoggDestination() {
            private int mOpened;

            @Override
            public OutputStream open() throws IOException {
                // The third open and every one after it throw: opens 1 and 2 reach the server and
                // open 3 fails.
                if (++mOpened > 2) {
                    throw new IOException("connection lost");
                }
                return network.open();
            }

            @Override
            public void close() throws IOException {
                network.close();
            }
        };

        assertTrue(newDispatcher(lostAfterTwoPosts, 1).dispatch());

        int sent = 0;
        for (ContentServer.Request post : mServer.requests("/log/")) {
            sent += new JSONObject(post.body).getJSONArray("entries").length();
        }
        // One entry sent and two kept: the failed chunk deletes only entries that were already
        // posted, and dispatch still returned true above.
        assertEquals(1, sent);
        assertEquals(2, LogEntryHelper.getCount(mApp));
    }

    @Test
    public void clearingWipesStoredEntries() throws Exception {
        LogEntryHelper.addLogEntry(mApp, "{\"event\":\"a\"}");
        Intent clear = new Intent(mApp, LoggingService.class);
        // USER_CHANGED_PREFERENCE set to true makes LoggingService wipe the table rather than log
        // an entry.
        clear.putExtra(LoggingService.USER_CHANGED_PREFERENCE, true);

        BackgroundTestSupport.handle(Robolectric.setupService(LoggingService.class), clear);

        assertEquals(0, LogEntryHelper.getCount(mApp));
    }

    @Test
    public void dynamicLoggingLevelDecidesWhichEventsAreStored() throws Exception {
        FeatureConfig config = GsonUtil.getGson().fromJson("{\"dynamic_logging\":{\"level\":"
                + "{\"allow\":[\"a\"],\"disallow\":[\"a\",\"b\"],\"allow_default\":false}}}",
                FeatureConfig.class);
        DataSources.localStorage(mApp).setFeatureConfig(config);
        try {
            for (String tag : new String[] {"a", "b", "c"}) {
                Intent log = new Intent(mApp, LoggingService.class);
                log.putExtra(LoggingService.DATA, "{\"event\":\"" + tag + "\"}");
                // DATA_TAG is the value the level lists are matched against, and DATA carries the
                // text that is stored.
                log.putExtra(LoggingService.DATA_TAG, tag);
                BackgroundTestSupport.handle(Robolectric.setupService(LoggingService.class), log);
            }
        } finally {
            // An empty FeatureConfig is put back in finally, so even a failing handle call leaves
            // no filter stored.
            DataSources.localStorage(mApp).setFeatureConfig(new FeatureConfig());
        }

        // Only the allow list passes: b is disallowed and c falls to allow_default (false).
        try (Cursor stored = LogEntryHelper.getAllLogEntries(mApp)) {
            // a appears on both the allow and disallow lists and is still stored, so for the same
            // tag the allow list wins over the disallow list.
            assertEquals(1, stored.getCount());
            stored.moveToFirst();
            assertEquals("{\"event\":\"a\"}", LogEntryHelper.getDataFromCursor(stored));
        }
    }

    /**
     * Points a plain Network at log_url with the key "key" for tests that need the real transport.
     */
    private Dispatcher newDispatcher(int chunkSize) {
        return newDispatcher(new Network(mApp.getString(R.string.log_url), "key"), chunkSize);
    }

    private Dispatcher newDispatcher(LoggDestination destination, int chunkSize) {
        // Uses the same URL and key as the destination; no test here checks the remaining
        // arguments.
        DispatchInfo info = new DispatchInfo(mApp.getString(R.string.log_url), "key", "1.0",
                "device", null);
        return new Dispatcher(mApp, destination, chunkSize, info);
    }

    private void runStartedLoggingService() throws Exception {
        // Takes the LoggingService start that logging queued and runs it on a freshly set-up
        // service.
        Intent started = BackgroundTestSupport.nextStartedService(mApp, LoggingService.class);
        BackgroundTestSupport.handle(Robolectric.setupService(LoggingService.class), started);
    }

}
