/*
 * Full-screen dimming overlay with centred animated dots, built as a Button with an infinite area.
 * show and hide are guarded by mShown, so repeated calls do nothing. show resizes the overlay to
 * the scene and registers the life-cycle listener, and hide unregisters it before fading or
 * removing. Fades take 800 ms, and hide either keeps the overlay for reuse or removes it from the
 * scene.
 */
package com.velnenor.entrance.view;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * A progress indicator that can be shown as a full screen overlay with a dimmed background.
 */
public class FullscreenProgressIndicator extends Button {

    /**
     * Black with 0xE0 alpha, about 88% opaque.
     */
    private static final int DIM_COLOR = 0xE0000000;
    private boolean mShown;

    public FullscreenProgressIndicator(Scene scene) {
        super(scene);
        setSize(scene.getWidth(), scene.getHeight());
        setBackgroundColor(DIM_COLOR);
        setInfiniteArea(true);
        ProgressIndicatorDots dots = new ProgressIndicatorDots(scene, true);
        dots.setPreventLayoutMirroring(true);
        dots.start();
        addChild(dots);
        // The dots are centred on the overlay and then snapped to whole pixels.
        Layouter.place(dots, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.snapDescendantsToPixel(dots);
    }

    public void show(boolean fadeIn) {
        if (!mShown) {
            mShown = true;
            setSize(getScene().getWidth(), getScene().getHeight());
            if (fadeIn) {
                com.velnenor.entrance.utils.EntranceEffects.fadeIn(this, 800L);
            } else {
                setVisible(true);
            }
            // The overlay follows scene size changes only while shown. A change made while hidden
            // is applied by show.
            getScene().addLifeCycleListener(mLifeCycleListener);
        }
    }

    public void hide(boolean fadeOut, boolean removeWhenDone) {
        // fadeOut and removeWhenDone give four outcomes: fade then remove, fade and keep, remove
        // at once, or hide at once.
        if (mShown) {
            mShown = false;
            getScene().removeLifeCycleListener(mLifeCycleListener);
            if (fadeOut) {
                if (removeWhenDone) {
                    com.velnenor.entrance.utils.EntranceEffects.fadeOutRemove(this, 800L);
                } else {
                    com.velnenor.entrance.utils.EntranceEffects.fadeOut(this, 800L);
                }
            } else {
                if (removeWhenDone) {
                    removeFromScene();
                } else {
                    setVisible(false);
                }
            }
        }
    }

    /**
     * Keeps the overlay matching the scene size; it is registered only between show and hide.
     */
    private final Scene.LifeCycleListener mLifeCycleListener = new Scene.LifeCycleListener() {
        @Override
        public void onSceneCreated(Scene scene, int width, int height) {
            setSize(width, height);
        }

        @Override
        public void onSceneSizeChanged(Scene scene, int oldWidth, int oldHeight,
                                       int width, int height) {
            setSize(width, height);
        }
    };

}
