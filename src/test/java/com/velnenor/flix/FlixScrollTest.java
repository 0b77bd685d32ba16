/*
 * Shows a ScrollContainer the size of the scene holding content twice the scene's height, and
 * drives it with touch events whose times the test sets itself. Event times are offsets from
 * mDownTime, so one helper serves each gesture once mDownTime is reset. The main looper is idled
 * for given seconds to let any coasting run. The finger moves straight up the view's centre line,
 * and contentY reads where the scroll content sits.
 */
package com.velnenor.flix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.util.Layouter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * A finger dragged over a ScrollContainer in a FlixView scrolls its content with the finger, and
 * a fast release lets it coast on, stopping at the end of the content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlixScrollTest {

    private FlixView mView;
    private Scene mScene;
    private ScrollContainer mScrollContainer;
    /**
     * Down time shared by every event of the current gesture; each event's time is this value plus
     * the given offset in ms.
     */
    private long mDownTime;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new FlixView(activity);
        mScene = mView.getScene();
        activity.setContentView(mView);
        shadowOf(Looper.getMainLooper()).idle();

        mScrollContainer = new ScrollContainer(mScene);
        mScene.addChild(mScrollContainer);
        mScrollContainer.setSize(mScene.getWidth(), mScene.getHeight());
        // Content two screens tall, starting at the container's top.
        Rectangle content = new Rectangle(mScene, mScene.getWidth(), mScene.getHeight() * 2,
                0xff336699);
        mScrollContainer.getScrollContent().addChild(content);
        Layouter.place(content, 0.5f, 0, mScrollContainer.getScrollContent(), 0.5f, 0);
        // Content 2h tall in an h-tall container leaves h of scroll, so content y runs from 0 down
        // to -h.
        mScrollContainer.updateScrollBounds();
        mView.draw(new Canvas(Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, float y, long time) {
        MotionEvent event = MotionEvent.obtain(mDownTime, mDownTime + time, action,
                mView.getWidth() / 2f, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    private float contentY() {
        return mScrollContainer.getScrollContent().getY();
    }

    @Test
    public void aDragScrollsTheContentWithTheFingerAndAFlingStopsAtTheEnd() {
        final float height = mScene.getHeight();
        final float startY = height * 0.8f;
        mDownTime = SystemClock.uptimeMillis();

        // A slow drag up by 100 px, 10 px every 100 ms.
        touch(MotionEvent.ACTION_DOWN, startY, 0);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, startY - 10 * i, 100 * i);
        }
        // Ten moves of 10 px each: the content has followed the finger exactly, 100 px up.
        assertEquals(-100, contentY(), 0.001f);
        // The release comes 100 ms after the last move with the finger still; after 2 s of idling
        // the content has not moved, so there was no coast.
        touch(MotionEvent.ACTION_UP, startY - 100, 1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(-100, contentY(), 0.001f);

        // A fast swipe up keeps the content moving after the release, no farther than its end.
        mDownTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, startY, 0);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, startY - 40 * i, 10 * i);
        }
        touch(MotionEvent.ACTION_UP, startY - 200, 60);
        // Five moves of 40 px in 50 ms add 200 px, taking the content from -100 to -300 at the
        // release.
        assertEquals(-300, contentY(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(contentY() < -300);
        // It coasts past -300 but stops at -height, the end of the scroll range.
        assertEquals(-height, contentY(), 0.5f);
    }
}
