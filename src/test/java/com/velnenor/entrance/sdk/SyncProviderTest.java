/*
 * Drives EntranceProvider only through a ContentResolver with raw ContentValues, so the tests pin
 * the column names and conflict rules of its tables. The first test writes twice to the same keys
 * and compares the stored values and row counts. The second fills each table once, calls the
 * provider's clear method and expects every table to be empty. Small helpers build the rows and
 * read them back.
 */
package com.velnenor.entrance.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.entrance.sdk.internal.storage.provider.EntranceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tables behind EntranceProvider: a list or key is stored once and replaced by a newer
 * write, a seen item is stored once and not replaced, and "clear" empties every table.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncProviderTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void listsAndKeysAreReplacedSeenItemsAreNot() {
        mResolver.insert(EntranceProvider.LISTS_URI, list("apps", "top", "{\"v\":1}"));
        // Same service and list id as the row before, so the lookup below finds v 2 and the count
        // is 2, not 3.
        mResolver.insert(EntranceProvider.LISTS_URI, list("apps", "top", "{\"v\":2}"));
        // A different service with the same list id makes a separate row.
        mResolver.insert(EntranceProvider.LISTS_URI, list("videos", "top", "{\"v\":3}"));
        assertEquals("{\"v\":2}", single(EntranceProvider.LISTS_URI, "json",
                "service_id = ? AND list_id = ?", "apps", "top"));
        assertEquals(2, count(EntranceProvider.LISTS_URI));

        mResolver.insert(EntranceProvider.KEY_VALUE_URI, keyValue("LastSyncTimestamp", "1"));
        mResolver.insert(EntranceProvider.KEY_VALUE_URI, keyValue("LastSyncTimestamp", "2"));
        assertEquals("2", single(EntranceProvider.KEY_VALUE_URI, "value", "key = ?",
                "LastSyncTimestamp"));

        // insert returns a Uri for a new row and null when the service and item pair is already
        // stored.
        assertNotNull(mResolver.insert(EntranceProvider.SEEN_ITEMS_URI, seen("apps", "a1")));
        assertNull(mResolver.insert(EntranceProvider.SEEN_ITEMS_URI, seen("apps", "a1")));
        // Items are keyed by service and item id together, so a1 under videos is a new row.
        assertNotNull(mResolver.insert(EntranceProvider.SEEN_ITEMS_URI, seen("videos", "a1")));
        assertEquals(2, count(EntranceProvider.SEEN_ITEMS_URI));
    }

    @Test
    public void clearEmptiesEveryTable() {
        mResolver.insert(EntranceProvider.LISTS_URI, list("apps", "top", "{}"));
        mResolver.insert(EntranceProvider.KEY_VALUE_URI, keyValue("filterconfig", "{}"));
        // The search-services table has no helper; its row here holds a service_id and a
        // json_search_link.
        ContentValues search = new ContentValues();
        search.put("service_id", "apps");
        search.put("json_search_link", "{}");
        mResolver.insert(EntranceProvider.SEARCH_SERVICES_URI, search);
        mResolver.insert(EntranceProvider.SEEN_ITEMS_URI, seen("apps", "a1"));

        // clear is invoked through ContentResolver.call with no argument and no extras.
        mResolver.call(EntranceProvider.BASE_URI, "clear", null, null);

        assertEquals(0, count(EntranceProvider.LISTS_URI));
        assertEquals(0, count(EntranceProvider.KEY_VALUE_URI));
        assertEquals(0, count(EntranceProvider.SEARCH_SERVICES_URI));
        assertEquals(0, count(EntranceProvider.SEEN_ITEMS_URI));
    }

    private static ContentValues list(String service, String id, String json) {
        ContentValues cv = new ContentValues();
        cv.put("service_id", service);
        cv.put("list_id", id);
        // created and valid_until are fixed small times; these tests look only at the key columns
        // and the json.
        cv.put("created", 1L);
        cv.put("valid_until", 2L);
        cv.put("url", "http://127.0.0.1/list");
        cv.put("type", "null");
        cv.put("json", json);
        return cv;
    }

    private static ContentValues keyValue(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        return cv;
    }

    private static ContentValues seen(String service, String item) {
        ContentValues cv = new ContentValues();
        cv.put("service_id", service);
        cv.put("item_id", item);
        return cv;
    }

    private int count(Uri uri) {
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Queries one column, asserts that exactly one row matches the selection and returns that
     * row's value as a string.
     */
    private String single(Uri uri, String column, String selection, String... args) {
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, args, null)) {
            assertEquals(1, c.getCount());
            // moveToFirst is needed because a new cursor sits before its first row.
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
