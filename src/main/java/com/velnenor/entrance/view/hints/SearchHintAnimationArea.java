/*
 * Plays a hint over the whole scene that shows where the search button is and then presses it.
 * When added to a scene it logs the hint, makes sure the action bar is shown, blocks touch under
 * its own client key and fades in a black dim layer. When that fade ends, a circle is centred on
 * the search button and fades in and out. A delayed task then removes the circle, clicks the
 * button and fades the dim layer out. The last fade removes the dim layer and this component and
 * turns touch back on, so touch stays blocked for the whole sequence.
 */
package com.velnenor.entrance.view.hints;

import android.graphics.Color;
import android.view.animation.AccelerateInterpolator;

import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.view.ActionBar;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;

/**
 * A component that is responsible for triggering animation
 * for the search hint.
 */
public class SearchHintAnimationArea extends Component {
    // Rectangle tag used for search open animation
    private static final String DIM_AREA = "DIM_AREA";

    /**
     * The same key is passed to both the disable call at the start and the enable call at the end.
     */
    private static final String CLIENT_SEARCH_HINT = "SearchHint";

    /**
     * The circle is centred on this button, and the button is clicked from code once the circle
     * has faded out.
     */
    private ActionBar.ActionBarButton mSearchButton;

    /**
     * Constructs a component with search button as reference
     * for the hint animation.
     */
    public SearchHintAnimationArea(Scene scene, ActionBar.ActionBarButton searchButton) {
        super(scene);
        mSearchButton = searchButton;
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        // Joining a scene is the only thing that starts the sequence.
        showOpenSearch();
    }

    private void enableTouch() {
        getScene().enableTouch(CLIENT_SEARCH_HINT);
    }

    private void disableTouch() {
        getScene().disableTouch(CLIENT_SEARCH_HINT);
    }

    private void showOpenSearch() {
        GaTrackingUtil.logSearchHint();

        EntranceActionBar actionBar = MainView.getActionBar(getScene());
        if (!actionBar.isShown()) {
            actionBar.show();
        }

        Scene scene = getScene();
        // Touch stays off until the end fade's onFinish, so the user cannot interrupt the click
        // made from code.
        disableTouch();

        // Add dim area
        Rectangle dimArea = new Rectangle(scene, scene.getWidth(), scene.getHeight(),
                Color.BLACK);
        dimArea.setName(DIM_AREA);
        scene.addChild(dimArea);
        // The layer stays hidden until the fade starts and makes it visible. The fade runs 300 ms
        // from transparent to half opacity, leaving the scene under 50% black.
        dimArea.setVisible(false);
        long fadeTime = 300;
        ComponentAnimation startFade = new ComponentAnimation(dimArea, fadeTime);
        startFade.setAlpha(0f, 0.5f);
        startFade.setVisibleOnStart(true);
        startFade.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation anim) {
                triggerSearchOpenAnim();
            }
        });
        getScene().addTask(startFade);
    }

    // Triggered at the end of the animation
    private void onAnimationEnd() {
        // The layer is looked up by name instead of through a stored reference, so it must still
        // be in the scene from showOpenSearch.
        Component dimmedArea = getScene().findByName(DIM_AREA);
        ComponentAnimation endFade = new ComponentAnimation(dimmedArea, 300);
        endFade.setInterpolator(new AccelerateInterpolator(2));
        // Starting from the current alpha (0.5 after the first fade) avoids a jump. The
        // accelerating curve starts slowly and ends quickly.
        endFade.setAlpha(dimmedArea.getAlpha(), 0f);
        endFade.setInvisibleOnEnd(true);
        endFade.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation anim) {
                getScene().findByName(DIM_AREA).removeFromScene();
                removeFromScene();
                enableTouch();
            }
        });
        getScene().addTask(endFade);
    }

    // Perform search open animation, which is a circle fading
    // in and out above the search button to indicate where the
    // user should press to open the search field.
    private void triggerSearchOpenAnim() {
        Scene scene = getScene();
        // The 72 dp circle is sized in density-independent units, so it covers the same physical
        // area on any screen.
        float size = U.adp(72);
        final AnimatingCircle circle = new AnimatingCircle(scene);
        circle.setSize(size, size);
        scene.addChild(circle);
        Layouter.place(circle, 0.5f, 0.5f, mSearchButton, 0.5f, 0.5f);
        // The circle fades in over 300 ms starting at 300 ms, then fades out over 200 ms starting
        // at 300 + 300 + 200 = 800 ms. The finishing task runs at 800 + 200 + 100 = 1100 ms, 100
        // ms after the fade-out ends.
        long fadeIn = 300;
        long fadeOut = 200;
        long start = 300;
        circle.animate(fadeIn, start, false);
        start += fadeIn + fadeOut;
        circle.animate(fadeOut, start, true);
        Scheduler.Task task = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                circle.removeFromScene();
                // A tap on the search button is simulated to open search, then the dim layer
                // starts fading away.
                mSearchButton.click(0, 0);
                onAnimationEnd();
                return false;
            }
        };
        scene.addDelayedTask(task, start + fadeOut + 100);
    }
}
