package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * Task base class for animation of a single {@link Dynamics} value, which will be animated until it
 * reaches equilibrium (target) state where it is considered to be at rest.
 */
public abstract class DynamicsTask<T extends Dynamics> implements Scheduler.ExtendedTask {

    /** Associated Dynamics. */
    protected final T mDynamics;
    /** Scheduler being handled by. */
    protected Scheduler mScheduler;
    /** Runnable to post on finish. */
    protected Runnable mRunnableOnFinish;
    /** Task to add on finish. */
    protected Scheduler.Task mTaskOnFinish;
    /** Task listeners. */
    protected ArrayList<Listener<T>> mTaskListeners;
    /** True if started. */
    protected boolean mStarted;
    /** True if finishing enabled. */
    protected boolean mFinishEnabled;
    /** True if delayed finish enabled. */
    protected boolean mDelayedFinish;
    /** True if stop have been called. */
    protected boolean mStopped;
    /** True if finished. */
    protected boolean mFinished;
    /** True if added to scheduler. */
    protected boolean mAdded;

    /**
     * Creates a task animating the given dynamics.
     */
    public DynamicsTask(final T dynamics) {
        // Defaults: finish once the dynamics is at rest, and delay that finish by one update.
        mDynamics = dynamics;
        mFinishEnabled = true;
        mDelayedFinish = true;
    }

    /**
     * Resets state, stops the task again.
     */
    protected void reset() {
        // Clears the run flags and the dynamics but leaves mAdded and mScheduler as they are.
        mStarted = false;
        mStopped = false;
        mFinished = false;
        mDynamics.reset();
    }

    @Override
    public void onAddedTo(final Scheduler scheduler) {
        mScheduler = scheduler;
        mAdded = true;
    }

    @Override
    public void onRemovedFrom(final Scheduler scheduler) {
        mScheduler = null;
        mAdded = false;
        // Removal mid-animation resets silently, and no finish is notified.
        reset();
    }

    /**
     * Called with the current value (notifies as well).
     */
    public void update() {
        onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getDelta());
    }

    /**
     * Called with the specified value (notifies as well).
     * @param value value to use
     */
    public void update(final float value) {
        // An explicit value has no delta. The dynamics itself is not changed.
        onUpdate(mDynamics, value, 0);
    }

    @Override
    public boolean onUpdate(final long now) {
        if (!mStarted) {
            mStarted = true;
            notifyStart();
        }
        // Second step of a delayed finish. If the dynamics is still at rest or the task is
        // stopped, it finishes and returns false. Otherwise the dynamics has moved again, so the
        // task carries on.
        if (mFinished) {
            if ((mFinishEnabled && mDynamics.isAtRest()) || mStopped) {
                reset();
                notifyFinish();
                return false;
            }
            mFinished = false;
        }

        // stop() ends the task even when finishing on rest is disabled.
        if ((mFinishEnabled && mDynamics.isAtRest()) || mStopped) {
            // finish() returns false when the finish is delayed, so the task stays scheduled for
            // one more update.
            return !finish();
        } else {
            mDynamics.update(now);
            onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getDelta());
        }
        return true;
    }

    /**
     * @return true if no delay
     */
    private boolean finish() {
        // Snaps to the target so the last reported value is exact.
        if (mDynamics.hasTarget()) {
            mDynamics.setValue(mDynamics.getTarget());
        }
        onUpdate(mDynamics, mDynamics.getValue(), mDynamics.getDelta());
        if (mDelayedFinish) {
            mFinished = true;
        } else {
            // Flags are cleared before the listeners run, so a listener may start the task again.
            reset();
            notifyFinish();
            return true;
        }
        return false;
    }

    protected void notifyStart() {
        onStart(mDynamics);
        // The count is read once, so listeners added during notification are not called this
        // round.
        ArrayList<Listener<T>> listeners = (mTaskListeners != null)
                ? new ArrayList<Listener<T>>(mTaskListeners) : null;
        int nbrListeners = (listeners != null) ? listeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            listeners.get(i).onStart(this, mDynamics);
        }
    }

    protected void notifyFinish() {
        onFinish(mDynamics);
        ArrayList<Listener<T>> listeners = (mTaskListeners != null)
                ? new ArrayList<Listener<T>>(mTaskListeners) : null;
        int nbrListeners = (listeners != null) ? listeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            listeners.get(i).onFinish(this, mDynamics);
        }
        // Follow-ups are only issued while the task is attached to a scheduler.
        if (mRunnableOnFinish != null && mScheduler != null) {
            mScheduler.postTask(mRunnableOnFinish);
        }
        if (mTaskOnFinish != null && mScheduler != null) {
            mScheduler.addTask(mTaskOnFinish);
        }
    }

    /**
     * @return associated dynamics
     */
    public T getDynamics() {
        return mDynamics;
    }

    /**
     * Enables finishing the task on resting.
     *
     * @param enabled value to set
     */
    public void setFinishOnResting(final boolean enabled) {
        mFinishEnabled = enabled;
    }

    /**
     * Enables delayed finish.<br/>
     * When enabled, the task will not finish automatically when it is at resting, the task will
     * instead finish the next time it is updated. (Listeners will be notified after the first
     * update, similar to when they are notified of the start).
     *
     * @param delayedFinish new value
     */
    public void setDelayedFinish(final boolean delayedFinish) {
        mDelayedFinish = delayedFinish;
    }

    /**
     * Stops the task; it finishes on its next update.
     */
    public void stop() {
        mStopped = true;
    }

    /**
     *
     * @return true if added to a scheduler
     */
    public boolean isAdded() {
        return mAdded;
    }

    /**
     * Task to schedule when finishing.
     * @param task task or null.
     */
	public void setTaskOnFinish(final Scheduler.Task task) {
		mTaskOnFinish = task;
	}

    /**
     * Runnable to post when finishing.
     * @param runnable runnable or null.
     */
    public void setRunnableOnFinish(final Runnable runnable) {
        mRunnableOnFinish = runnable;
    }

    /**
     * The list is created on first use with room for two. Duplicates are kept, and each copy is
     * notified.
     */
    public void addListener(final Listener<T> listener) {
        if (mTaskListeners == null) {
            mTaskListeners = new ArrayList<Listener<T>>(2);
        }
        mTaskListeners.add(listener);
    }

    public void removeListener(final Listener<T> listener) {
        if (mTaskListeners != null) {
            mTaskListeners.remove(listener);
        }
    }

    public void clearListeners() {
        if (mTaskListeners != null) {
            mTaskListeners.clear();
        }
    }

    public abstract void onUpdate(T dynamics, float value, float delta);

    public void onStart(T dynamics) {
    }

    public void onFinish(T dynamics) {
    }

    public interface Listener<T extends Dynamics> {

        void onStart(DynamicsTask<T> task, T dynamics);

        void onFinish(DynamicsTask<T> task, T dynamics);

        abstract class Adapter<T extends Dynamics> implements Listener<T> {

            @Override
            public void onStart(DynamicsTask<T> task, T dynamics) {
            }

            @Override
            public void onFinish(DynamicsTask<T> task, T dynamics) {
            }
        }
    }
}
