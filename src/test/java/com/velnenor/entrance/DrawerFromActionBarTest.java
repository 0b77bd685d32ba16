package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.entrance.landingpage.filterpages.ThemesFilterPage;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.MainViewDrawer;
import com.velnenor.entrance.mainview.MainViewOptionsMenu;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.sync.SyncService;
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
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * J3: after agreeing on the welcome screen, the action bar's drawer button opens the drawer with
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
        mServer = ContentServer.forRootUrl(mApp.getString(R.string.entrance_root_url));
        mServer.start();
        DataSources.localStorage(mApp).clear();
        EntrancePreferences.setHasAcceptedData(false);
        // The scene draws frame after frame while it animates; frames come only as the test
        // lets the clock run.
        ShadowChoreographer.setPaused(true);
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
        run(3000);
        tap(find(mActivity.getScene(), "AcceptButton"));
        run(3000);

        MainViewDrawer drawer = MainView.getDrawer(mActivity.getScene());
        tap(mActivity.getScene().findById(R.id.actionbar_drawer_button));
        run(1500);
        assertTrue(drawer.isOpen());
        Component themes = find(drawer, "Themes");
        assertTrue(themes instanceof ListButton);
        draw();
        assertTrue(themes.isDrawn());
        assertNotNull(find(drawer, "Updates"));

        tap(themes);
        run(2000);
        ViewStack stack = MainView.getViewStack(mActivity.getScene());
        assertEquals(ThemesFilterPage.class,
                stack.getAsList().get(stack.getStackDepth() - 1).getClass());
    }

    /**
     * J11: on the updates page, with the update center on the device, the action bar's options
     * button opens the options menu.
     */
    @Test
    public void updatesPageOptionsButtonOpensMenu() throws Exception {
        DeviceStandIns.register(mApp);
        mActivity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        run(3000);
        tap(find(mActivity.getScene(), "AcceptButton"));
        run(3000);
        tap(mActivity.getScene().findById(R.id.actionbar_drawer_button));
        run(1500);
        tap(find(MainView.getDrawer(mActivity.getScene()), "Updates"));
        run(2000);

        tap(find(mActivity.getScene(), "FirstOptionContainer"));
        run(500);
        assertNotNull(mActivity.getScene().findByClass(MainViewOptionsMenu.class));
    }

    /** Taps the middle of a component where it was last drawn, as a finger on the screen. */
    private void tap(Component c) throws Exception {
        assertNotNull(c);
        View root = draw();
        float x = c.getDrawnLeft() + c.getWidth() / 2;
        float y = c.getDrawnTop() + c.getHeight() / 2;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        run(50);
        touch(root, MotionEvent.ACTION_UP, x, y);
    }

    /** Draws a frame; touches hit what was last drawn, as on a device. */
    private View draw() {
        View root = mActivity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888)));
        return root;
    }

    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the clock run, with the sync services the app starts run as the system would. */
    private void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 16) {
            Intent started;
            while ((started = shadowOf(mApp).getNextStartedService()) != null) {
                if (SyncService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
    }

    private static Component find(Component c, String name) {
        if (name.equals(c.getName())) {
            return c;
        }
        for (int i = 0; i < c.getNbrChildren(); i++) {
            Component found = find(c.getChild(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
