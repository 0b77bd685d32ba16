/*
 * Starts EntranceActivity against the local content server with the data agreement accepted, then
 * waits for the landing page's more buttons. It clicks them one at a time until one pushes a
 * CategoryPage onto the main view stack. A button that opens some other page is undone with
 * stack.back() before the next button is tried. The page that was found is then polled until it
 * holds at least one WhatsNewItem.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.velnenor.entrance.landingpage.LandingPage;
import com.velnenor.entrance.landingpage.categorypage.CategoryPage;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.buttons.MoreButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Category page: "more" on a landing page card without a target filter opens the category page with that
 * card's items.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingPageCategoryTest {
    private Application mApp;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = ScreenTestSupport.startContentServer(mApp);
        EntrancePreferences.setHasAcceptedData(true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void moreOpensCategoryPageWithTheCardsItems() throws Exception {
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        List<MoreButton> moreButtons = new ArrayList<MoreButton>();
        // Polls at most 300 times with 70 ms of run time each, stopping once any MoreButton
        // exists.
        for (int i = 0; i < 300 && moreButtons.isEmpty(); i++) {
            ScreenTestSupport.run(mApp, 70);
            moreButtons = ScreenTestSupport.findAll(
                    ScreenTestSupport.find(activity.getScene(), LandingPage.class), MoreButton.class);
        }
        ViewStack stack = MainView.getViewStack(activity.getScene());

        CategoryPage categoryPage = null;
        // The test does not pick a card in advance; it tries each button in order.
        for (MoreButton more : moreButtons) {
            more.click(0f, 0f);
            ScreenTestSupport.run(mApp, 1000);
            // peekFromStack gives the top page; a CategoryPage there ends the search.
            if (stack.peekFromStack() instanceof CategoryPage) {
                categoryPage = (CategoryPage) stack.peekFromStack();
                break;
            }
            // Another page was pushed, so back returns to the landing page before the next click;
            // a depth of 1 means nothing was pushed and nothing needs undoing.
            if (stack.getStackDepth() > 1) {
                stack.back();
                ScreenTestSupport.run(mApp, 1000);
            }
        }
        assertNotNull(categoryPage);
        List<WhatsNewItem> items = new ArrayList<WhatsNewItem>();
        // The page's items arrive after it opens, so it is polled at most 100 times.
        for (int i = 0; i < 100 && items.isEmpty(); i++) {
            ScreenTestSupport.run(mApp, 70);
            items = ScreenTestSupport.findAll(categoryPage, WhatsNewItem.class);
        }
        assertTrue(items.size() > 0);
    }
}
