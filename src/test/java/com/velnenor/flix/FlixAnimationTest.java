/*
 * Builds a FlixView inside a Robolectric activity and adds a 50 by 50 component to its scene, with
 * the Choreographer paused so frames arrive only as idle advances the main looper. Each test adds
 * a task to the scene, steps time in 16 ms frames and checks component properties and listener
 * events along the way. mEvents collects those events in order. One test steps FrictionDynamics by
 * hand without the scene, and another draws the view to a bitmap before starting the progress
 * dots.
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
import android.os.Looper;

import com.velnenor.entrance.view.ProgressIndicatorDots;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.FrictionDynamics;
import com.velnenor.flix.util.LinearDynamics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Animations added to a scene in a FlixView run on the main looper's frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlixAnimationTest {

    /**
     * Frame length in ms, shared by the Choreographer frame delay and the idle loop.
     */
    private static final long FRAME = 16;

    private FlixView mView;
    private Scene mScene;
    private Component mComponent;
    /**
     * Listener callbacks append here so a test can check their order and count.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        // Frames come only as the clock is advanced, one every 16 ms.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new FlixView(activity);
        mScene = mView.getScene();
        activity.setContentView(mView);
        idle(0);
        mComponent = new Component(mScene);
        mScene.addChild(mComponent);
        mComponent.setSize(50, 50);
    }

    /** Runs the main looper frame by frame for the given time. */
    private static void idle(long millis) {
        // Steps one FRAME at a time, so a span that is not a multiple of 16 rounds up: idle(250)
        // runs 16 frames, 256 ms.
        for (long time = 0; time < millis; time += FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME));
        }
    }

    @Test
    public void aComponentAnimationMovesTheComponentOverTheFrames() {
        // This x of 20 is the value the infinite start picks up.
        mComponent.setX(20);
        ComponentAnimation animation = new ComponentAnimation(mComponent, 400);
        // Infinity starts from where the component is when the animation starts.
        animation.setX(Float.POSITIVE_INFINITY, 220);
        animation.setAlpha(1, 0);
        // Alpha gets its own 100 ms duration, shorter than the animation's 400 ms.
        animation.getAlpha().setDuration(100);
        // The component is hidden only once the whole animation ends, so it is still visible at
        // 200 ms.
        animation.setInvisibleOnEnd(true);
        animation.addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public void onFinish(ComponentAnimation a) {
                mEvents.add("finished at " + Math.round(mComponent.getX()));
            }
        });
        mScene.addTask(animation);

        idle(200);
        // Midway, x lies between its start of 20 and end of 220; the loose bounds leave room for
        // the curve's shape.
        assertTrue(mComponent.getX() > 60 && mComponent.getX() < 180);
        // The alpha has a duration of its own and is done already.
        assertEquals(0, mComponent.getAlpha(), 0.06f);
        assertTrue(mComponent.isSetToVisible());

        idle(400);
        assertEquals(220, mComponent.getX(), 0.001f);
        // By now the component is at 220 and hidden, and onFinish has fired exactly once.
        assertFalse(mComponent.isSetToVisible());
        assertEquals("[finished at 220]", mEvents.toString());
    }

    @Test
    public void aListenerMayRemoveItselfWhenTheAnimationFinishes() {
        ComponentAnimation animation = new ComponentAnimation(mComponent, 100);
        animation.setX(0, 100);
        animation.addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public void onFinish(ComponentAnimation a) {
                // Removing itself inside onFinish must not stop the second listener from being
                // called.
                a.removeListener(this);
                mEvents.add("first");
            }
        });
        animation.addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public void onFinish(ComponentAnimation a) {
                mEvents.add("second");
            }
        });
        mScene.addTask(animation);

        idle(300);
        assertEquals(100, mComponent.getX(), 0.001f);
        assertEquals("[first, second]", mEvents.toString());
    }

    @Test
    public void aListenerMayRemoveItselfWhenADynamicsTaskFinishes() {
        // The dynamics are aimed at 1, and onUpdate maps each value to x times 100.
        LinearDynamics dynamics = new LinearDynamics(10);
        dynamics.setTarget(1);
        DynamicsTask<LinearDynamics> task = new DynamicsTask<LinearDynamics>(dynamics) {
            @Override
            public void onUpdate(LinearDynamics d, float value, float delta) {
                mComponent.setX(value * 100);
            }
        };
        task.addListener(new DynamicsTask.Listener.Adapter<LinearDynamics>() {
            @Override
            public void onFinish(DynamicsTask<LinearDynamics> t, LinearDynamics d) {
                t.removeListener(this);
                mEvents.add("first");
            }
        });
        task.addListener(new DynamicsTask.Listener.Adapter<LinearDynamics>() {
            @Override
            public void onFinish(DynamicsTask<LinearDynamics> t, LinearDynamics d) {
                mEvents.add("second");
            }
        });
        mScene.addTask(task);

        // After 400 ms the value has reached 1, x is 100 and both listeners have run.
        idle(400);
        assertEquals(100, mComponent.getX(), 0.001f);
        assertEquals("[first, second]", mEvents.toString());
    }

    @Test
    public void aSetWaitsForItsDelayAndLendsItsDurationToItsParts() {
        ComponentAnimation part = new ComponentAnimation(mComponent);
        part.setY(0, 100);
        // The part has no duration of its own, so it takes the set's 400 ms after the 300 ms
        // delay.
        AnimationSet set = new AnimationSet(400);
        set.setDelay(300);
        set.addAnimation(part);
        mScene.addTask(set);

        // idle(250) runs 256 ms, still inside the delay, so y has not moved.
        idle(250);
        assertEquals(0, mComponent.getY(), 0.001f);
        // 512 ms in total is about 212 ms into the part, so y sits between the loose bounds.
        idle(250);
        assertTrue(mComponent.getY() > 10 && mComponent.getY() < 90);
        // Past 700 ms the set is done and has left the scene's tasks.
        idle(500);
        assertEquals(100, mComponent.getY(), 0.001f);
        assertFalse(mScene.hasTask(set));
    }

    @Test
    public void frictionCoastsTheVelocityOverTheFriction() {
        FrictionDynamics dynamics = new FrictionDynamics(2);
        dynamics.setVelocity(1000);
        dynamics.setAtRestVelocity(1);
        long time = 0;
        // The first update is at time 0; later ones advance 16 ms each until rest.
        dynamics.update(time);
        // The 60000 ms cap ends the loop even if the dynamics never come to rest.
        while (!dynamics.isAtRest() && time < 60000) {
            time += 16;
            dynamics.update(time);
        }
        // 1000 / 2 = 500 in total; the last px/s below the rest velocity are not travelled.
        assertEquals(500, dynamics.getValue(), 1);
        assertTrue(time > 3000);
    }

    @Test
    public void progressDotsStartedWhileOnScreenPulse() {
        ProgressIndicatorDots dots = new ProgressIndicatorDots(mScene);
        mScene.addChild(dots);
        // Centres the dots on the scene's centre.
        Layouter.place(dots, 0.5f, 0.5f, mScene, 0.5f, 0.5f);
        idle(FRAME);
        // A draw into a bitmap of the view's own size comes before the visibility check.
        mView.draw(new Canvas(Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888)));
        assertTrue(dots.isVisibleOnScreen());

        dots.start();
        // First dot of the first child; its width before and after 300 ms shows the pulse.
        Component firstDot = dots.getChild(0).getChild(0);
        float width = firstDot.getWidth();
        idle(300);
        assertTrue(firstDot.getWidth() != width);
    }
}
