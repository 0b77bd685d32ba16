package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.velnenor.entrance.landingpage.filterpages.FilterPage;
import com.velnenor.entrance.landingpage.filterpages.ThemesFilterPage;
import com.velnenor.entrance.landingpage.filterpages.UpdatesFilterPage;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.entrance.view.ViewStack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Deep links and filter pages: a link entrance://app/FILTER opens the page of that filter right above the landing
 * page: the updates page, the themes page or the generic filter page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingPageFilterLinkTest {

    @Before
    public void setUp() {
        EntrancePreferences.setHasAcceptedData(true);
        ShadowChoreographer.setPaused(true);
    }

    private static Class<?> pageAboveLandingPage(String link) throws Exception {
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        ViewStack stack = null;
        for (int i = 0; i < 100 && (stack == null || stack.getStackDepth() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            stack = MainView.getViewStack(activity.getScene());
        }
        // The page right above the landing page (a welcome screen may come later on top).
        return stack.getAsList().get(1).getClass();
    }

    @Test
    public void filterLinkOpensThePageOfItsFilter() throws Exception {
        assertEquals(UpdatesFilterPage.class, pageAboveLandingPage("entrance://app/application_updates"));
        assertEquals(ThemesFilterPage.class, pageAboveLandingPage("entrance://app/themes"));
        assertEquals(FilterPage.class, pageAboveLandingPage("entrance://app/music"));
    }

    /** Once the app has its data, a link that names a card without items opens its filter's page too. */
    @Test
    public void linkToACardWithoutItemsOpensThePageOfItsFilter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentServer server = ScreenTestSupport.startContentServer(app);
        try {
            EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                    new Intent(Intent.ACTION_MAIN)).setup().get();
            for (int i = 0; i < 300 && ScreenTestSupport.count(activity.getScene(), WhatsNewItem.class) == 0; i++) {
                ScreenTestSupport.run(app, 70);
            }
            assertEquals(FilterPage.class, pageAboveLandingPage("entrance://app/applications/webcard/x"));
        } finally {
            server.stop();
        }
    }
}
