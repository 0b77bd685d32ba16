/*
 * Each test starts from cleared storage and a fresh local ContentServer. It runs syncs through
 * SyncRunner and then inspects the stored rows, the requests the server recorded and the result
 * data. Some tests use the static sync helper. Others keep a SyncRunner instance to read its
 * resultData, or build EntranceRequestFactory directly to see how links turn into headers and
 * query values. Server behaviour is set before a sync by setListMaxAge and setFailing, and
 * clearRequests empties the request log.
 */
package com.velnenor.entrance.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velnenor.entrance.R;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.net.EntranceRequest;
import com.velnenor.entrance.sdk.internal.net.EntranceRequestFactory;
import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;
import com.velnenor.entrance.sdk.internal.storage.provider.EntranceProvider;
import com.velnenor.entrance.sdk.internal.sync.SyncResultSender;
import com.velnenor.entrance.stub.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

/**
 * The rules a sync rests on: list lifetime from the server's cache header, the values requests
 * must carry, the result codes and what a failed part of a sync leaves in place.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    /**
     * Milliseconds per second, since stored times and System.currentTimeMillis are in
     * milliseconds.
     */
    private static final long SECOND = 1000;
    private Context mContext;
    private ContentServer mServer;
    private String mRootUrl;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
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
    public void listStaysValidForItsMaxAgeAndIsFetchedAgainAfterwards() throws Exception {
        mServer.setListMaxAge(120);
        // before and after bracket the sync, so every valid_until must lie between before + 120 s
        // and after + 120 s.
        long before = System.currentTimeMillis();
        SyncRunner runner = new SyncRunner();
        runner.run(mContext, client(false), false);
        long after = System.currentTimeMillis();
        long earliest = Long.MAX_VALUE;
        try (Cursor c = mContext.getContentResolver().query(EntranceProvider.LISTS_URI,
                new String[] {"valid_until"}, null, null, null)) {
            while (c.moveToNext()) {
                long validUntil = c.getLong(0);
                assertTrue(validUntil >= before + 120 * SECOND);
                assertTrue(validUntil <= after + 120 * SECOND);
                earliest = Math.min(earliest, validUntil);
            }
        }
        // The next sync is recommended when the first list runs out.
        assertEquals(earliest,
                runner.resultData.getLong(SyncResultSender.RECOMMENDED_NEXT_SYNC_TIME));

        // With max age 0, the forced sync stores lists that are out of date at once, so the
        // unforced sync after it fetches top_apps again.
        mServer.setListMaxAge(0);
        assertEquals(SyncResultSender.SYNC_RESULT_SUCCESS, sync(true));
        // Clearing the log lets the count below cover only the second sync.
        mServer.clearRequests();
        assertEquals(SyncResultSender.SYNC_RESULT_SUCCESS, sync(false));
        assertEquals(1, mServer.requests("/list/apps/top_apps").size());
    }

    @Test
    public void storedTimeInTheFutureForcesAFullSync() throws Exception {
        sync(false);
        // A list made "tomorrow" means the clock was turned back since: no validity is trusted.
        ContentValues list = new ContentValues();
        list.put("service_id", "apps");
        list.put("list_id", "gone");
        // created is one day and valid_until two days ahead of now; 24 * 3600 * SECOND is
        // 86,400,000 ms.
        list.put("created", System.currentTimeMillis() + 24 * 3600 * SECOND);
        list.put("valid_until", System.currentTimeMillis() + 48 * 3600 * SECOND);
        list.put("json", "{}");
        mContext.getContentResolver().insert(EntranceProvider.LISTS_URI, list);
        mServer.clearRequests();

        assertEquals(SyncResultSender.SYNC_RESULT_SUCCESS, sync(false));
        // top_apps is requested again although the first sync left it valid, and the planted row
        // is removed.
        assertEquals(1, mServer.requests("/list/apps/top_apps").size());
        try (Cursor c = mContext.getContentResolver().query(EntranceProvider.LISTS_URI, null,
                "list_id = ?", new String[] {"gone"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void requestsCarryTheValuesTheirLinksRequire() throws Exception {
        sync(false);

        // The first recorded request to /aggregator, whose headers and query parameters are
        // checked next.
        ContentServer.Request aggregator = mServer.requests("/aggregator").get(0);
        // The Api-Key header must equal the app's entrance_api_key string resource.
        assertEquals(mContext.getString(R.string.entrance_api_key), aggregator.header("Api-Key"));
        assertEquals(java.util.Locale.getDefault().toString(), aggregator.param("locale"));
        assertTrue(aggregator.header("User-Agent").startsWith("entrance/"));
        // country_code is not the client's own: the aggregator's request values supply it.
        assertEquals("US", mServer.requests("/service/apps").get(0).param("country_code"));
        // Values a link does not name are not sent.
        assertEquals(null, mServer.requests("/service/videos").get(0).query);
    }

    @Test
    public void missingRequiredHeaderFailsTheRequestButHasHeaderIsAlwaysSent() throws Exception {
        // getRootUrl returns null here; both links are absolute, and only locale is put into the
        // context.
        EntranceSyncContext context = new EntranceSyncContext() {
            @Override
            public String getRootUrl() {
                return null;
            }
        };
        context.put("locale", "en_US");
        EntranceRequestFactory factory = new EntranceRequestFactory(context);
        try {
            // The link requires an Api-Key header that the context has no value for, so
            // createRequest must throw IOException.
            factory.createRequest(new Link("http://127.0.0.1/x", null,
                    Collections.singletonList("Api-Key"), Collections.<String>emptyList()),
                    false, mContext);
            fail("a required header without value must fail the request");
        } catch (IOException expected) {
        }
        // has-Api-Key and has_locale ask whether a value exists: the header becomes "false"
        // because Api-Key is absent, and has_locale=true follows locale=en_US in the URL.
        EntranceRequest request = factory.createRequest(new Link("http://127.0.0.1/x", null,
                Collections.singletonList("has-Api-Key"), Arrays.asList("locale", "has_locale")),
                false, mContext);
        assertEquals("false", request.getHeaders().get("has-Api-Key"));
        assertEquals("http://127.0.0.1/x?locale=en_US&has_locale=true", request.getUrl());
    }

    @Test
    public void failedServiceKeepsItsListsAndPartialSuccessCountsAsSuccess() throws Exception {
        sync(false);
        // After a first full sync, only the videos service is made to fail.
        mServer.setFailing("/service/videos");

        SyncRunner runner = new SyncRunner();
        // One failed service still gives SYNC_RESULT_SUCCESS for the whole forced sync.
        assertEquals(SyncResultSender.SYNC_RESULT_SUCCESS,
                runner.run(mContext, client(false), true));
        // A partial failure asks for a new try within five minutes.
        assertTrue(runner.resultData.getLong(SyncResultSender.RECOMMENDED_NEXT_SYNC_TIME)
                <= System.currentTimeMillis() + 5 * 60 * SECOND);
        try (Cursor c = mContext.getContentResolver().query(EntranceProvider.LISTS_URI, null,
                "service_id = ?", new String[] {"videos"}, null)) {
            // The two videos lists stored by the first sync remain after the failed fetch.
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void personalDataStateIsPostedOnlyWhenItDiffersFromTheServers() throws Exception {
        SyncRunner runner = new SyncRunner();
        // client(true) reports personal data as allowed; this first run posts that to /udl/allow
        // once.
        runner.run(mContext, client(true), false);
        assertEquals(1, mServer.requests("/udl/allow").size());
        assertTrue(mServer.isPersonalDataAllowed());

        // The second run is forced, yet the post count stays at 1 because the server already holds
        // the same state.
        new SyncRunner().run(mContext, client(true), true);
        assertEquals(1, mServer.requests("/udl/allow").size());
    }

    private int sync(boolean force) throws InterruptedException {
        return SyncRunner.sync(mContext, mRootUrl, force);
    }

    private ClientInfo client(boolean personalData) {
        // The ClientInfo carries the app's API key and the server's root URL, with the personal
        // data flag set by the test.
        return SyncRunner.clientInfo(mContext, mRootUrl, personalData);
    }
}
