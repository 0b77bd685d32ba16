/*
 * Stores four lists through the DataSources local storage and checks that
 * EntranceSdk.getAvailableTypes reports each distinct ItemType once and leaves out a list with no
 * type. setUp clears the storage singleton by reflection before each test. The list helper builds
 * a ServerList whose JSON holds only its id and an empty items array.
 */
package com.velnenor.entrance.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velnenor.entrance.sdk.data.ItemType;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.model.ServerList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AvailableTypesTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // The storage singleton outlives the application of an earlier test.
        Field storage = DataSources.class.getDeclaredField("sLocalStorageInstance");
        storage.setAccessible(true);
        // The field is static, so set takes null as its target object as well as its new value.
        storage.set(null, null);
    }

    private static ServerList list(String serviceId, String listId, ItemType type) {
        // The validity time is Long.MAX_VALUE, and the URL and JSON are built from the list id.
        ServerList list = new ServerList(new ListId(serviceId, listId), "http://h/list/" + listId,
                Long.MAX_VALUE, "{\"id\":\"" + listId + "\",\"items\":[]}");
        list.setType(type);
        return list;
    }

    @Test
    public void availableTypesAreTheDistinctTypesOfTheStoredLists() {
        ItemType app = new ItemType("apps", "app", "App");
        ItemType song = new ItemType("music", "song", "Song");
        // apps/new gets an equal but separate ItemType instance and music/empty gets none, so the
        // four lists should yield two types.
        DataSources.localStorage(mContext).storeLists(Arrays.asList(
                list("apps", "top", app), list("apps", "new", new ItemType("apps", "app", "App")),
                list("music", "hits", song), list("music", "empty", null)));

        assertEquals(new HashSet<>(Arrays.asList(app, song)),
                new HashSet<>(new EntranceSdk(mContext).getAvailableTypes()));
        // The size check shows the duplicate app type is merged rather than listed twice, which
        // the set comparison alone would not reveal.
        assertEquals(2, new EntranceSdk(mContext).getAvailableTypes().size());
    }
}
