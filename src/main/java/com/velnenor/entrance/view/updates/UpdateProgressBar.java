package com.velnenor.entrance.view.updates;

import android.graphics.Color;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Scheduler;

/**
 * Progress bar used to show progress of new content update.
 */
public class UpdateProgressBar extends Component {

    /** Bar which is showing progress. */
    protected Rectangle mProgressBar;
    /** Background bar behind progress bar, which is also the component size. */
    protected Rectangle mBackgroundBar;
    /** Keeps the flag indicating whether progress is in indeterminate state. */
    protected boolean mIndeterminate;
    /** Progress animation task. */
    private Scheduler.Task mAnimTask;

    /**
     * Creates a progress bar.
     * @param scene The scene to use.
     */
    public UpdateProgressBar(Scene scene) {
        super(scene);
        setPivotPoint(0, 0.5f);

        mBackgroundBar = new Rectangle(scene, 0x88888888);
        mBackgroundBar.setPivotPoint(0, 0.5f);
        addChild(mBackgroundBar);

        mProgressBar = new Rectangle(scene, Color.WHITE);
        mProgressBar.setPivotPoint(0, 0.5f);
        addChild(mProgressBar);

        setPreventLayoutMirroring(true); // Progress doesn't expand from the center - so it can't be mirrored.
    }

    /**
     * Sets the color of the progress indicator bar.
     * @param argb The ARGB color to set.
     */
    public void setColor(int argb) {
        mProgressBar.setColor(argb);
    }

    /**
     * Set whether the progress should be shown in indeterminate or normal mode.
     * @param indeterminate Indeterminate mode or not.
     */
    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        if (mIndeterminate) {
            startIndeterminateAnim();
        } else {
            stopIndeterminateAnim();
        }
    }

    /**
     * Updated the progress UI to the given progress percentage.
     * @param progress Percentage as a floating point where 0.0f == 0% and 1.0f == 100%.
     */
    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 1) {
            progress = 1;
        }
        // Width is a fraction of the background, so layoutForSize must run first. For example, a
        // 200 px background at 0.25 gives 50 px.
        mProgressBar.setWidth(mBackgroundBar.getWidth() * progress);
        getScene().invalidateComponent(this);
    }

    /**
     * Updates layout to given parameters.
     * @param width The width to use.
     * @param height The height to use.
     */
    public void layoutForSize(float width, float height) {
        setSize(width, height);
        mBackgroundBar.setSize(width, height);
        mProgressBar.setHeight(height);
        // Both bars have a left pivot, so progress grows from the left edge.
        Layouter.place(mProgressBar, 0, 0.5f, mBackgroundBar, 0, 0.5f);
    }

    private void stopIndeterminateAnim() {
        mProgressBar.setAlpha(1);
        if (mAnimTask != null) {
            getScene().removeTask(mAnimTask);
        }
    }

    private void startIndeterminateAnim() {
        // Stops any running task first so that repeated calls never stack two pulse tasks.
        stopIndeterminateAnim();
        // In indeterminate mode the full bar pulses instead of filling.
        setProgress(1);
        final long start = getScene().getScheduler().getTime();
        mAnimTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                float speed = 0.004f;
                // Starts at alpha 1 because sin(pi/2) is 1, then swings between 0 and 1. One cycle
                // is 2*pi/0.004, about 1571 ms.
                float alpha = 0.5f + 0.5f * (float) Math.sin(Math.PI / 2 + (time - start) * speed);
                mProgressBar.setAlpha(alpha);
                // Returning true keeps the task running until stopIndeterminateAnim removes it.
                return true;
            }
        };
        getScene().addTask(mAnimTask);
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        // Stops the pulse so it no longer updates a bar that has left the scene.
        stopIndeterminateAnim();
    }
}
