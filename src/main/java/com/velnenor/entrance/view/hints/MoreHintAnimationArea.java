/*
 * Plays a scripted hint that dims the scene and taps the more button of the media grid card that
 * directly follows the given dialog. The constructor finds that button, and adding the component
 * to a scene starts the sequence. The sequence is a dim fade-in, then a circle marker animated
 * twice over the button, then a real click on it, then a dim fade-out. At the end the dim area and
 * this component remove themselves. Touch input stays disabled from the start of the fade-in until
 * the fade-out finishes.
 */
package com.velnenor.entrance.view.hints;

import android.graphics.Color;
import android.view.animation.AccelerateInterpolator;

import com.velnenor.entrance.landingpage.cards.MediaGridCard;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.view.buttons.MoreButton;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;

/**
 * This component shows a click hint on the more button.
 */
public class MoreHintAnimationArea extends Component {

    /**
     * The fade-out code looks the dim rectangle up again by this name instead of keeping it in a
     * field.
     */
    private static final String DIM_AREA = "DIM_AREA";
    /**
     * Key that pairs this hint's disableTouch and enableTouch calls on the scene.
     */
    private static final String CLIENT_MORE_HINT = "MoreHint";

    private MoreButton mMore;

    /**
     * @param scene Scene reference.
     * @param dialog The card followed by the media grid card holding the more button.
     */
    public MoreHintAnimationArea(Scene scene, CardListCard dialog) {
        super(scene);
        // If the dialog is the last child or any lookup throws, the exception is swallowed and
        // mMore stays null, so showMoreClicked does nothing.
        try {
            Component parent = dialog.getParent();
            int pos = parent.getChildIndex(dialog);
            Component next = parent.getChild(pos + 1);
            if (next instanceof MediaGridCard) {
                mMore = next.findByClass(MoreButton.class);
            }
        } catch (Exception e) {
            // Nothing anyway.
        }
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        showMoreClicked();
    }

    private void enableTouch() {
        getScene().enableTouch(CLIENT_MORE_HINT);
    }

    private void disableTouch() {
        getScene().disableTouch(CLIENT_MORE_HINT);
    }

    private void showMoreClicked() {
        if (mMore != null) {
            Scene scene = getScene();
            // Touch remains off until the fade-out listener in onAnimationEnd turns it back on.
            disableTouch();

            Rectangle dimArea = new Rectangle(scene,
                    scene.getWidth(), scene.getHeight(), Color.BLACK);
            dimArea.setName(DIM_AREA);
            scene.addChild(dimArea);
            // Hidden until the fade-in starts, which makes it visible through setVisibleOnStart.
            dimArea.setVisible(false);
            long dimDuration = 300;
            ComponentAnimation fadeInDimArea = new ComponentAnimation(dimArea, dimDuration);
            fadeInDimArea.setAlpha(0.0f, 0.5f);
            fadeInDimArea.setVisibleOnStart(true);
            fadeInDimArea.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    triggerMoreAnim();
                }
            });
            getScene().addTask(fadeInDimArea);
        }
    }

    private void onAnimationEnd() {
        Component dimArea = getScene().findByName(DIM_AREA);
        ComponentAnimation fadeOutDimArea = new ComponentAnimation(dimArea, 300);
        fadeOutDimArea.setInterpolator(new AccelerateInterpolator(2.0f));
        // Starts from the current alpha, 0.5 after the fade-in, so the dim level does not jump.
        fadeOutDimArea.setAlpha(dimArea.getAlpha(), 0.0f);
        fadeOutDimArea.setInvisibleOnEnd(true);
        fadeOutDimArea.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                Component dimArea = getScene().findByName(DIM_AREA);
                // The dim area goes first, then this component, and touch is restored last.
                dimArea.removeFromScene();
                removeFromScene();
                enableTouch();
            }
        });
        getScene().addTask(fadeOutDimArea);
    }

    private void triggerMoreAnim() {
        Scene scene = getScene();

        float size = U.adp(72);

        final AnimatingCircle circle = new AnimatingCircle(scene);
        circle.setSize(size, size);
        scene.addChild(circle);

        if (mMore != null) {
            Layouter.place(circle, 0.5f, 0.5f, mMore, 0.5f, 0.5f);
        }
        long markerDuration = 300;
        long markerDelay = 300;
        circle.animate(markerDuration, markerDelay, false);
        // The second pass starts 300 + 300 + 200 = 800 ms after this call and lasts 200 ms.
        markerDelay += markerDuration + 200;
        markerDuration = 200;
        circle.animate(markerDuration, markerDelay, true);
        // Runs at 800 + 200 + 100 = 1100 ms, after both circle passes. It removes the circle,
        // clicks the more button, and then starts the fade-out.
        scene.addDelayedTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                circle.removeFromScene();
                if (mMore != null) {
                    mMore.click(0, 0);
                }
                onAnimationEnd();
                return false;
            }
        }, markerDelay + markerDuration + 100);
    }
}
