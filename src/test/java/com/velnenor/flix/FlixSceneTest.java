/*
 * Builds a real activity holding a FlixView, adds components to its scene, then checks them
 * through what the view draws into a bitmap and what taps sent to the view produce. Each test
 * starts from setUp, which lays out the view and puts a white fill under everything, so any pixel
 * no component covers reads as white. Every button made by addButton reports its clicks into one
 * shared list as name@x,y in button-local coordinates, and the tests compare that list's text.
 * draw and touch go through the view itself, the same path a screen and a finger take.
 */
package com.velnenor.flix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.AudioComponent;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Fill;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.FlixUsageWarnings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene shown in a FlixView the way an activity shows it: components placed with Layouter are
 * drawn where placed, and taps on the view reach the buttons under them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class FlixSceneTest {

    private FlixView mView;
    private Scene mScene;
    /**
     * Clicks from every button made by addButton, in the order they arrive; JUnit makes a new test
     * instance for each test, so each test starts with an empty list.
     */
    private final List<String> mClicks = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it is showing before the
        // view is attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new FlixView(activity);
        mScene = mView.getScene();
        activity.setContentView(mView);
        // Running the queued main-thread work lets the attached view be laid out and gives it the
        // size that draw() and the scene rely on.
        shadowOf(Looper.getMainLooper()).idle();
        // Added first, so it lies under every later child; its white is what the tests read at
        // uncovered pixels.
        mScene.addChild(new Fill(mScene, Color.WHITE));
    }

    private Button addButton(String name, float width, float height, float x, float y) {
        final Button button = new Button(mScene, width, height);
        button.setName(name);
        mScene.addChild(button);
        Layouter.place(button, 0, 0, mScene, 0, 0);
        button.move(x, y);
        button.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button b, float localX, float localY) {
                mClicks.add(b.getName() + "@" + Math.round(localX) + "," + Math.round(localY));
            }
        });
        return button;
    }

    /**
     * Renders the whole view into a new bitmap of the view's size, so pixels can be read back in
     * view coordinates.
     */
    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void touch(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the last argument is the meta state, none here;
        // the event goes back to MotionEvent's pool after dispatch.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        mView.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Counts pixels whose red channel is under 128 in the half-open box [left,right) by
     * [top,bottom), clipped to the bitmap, so a box reaching past an edge is allowed. White reads
     * 255 and never counts; black ink counts, and so would pure blue or green, whose red is 0.
     */
    private static int darkPixels(Bitmap bitmap, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = Math.max(0, top); y < Math.min(bottom, bitmap.getHeight()); y++) {
            for (int x = Math.max(0, left); x < Math.min(right, bitmap.getWidth()); x++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void componentsAreDrawnWherePlacedAndATapClicksTheButton() {
        final int width = mView.getWidth();
        final int height = mView.getHeight();
        // The scene fills the view, so view pixels and scene coordinates match.
        assertEquals(width, (int) mScene.getWidth());

        Rectangle rectangle = new Rectangle(mScene, 60, 40, 0xffff0000);
        mScene.addChild(rectangle);
        Layouter.place(rectangle, 0, 0, mScene, 0, 0);
        // A 60 by 40 rectangle moved to (10,10) covers x 10 to 70 and y 10 to 50, so (40,30) lies
        // inside it and (75,55) just outside.
        rectangle.move(10, 10);

        Bitmap green = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff00ff00);
        Image image = new Image(mScene, green);
        mScene.addChild(image);
        // Child point (1,0) on parent point (1,0) lines up the top-right corners, so the 30 px
        // image spans x width-30 to width; width-15 is inside it and width-35 is outside.
        Layouter.place(image, 1, 0, mScene, 1, 0);

        Label label = new Label(mScene, "Hello flix");
        label.setTextColor(Color.BLACK);
        label.setTextSizeDp(20);
        mScene.addChild(label);
        Layouter.place(label, 0.5f, 0.5f, mScene, 0.5f, 0.5f);

        Button button = addButton("ok", 80, 50, 0, 0);
        // This placement overrides addButton's top-left spot: the bottom-left corners line up, so
        // the button covers y height-50 to height.
        Layouter.place(button, 0, 1, mScene, 0, 1);
        button.setBackgroundColor(0xff0000ff);

        Bitmap bitmap = draw();
        assertEquals(0xffff0000, bitmap.getPixel(40, 30));
        assertEquals(Color.WHITE, bitmap.getPixel(75, 55));
        assertEquals(0xff00ff00, bitmap.getPixel(width - 15, 15));
        assertEquals(Color.WHITE, bitmap.getPixel(width - 35, 15));
        assertEquals(0xff0000ff, bitmap.getPixel(40, height - 25));

        // The label is as large as its text, centred, and its text is drawn inside it only.
        int left = Math.round(label.getDrawnLeft());
        int top = Math.round(label.getDrawnTop());
        int right = left + Math.round(label.getWidth());
        int bottom = top + Math.round(label.getHeight());
        assertEquals(width / 2f, (left + right) / 2f, 1f);
        assertEquals(height / 2f, (top + bottom) / 2f, 1f);
        assertTrue(label.getWidth() > label.getHeight() * 2);
        assertTrue(darkPixels(bitmap, left, top, right, bottom) > 50);
        // Strips from 2 to 20 px left and right of the label, reaching 20 px past it above and
        // below, must hold no dark pixel, so no text is drawn outside the label.
        assertEquals(0, darkPixels(bitmap, left - 20, top - 20, left - 2, bottom + 20));
        assertEquals(0, darkPixels(bitmap, right + 2, top - 20, right + 20, bottom + 20));

        // Scene (30, height-10) lands 30 px from the button's left and 10 px above its bottom,
        // which is 40 px below its 50 px top, hence ok@30,40.
        tap(30, height - 10);
        assertEquals("[ok@30,40]", mClicks.toString());
    }

    @Test
    public void theTopmostVisibleButtonUnderTheFingerTakesTheTap() {
        // Later buttons lie above earlier ones; hidden covers below entirely but is invisible, so
        // it takes no touch.
        addButton("below", 100, 100, 0, 0);
        Button above = addButton("above", 50, 50, 25, 25);
        Button hidden = addButton("hidden", 100, 100, 0, 0);
        hidden.setVisible(false);
        Button padded = addButton("padded", 20, 20, 200, 200);
        // Padding 10 widens the 20 by 20 button at (200,200) to take touches from 190 to 230 on
        // each axis.
        padded.setTouchPadding(10);
        draw();

        // Traced: (50,50) hits above at local (25,25); (10,90) misses above and reaches below;
        // (150,150) hits nothing; (195,225) falls in padded's padding at local (-5,25); (235,235)
        // lies past the padding. That gives three clicks, and the misses add nothing.
        tap(50, 50);
        tap(10, 90);
        tap(150, 150);
        tap(195, 225);
        tap(235, 235);
        assertEquals("[above@25,25, below@10,90, padded@-5,25]", mClicks.toString());
    }

    @Test
    public void aDragPastTheTouchSlopReleasesTheButtonWithoutAClick() {
        Button button = addButton("ok", 200, 200, 0, 0);
        draw();
        // The slop is how far a finger may travel while the press still holds.
        int slop = button.getTouchSlop();

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Half the slop keeps the press, and its release is the one click this test expects.
        touch(MotionEvent.ACTION_MOVE, 100 + slop / 2f, 100);
        assertTrue(button.isPressed());
        touch(MotionEvent.ACTION_UP, 100 + slop / 2f, 100);

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // Twice the slop drops the press, so the release back at the start adds no click.
        touch(MotionEvent.ACTION_MOVE, 100 + slop * 2, 100);
        assertFalse(button.isPressed());
        touch(MotionEvent.ACTION_UP, 100, 100);

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // cancelTouch ends the press partway through a touch, and the following up adds no click
        // either, so the count stays at one.
        mScene.cancelTouch();
        assertFalse(button.isPressed());
        touch(MotionEvent.ACTION_UP, 100, 100);
        assertEquals(1, mClicks.size());
    }

    @Test
    public void anImageButtonTakesItsImageSizeAndShowsThePressedImageWhileTouched() {
        Bitmap released = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        released.eraseColor(0xff00ff00);
        Bitmap pressed = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        pressed.eraseColor(0xffff0000);
        ImageButton button = new ImageButton(mScene, released, pressed);
        mScene.addChild(button);
        Layouter.place(button, 0, 0, mScene, 0, 0);
        // No size was given, so the button took 30 by 20 from its image; (15,10) is its centre.
        assertEquals(30, button.getWidth(), 0);
        assertEquals(20, button.getHeight(), 0);

        assertEquals(0xff00ff00, draw().getPixel(15, 10));
        // The down alone shows the pressed image; each draw() is a fresh render, so it reflects
        // the current state.
        touch(MotionEvent.ACTION_DOWN, 15, 10);
        assertEquals(0xffff0000, draw().getPixel(15, 10));
        touch(MotionEvent.ACTION_UP, 15, 10);
        assertEquals(0xff00ff00, draw().getPixel(15, 10));
    }

    @Test
    public void anImageShownInPartKeepsToItsSizeWhenSizedBackToItsBitmap() {
        Bitmap green = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff00ff00);
        Image image = new Image(mScene, green);
        mScene.addChild(image);
        image.setSize(40, 40);
        image.setBitmapSourceBounds(0, 0, 10, 10);
        // Sized to 40 by 40 and shown from the 10 by 10 top-left part of its bitmap, the image is
        // then resized from the bitmap; (30,30) reading white shows it no longer covers its former
        // 40 by 40.
        image.setSizeToBitmap();
        Layouter.place(image, 0, 0, mScene, 0, 0);

        Bitmap bitmap = draw();
        assertEquals(0xff00ff00, bitmap.getPixel(10, 10));
        assertEquals(Color.WHITE, bitmap.getPixel(30, 30));
    }

    @Test
    public void aLabelTakesTheSizeOfItsTextWithinTheMaxWidth() {
        Label label = new Label(mScene, "one two three four five six seven eight nine ten");
        float natural = label.getWidth();
        float line = label.getHeight();

        // At a third of the natural width, the label stays within the limit and, with lines not
        // yet unlimited, stays one line high.
        label.setTextMaxWidth(natural / 3);
        assertTrue(label.getWidth() <= natural / 3);
        assertEquals(line, label.getHeight(), 0.5f);

        // With no line limit the text wraps, and more than 2.5 line heights means at least three
        // lines.
        label.setTextMaxLinesUnlimited();
        assertTrue(label.getWidth() <= natural / 3);
        assertTrue(label.getHeight() > line * 2.5f);

        // A max width of 0 lifts the limit, so the text fits its natural width on one line even
        // though lines are still unlimited.
        label.setTextMaxWidth(0);
        assertEquals(natural, label.getWidth(), 0.5f);
        assertEquals(line, label.getHeight(), 0.5f);

        // Built with false, the label keeps width 0 when its text changes; turning auto refresh on
        // resizes it at once.
        Label deferred = new Label(mScene, false);
        deferred.setText("one");
        assertEquals(0, deferred.getWidth(), 0);
        deferred.setAutoRefreshLayout(true);
        assertTrue(deferred.getWidth() > 0);
    }

    @Test
    public void audioFromARawResourcePlaysOnStart() {
        int rawResId = com.velnenor.entrance.R.raw.gtm_container_empty;
        // The shadow player needs media info for the source it is given; the info is keyed by the
        // raw resource's android.resource URI and gives a 1000 ms length with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + mScene.getContext().getPackageName() + "/" + rawResId),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioComponent audio = new AudioComponent(mScene, rawResId);
        mScene.addChild(audio);

        audio.start();

        assertTrue(audio.getMediaPlayer().isPlaying());
    }

    @Test
    public void penaltyToastsShowWithTheGivenContext() {
        // Toasts go on with the scene's context; the finally block turns them off with no context,
        // because the setting is static and would otherwise carry into other tests.
        FlixUsageWarnings.setPenaltyToast(true, FlixUsageWarnings.DEFAULT_TOAST_INTERVAL,
                mScene.getContext());
        try {
            FlixUsageWarnings.PerformanceWarnings.runtimeMemoryLeakEnded();
            assertEquals("Potential runtime memory leak ended", ShadowToast.getTextOfLatestToast());
        } finally {
            FlixUsageWarnings.setPenaltyToast(false, FlixUsageWarnings.DEFAULT_TOAST_INTERVAL, null);
        }
    }
}
