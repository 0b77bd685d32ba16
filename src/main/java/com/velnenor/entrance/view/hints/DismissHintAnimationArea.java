/*
 * Plays a swipe-to-dismiss hint over one card. When added to a scene, it blocks touch and fades a
 * black dim layer to half opacity. A circle then appears at the card's left edge and slides off to
 * the right while the plate is asked to show its swipe hint. Finally the dim layer fades out and
 * the area removes itself. Each stage is started by the previous animation's finish listener or by
 * a delayed scene task. It keeps no running flag, so once started every stage runs.
 */
package com.velnenor.entrance.view.hints;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.entrance.landingpage.DismissEnablingPlate;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;

/**
 * Area that dims the screen and animates a swipe-to-dismiss hint over a card.
 */
public class DismissHintAnimationArea extends Component {
    /**
     * Client key for disableTouch and enableTouch; both must pass this same value for touch to
     * come back.
     */
    private static final String CLIENT_DISMISS_HINT = "DismissHint";
    private static final String DIM_AREA = "DIM_AREA";
    private final DismissEnablingPlate mDismissEnablingPlate;
    private final float mDistance;
    private final CardListCard mDialog;

    /**
     * Create a dismiss hint parent component
     *
     * @param scene
     *         scene to add to
     * @param dialog
     *         card the hint is placed on
     * @param dismissEnablingPlate
     *         plate that shows the swipe hint
     */
    public DismissHintAnimationArea(Scene scene, CardListCard dialog, DismissEnablingPlate dismissEnablingPlate) {
        super(scene);
        mDismissEnablingPlate = dismissEnablingPlate;
        // 1.2 times the scene width, long enough to carry the circle past the right side of the
        // scene from any starting x inside it.
        mDistance = 1.2f * scene.getWidth();
        mDialog = dialog;
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        showDismissCard();
    }

    private void enableTouch() {
        getScene().enableTouch(CLIENT_DISMISS_HINT);
    }

    private void disableTouch() {
        getScene().disableTouch(CLIENT_DISMISS_HINT);
    }

    private void showDismissCard() {
        Scene scene = getScene();
        disableTouch();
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
                triggerDismissCardAnim();
            }
        });
        getScene().addTask(anim);
    }

    private void onAnimationEnd() {
        final Component dimArea = getScene().findByName(DIM_AREA);
        // Fades the dim layer from its current alpha to 0 in 300 ms with an accelerating curve. It
        // then looks the layer up by name again to remove it, removes this area and lifts the
        // touch block.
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
            }
        });
        getScene().addTask(anim);
    }

    private void triggerDismissCardAnim() {
        Scene scene = getScene();
        float width = U.adp(72f);
        final AnimatingCircle circle = new AnimatingCircle(scene);
        circle.setSize(width, width);
        scene.addChild(circle);
        float offsetFirstCircle = 0.2f * width;
        // Anchors the circle's left-middle point to the card's left-middle point, then shifts it
        // 0.2 × 72 adp = 14.4 adp inward.
        Layouter.place(circle, 0f, 0.5f, mDialog, 0f, 0.5f);
        circle.move(offsetFirstCircle, 0f);
        long durationMs = 300;
        long delayMs = 500;
        circle.animate(durationMs, delayMs, false);
        // Timeline: the fade-in runs 500–800 ms, and the swipe hint and the slide both start at
        // 1000 ms. The fade-out runs 1000–1200 ms, and the slide ends at 1500 ms, which triggers
        // teardown.
        final long delayFor2nd = durationMs + delayMs + 200;
        scene.addDelayedTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long advanceMs) {
                // The plate's swipe distance is 1.5 × mDistance, that is 1.8 scene widths;
                // delayFor2nd is passed on as the second argument.
                mDismissEnablingPlate.showSwipeHint(1.5f * mDistance, delayFor2nd);
                return false;
            }
        }, delayFor2nd);
        durationMs = 200;
        delayMs = delayFor2nd;
        circle.animate(durationMs, delayMs, true);
        ComponentAnimation anim = new ComponentAnimation(circle, 500, delayFor2nd);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setX(circle.getX(), circle.getX() + mDistance);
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
