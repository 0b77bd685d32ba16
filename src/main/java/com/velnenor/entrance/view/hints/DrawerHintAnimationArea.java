/*
 * Plays a hint that shows both opening and closing the side drawer. Once added to a scene, it
 * blocks touch and fades in a half-black dim layer. One circle then slides outward from the screen
 * edge while the drawer opens, and a second circle slides back while the drawer closes. Each stage
 * is started by the previous animation's finish listener, and the open and close calls run as
 * delayed scene tasks timed against the circle animations. The sign of mDistance mirrors placement
 * and slide direction in RTL.
 */
package com.velnenor.entrance.view.hints;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.MainViewDrawer;
import com.velnenor.entrance.utils.EntranceUtils;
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
public class DrawerHintAnimationArea extends Component {
    /** Well-known global identifier */
    public static final String DRAWER_HINT = "DrawerHint";

    /**
     * Used both as the component's name, set in the constructor, and as the touch-blocking client
     * key, so enableTouch and disableTouch refer to the same client.
     */
    private static final String CLIENT_DRAWER_HINT = DRAWER_HINT;
    private static final String DIM_AREA = "DIM_AREA";
    private final float mDistance;
    /**
     * Set when the sequence starts and cleared only in the final teardown; only isAnimating reads
     * it.
     */
    private boolean mAnimating;

    /**
     * Create the drawer hint animation area
     *
     * @param scene
     *         the scene to add the component
     * @see EntranceUtils#isBidi(android.content.Context)
     */
    public DrawerHintAnimationArea(Scene scene) {
        super(scene);
        float drawerWidth = MainViewDrawer.DRAWER_WIDTH;
        // Use distance negated if in RTL mode
        if (EntranceUtils.isBidi(scene.getContext())) {
            mDistance = -drawerWidth;
        } else {
            mDistance = drawerWidth;
        }

        setName(CLIENT_DRAWER_HINT);
    }

    /**
     * Being added to a scene starts the sequence.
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
     * Enable touch events on the scene
     */
    private void enableTouch() {
        getScene().enableTouch(CLIENT_DRAWER_HINT);
    }

    /**
     * Disable touch events on the scene
     */
    private void disableTouch() {
        getScene().disableTouch(CLIENT_DRAWER_HINT);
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
        // Fades from the current alpha (0.5 after the intro) to 0 over 300 ms; the whole run takes
        // about 350 + 1400 + 1200 + 300 ms.
        ComponentAnimation anim = new ComponentAnimation(dimArea, 300);
        anim.setInterpolator(new AccelerateInterpolator(2f));
        anim.setAlpha(dimArea.getAlpha(), 0f);
        anim.setInvisibleOnEnd(true);
        anim.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                getScene().findByName(DIM_AREA).removeFromScene();
                removeFromScene();
                enableTouch();
                mAnimating = false;
            }
        });
        getScene().addTask(anim);
    }

    private void triggerDrawerOpenAnim() {
        Scene scene = getScene();
        float width = U.adp(72f);
        final AnimatingCircle circle = new AnimatingCircle(scene);
        circle.setSize(width, width);
        scene.addChild(circle);
        // 14.4 adp for the 72 adp circle, shifted inward from the starting edge.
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
        // The drawer opens at 900 ms. Meanwhile the circle fades in from 500 to 800 ms, slides by
        // mDistance from 900 to 1400 ms and fades out from 1200 to 1400 ms.
        long delayFor2nd = durationMs + delayMs + 100;
        scene.addDelayedTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long advanceMs) {
                MainView.getDrawer(getScene()).open();
                return false;
            }
        }, delayFor2nd);
        durationMs = 200;
        // Use half a second after drawer is open, then subtract the reverse animation time.
        delayMs = delayFor2nd + 500 - durationMs;
        circle.animate(durationMs, delayMs, true);
        durationMs = 500;
        ComponentAnimation anim = new ComponentAnimation(circle, durationMs, delayFor2nd);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setX(circle.getX(), circle.getX() + mDistance);
        anim.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                circle.removeFromScene();
                triggerDrawerCloseAnim();
            }
        });
        scene.addTask(anim);
    }

    private void triggerDrawerCloseAnim() {
        Scene scene = getScene();
        float width = U.adp(72f);
        final AnimatingCircle circle = new AnimatingCircle(scene);
        circle.setSize(width, width);
        scene.addChild(circle);
        // Here the offset points outward, the opposite of the open stage, before the circle is
        // shifted by the drawer width.
        float offsetFirstCircle = 0.2f * width;
        if (EntranceUtils.isBidi(scene.getContext())) {
            Layouter.place(circle, scene, 1f, 0.5f);
            circle.move(offsetFirstCircle, 0f);
        } else {
            Layouter.place(circle, scene, 0f, 0.5f);
            circle.move(-offsetFirstCircle, 0f);
        }
        // In LTR this leaves the circle at drawer width − 14.4 adp from the anchor edge, 28.8 adp
        // short of where the open stage's slide ended.
        circle.move(mDistance, 0f);
        long durationMs = 300;
        long delayMs = 500;
        circle.animate(durationMs, delayMs, false);
        long delayFor2nd = durationMs + delayMs + 100;
        scene.addDelayedTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long advanceMs) {
                MainView.getDrawer(getScene()).close();
                return false;
            }
        }, delayFor2nd);
        durationMs = 200;
        // The fade-out runs 1000–1200 ms (900 + 300 − 200) and ends together with the 300 ms slide
        // back, which starts when the drawer closes at 900 ms.
        delayMs = delayFor2nd + 300 - durationMs;
        circle.animate(durationMs, delayMs, true);
        durationMs = 300;
        ComponentAnimation anim = new ComponentAnimation(circle, durationMs, delayFor2nd);
        anim.setInterpolator(new DecelerateInterpolator());
        // Slides back by the drawer width, ending at the position the circle had before
        // move(mDistance).
        anim.setX(circle.getX(), circle.getX() - mDistance);
        anim.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                circle.removeFromScene();
                onAnimationEnd();
            }
        });
        scene.addTask(anim);
    }
}
