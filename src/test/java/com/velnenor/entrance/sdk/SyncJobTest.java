/*
 * Runs syncs through SyncRunner against a local ContentServer started in setUp and stopped in
 * tearDown. It reads the results both straight from EntranceProvider and through EntranceSdk. The
 * single test makes three syncs in order. The first stores six lists and the filterconfig key. An
 * unforced second sends no request. A forced third, after the server stops, fails but leaves the
 * stored lists and cards in place.
 */
package com.velnenor.entrance.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;

import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.storage.provider.EntranceProvider;
import com.velnenor.entrance.sdk.internal.sync.SyncResultSender;
import com.velnenor.entrance.stub.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Sync: a sync against the content server stand-in fills EntranceProvider and the SDK serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private Context mContext;
    private ContentServer mServer;
    private String mRootUrl;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // Clearing storage first makes the first sync start empty, so its counts are not mixed
        // with data left by an earlier test.
        DataSources.localStorage(mContext).clear();
        mServer = new ContentServer();
        mServer.start();
        mRootUrl = mServer.rootUrl();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void syncStoresContentReportsNoChangeThenFailureAndKeepsData() throws Exception {
        assertEquals(SyncResultSender.SYNC_RESULT_SUCCESS, sync(false));

        assertEquals(6, storedLists());
        try (Cursor config = mContext.getContentResolver().query(EntranceProvider.KEY_VALUE_URI,
                null, "key = ?", new String[] {"filterconfig"}, null)) {
            assertEquals(1, config.getCount());
        }
        EntranceSdk sdk = new EntranceSdk(mContext);
        List<EntranceCard> cards = sdk.getCards("landingpage");
        // The landing page holds 13 cards, the first with id hint_auto, as served by the
        // ContentServer.
        assertEquals("hint_auto", cards.get(0).id);
        assertEquals(13, cards.size());
        ItemList topApps = sdk.getItemList(new ListId("apps", "top_apps"));
        assertEquals(5, topApps.getItems().size());
        assertEquals("Quick Scan", topApps.getItems().get(0).getName());

        // Every list is still valid, so nothing is fetched.
        int requests = mServer.requests().size();
        assertEquals(SyncResultSender.SYNC_RESULT_NO_CHANGE, sync(false));
        // The request count taken before the sync must be unchanged after it.
        assertEquals(requests, mServer.requests().size());

        // Force is needed here: unforced, the still-valid lists would give no change rather than
        // failure.
        mServer.stop();
        assertEquals(SyncResultSender.SYNC_RESULT_FAILURE, sync(true));
        // The failed sync keeps the six lists and 13 cards stored by the first one.
        assertEquals(6, storedLists());
        assertEquals(13, sdk.getCards("landingpage").size());
        assertNotNull(sdk.getItemList(new ListId("videos", "new_movies")));
    }

    /**
     * Counts every row of the lists table; try-with-resources closes the cursor.
     */
    private int storedLists() {
        try (Cursor lists = mContext.getContentResolver()
                .query(EntranceProvider.LISTS_URI, null, null, null, null)) {
            return lists.getCount();
        }
    }

    private int sync(boolean force) throws InterruptedException {
        // Blocks until the SyncService started by the request reports its result code.
        return SyncRunner.sync(mContext, mRootUrl, force);
    }
}
