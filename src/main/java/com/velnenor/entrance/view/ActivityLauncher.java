package com.velnenor.entrance.view;

import android.os.Looper;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ActivityEventDispatcher;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;

/**
 * Handles disabling/enabling of touch when running an activity from a scene and
 * restoring the scene when the activity is left and the scene's activity is resumed.<br>
 * <br>
 * Subclasses must override the {@link #onLaunchActivity} method and start an activity depending on the implementation.
 * An action can be performed before launching the activity by overriding {@link #onPreLaunchActivity} method.
 * <br><br>
 * <b>Timeout.</b> If {@link #restore} has not been invoked in 3000 ms after the activity launches, a timeout will
 * force the activity to restore (unless {@link #onLaunchActivity()} returns false which means no activity was launched).
 * <br><br>
 * <b>Overriding default activity transition</b><br>
 * The default activity transition between this and the target activity can be overridden with
 * {@link #setActivityTransition(int, int)}. Use {@link #skipActivityTransition()} to launch without transition.
 */
public abstract class ActivityLauncher {
    /** The scene this instance should regain on return, that is the "parent" */
    protected Scene mScene;
    /** Flag so that restore is only performed once per launch */
    protected boolean mArmed;
    /** Task that when run launches the current activity, created on the first call to launchActivity */
    protected Runnable mLaunchTask;
    /** Task that restores this activity (timeouts after 3000 ms in order to restore if for instance no activity was started) */
    protected Runnable mRestoreTask;
    /** Flag to toggle animation when launching activity */
    protected boolean mOverrideActivityTransition;
    /** Enter anim for new activity, only applicable if mOverrideActivityTransition is true */
    protected int mNewActivityEnterAnim;
    /** Exit anim for current activity, only applicable if mOverrideActivityTransition is true */
    protected int mThisActivityExitAnim;
    /** Activity life cycle listener to check if activity was resumed */
    protected ActivityLifeCycleListener mActivityLifeCycleListener;
    /** Flag to tell that this object shall launch the activity from the main thread or from the calling thread,
     * default is true */
    protected boolean mLaunchOnMainThread;

    /**
     * The parent scene receives the touch disable and enable calls and runs the posted tasks.
     * Launching defaults to the main thread.
     */
    public ActivityLauncher(Scene parent) {
        mScene = parent;
        mLaunchOnMainThread = true;
    }

    /**
     * Set if this object shall launch the activity from the main thread or from the calling thread,
     * default is true
     * @param doLaunchOnMainThread - if true launch activity from main thread
     */
    public void setLaunchOnMainThread(boolean doLaunchOnMainThread) {
        mLaunchOnMainThread = doLaunchOnMainThread;
    }

    /**
     * Skip transition between activities.
     */
    public void skipActivityTransition() {
        // Zero for both animations means the switch happens with no animation.
        setActivityTransition(0, 0);
    }

    public void setDefaultActivityTransition() {
        // The stored animation ids are kept but ignored until setActivityTransition is called
        // again.
        mOverrideActivityTransition = false;
    }

    /**
     * @param newActivityEnterAnim
     * @param thisActivityExitAnim
     */
    public void setActivityTransition(int newActivityEnterAnim, int thisActivityExitAnim) {
        mOverrideActivityTransition = true;
        mNewActivityEnterAnim = newActivityEnterAnim;
        mThisActivityExitAnim = thisActivityExitAnim;
    }

    /**
     * Launches the activity. It can be called from the main thread or a worker thread; if launching on the
     * main thread is enabled and this is called from another thread, the launch is posted to the scene.
     * See {@link #setLaunchOnMainThread(boolean)}
     */
    public void launchActivity() {
        // Built once and reused, so repeated launches post the same Runnable instance.
        if (mLaunchTask == null) {
            mLaunchTask = new Runnable() {
                @Override
                public void run() {
                    onPreLaunchActivity();
                    initLaunchActivity();
                }
            };
        }

        // Launch on main thread
        if (mLaunchOnMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the whole launch is deferred. onPreLaunchActivity, the touch
            // disable and onLaunchActivity all run later on the scene's thread.
            mScene.postTask(mLaunchTask);
        } else {
            mLaunchTask.run();
        }
    }

    /**
     * Launching the activity.
     */
    protected void initLaunchActivity() {
        // Touch stays disabled until returnFromActivity calls enableTouch with the same argument.
        mScene.disableTouch(this);
        safeLaunchActivity();
    }

    /**
     * Called after activity finished.
     */
    protected void returnFromActivity() {
        mScene.enableTouch(this);
    }

    /**
     * Going into the activity. Fails safe.
     */
    protected void safeLaunchActivity() {
        // Armed before onLaunchActivity runs, so that any restore reached from here, including the
        // failure branch below, takes effect.
        mArmed = true;
        boolean launched = false;
        try {
            // An exception is treated the same as a false return: nothing was launched, and
            // restore runs at once.
            launched = onLaunchActivity();
        } catch (Exception e) {
        }
        if (launched) {
            if (mOverrideActivityTransition) {
                // Applied right after onLaunchActivity returns, since the pending transition
                // belongs to the activity start that was just issued.
                mScene.getActivity().overridePendingTransition(mNewActivityEnterAnim, mThisActivityExitAnim);
            }
            // A single instance is kept so that restore can remove exactly the listener added
            // here.
            if (mActivityLifeCycleListener == null) {
                mActivityLifeCycleListener = new ActivityLifeCycleListener.Adapter() {
                    @Override
                    public void onActivityResumed() {
                        restore();
                    }
                };
            }
            ActivityEventDispatcher activityEventDispatcher = mScene.getActivityEventDispatcher();
            // Without a dispatcher no resume callback arrives, so only the 3000 ms timeout
            // restores.
            if (activityEventDispatcher != null) {
                activityEventDispatcher.addListener(mActivityLifeCycleListener);
            }
            if (mRestoreTask == null) {
                mRestoreTask = new Runnable() {
                    @Override
                    public void run() {
                        restore();
                    }
                };
            }
            // Fallback for when the resume never comes. Whichever of resume or timeout fires first
            // restores; the other then finds mArmed false and does nothing.
            mScene.postDelayedTask(mRestoreTask, 3000);
        } else {
            // Nothing was launched, so the scene is restored immediately instead of waiting 3000
            // ms.
            restore();
        }
    }

    /**
     * Called on returning from activity. Either the activity being resumed or the timeout will trigger this method.
     */
    protected void restore() {
        // Runs at most once per launch, however many of resume, timeout or failure call it.
        if (mArmed) {
            mArmed = false;
            // Drops the pending timeout so it cannot fire during a later launch and restore that
            // one early.
            mScene.removeTask(mRestoreTask);
            ActivityEventDispatcher activityEventDispatcher = mScene.getActivityEventDispatcher();
            if (activityEventDispatcher != null) {
                activityEventDispatcher.removeListener(mActivityLifeCycleListener);
            }
            // The built-in restoration runs before the subclass hook, so the hook sees touch
            // already re-enabled.
            returnFromActivity();
            onReturnFromActivity();
        }
    }

    /**
     * Called before launching this activity. Overwrite this method to add an action before
     * launching the activity.
     */
    protected void onPreLaunchActivity() {}

    /**
     * Called as a final step after a return from the activity. It is possible to override
     * this in order to add actions after a return from the activity.
     */
    protected void onReturnFromActivity() {}

    /**
     * Launches the activity.
     * @return if you launched an activity return true, false will make sure you don't wait 3000 ms for nothing
     */
    protected abstract boolean onLaunchActivity();
}
