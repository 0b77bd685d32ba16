package com.velnenor.entrance;

import static com.velnenor.entrance.ScreenTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.updatecenter.UpdateContract;
import com.sonyericsson.updatecenter.content.core.ExternalActionService;
import com.velnenor.entrance.landingpage.filterpages.ThemesFilterPage;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.MainViewDrawer;
import com.velnenor.entrance.mainview.MainViewOptionsMenu;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.entrance.stub.DeviceStandIns;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.buttons.ListButton;
import com.velnenor.flix.components.Component;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * Drawer and filter pages: after agreeing on the welcome screen, the action bar's drawer button opens the drawer with
 * the filters, and a tap on a filter opens that filter's page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerFromActionBarTest {
    private Application mApp;
    private ContentServer mServer;
    private EntranceActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = ScreenTestSupport.startContentServer(mApp);
        EntrancePreferences.setHasAcceptedData(false);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // The preferences are kept in statics across tests; the next first start asks again.
        EntrancePreferences.setHasAcceptedData(false);
    }

    @Test
    public void drawerButtonOpensDrawerAndFilterOpensItsPage() throws Exception {
        mActivity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        run(mApp, 3000);
        tap(mActivity.getScene().findByName("AcceptButton"));
        run(mApp, 3000);

        MainViewDrawer drawer = MainView.getDrawer(mActivity.getScene());
        tap(mActivity.getScene().findById(R.id.actionbar_drawer_button));
        run(mApp, 1500);
        assertTrue(drawer.isOpen());
        Component themes = drawer.findByName("Themes");
        assertTrue(themes instanceof ListButton);
        ScreenTestSupport.draw(mActivity.getWindow().getDecorView());
        assertTrue(themes.isDrawn());
        assertNotNull(drawer.findByName("Updates"));

        tap(themes);
        run(mApp, 2000);
        ViewStack stack = MainView.getViewStack(mActivity.getScene());
        assertEquals(ThemesFilterPage.class,
                stack.getAsList().get(stack.getStackDepth() - 1).getClass());
    }

    /**
     * Card interactions, options menu: on the updates page, with the update center on the device, the
     * action bar's options button opens the options menu, and a tap where its Refresh is drawn asks the
     * update center to sync.
     */
    @Test
    public void updatesPageOptionsButtonOpensMenu() throws Exception {
        DeviceStandIns.register(mApp);
        mActivity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        run(mApp, 3000);
        tap(mActivity.getScene().findByName("AcceptButton"));
        run(mApp, 3000);
        tap(mActivity.getScene().findById(R.id.actionbar_drawer_button));
        run(mApp, 1500);
        tap(MainView.getDrawer(mActivity.getScene()).findByName("Updates"));
        run(mApp, 2000);

        tap(mActivity.getScene().findByName("FirstOptionContainer"));
        run(mApp, 500);
        MainViewOptionsMenu menu = mActivity.getScene().findByClass(MainViewOptionsMenu.class);
        assertNotNull(menu);

        // The menu is as large as its list, which shows Refresh alone: a tap low in that row.
        View root = ScreenTestSupport.draw(mActivity.getWindow().getDecorView());
        float x = menu.getDrawnLeft() + menu.getWidth() / 2;
        float y = menu.getDrawnTop() + menu.getHeight() * 3 / 4;
        ScreenTestSupport.touch(root, MotionEvent.ACTION_DOWN, x, y);
        ScreenTestSupport.touch(root, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(UpdateContract.ACTION_SYNC,
                BackgroundTestSupport.nextStartedService(mApp, ExternalActionService.class).getAction());
    }

    /** Taps the middle of a component where it was last drawn, as a finger on the screen. */
    private void tap(Component c) throws Exception {
        assertNotNull(c);
        ScreenTestSupport.tap(mApp, mActivity.getWindow().getDecorView(), c);
    }
}
