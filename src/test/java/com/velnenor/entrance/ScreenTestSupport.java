package com.velnenor.entrance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.sync.SyncService;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.flix.components.Component;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Shared steps of the tests that run the app's screens on the content of the server stand-in.
 */
final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    /**
     * Starts the content server stand-in at the app's root URL setting, with no synced data stored
     * yet. The scene draws frame after frame while it animates; frames come only as the test lets
     * the clock run.
     */
    static ContentServer startContentServer(Application app) throws IOException {
        ContentServer server = ContentServer.forRootUrl(app.getString(R.string.entrance_root_url));
        server.start();
        DataSources.localStorage(app).clear();
        ShadowChoreographer.setPaused(true);
        return server;
    }

    /** Runs the sync services the app started, as the system would. */
    private static void runStartedSyncServices(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Lets the clock run frame by frame; the sync services the app starts run as on a device. */
    static void run(Application app, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 16) {
            runStartedSyncServices(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5); // the app's worker threads (network, disk) go on in real time
        }
    }

    /** The components of the type below c, depth first; none when c is null. */
    static <T extends Component> List<T> findAll(Component c, Class<T> type) {
        return c == null ? Collections.<T>emptyList() : c.findAllByClass(type, true);
    }

    /** The first component of the type below c, depth first, or null. */
    static <T extends Component> T find(Component c, Class<T> type) {
        List<T> found = findAll(c, type);
        return found.isEmpty() ? null : found.get(0);
    }

    static int count(Component c, Class<? extends Component> type) {
        return findAll(c, type).size();
    }

    /** Draws a frame; touches hit what was last drawn, as on a device. */
    static View draw(View root) {
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888)));
        return root;
    }

    /** Taps the middle of a component where it was last drawn, as a finger on the screen. */
    static void tap(Application app, View root, Component c) throws InterruptedException {
        draw(root);
        float x = c.getDrawnLeft() + c.getWidth() / 2;
        float y = c.getDrawnTop() + c.getHeight() / 2;
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        run(app, 50);
        touch(root, MotionEvent.ACTION_UP, x, y);
    }

    static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }
}
