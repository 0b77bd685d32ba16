/*
 * Tests UpdateCenterListProvider and the item-count listener of EntranceDataHandler against the
 * update center's application-update provider from DeviceStandIns. setUp inserts three rows, idle,
 * downloading and installed, and each test reads them back as a list, as an unseen count or
 * through a listener. The unseen count persists between provider instances, so a new provider is
 * built after markUpdatesAsOld to show that the mark was stored.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;

import com.sonyericsson.updatecenter.UpdateContract;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;
import com.velnenor.entrance.stub.DeviceStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Update center: the updates list and its count come from the update center's provider.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCenterListTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        DeviceStandIns.register(mApp);
        // All three rows start at version 1.0, so a later version change can be told apart.
        addUpdate(1, "com.example.idle", UpdateContract.State.STATE_IDLE, 0, 0);
        // 5 << 20 of 20 << 20 bytes, a quarter done, so the list test can check the stored
        // progress.
        addUpdate(2, "com.example.loading", UpdateContract.State.STATE_DOWNLOAD_RUNNING,
                5 << 20, 20 << 20);
        // This installed row must not appear in the list or count.
        addUpdate(3, "com.example.done", UpdateContract.State.STATE_INSTALLATION_SUCCESS, 0, 0);
    }

    @Test
    public void updatesListLeavesOutInstalledOnesAndKeepsProgress() {
        ItemList list = new UpdateCenterListProvider(mApp).getList(new ListId("updatecenter", null));

        List<String> packages = new ArrayList<>();
        for (Item item : list.getItems()) {
            packages.add(((UpdateCenterItem) item).getPackageName());
        }
        // Order follows the row ids, and the installed package is left out.
        assertEquals(List.of("com.example.idle", "com.example.loading"), packages);
        UpdateCenterItem loading = (UpdateCenterItem) list.getItems().get(1);
        // 5242880 * 100 / 20971520 = 25; the sizes are carried over from the row.
        assertEquals(25, loading.getSumCurSize() * 100 / loading.getSumTotSize());
        // The provider answers only the updatecenter list id; any other id gives null.
        assertNull(new UpdateCenterListProvider(mApp).getList(new ListId("apps", "top")));
    }

    @Test
    public void countHoldsUnseenUpdatesUntilMarkedOldThenOnlyNewVersions() {
        UpdateCenterListProvider provider = new UpdateCenterListProvider(mApp);
        // Two unseen: the idle and the downloading row; the installed one doesn't count.
        assertEquals(2, provider.getNrOfUnseenUpdates());

        provider.markUpdatesAsOld();
        // A fresh provider still reads 0, so the mark is kept outside the provider instance.
        assertEquals(0, new UpdateCenterListProvider(mApp).getNrOfUnseenUpdates());

        ContentValues newer = new ContentValues();
        newer.put(UpdateContract.UpdateColumns.COLUMN_VERSION, "2.0");
        // Raising only row 1 to version 2.0 makes just that update unseen again.
        mApp.getContentResolver().update(UpdateContract.ApplicationUpdate.CONTENT_URI, newer,
                "_id = ?", new String[] {"1"});
        assertEquals(1, new UpdateCenterListProvider(mApp).getNrOfUnseenUpdates());
    }

    @Test
    public void countListenerHearsPendingUpdatesWhenTheListChanges() throws Exception {
        // -1 means the listener has not been called yet; the wait loop below depends on it.
        final AtomicInteger count = new AtomicInteger(-1);
        EntranceDataHandler.ItemStateListener listener = new EntranceDataHandler.ItemStateListener() {
            @Override
            public void onItemsChanged(int nbrItems) {
                count.set(nbrItems);
            }

            @Override
            public void onStateChanged(PromoItem.InstallState newState, long currentSize, long totalSize) {
            }
        };
        // Registration is static and keyed on the application, so the finally block must remove it
        // or it would outlive this test.
        EntranceDataHandler.addNbrItemsChangeListener(mApp, listener);
        try {
            addUpdate(4, "com.example.new", UpdateContract.State.STATE_IDLE, 0, 0);
            // The listener is called asynchronously, so the test polls up to 100 times at 20 ms
            // until a count arrives.
            for (int i = 0; i < 100 && count.get() < 0; i++) {
                Thread.sleep(20);
            }
            // Three pending: idle, downloading and the new row; the installed row is still
            // excluded.
            assertEquals(3, count.get());
        } finally {
            EntranceDataHandler.removeNbrItemsChangeListener(mApp, listener);
        }
    }

    private void addUpdate(long id, String packageName, int state, int current, int total) {
        ContentValues row = new ContentValues();
        row.put(UpdateContract.UpdateColumns._ID, id);
        row.put(UpdateContract.UpdateColumns.COLUMN_NAME, packageName);
        row.put(UpdateContract.UpdateColumns.COLUMN_PACKAGE, packageName);
        row.put(UpdateContract.UpdateColumns.COLUMN_VERSION, "1.0");
        row.put(UpdateContract.UpdateColumns.COLUMN_STATE, state);
        row.put(UpdateContract.UpdateColumns.COLUMN_SUM_CURRENT_SIZE, current);
        row.put(UpdateContract.UpdateColumns.COLUMN_SUM_TOTAL_SIZE, total);
        mApp.getContentResolver().insert(UpdateContract.ApplicationUpdate.CONTENT_URI, row);
    }
}
