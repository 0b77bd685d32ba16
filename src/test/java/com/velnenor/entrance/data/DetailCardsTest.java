/*
 * Tests how a served detail document becomes DetailCard objects. parse wraps card JSON in a
 * DetailedItem of type music/song, itemList builds an item-list card holding one item s1 with the
 * given actions, and itemListCard passes that card alone to DetailCard.create. The tests cover
 * which cards are kept or dropped, which item-list subclass the actions choose, and how a Play
 * Store get link is launched.
 */
package com.velnenor.entrance.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.velnenor.entrance.sdk.data.Card;
import com.velnenor.entrance.sdk.data.DetailedItem;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.storage.ImageSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailCardsTest {

    /**
     * Shared type JSON, used both by the outer item and by each listed item.
     */
    private static final String TYPE = "\"type\":{\"service\":\"music\",\"id\":\"song\",\"name\":\"Song\"}";

    private static DetailedItem parse(String cards) {
        return GsonUtil.getGson().fromJson("{\"id\":\"a1\"," + TYPE + ",\"name\":\"Album\","
                + "\"cards\":[" + cards + "]}", DetailedItem.class);
    }

    private static String itemList(String actions) {
        return "{\"type\":\"item-list\",\"name\":\"More\",\"items\":[{\"id\":\"s1\"," + TYPE
                + ",\"name\":\"Song one\",\"actions\":[" + actions + "]}]}";
    }

    private static DetailCard itemListCard(String actions) {
        List<Card> cards = parse(itemList(actions)).getCards();
        // DetailCard.create can return null when the card gives nothing to show, as the get-only
        // case below checks.
        return DetailCard.create(cards.get(0));
    }

    @Test
    public void servedDetailDocumentBecomesDetailCardsOfEachKind() {
        Context context = RuntimeEnvironment.getApplication();
        DetailedItem item = parse(
                "{\"type\":\"text\",\"name\":\"About\",\"text\":\"<p>Ten songs</p>\"},"
                + "{\"type\":\"text-list\",\"name\":\"Facts\",\"strings\":[\"Live\",\"2017\"]},"
                + "{\"type\":\"image-list\",\"name\":\"Photos\",\"images\":[{\"links\":["
                + "{\"href\":\"http://h/p-small.png\",\"size\":{\"lessThan\":256}},"
                + "{\"href\":\"http://h/p-large.png\",\"size\":{\"lessThan\":1024}}]}]},"
                + itemList("{\"type\":\"play\",\"intent\":{\"action\":\"android.intent.action.VIEW\","
                        + "\"data\":\"http://h/s1.mp3\"}}") + ","
                + "{\"type\":\"text\",\"name\":\"No text\"},"
                + "{\"type\":\"poll\",\"name\":\"Unknown kind\"}");

        // Six cards are served; the text card without text and the unknown poll kind are dropped,
        // leaving four in their original order.
        List<DetailCard> cards = new DetailItem(item).getCards();

        assertEquals(4, cards.size());
        assertEquals("About", cards.get(0).getName(context));
        assertEquals("<p>Ten songs</p>", ((DetailCard.TextBodyCard) cards.get(0)).getTextBody());
        assertEquals(Arrays.asList("Live", "2017"),
                ((DetailCard.BulletListCard) cards.get(1)).getTextList());
        // Of the two links, only the one with lessThan 1024 is returned for ImageSize.MEDIUM; the
        // lessThan 256 link is not.
        assertEquals(Arrays.asList("http://h/p-large.png"),
                ((DetailCard.ImageCard) cards.get(2)).getImageUrls(ImageSize.MEDIUM));
        DetailIntentItemListCard songs = (DetailIntentItemListCard) cards.get(3);
        assertTrue(songs instanceof DetailIntentItemListCard.PlayIntentItemCard);
        assertEquals("Song one", songs.getIntentItemList().get(0).getName());
    }

    @Test
    public void itemListKindFollowsTheFirstItemsActions() {
        String play = "{\"type\":\"play\",\"intent\":{\"action\":\"android.intent.action.VIEW\"}}";
        String detail = "{\"type\":\"detail\",\"link\":{\"href\":\"http://h/detail/s1\"}}";
        String trailer = "{\"type\":\"trailer\",\"intent\":{\"action\":\"android.intent.action.VIEW\"}}";
        String get = "{\"type\":\"get\",\"link\":{\"href\":\"http://h/get/s1\"}}";

        // Play wins even when the detail action comes first.
        assertTrue(itemListCard(detail + "," + play)
                instanceof DetailIntentItemListCard.PlayIntentItemCard);
        // A trailer followed by a detail link gives an image-links card, not the trailer card.
        assertTrue(itemListCard(trailer + "," + detail)
                instanceof DetailIntentItemListCard.ImageLinksCard);
        assertTrue(itemListCard(trailer)
                instanceof DetailIntentItemListCard.TrailerItemListCard);
        // A lone get link yields no card at all.
        assertNull(itemListCard(get));
    }

    @Test
    public void playStoreGetLinkOpensTheStoreApp() {
        Context context = RuntimeEnvironment.getApplication();
        String get = "{\"type\":\"get\",\"link\":{\"href\":"
                + "\"https://play.google.com/store/apps/details?id=com.example.app\"}}";
        String detail = "{\"type\":\"detail\",\"link\":{\"href\":\"http://h/detail/s1\"}}";
        DetailIntentItemListCard card = (DetailIntentItemListCard) itemListCard(detail + "," + get);

        // triggerIntent returns true when it starts an activity; the shadow application records
        // it.
        assertTrue(ItemLauncher.triggerIntent(context, card.getIntentItemList().get(0)));

        Intent started = Shadows.shadowOf((android.app.Application) context)
                .getNextStartedActivity();
        // The Play Store web link is rewritten to a market URI with the same id query.
        assertEquals("market://details?id=com.example.app", started.getDataString());
    }
}
