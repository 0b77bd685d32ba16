package com.velnenor.entrance;

import static com.velnenor.entrance.ScreenTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.velnenor.entrance.detailview.DetailView;
import com.velnenor.entrance.detailview.GetButton;
import com.velnenor.entrance.detailview.cards.DetailViewTextCard;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.flix.components.Component;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Detail view and get/play from the landing page: after agreeing, a tap on an item tile opens its detail view with
 * the cards of its served detail document, and its get button opens the item's store link.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
public class DetailViewFromTileTest {
    private Application mApp;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        BackgroundTestSupport.bindPreferences(mApp);
        mServer = ScreenTestSupport.startContentServer(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void tileOpensDetailViewWithItsCardsAndGetButton() throws Exception {
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        View root = activity.getWindow().getDecorView();
        run(mApp, 3000);
        ScreenTestSupport.tap(mApp, root, activity.getScene().findByName("AcceptButton"));
        run(mApp, 4000);
        WhatsNewItem tile = firstOnScreen(root, activity.getScene(), WhatsNewItem.class);
        assertNotNull(tile);
        String pkg = tile.getItemData().getPackageName();

        ScreenTestSupport.tap(mApp, root, tile);
        DetailView detailView = null;
        GetButton get = null;
        for (int i = 0; i < 100 && get == null; i++) {
            run(mApp, 50);
            detailView = firstOnScreen(root, activity.getScene(), DetailView.class);
            get = detailView == null ? null : firstOnScreen(root, detailView, GetButton.class);
        }
        assertNotNull(detailView);
        assertNotNull(get);
        // The item's detail document, fetched from the server as the dialog opens, gives its cards.
        for (int i = 0; i < 300 && detailView.findByClass(DetailViewTextCard.class) == null; i++) {
            run(mApp, 50);
        }
        assertNotNull(detailView.findByClass(DetailViewTextCard.class));

        // The view stack takes no touch until the dialog's open animation has finished.
        for (int i = 0; i < 100 && !MainView.getViewStack(activity.getScene()).isReady(); i++) {
            run(mApp, 50);
        }
        ScreenTestSupport.tap(mApp, root, get);
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            run(mApp, 50);
            started = shadowOf(mApp).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + pkg, started.getDataString());
    }

    /** Draws the screen, then gives the first component of the type drawn within it. */
    private static <T extends Component> T firstOnScreen(View root, Component c, Class<T> type) {
        ScreenTestSupport.draw(root);
        for (T found : c.findAllByClass(type)) {
            if (found.getDrawnTop() > 0 && found.getDrawnTop() + found.getHeight() < root.getHeight()
                    && found.getWidth() > 0) {
                return found;
            }
        }
        return null;
    }
}
