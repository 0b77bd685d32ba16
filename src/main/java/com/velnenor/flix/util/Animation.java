package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Abstract animation class.
 * <p>
 * A class extending this class should override {@link #onUpdate(float, float)}, which is
 * where all the animation stuff should take place.
 * <p>
 * The value will be interpolated between the start and end values of the range, which is 0 to 1
 * by default (see {@link #setRange(float, float)}). Along with the value, the delta between the
 * new value and the last value is given.
 * <p>
 * If you are progress based there is a method to set an updated value, {@link #update(float)}.
 * <p>
 * If you need the actual progress between 0 and 1, {@link #getProgress()} is where you can find
 * that.
 * <p>
 * Start delay will make sure that animation will not take place, nor update any values, until the
 * delay time has passed. Duration is then time for actual animation.
 * <p>
 * Listeners can be used to get callbacks for when the animation starts and finishes.
 */
public abstract class Animation implements Scheduler.ExtendedTask {

    protected float mStart;
    protected float mEnd;
    protected float mDelta;
    protected long mTime;
    protected float mValue;
    protected long mStartTime;
    protected long mDelay;
    protected long mDuration;
    /**
     * Cached 1 / mDuration, so each update multiplies instead of dividing; setDuration must keep
     * it in step. For a zero duration this is Infinity. A non-repeating animation then finishes on
     * its first update without using it.
     */
    protected float mInvDuration;
    protected boolean mReversed;
    private boolean mRepeating;
    protected Interpolator mInterpolator;
    protected boolean mStarted;
    protected boolean mStopped;

    protected boolean mAboutToStart;
    protected boolean mAboutToFinish;
    protected boolean mDelayedStart;
    protected boolean mDelayedFinish;

    protected Runnable mRunnableOnFinish;
    protected Scheduler.Task mTaskOnFinish;

    protected Scheduler mScheduler;
    protected ArrayList<Listener> mListeners;

    /**
     * Sentinel in mStartTime meaning "take the start time from the first update". A real start
     * time of -1 would be read the same way.
     */
    protected static final long START_ON_NEXT_UPDATE = -1;

    /**
     * Constructs animation from range {@code 0-1} with no duration, meaning it should be updated to
     * final progress value immediately.
     */
    public Animation() {
        // With zero duration, the first update past the delay goes straight to the final value.
        this(0, 0);
    }

    /**
     * Constructs animation from range {@code 0-1} with specified duration.
     *
     * @param duration the time that should pass between first update value and last update value
     */
    public Animation(long duration) {
        this(duration, 0);
    }

    /**
     * Constructs animation from range {@code 0-1} with specified duration and start delay.
     *
     * @param duration the time that should pass between first update value and last update value
     * @param delay the time that the animation will be in first update for before starting progress
     */
    public Animation(long duration, long delay) {
        mDuration = duration;
        mInvDuration = 1f / (float) mDuration;
        mDelay = delay;
        mStart = 0.0f;
        mEnd = 1.0f;
        // By default the finish callbacks run on the update after the final value is delivered.
        mDelayedFinish = true;
        // init runs before create, so onCreate sees a fresh state. onCreate runs from this
        // constructor, so a subclass's own field initializers have not run yet when it is called.
        init();
        create();
    }

    /**
     * Clears only run state. Range, duration, delay, interpolator, the reversed and repeating
     * flags, listeners and finish tasks are all kept, so the same animation is ready to play
     * again. mDelta is not cleared.
     */
    private void init() {
        mTime = 0;
        mValue = 0.0f;

        mStarted = false;
        mStopped = false;
        mAboutToStart = false;
        mAboutToFinish = false;

        // Flag for starting on next update, the start time is set when the first update occurs.
        mStartTime = START_ON_NEXT_UPDATE;
    }

    /**
     * Resets this animation, so it can be used again.
     */
    public void reset() {
        init();
    }

    @Override
    public void onAddedTo(Scheduler scheduler) {
        // notifyFinish posts the finish runnable and task to this scheduler. While detached, those
        // are skipped.
        mScheduler = scheduler;
    }

    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        mScheduler = null;
    }

    /**
     * Updates the animation state.
     * <p>
     * You can override this in your implementation, but makes sure to call super implementation
     * (i.e. this implementation).
     *
     * @param now the current time
     * @return {@code true} if the animation wants to be called again, otherwise {@code false}
     */
    @Override
    public boolean onUpdate(long now) {
        // Per-update state machine covering the delay, running, stopped, and the extra update a
        // delayed finish takes. Returns false only on the update that sends the finish
        // notifications.
        boolean wantMoreUpdates = true;

        // Reset comes before notifyFinish, so onFinish and listeners see a reset animation
        // (getValue() is 0) and may start it again.
        if (mAboutToFinish) {
            // About to finish, but delay was set. Now we should finish.
            reset();
            notifyFinish();
            wantMoreUpdates = false;
        } else {
            // With delayed start, the clock restarts at this update. Progress counted on the
            // starting update is discarded, and this frame begins again at progress 0.
            if (mAboutToStart) {
                // About to start, but delay was set. Now we should go.
                mAboutToStart = false;
                mStartTime = now;
            }

            // A stop delivers the final value at once, without further interpolation. This also
            // applies before the animation has started; in that case no start notification is ever
            // sent.
            if (mStopped) {
                wantMoreUpdates = !tryFinish();
            } else {
                if (!mStarted) {
                    // Still inside the delay, so the animation stays scheduled.
                    if (!tryStart(now)) {
                        // Not time to start yet
                        return wantMoreUpdates;
                    }
                    // The first delta is measured from the range start.
                    mValue = mStart;
                }
                mTime = now;

                long elapsedTime = now - mStartTime;

                if (elapsedTime >= mDuration) {
                    // A non-repeating animation that has reached or passed its duration delivers
                    // the exact end value through tryFinish, not an overshot one.
                    if (!mRepeating) {
                        wantMoreUpdates = !tryFinish();
                        return wantMoreUpdates;
                    }

                    // Value is above 1 and repeating, adjust
                    // Check how many durations have passed between update cycles
                    long repeatCount = (now - mStartTime) / mDuration;

                    // Move the start time forward by the whole number of durations that have
                    // passed, so the elapsed time is within one duration
                    mStartTime += repeatCount * mDuration;

                    // Example: duration 100, start time 1000, now 1250. Two whole durations have
                    // passed, so start moves to 1200, elapsed becomes 50, and progress is 0.5. The
                    // value jumps back at the wrap, so for a rising range the delta at that update
                    // is negative.
                    elapsedTime = now - mStartTime;
                }

                float progress;
                if (mReversed) {
                    // Reversed progress runs from 1 down to 0, so elapsed 25 of 100 gives 0.75.
                    progress = 1.0f - elapsedTime * mInvDuration;
                } else {
                    progress = elapsedTime * mInvDuration;
                }

                float interpolation =
                        mInterpolator != null ? mInterpolator.getInterpolation(progress) : progress;

                // Example: range 10 to 20 with interpolation 0.3 gives 13.
                float value = mStart + (mEnd - mStart) * interpolation;
                mDelta = value - mValue;
                mValue = value;

                // Notify derivatives
                onUpdate(mValue, mDelta);

                // Catches stop() called from inside onUpdate(float, float) during this same
                // update.
                if (mStopped) {
                    // Final update
                    wantMoreUpdates = !tryFinish();
                }
            }
        }

        return wantMoreUpdates;
    }

    private boolean tryStart(long now) {
        // The delay is added only while the start time still holds the sentinel. After startNow,
        // the given time is used and the delay is ignored. Example: a first update at 1000 with
        // delay 200 starts on the first update whose now is 1200 or more.
        if (mStartTime == START_ON_NEXT_UPDATE) {
            // Just started. Annotate start time.
            mStartTime = now + mDelay;
        }

        if (now >= mStartTime) {
            mStarted = true;
            if (mDelayedStart) {
                mAboutToStart = true;
            }
            notifyStart();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the end value for the current direction: progress 1, or 0 when reversed. Returns true
     * when finished now, and false when the finish is deferred to the next update. mValue and
     * mDelta are not changed here.
     */
    private boolean tryFinish() {
        float finishProgress;
        if (mReversed) {
            finishProgress = 0;
        } else {
            finishProgress = 1;
        }

        float interpolation =
                mInterpolator != null ? mInterpolator.getInterpolation(finishProgress)
                : finishProgress;

        float value = mStart + (mEnd - mStart) * interpolation;
        onUpdate(value, value - mValue);

        if (mDelayedFinish) {
            mAboutToFinish = true;
            return false;
        } else {
            reset();
            notifyFinish();
            return true;
        }
    }

    protected void notifyStart() {
        // The start() hook runs before the listeners, which run in the order they were added. The
        // listeners are copied before the loop, so one may remove itself in its callback.
        start();

        ArrayList<Listener> listeners = mListeners != null ? new ArrayList<>(mListeners) : null;
        int nbrListeners = listeners != null ? listeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            listeners.get(i).onStart(this);
        }
    }

    protected void notifyFinish() {

        // The order is finish hook, then listeners, then the runnable is posted and the task
        // added. The last two happen only while attached to a scheduler.
        finish();

        ArrayList<Listener> listeners = mListeners != null ? new ArrayList<>(mListeners) : null;
        int nbrListeners = listeners != null ? listeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            listeners.get(i).onFinish(this);
        }

        if (mRunnableOnFinish != null && mScheduler != null) {
            mScheduler.postTask(mRunnableOnFinish);
        }

        if (mTaskOnFinish != null && mScheduler != null) {
            mScheduler.addTask(mTaskOnFinish);
        }
    }

    /**
     * Set the range to animate the value between.
     *
     * @param start the start value
     * @param end the end value
     * @return the animation instance
     */
    public Animation setRange(float start, float end) {
        mStart = start;
        mEnd = end;
        return this;
    }

    /**
     * Gets the start range value.
     *
     * @return the start of range value
     */
    public float getRangeStart() {
        return mStart;
    }

    /**
     * Gets the end range value.
     *
     * @return the end of range value
     */
    public float getRangeEnd() {
        return mEnd;
    }

    /**
     * Sets the delay time before the animation should start.
     *
     * @param delay the animation delay
     * @return the animation instance
     */
    public Animation setDelay(long delay) {
        mDelay = delay;
        return this;
    }

    /**
     * Gets the delay time before the animation should start.
     *
     * @return the animation start delay
     */
    public long getDelay() {
        return mDelay;
    }

    /**
     * Sets the duration of the animation.
     *
     * @param duration the animation duration
     * @return the animation instance
     */
    public Animation setDuration(long duration) {
        mDuration = duration;
        // Keeps the cached inverse in step; for example, 250 gives 0.004.
        mInvDuration = 1f / (float) mDuration;
        return this;
    }

    /**
     * Gets the duration of the animation.
     *
     * @return the animation duration
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Set reversed value. Use this with care!
     *
     * @param reverse true to start from reversed value, false will not reverse
     * @return the animation instance
     */
    public Animation setReversed(boolean reverse) {
        // Changing this while running mirrors the progress, so the value jumps. At elapsed 30 of
        // 100, progress goes from 0.3 to 0.7.
        mReversed = reverse;
        return this;
    }

    /**
     * Returns if the animation is reversed or not.
     *
     * @return reversed
     */
    public boolean isReversed() {
        return mReversed;
    }

    /**
     * Sets the repeating mode.
     * <p>
     * When repeating is {@code true}, animation will restart from first value when reaching the end
     * value. If not repeating, the animation will finish when it reaches the final value.
     *
     * @param repeating {@code true} will repeat the animation, otherwise just play once
     * @return the animation instance
     */
    public Animation setRepeating(boolean repeating) {
        mRepeating = repeating;
        return this;
    }

    /**
     * Gets the repeating mode.
     * <p>
     * For an explanation of what the different modes means, see
     * {@link #setRepeating(boolean)}.
     *
     * @return {@code true} if animation will repeat, otherwise {@code false}
     */
    public boolean isRepeating() {
        return mRepeating;
    }

    /**
     * Sets whether the start time should be set again on the update after the animation has
     * started.
     *
     * @param delayedStart true to reset the start time on next update or false to keep it
     */
    public void setDelayedStart(boolean delayedStart) {
        mDelayedStart = delayedStart;
    }

    /**
     * Sets whether the animation should finish on the update after reaching its final value.
     *
     * @param delayedFinish true to finish on next update or false to finish immediately
     */
    public void setDelayedFinish(boolean delayedFinish) {
        mDelayedFinish = delayedFinish;
    }

    /**
     * Update the value directly from a progress.
     * <p>
     * The given value will be adjusted to account for the reversed value, i.e. if set to reverse
     * and progress 0.2 is given, the value 0.8 will animate next.
     * <p>
     * Does not take into account any duration value, i.e. it has absolutely nothing to do with
     * the actual time that has passed.
     *
     * @param progress an absolute progress value
     */
    public void update(float progress) {
        // Ignores time and start or finish state: no notifications are sent and mStarted is not
        // touched. Example: when reversed, progress 0.2 gives 0.8 before interpolation.
        float actualProgress = mReversed ? 1.0f - progress : progress;

        float interpolation = mInterpolator != null ? mInterpolator.getInterpolation(actualProgress)
                : actualProgress;

        float value = mStart + (mEnd - mStart) * interpolation;
        mDelta = value - mValue;
        mValue = value;

        // Notify derivatives
        onUpdate(mValue, mDelta);
    }

    /**
     * Starts the animation at the given time by setting it as the start time.
     *
     * @param currentUpdateTime the time the animation should be considered started.
     */
    public void startNow(long currentUpdateTime) {
        // Replaces the sentinel, so the first update uses this time and skips the delay. It must
        // be on the same clock as the now passed to onUpdate(long).
        mStartTime = currentUpdateTime;
    }

    /**
     * Stops the animation.
     * <p>
     * The actual stopping is done on next update, where the animation is given its final value
     * and then finished.
     */
    public void stop() {
        // Takes effect on the next onUpdate(long).
        mStopped = true;
    }

    /**
     * Gets the last value.
     * <p>
     * This will be updated when onUpdate() is called by the scheduler.
     *
     * @return the current value
     */
    public float getValue() {
        return mValue;
    }

    /**
     * Gets the last delta value.
     * <p>
     * This will be updated when onUpdate() is called by the scheduler, with the delta between the
     * current value and the last. If this is the first time (meaning there was no last value) the
     * delta will the difference between the start value and the first value calculated.
     *
     * @return the last delta value
     */
    public float getDelta() {
        return mDelta;
    }

    /**
     * Gets the progress to value ratio. The progress is between 0 and 1.
     * <p>
     * For repeatable animations the progress has no meaning since it will go from 1 to 0 again, but
     * not through interpolation (it will not be included!).
     *
     * @return the progress
     */
    public float getProgress() {
        // Uses the time of the last update, not the interpolated value, and ignores mReversed.
        // Example: start 1000, last update 1040 and duration 200 give 0.2. Once started, a zero
        // duration returns 1 without dividing.
        long dt = mTime - mStartTime;
        if (!mStarted || dt < 0) {
            return 0.0f;
        }
        if (mAboutToFinish || dt >= mDuration) {
            return 1.0f;
        }
        return dt / (float) mDuration;
    }

    /**
     * Returns whether or not this animation is running.
     *
     * @return {@code true} if animation is running, otherwise {@code false}
     */
    public boolean isRunning() {
        // Stays true between reaching the end and a delayed finish. The reset that accompanies the
        // finish clears mStarted.
        return mStarted && !mStopped;
    }

    /**
     * Sets the interpolator.
     *
     * @param interpolator the interpolator to set
     * @return the animation instance
     */
    public Animation setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    /**
     * Gets the interpolator.
     *
     * @return the animation's interpolator
     */
    public Interpolator getInterpolator() {
        return mInterpolator;
    }

    /**
     * Sets a task to be run when this animation has finished.
     * <p>
     * The task will be added to the Scheduler set for the animation.
     *
     * @param onFinish the task-onfinish
     */
    public void setTaskOnFinish(Scheduler.Task onFinish) {
        mTaskOnFinish = onFinish;
    }

    /**
     * Sets a runnable to be posted to the Scheduler when this animation has finished.
     *
     * @param onFinish the runnable-onfinish
     */
    public void setRunnableOnFinish(Runnable onFinish) {
        mRunnableOnFinish = onFinish;
    }

    /**
     * Adds a listener to the animation.
     *
     * @param listener the listener
     */
    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<>(2);
        }
        mListeners.add(listener);
    }

    /**
     * Removes a listener from the animation.
     *
     * @param listener the listener
     */
    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Removes all listeners from the animation.
     */
    public void clearListeners() {
        if (mListeners != null) {
            mListeners.clear();
        }
    }

    /**
     * Interpolate between given values.
     * <p>
     * Doesn't care about animation values or states.
     *
     * @param start the start value
     * @param end the end value
     * @param progress the progress
     * @return interpolated value
     */
    public static float interpolate(float start, float end, float progress) {
        return start + (end - start) * progress;
    }

    /**
     * Interpolate between given values with custom interpolator.
     * <p>
     * Doesn't care about animation values or states.
     *
     * @param start the start value
     * @param end the end value
     * @param progress the progress
     * @param interpolator the interpolator to use
     * @return interpolated value
     */
    public static float interpolate(float start, float end, float progress,
            Interpolator interpolator) {
        return start + (end - start) * interpolator.getInterpolation(progress);
    }

    /**
     * Interpolate between list of values.
     * <p>
     * Doesn't care about animation values or states.
     *
     * @param fromArray the list of values to interpolate from
     * @param toArray the list of values to interpolate to
     * @param progress the progress between
     * @param outValues the array where the interpolated values should be written to
     * @param length the number of array indices to iterate (given array might be bigger)
     */
    public static void interpolate(float[] fromArray, float[] toArray, float progress,
            float[] outValues, float length) {
        // length is a float, so a fractional length rounds up: 2.5 visits indices 0, 1 and 2. All
        // three arrays must have at least that many entries.
        for (int i = 0; i < length; i++) {
            float fromValue = fromArray[i];
            outValues[i] = fromValue + (toArray[i] - fromValue) * progress;
        }
    }

    /**
     * Interpolate between list of values with custom interpolator.
     * <p>
     * Doesn't care about animation values or states.
     *
     * @param fromArray the list of values to interpolate from
     * @param toArray the list of values to interpolate to
     * @param progress the progress between
     * @param interpolator the interpolator to use
     * @param outValues the array where the interpolated values should be written to
     * @param length the number of array indices to iterate (given array might be bigger)
     */
    public static void interpolate(float[] fromArray, float[] toArray, float progress,
            Interpolator interpolator, float[] outValues, float length) {
        // The interpolator is evaluated once, and the same factor is applied to every index.
        float interpolation = interpolator.getInterpolation(progress);
        for (int i = 0; i < length; i++) {
            float fromValue = fromArray[i];
            outValues[i] = fromValue + (toArray[i] - fromValue) * interpolation;
        }
    }

    /**
     * Method called when the animation instance has been constructed. Calls {@link #onCreate()}.
     */
    protected void create() {
        // Each protected hook only forwards to its public callback. Overriding the hook without
        // calling super suppresses that callback.
        onCreate();
    }

    /**
     * Method called when the animation instance has been constructed.
     */
    public void onCreate() {
    }

    /**
     * Method called when the animation has started. Calls {@link #onStart()}.
     */
    protected void start() {
        onStart();
    }

    /**
     * Method called when the animation has started.
     */
    public void onStart() {
    }

    /**
     * Method called when the animation has finished. Calls {@link #onFinish()}.
     */
    protected void finish() {
        onFinish();
    }

    /**
     * Method called when the animation has finished.
     */
    public void onFinish() {
    }

    /**
     * Method called once per animation update (scheduler update).
     *
     * @param value the updated value
     * @param delta the delta between last update
     */
    public abstract void onUpdate(float value, float delta);

    /**
     * Animation listener class.
     * <p>
     * This is invoked when the animation has started and when it has finished. To only act when
     * the animation has completed, {@link Animation#setTaskOnFinish(Scheduler.Task)} or
     * {@link Animation#setRunnableOnFinish(Runnable)} can be used as well.
     */
    public interface Listener {

        /**
         * Method called when animation starts. This is useful for resource management.
         *
         * @param animation the animation that has started
         */
        public void onStart(Animation animation);

        /**
         * Method called when animation has finished.
         *
         * @param animation the animation that has finished
         */
        public void onFinish(Animation animation);

        /**
         * Listener adapter class with empty implementations, making it possible to override only
         * the needed methods.
         */
        public abstract class Adapter implements Listener {

            /**
             * Method called when animation starts. This is useful for resource management.
             *
             * @param animation the animation that has started
             */
            @Override
            public void onStart(Animation animation) {
                // Override to make use of this method
            }

            /**
             * Method called when animation has finished.
             *
             * @param animation the animation that has finished
             */
            @Override
            public void onFinish(Animation animation) {
                // Override to make use of this method
            }

        }

    }

}
