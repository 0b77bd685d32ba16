/*
 * Plays a one-shot, full-screen hint that teaches the side drawer. Once added to a scene, it
 * blocks touch and fades in a half-black dim layer. Then one circle slides from the screen edge
 * while the drawer opens, and a second circle pulses over the drawer's first button, which is then
 * clicked. Each stage is started by the previous animation's finish listener or by a delayed scene
 * task, so the steps form a fixed chain. All stages share mAnimating: turnOff clears it, and every
 * later stage checks it, so an interrupted hint neither opens the drawer nor clicks the button.
 */
package com.velnenor.entrance.view.hints;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.MainViewDrawer;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;

/**
 * Area that covers the full screen and animates effect.
 */
public class DiscoverHintAnimationArea extends Component {
    /** Well-known global identifier */
    public static final String DISCOVER_HINT = "DiscoverHint";

    /**
     * Used both as this component's name and as the client key for disableTouch and enableTouch,
     * so both calls refer to the same client and touch is restored.
     */
    private static final String CLIENT_DISCOVER_HINT = DISCOVER_HINT;
    private static final String DIM_AREA = "DIM_AREA";
    private final float mDistance;
    /**
     * True from showOpenDrawer until teardown; the chained stages read it to stop after turnOff.
     */
    private boolean mAnimating;

    /**
     * Create the discover hint animation area
     *
     * @param scene
     *         the scene to add the component
     * @see EntranceUtils#isBidi(android.content.Context)
     */
    public DiscoverHintAnimationArea(Scene scene) {
        super(scene);
        float drawerWidth = MainViewDrawer.DRAWER_WIDTH;
        // Use distance negated if in RTL mode
        if (EntranceUtils.isBidi(scene.getContext())) {
            mDistance = -drawerWidth;
        } else {
            mDistance = drawerWidth;
        }

        setName(CLIENT_DISCOVER_HINT);
    }

    /**
     * Adding the component to a scene is what starts the hint; there is no separate start call.
     */
    @Override
    protected void onAddedToScene(Scene scene) {
        showOpenDrawer();
    }

    /**
     * Queries if animation ongoing
     *
     * @return true if a transition is active
     */
    public boolean isAnimating() {
        return mAnimating;
    }

    /**
     * Disconnect and turn off the hint area
     */
    public void turnOff() {
        // The dim layer also marks that the hint is still running; if it is already gone, teardown
        // has happened and nothing is removed or re-enabled again.
        Component dimArea = getScene().findByName(DIM_AREA);
        if (dimArea != null) {
            dimArea.removeFromScene();
            removeFromScene();
            enableTouch();
            mAnimating = false;
        }
    }

    /**
     * Enable touch events on the scene
     */
    private void enableTouch() {
        getScene().enableTouch(CLIENT_DISCOVER_HINT);
    }

    /**
     * Disable touch events on the scene
     */
    private void disableTouch() {
        getScene().disableTouch(CLIENT_DISCOVER_HINT);
    }

    private void showOpenDrawer() {
        mAnimating = true;
        Scene scene = getScene();
        MainViewDrawer drawer = MainView.getDrawer(getScene());
        drawer.moveTo(0f);
        disableTouch();
        // A black rectangle the size of the scene stays hidden until the fade starts, then goes
        // from alpha 0 to 0.5 over 350 ms.
        Rectangle dimArea = new Rectangle(scene, scene.getWidth(), scene.getHeight(), 0xff000000);
        dimArea.setName(DIM_AREA);
        scene.addChild(dimArea);
        dimArea.setVisible(false);
        long duration = 350;
        ComponentAnimation anim = new ComponentAnimation(dimArea, duration);
        anim.setAlpha(0f, 0.50f);
        anim.setVisibleOnStart(true);
        anim.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                triggerDrawerOpenAnim();
            }
        });
        getScene().addTask(anim);
    }

    private void onAnimationEnd() {
        final Component dimArea = getScene().findByName(DIM_AREA);
        if (dimArea != null) {
            // Fades from the dim layer's current alpha (0.5 after a full run) to 0 in 300 ms with
            // an accelerating curve; does nothing if turnOff already removed the layer.
            ComponentAnimation anim = new ComponentAnimation(dimArea, 300);
            anim.setInterpolator(new AccelerateInterpolator(2f));
            anim.setAlpha(dimArea.getAlpha(), 0f);
            anim.setInvisibleOnEnd(true);
            anim.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    dimArea.removeFromScene();
                    removeFromScene();
                    enableTouch();
                    mAnimating = false;
                }
            });
            getScene().addTask(anim);
        }
    }

    private void triggerDrawerOpenAnim() {
        // turnOff may have run during the 350 ms dim fade, so the chain stops here.
        if (!mAnimating) {
            return;
        }
        Scene scene = getScene();
        float width = U.adp(72f);
        final AnimatingCircle circle = new AnimatingCircle(scene);
        circle.setSize(width, width);
        scene.addChild(circle);
        // 0.2 of the 72 adp circle is 14.4 adp, pushed inward from the starting edge; the shift is
        // negative in RTL because the circle is anchored at horizontal fraction 1 instead of 0.
        float offsetFirstCircle = 0.2f * width;
        if (EntranceUtils.isBidi(scene.getContext())) {
            Layouter.place(circle, scene, 1f, 0.5f);
            circle.move(-offsetFirstCircle, 0f);
        } else {
            Layouter.place(circle, scene, 0f, 0.5f);
            circle.move(offsetFirstCircle, 0f);
        }
        long durationMs = 300;
        long delayMs = 500;
        circle.animate(durationMs, delayMs, false);
        // Timeline from this call: the circle fades in from 500 to 800 ms, the drawer opens at 900
        // ms, the slide runs 900–1400 ms, and the reverse fade runs 1200–1400 ms (900 + 500 −
        // 200), so the circle vanishes as the slide ends.
        long delayFor2nd = durationMs + delayMs + 100;
        scene.addDelayedTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long advanceMs) {
                if (mAnimating) {
                    MainView.getDrawer(getScene()).open();
                }
                return false;
            }
        }, delayFor2nd);
        durationMs = 200;
        // Use half a second after drawer is open, then subtract the reverse animation time.
        delayMs = delayFor2nd + 500 - durationMs;
        circle.animate(durationMs, delayMs, true);
        durationMs = 500;
        // The slide starts together with the drawer opening; mDistance is negated in RTL, so the
        // circle moves away from whichever edge it started at.
        ComponentAnimation anim = new ComponentAnimation(circle, durationMs, delayFor2nd);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setX(circle.getX(), circle.getX() + mDistance);
        anim.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                circle.removeFromScene();
                triggerClickOnAll();
            }
        });
        scene.addTask(anim);
    }

    private void triggerClickOnAll() {
        if (!mAnimating) {
            return;
        }
        Scene scene = getScene();
        float width = U.adp(72f);
        final AnimatingCircle circle = new AnimatingCircle(scene);
        circle.setSize(width, width);
        scene.addChild(circle);
        // If the drawer has no first button, the circle keeps its default placement and no click
        // happens later.
        final Button button = MainView.getDrawer(getScene()).getFirstButton();
        if (button != null) {
            Layouter.place(circle, 0.5f, 0.5f, button, 0.5f, 0.5f);
        }
        long durationMs = 300;
        long delayMs = 700;
        circle.animate(durationMs, delayMs, false);
        // The fade-in runs 700–1000 ms and the fade-out 1200–1400 ms (a start of 700 + 300 + 200).
        // The click task then fires at 1500 ms.
        delayMs = delayMs + durationMs + 200;
        durationMs = 200;
        circle.animate(durationMs, delayMs, true);
        scene.addDelayedTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long advanceMs) {
                // The circle is removed before the mAnimating check, so it does not stay on screen
                // after turnOff.
                circle.removeFromScene();
                if (!mAnimating) {
                    return false;
                }
                if (button != null) {
                    button.click(0f, 0f);
                }
                onAnimationEnd();
                return false;
            }
        }, delayMs + durationMs + 100);
    }
}
