/*
 * Starts EntranceActivity with a MAIN intent against a local ContentServer and checks what the
 * landing page builds from the served content. It covers media and item cards, a served ad card,
 * the removal of an ad card whose placement gets no fill, and a single error card when the server
 * is down. Each test polls the same way: it calls ScreenTestSupport.run with 70 for at most 300
 * rounds and searches the activity's scene after each round, so a slow sync fails an assertion
 * instead of hanging. A test that replaces the server reassigns mServer, so tearDown stops the
 * replacement.
 */
package com.velnenor.entrance;

import static com.velnenor.entrance.ScreenTestSupport.count;
import static com.velnenor.entrance.ScreenTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.velnenor.entrance.landingpage.LandingPage;
import com.velnenor.entrance.landingpage.cards.MediaGridCard;
import com.velnenor.entrance.landingpage.cards.dialog.ErrorDialogCard;
import com.velnenor.entrance.mainview.WhatsNewAdItemBig;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.mainview.WhatsNewMiniGameItem;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.stub.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Start: the app starts as the system starts it and the landing page shows the cards and items
 * synced from the content server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingPageStartTest {
    private Application mApp;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = ScreenTestSupport.startContentServer(mApp);
        // Marks consent as given so the start goes past the consent step that
        // LandingPageWelcomeTest covers.
        EntrancePreferences.setHasAcceptedData(true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void landingPageShowsSyncedCardsAndItems() throws Exception {
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        LandingPage landingPage = null;
        // The page is looked up again each round because it may only be added to the scene after
        // the sync. The loop ends once the page holds at least one WhatsNewItem or after 300
        // rounds, and the asserts below then show which part never arrived.
        for (int i = 0; i < 300 && count(landingPage, WhatsNewItem.class) == 0; i++) {
            ScreenTestSupport.run(mApp, 70);
            landingPage = find(activity.getScene(), LandingPage.class);
        }

        assertNotNull(landingPage);
        assertTrue(count(landingPage, MediaGridCard.class) > 0);
        assertTrue(count(landingPage, WhatsNewItem.class) > 0);
    }

    /** Ads: on a start with personal data and ads on, the served ad card shows its native ad. */
    @Test
    public void landingPageShowsServedAdCard() throws Exception {
        // Set before the activity is built so the very first sync already runs with ads allowed
        // and personal data on.
        EntrancePreferences.setResurfaceLegalTextCompleted();
        EntrancePreferences.setUsePersonalData(mApp, true);
        EntrancePreferences.setIsAdsAllowed(true);
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        WhatsNewAdItemBig ad = null;
        // Finding the card is not enough: the loop keeps going until the card reports visible,
        // since a found card may still be invisible.
        for (int i = 0; i < 300 && (ad == null || !ad.isVisible()); i++) {
            ScreenTestSupport.run(mApp, 70);
            ad = find(activity.getScene(), WhatsNewAdItemBig.class);
        }

        assertNotNull(ad);
        assertTrue(ad.isVisible() && ad.isAddedToScene());
        // The expected name carries the same placement string that unfilledAdCardLeavesThePage
        // rewrites in aggregator.json, which ties the card to the served content.
        assertEquals("Ad 1000_2000", ad.getName());
    }

    /** Ads: an ad card whose placement the ad service can't fill leaves the page again. */
    @Test
    public void unfilledAdCardLeavesThePage() throws Exception {
        // The default server is stopped so that a copy of its content, with one change, can be
        // served on the same port instead.
        mServer.stop();
        Path content = Files.createTempDirectory("content");
        Path served = ContentServer.DEFAULT_CONTENT_DIR.toPath();
        // Files.walk lists a directory before anything under it, so each directory exists in the
        // copy before its files arrive. The walk's first entry is the root itself, which
        // relativizes to an empty path and resolves to the temp directory.
        try (Stream<Path> files = Files.walk(served)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, content.resolve(served.relativize(file).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path aggregator = content.resolve("aggregator.json");
        // Every occurrence of the placement string in aggregator.json becomes no-fill, so the ad
        // card is still served but its placement can't be filled.
        Files.write(aggregator, new String(Files.readAllBytes(aggregator), StandardCharsets.UTF_8)
                .replace("1000_2000", "no-fill").getBytes(StandardCharsets.UTF_8));
        // The replacement listens on the port of entrance_root_url, where the app looks for
        // content. mServer is reassigned so tearDown stops this server.
        mServer = new ContentServer(content.toFile(),
                URI.create(mApp.getString(R.string.entrance_root_url)).getPort());
        mServer.start();
        EntrancePreferences.setResurfaceLegalTextCompleted();
        EntrancePreferences.setUsePersonalData(mApp, true);
        EntrancePreferences.setIsAdsAllowed(true);
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // The ad card comes after the mini-game card; its load is asked for once that is there.
        for (int i = 0, after = 0; i < 300 && after < 40; i++) {
            ScreenTestSupport.run(mApp, 70);
            // after counts only the rounds in which the mini-game item is present. The 40 rounds
            // of waiting therefore start once it has appeared, which gives the ad load time to be
            // asked for and fail.
            after += find(activity.getScene(), WhatsNewMiniGameItem.class) != null ? 1 : 0;
        }

        assertNotNull(find(activity.getScene(), WhatsNewMiniGameItem.class));
        // Together the two checks show that the page did sync while the unfilled ad card is gone.
        assertNull(find(activity.getScene(), WhatsNewAdItemBig.class));
    }

    @Test
    public void landingPageShowsNoDataCardWhenServerIsUnreachable() throws Exception {
        // Stopped before the activity exists, so its very first sync has no server to reach.
        mServer.stop();
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Here the wait is on the scene rather than the page, since the error card is what shows
        // the sync has failed.
        for (int i = 0; i < 300 && count(activity.getScene(), ErrorDialogCard.class) == 0; i++) {
            ScreenTestSupport.run(mApp, 70);
        }

        LandingPage landingPage = find(activity.getScene(), LandingPage.class);
        // Exactly one error card and no items: the failure leaves no partial content and doesn't
        // repeat the card.
        assertEquals(1, count(landingPage, ErrorDialogCard.class));
        assertEquals(0, count(landingPage, WhatsNewItem.class));
    }
}
