/*
 * Drives ImageViewerActivity under Robolectric against a local content server. The test builds
 * three screenshot URLs, starts the viewer on the second one, and checks which item sits at the
 * screen's centre before and after a right-to-left swipe. It then checks that a tap near the
 * bottom-left corner finishes the activity. findScene walks the decor view tree to reach the
 * scene, shownIndex draws the window and picks the item that spans the horizontal midpoint, and
 * touch builds one gesture from a down, ten moves and an up. The server is stopped in a finally
 * block, so a failed assertion still releases it.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.entrance.imageviewer.ImageViewerActivity;
import com.velnenor.entrance.imageviewer.ImageViewerItem;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The image viewer opens on the chosen screenshot, loads it from the server, a swipe shows the
 * next one, and a tap beside the image closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
public class ImageViewerTest {

    @Test
    public void opensOnChosenImageSwipesToNextAndClosesOnTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentServer server = ScreenTestSupport.startContentServer(app);
        try {
            ArrayList<String> urls = new ArrayList<>();
            // Builds screenshot_1 to screenshot_3, so index 1 in the extras below names the second
            // URL.
            for (int i = 1; i <= 3; i++) {
                urls.add(server.rootUrl() + "img/screenshot_" + i + ".png");
            }
            Intent intent = new Intent(app, ImageViewerActivity.class)
                    .putStringArrayListExtra(ImageViewerActivity.EXTRA_IMAGE_URLS, urls)
                    .putExtra(ImageViewerActivity.EXTRA_IMAGE_INDEX, 1);
            ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent)
                    .setup().get();
            View root = activity.getWindow().getDecorView();
            Scene scene = findScene(root);
            // Lets run time pass through ScreenTestSupport.run before the items are inspected, so
            // the chosen image can be fetched and laid out.
            ScreenTestSupport.run(app, 2000);

            List<ImageViewerItem> items = scene.findAllByClass(ImageViewerItem.class);
            assertEquals(3, items.size());
            assertEquals(1, shownIndex(root, items));
            Bitmap shown = items.get(1).findByClass(Image.class).getBitmap();
            assertNotNull(shown);
            assertEquals(90, shown.getWidth()); // the served screenshot_2.png

            // Drags from x=350 to x=60 at y=450, a leftward swipe that should bring the next item,
            // index 2, to the centre.
            touch(root, 350, 450, 60, 450);
            ScreenTestSupport.run(app, 1500);
            assertEquals(2, shownIndex(root, items));

            // Down and up at the same point make a tap rather than a drag, placed low on the
            // 914dp-tall screen near its left edge.
            touch(root, 30, 880, 30, 880);
            ScreenTestSupport.run(app, 100);
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search that returns the scene of the first FlixView found, or null when the tree
     * holds none.
     */
    private static Scene findScene(View view) {
        if (view instanceof FlixView) {
            return ((FlixView) view).getScene();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Scene s = findScene(((android.view.ViewGroup) view).getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /** The item drawn in the middle of the screen. */
    private static int shownIndex(View root, List<ImageViewerItem> items) {
        // Draws first, so getDrawnLeft reflects the current scroll position and not an earlier
        // frame.
        ScreenTestSupport.draw(root);
        for (int i = 0; i < items.size(); i++) {
            float left = items.get(i).getDrawnLeft();
            // An item counts as shown when its span strictly contains the midpoint; with a
            // 1000-wide root, an item drawn at left 400 with width 500 covers 400 to 900 and
            // contains 500.
            if (left < root.getWidth() / 2f && left + items.get(i).getWidth() > root.getWidth() / 2f) {
                return i;
            }
        }
        // Returns -1 when no item spans the midpoint, for example when the midpoint falls exactly
        // on an item's edge.
        return -1;
    }

    /** A finger down at the first point, moved to the second, and lifted. */
    private static void touch(View root, float x1, float y1, float x2, float y2) {
        // Every event of the gesture shares this down time.
        long down = SystemClock.uptimeMillis();
        dispatch(root, down, MotionEvent.ACTION_DOWN, x1, y1);
        // Ten moves, each 16 ms of main-looper time apart, interpolate linearly; from 350 to 60,
        // move 1 is at 321, and move 10 lands exactly on the end point.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            dispatch(root, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        dispatch(root, down, MotionEvent.ACTION_UP, x2, y2);
    }

    private static void dispatch(View root, long down, int action, float x, float y) {
        // The event time is read fresh for each event, so the moves carry increasing times as
        // idleFor advances the clock between them.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(event);
        // The event goes back to the pool and is not used after this.
        event.recycle();
    }
}
