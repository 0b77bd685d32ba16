/*
 * Checks that PromoItem.getGetIntent picks an action link by item type and fills its placeholders.
 * The item helper builds each Item from JSON that differs only in the type id.
 */
package com.velnenor.entrance.data;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.util.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {

    /**
     * Two actions: "get" with a plain link, and "get-movie" whose href holds the (locale) and
     * (shop) placeholders.
     */
    private static final String ACTIONS = "[{\"type\":\"get\",\"link\":{\"href\":\"http://h/get/1\"}},"
            + "{\"type\":\"get-movie\",\"link\":{\"href\":\"http://h/rent/1?locale=(locale)&shop=(shop)\"}}]";

    private static PromoItem item(String typeId) {
        return new PromoItem(GsonUtil.getGson().fromJson("{\"id\":\"1\",\"type\":{\"service\":\"s\","
                + "\"id\":\"" + typeId + "\",\"name\":\"n\"},\"actions\":" + ACTIONS + "}", Item.class));
    }

    @Test
    public void getIntentFollowsTheItemTypeAndFillsLinkTemplates() {
        Intent movie = item("movie").getGetIntent();
        assertEquals(Intent.ACTION_VIEW, movie.getAction());
        // Only (locale) is replaced, by Locale.getDefault().toString(), e.g. en_US; (shop) stays
        // as written.
        assertEquals("http://h/rent/1?locale=" + Locale.getDefault() + "&shop=(shop)",
                movie.getDataString());

        // The app type takes the plain "get" link unchanged.
        assertEquals("http://h/get/1", item("app").getGetIntent().getDataString());
    }
}
