/*
 * Shows two rows, points left and time left, for the Explore competition, each a title label
 * followed by a bold value label. start() schedules a task that refreshes both values from
 * ExploreCompetition, calls its checkTime and redraws this component. When the competition is no
 * longer running, the task reports this to the optional listener and returns false. Removing the
 * component from its scene removes its scheduled tasks by their shared key.
 */
package com.velnenor.entrance.minigames;

import android.graphics.Typeface;

import com.velnenor.entrance.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Scheduler;

public class ExploreTimer extends Component {

    private final Label mTime;
    private final Label mPoints;
    /**
     * Task key, so onRemovedFromScene removes only this timer's tasks.
     */
    private final Object mId = new Object();

    public ExploreTimer(Scene scene) {
        // Defaults: time row aligned right, colour 0xffecd66b, 16 dp text.
        this(scene, true, 0xffecd66b, 16);
    }

    /**
     * Make a points counter and a time display for the Explore competition.
     * 
     * @param alignTimeRight if true, the time row is aligned to the right edge of the points row,
     *            otherwise to its left edge.
     */
    public ExploreTimer(Scene scene, boolean alignTimeRight, int color, int textSize) {
        super(scene);
        String pointsString =
                mScene.getContext().getResources()
                        .getString(R.string.competition_points_left);
        // The resource string is formatted with an empty argument, so only its title text is kept
        // and the value goes in a separate label.
        pointsString = String.format(pointsString, "");
        Label pointsTitle = new Label(mScene, pointsString);
        pointsTitle.setTextSizeDp(textSize);
        addChild(pointsTitle);

        String timerString =
                mScene.getContext().getResources()
                        .getString(R.string.competition_last_chance_time);
        timerString = String.format(timerString, "");
        Label timeTitle = new Label(mScene, timerString);
        timeTitle.setTextSizeDp(textSize);
        addChild(timeTitle);

        // The time title is placed under the points title, aligned to its right or left edge.
        if (alignTimeRight) {
            Layouter.place(timeTitle, 1, 0, pointsTitle, 1, 1);
        } else {
            Layouter.place(timeTitle, 0, 0, pointsTitle, 0, 1);
        }

        int points = ExploreCompetition.getPointsLeft();
        mPoints = new Label(mScene, "" + points);
        mPoints.setTextSizeDp(textSize);
        mPoints.setTextTypefaceStyle(Typeface.BOLD);
        addChild(mPoints);
        mPoints.setTextColor(color);

        // "5:00" shows until the first scheduler tick replaces it.
        mTime = new Label(mScene, "5:00");
        mTime.setTextSizeDp(textSize);
        mTime.setTextTypefaceStyle(Typeface.BOLD);
        addChild(mTime);
        mTime.setTextColor(color);

        // Each value is placed just right of its title and centred on it vertically, then the
        // component is sized to its children.
        Layouter.place(mPoints, 0, 0.5f, pointsTitle, 1, 0.5f);
        Layouter.place(mTime, 0, 0.5f, timeTitle, 1, 0.5f);
        Layouter.envelopChildren(this);

        ExploreCompetition.createBlurredComponent(timeTitle);
        ExploreCompetition.createBlurredComponent(pointsTitle);
    }

    public void start() {
        start(null);
    }

    public void start(final onStoppedListener onStoppedListener) {
        // Scheduled with arguments 0 and 1000; each onUpdate reads fresh values, so the display
        // follows the competition state.
        getScene().getScheduler().addDelayedTask(mId, new Scheduler.Task() {
            @Override
            public boolean onUpdate(long now) {
                mPoints.setText("" + ExploreCompetition.getPointsLeft());
                mTime.setText("" + ExploreCompetition.getTimeLeft());
                ExploreCompetition.checkTime(getScene());
                getScene().invalidateComponent(ExploreTimer.this);
                boolean keepRunning = true;

                // onStopped runs on the tick that first sees the competition stopped, and that
                // tick returns false.
                if (!ExploreCompetition.isRunning()) {
                    keepRunning = false;
                    if (onStoppedListener != null) {
                        onStoppedListener.onStopped();
                    }
                }
                return keepRunning;
            }
        }, 0, 1000);
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        super.onRemovedFromScene(scene);
        // Removes the scheduler task registered under mId, so the timer stops updating once the
        // component leaves the scene.
        getScene().getScheduler().removeTasks(mId);
    }

    public interface onStoppedListener {
        void onStopped();
    }
}
