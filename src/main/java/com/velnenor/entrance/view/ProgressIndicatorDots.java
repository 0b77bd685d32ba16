package com.velnenor.entrance.view;

import com.velnenor.entrance.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;

/**
 * Progress indicator showing a row of pulsating dots, optionally with reflections.
 */
public class ProgressIndicatorDots extends Component {

    private static final int NBR_DOTS = 3;

    private static final float DOT_SPACING = 1.4f; // relative dot size
    private static final float DOT_REFLECTION_SPACING = 1.3f; // relative dot size

    private static final float DOT_MIN_SCALING = 0.6f; // relative
    private static final float DOT_MAX_SCALING = 1.0f; // relative

    private static final float REFLECTION_MIN_ALPHA = 0.07f; // absolute
    private static final float REFLECTION_MAX_ALPHA = 0.12f; // absolute

    private static final float ANIM_PHASE = 0.7853982f; // 45 degrees
    private static final float ANIM_SPEED = 0.005f; // rad/ms

    private Scheduler.Task mProgressTask;

    private Component mDots;
    private int mDotSize;

    private Component mReflections;
    private int mReflectionSize;

    /**
     * Creates a new progress dots component without reflections.
     *
     * @param scene The scene.
     */
    public ProgressIndicatorDots(Scene scene) {
        this(scene, false);
    }

    /**
     * Creates a new progress dots component.
     *
     * @param scene The scene.
     * @param reflection True to show reflections under the dots.
     */
    public ProgressIndicatorDots(Scene scene, boolean reflection) {
        super(scene);

        mDots = new Component(scene);
        addChild(mDots);

        for (int i = 0; i < NBR_DOTS; ++i) {
            Image dot = new Image(scene, R.drawable.progress_circle);
            mDots.addChild(dot);
            // All dots share one drawable, so the last width serves for all. Width is used as
            // height.
            mDotSize = dot.getBitmapWidth(); // yes, circular, so width=height
        }

        if (reflection) {
            mReflections = new Component(scene);
            addChild(mReflections);
            for (int i = 0; i < NBR_DOTS; ++i) {
                Image reflectionDot = new Image(scene, R.drawable.progress_reflection);
                reflectionDot.setAlpha(0.25f);
                mReflections.addChild(reflectionDot);
                mReflectionSize = reflectionDot.getBitmapWidth(); // yes, circular, so width=height
            }
        }
    }

    /**
     * Starts the progress dots animation.
     */
    public void start() {
        // Runs once; later calls change nothing. The task is added at once when the dots are on
        // screen already, then whenever visibility turns on, and removed when it turns off.
        if (mProgressTask == null) {
            final long startTime = getScene().getScheduler().getTime();
            mProgressTask = new Scheduler.Task() {
                @Override
                public boolean onUpdate(long currentTime) {
                    long time = currentTime - startTime;
                    for (int i = 0, n = mDots.getNbrChildren(); i < n; ++i) {
                        // Each dot lags the previous by 45 degrees. progressFactor stays in 0..1,
                        // and one cycle is 2π / 0.005 ≈ 1257 ms. Scaling then spans 0.6..1.0, for
                        // example a 20 px dot pulses between 12 and 20 px.
                        float progressFactor = 0.5F + 0.5F * (float)Math.sin(-i * ANIM_PHASE + time * ANIM_SPEED);
                        float scaling = DOT_MIN_SCALING + (DOT_MAX_SCALING - DOT_MIN_SCALING) * progressFactor;
                        mDots.getChild(i).setSize(mDotSize * scaling);
                        if (mReflections != null) {
                            // Reflections are indexed like dots, and both rows hold NBR_DOTS
                            // children.
                            mReflections.getChild(i).setSize(mReflectionSize * scaling);
                            mReflections.getChild(i).setAlpha(
                                    Utils.linear(REFLECTION_MIN_ALPHA, REFLECTION_MAX_ALPHA, progressFactor));
                        }
                    }
                    return true;
                }
            };
            getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
                @Override
                public void onVisibilityChanged(Component source, boolean visible) {
                    if (visible) {
                        getScene().addTask(mProgressTask);
                    } else {
                        getScene().removeTask(mProgressTask);
                    }
                }
            });
            if (isVisibleOnScreen()) {
                getScene().addTask(mProgressTask);
            }
            layout();
        }
    }

    @Override
    protected void onLayout(float w, float h) {
        for (int i = 0; i < NBR_DOTS; ++i) {
            Component dot = mDots.getChild(i);
            // Uses the dot's current, animated width. For width 20: spacing 28, x0 -28, dots at
            // -28, 0 and 28, centred on 0.
            int dotSpacing = Math.round(dot.getWidth() * DOT_SPACING);
            int x0 = Math.round(-(NBR_DOTS - 1) * dotSpacing * 0.5f); // pos for left most dot (for centered group)
            dot.setX(x0 + i * dotSpacing);
            if (mReflections != null) {
                Component reflection = mReflections.getChild(i);
                float reflectionSpacing = Math.round(dot.getWidth() * DOT_REFLECTION_SPACING);
                reflection.setX(x0 + i * dotSpacing);
                // Reflections share the dots' x and sit 1.3 dot widths lower.
                reflection.setY(reflectionSpacing);
            }
        }
    }


}
