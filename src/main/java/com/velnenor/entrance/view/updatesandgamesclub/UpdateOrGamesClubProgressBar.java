package com.velnenor.entrance.view.updatesandgamesclub;

import android.graphics.Color;

import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Scheduler;

/**
 * Simple component with background and progress bar,
 * used for Update Center items.
 */
public class UpdateOrGamesClubProgressBar extends Component {

    protected Rectangle mBackgroundBar;
    protected Rectangle mProgressBar;
    protected boolean mIndeterminate;

    private Scheduler.Task mAnimTask;

    /**
     * Constructs a GamesClub progress bar
     *
     * @param scene The scene
     */
    public UpdateOrGamesClubProgressBar(Scene scene) {
        super(scene);

        setPivotPoint(0f, 0.5f);
        mBackgroundBar = new Rectangle(scene, 0x88888888);
        mBackgroundBar.setPivotPoint(0f, 0.5f);
        addChild(mBackgroundBar);
        mProgressBar = new Rectangle(scene, Color.WHITE);
        mProgressBar.setPivotPoint(0f, 0.5f);
        addChild(mProgressBar);

        setPreventLayoutMirroring(true);
    }

    /**
     * Set the progress bar color.
     *
     * @param color The ARGB color.
     */
    public void setColor(int color) {
        mProgressBar.setColor(color);
    }

    /**
     * Set the progress bar to indeterminate mode.
     *
     * @param value to set it to or not
     */
    public void setIndeterminate(boolean value) {
        mIndeterminate = value;
        if (mIndeterminate) {
            startIndeterminateAnim();
        } else {
            stopIndeterminateAnim();
        }
    }

    /**
     * Set the progress bar to show the current progress.
     *
     * @param percentage Between 0 and 1
     */
    public void setProgress(float percentage) {
        if (percentage < 0) percentage = 0;
        if (percentage > 1) percentage = 1;
        mProgressBar.setWidth(mBackgroundBar.getWidth() * percentage);
        getScene().invalidateComponent(this);
    }

    /**
     * Layout according to specific size.
     * @param width The final width
     * @param height The final height
     */
    public void layoutForSize(float width, float height) {
        setSize(width, height);
        mBackgroundBar.setSize(width, height);
        mProgressBar.setHeight(height);
        Layouter.place(mProgressBar, 0, 0.5f, mBackgroundBar, 0, 0.5f);
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mBackgroundBar.setPivotPoint(1f, 0.5f);
            mProgressBar.setPivotPoint(1f, 0.5f);
            Layouter.place(mProgressBar, 1f, 0.5f, mBackgroundBar, 1f, 0.5f);
        }
    }

    private void stopIndeterminateAnim() {
        if (mAnimTask != null) {
            getScene().removeTask(mAnimTask);
            mProgressBar.setAlpha(1f);
        }
    }

    private void startIndeterminateAnim() {
        stopIndeterminateAnim();
        setProgress(1f);
        final long start = getScene().getScheduler().getTime();
        mAnimTask = new Scheduler.Task() {

            @Override
            public boolean onUpdate(long time) {
                time -= start;
                float alpha = (float) Math.sin((Math.PI / 2) + time * 0.004f) * 0.5f
                        + 0.5f;
                mProgressBar.setAlpha(alpha);
                return true;
            }
        };
        getScene().addTask(mAnimTask);
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        stopIndeterminateAnim();
    }

}
