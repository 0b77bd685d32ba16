package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.detailview.DetailView;
import com.velnenor.entrance.detailview.GetButton;
import com.velnenor.entrance.detailview.ShortcutButton;
import com.velnenor.entrance.detailview.TrailerButton;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/**
 * J7: a tap on a detail view button starts what the item's action says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailViewActionsTest {

    private Application mApp;
    private Activity mActivity;
    private FlixView mView;
    private Scene mScene;
    private EntranceImageHandler mImageHandler;
    private EntranceController mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        EntrancePreferences.setHasAcceptedData(true);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new FlixView(mActivity);
        mView.setupAccessibility();
        mScene = mView.getScene();
        mImageHandler = EntranceApplication.obtainImageHandler(this, mActivity);
        mController = new EntranceController(mActivity, mActivity,
                new EntranceDataHandler(mActivity), new MoPubHelper(mActivity));
        // As in the app, the main view is in the scene before the scene is created, and detail
        // views are pushed on its view stack.
        mScene.addChild(new MainView(mScene, mImageHandler, mController,
                new EntranceActivity.AppStartInfo(), null));
        mActivity.setContentView(mView);
        runLooper(500);
    }

    @After
    public void tearDown() {
        EntranceApplication.releaseImageHandler(this);
    }

    private static void runLooper(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Opens the item's detail view the way MainView opens one from a details link. */
    private DetailView open(PromoItem item) {
        DetailView detailView = new DetailView(mScene, mImageHandler, mController, null, null,
                item);
        MainView.getViewStack(mScene).push(detailView);
        runLooper(1500);
        return detailView;
    }

    private void tap(Component button) {
        float x = button.getWorldX() + button.getPointX(0.5f);
        float y = button.getWorldY() + button.getPointY(0.5f);
        touch(MotionEvent.ACTION_DOWN, x, y);
        runLooper(50);
        touch(MotionEvent.ACTION_UP, x, y);
        runLooper(1500);
    }

    private void touch(int action, float x, float y) {
        View root = mView;
        // Touches hit what was last drawn, as on a device.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private Intent lastStartedActivity() {
        Intent last = null;
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            last = next;
        }
        return last;
    }

    @Test
    public void getOpensPlayStoreLinkInStoreApp() {
        DetailView view = open(DetailViewDialogTest.item("app",
                DetailViewDialogTest.action("get", DetailViewDialogTest.PLAY_LINK), ""));
        lastStartedActivity();

        tap(view.findByClass(GetButton.class));

        Intent started = lastStartedActivity();
        assertNotNull(started);
        assertEquals("market://details?id=com.example.planner", started.getDataString());
    }

    @Test
    public void trailerPlaysTrailerIntentWhenNoAdIsDue() {
        DetailView view = open(DetailViewDialogTest.item("movie",
                DetailViewDialogTest.action("trailer", "http://127.0.0.1/t.mp4") + ","
                + DetailViewDialogTest.action("get-movie", DetailViewDialogTest.PLAY_LINK), ""));
        lastStartedActivity();

        tap(view.findByClass(TrailerButton.class));

        Intent started = lastStartedActivity();
        assertNotNull(started);
        assertEquals("http://127.0.0.1/t.mp4", started.getDataString());
    }

    @Test
    public void shortcutAsksLauncherForWebGameDeepLink() {
        DetailView view = open(DetailViewDialogTest.item("html5-game",
                DetailViewDialogTest.action("play-game", "http://127.0.0.1/game"), ""));

        tap(view.findByClass(ShortcutButton.class));

        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        Intent request = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", request.getAction());
        Intent shortcut = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("http://127.0.0.1/game", shortcut.getStringExtra("EXTRA_LAUNCH_WEB_APP_URL"));
        assertEquals("Pocket Planner", request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
    }
}
