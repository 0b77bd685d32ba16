package com.velnenor.entrance;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.entrance.landingpage.LandingPage;
import com.velnenor.entrance.landingpage.categorypage.CategoryPage;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.sync.SyncService;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.buttons.MoreButton;
import com.velnenor.flix.components.Component;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J4: "more" on a landing page card without a target filter opens the category page with that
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
        mServer = ContentServer.forRootUrl(mApp.getString(R.string.entrance_root_url));
        mServer.start();
        DataSources.localStorage(mApp).clear();
        EntrancePreferences.setHasAcceptedData(true);
        ShadowChoreographer.setPaused(true);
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
        for (int i = 0; i < 300 && moreButtons.isEmpty(); i++) {
            run(70);
            collect(find(activity.getScene(), LandingPage.class), MoreButton.class, moreButtons);
        }
        ViewStack stack = MainView.getViewStack(activity.getScene());

        CategoryPage categoryPage = null;
        for (MoreButton more : moreButtons) {
            more.click(0f, 0f);
            run(1000);
            if (stack.peekFromStack() instanceof CategoryPage) {
                categoryPage = (CategoryPage) stack.peekFromStack();
                break;
            }
            if (stack.getStackDepth() > 1) {
                stack.back();
                run(1000);
            }
        }
        assertNotNull(categoryPage);
        List<WhatsNewItem> items = new ArrayList<WhatsNewItem>();
        for (int i = 0; i < 100 && items.isEmpty(); i++) {
            run(70);
            collect(categoryPage, WhatsNewItem.class, items);
        }
        assertTrue(items.size() > 0);
    }

    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 70) {
            Intent started;
            while ((started = shadowOf(mApp).getNextStartedService()) != null) {
                if (SyncService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static <T> T find(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(c, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> void collect(Component c, Class<T> type, List<T> found) {
        if (c == null) {
            return;
        }
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        for (int i = 0; i < c.getNbrChildren(); i++) {
            collect(c.getChild(i), type, found);
        }
    }
}
