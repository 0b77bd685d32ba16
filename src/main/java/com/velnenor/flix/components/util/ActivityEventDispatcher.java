package com.velnenor.flix.components.util;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ActivityEventDispatcher relays activity life cycle events and miscellaneous
 * activity events (for example onConfigurationChanged) over the component tree.
 * <p>
 * More information about components is available in the {@link com.velnenor.flix.components.Component Component} description.
 */
public class ActivityEventDispatcher implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Activity lifecycle event state. Can be compared to activity call back method onActivityCreated.
     */
    public static final int ACTIVITY_CREATED = 1;

    /**
     * Activity lifecycle event state. Can be compared to activity call back method onActivityStarted.
     */
    public static final int ACTIVITY_STARTED = 2;

    /**
     * Activity lifecycle event state. Can be compared to activity call back method onActivityResumed.
     */
    public static final int ACTIVITY_RESUMED = 3;

    /**
     * Activity lifecycle event state. Can be compared to activity call back method onActivityPaused.
     */
    public static final int ACTIVITY_PAUSED = 4;

    /**
     * Activity lifecycle event state. Can be compared to activity call back method onActivityStopped.
     */
    public static final int ACTIVITY_STOPPED = 5;

    /**
     * Activity lifecycle event state. Can be compared to activity call back method onActivityDestroyed.
     */
    public static final int ACTIVITY_DESTROYED = 6;

    /**
     * Activity event. Can be compared to activity call back method onActivitySaveInstanceState.
     */
    protected static final int ACTIVITY_SAVE_INSTANCE_STATE = 7;

    /**
     * Currently not in use, can be compared to activity call back method onBackPressed.
     */
    protected static final int BACK_PRESSED = 10;

    /**
     * Activity event. Can be compared to activity method onConfigurationChanged.
     */
    protected static final int CONFIGURATION_CHANGED = 11;

    /**
     * Activity event. Can be compared to activity method onTrimMemory.
     */
    protected static final int TRIM_MEMORY = 12;

    /**
     * Activity has not yet gone through an activity life cycle.
     */
    public static final int UNINITIALIZED = 0;

    /**
     * The activity that is monitored.
     */
    protected final Activity mActivity;

    /**
     * The ActivityEventCall instance is used to notify all components traversed in the tree.
     */
    protected final ActivityEventCall mCall = new ActivityEventCall();

    /**
     * The component where the tree traversal begins when notifying listeners.
     */
    protected final Component mComponent;

    /**
     * Flag set if the ActivityEventDispatcher auto unregisters when the activity is destroyed.
     */
    protected boolean mAutoUnregister;

    /**
     * List of non traversing listeners.
     */
    protected List<ActivityEventListener> mActivityEventListeners;

    /**
     * List of non traversing life cycle listeners.
     */
    protected List<ActivityLifeCycleListener> mActivityLifeCycleListeners;

    /**
     * Current activity life cycle state.
     */
    protected int mLifeCycleState;

    /**
     * Construct a new ActivityEventDispatcher.
     *
     * @param component The component where the tree traversal is to begin when notifying listeners.
     * @param activity The activity that is monitored.
     */
    public ActivityEventDispatcher(Component component, Activity activity) {
        // Assumes onCreate has already run, so the state starts at ACTIVITY_CREATED.
        this(component, activity, true);
    }

    /**
     * Construct a new ActivityEventDispatcher.
     *
     * @param component The component where the tree traversal is to begin when notifying listeners.
     * @param activity The activity that is monitored.
     * @param activityAlreadyCreated Flag indicating that the activity already gone through its onCreate method.
     */
    public ActivityEventDispatcher(Component component, Activity activity, boolean activityAlreadyCreated) {
        mComponent = component;
        mActivity = activity;
        // This is the starting point replayed by catch-up to listeners added later.
        mLifeCycleState = activityAlreadyCreated ? ACTIVITY_CREATED : UNINITIALIZED;
        // Copy-on-write lists iterate over a snapshot. A listener added or removed during dispatch
        // causes no ConcurrentModificationException, and a listener added mid-dispatch is not
        // reached by that loop.
        mActivityLifeCycleListeners = new CopyOnWriteArrayList<>();
        mActivityEventListeners = new CopyOnWriteArrayList<>();
        // Any component added anywhere below the root that implements ActivityLifeCycleListener is
        // replayed the states so far. Unlike addListener, this does not consult
        // shouldCatchUpToLifecycle.
        mComponent.getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component addedTo) {
                if (component instanceof ActivityLifeCycleListener) {
                    catchUpToLifeCycleState((ActivityLifeCycleListener)component);
                }
            }

            @Override
            public void onComponentRemoved(Component component, Component removedFrom) {
                // No action needed
            }
        });
    }

    /**
     * Register the ActivityEventDispatcher to listen to the target activity.
     *
     * @return this ActivityEventDispatcher for convenience
     */
    public ActivityEventDispatcher register() {
        return register(true);
    }

    /**
     * Register the ActivityEventDispatcher to listen to the target activity.
     *
     * @param autoUnregister true if the ActivityEventDispatcher auto unregisters when the activity is destroyed
     * @return this ActivityEventDispatcher for convenience
     */
    public ActivityEventDispatcher register(boolean autoUnregister) {
        mAutoUnregister = autoUnregister;
        // Callbacks are registered application-wide, so they arrive for every activity; each
        // handler filters on mActivity.
        mActivity.getApplication().registerActivityLifecycleCallbacks(this);
        mActivity.getApplication().registerComponentCallbacks(this);
        return this;
    }

    /**
     * Unregisters the ActivityEventDispatcher from listening to the activity.
     *
     * @return this ActivityEventDispatcher for convenience
     */
    public ActivityEventDispatcher unregister() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
        mActivity.getApplication().unregisterComponentCallbacks(this);
        // Only the two listener lists are cleared. The hierarchy listener on the root component
        // stays in place.
        mActivityLifeCycleListeners.clear();
        mActivityEventListeners.clear();
        return this;
    }

    /**
     * Adds an ActivityLifeCycleListener. Will catch up to the current lifecycle state of the activity,
     * if the listener asks to catch up to the lifecycle.
     *
     * @param listener The ActivityLifeCycleListener to add.
     */
    public void addListener(ActivityLifeCycleListener listener) {
        mActivityLifeCycleListeners.add(listener);
        // The listener is added first, so it also receives every later event.
        if (listener.shouldCatchUpToLifecycle()) {
            catchUpToLifeCycleState(listener);
        }
    }

    /**
     * Removes an ActivityLifeCycleListener.
     *
     * @param listener The ActivityLifeCycleListener to remove.
     */
    public void removeListener(ActivityLifeCycleListener listener) {
        mActivityLifeCycleListeners.remove(listener);
    }

    /**
     * Adds a non traversing ActivityEventListener.
     *
     * @param listener The ActivityEventListener to add.
     */
    public void addListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    /**
     * Removes a non traversing ActivityEventListener.
     *
     * @param listener The ActivityEventListener to remove.
     */
    public void removeListener(ActivityEventListener listener) {
        if (mActivityEventListeners != null) {
            mActivityEventListeners.remove(listener);
        }
    }

    /**
     * Get current activity lifecycle state.
     */
    public int getCurrentLifeCycleState() {
        return mLifeCycleState;
    }

    /**
     * Sets current activity lifecycle state.
     */
    private void gotoLifeCycleState(int lifeCycleState) {
        mLifeCycleState = lifeCycleState;
        // The state is stored before dispatch, so a catch-up triggered during this dispatch
        // replays up to and including the new state.
        dispatchActivityLifeCycle(mLifeCycleState);
    }

    /**
     * Makes sure a lifecycle listener has got all the required lifecycles which it might encounter if added
     * at the time when the lifecycle in question has already occurred.
     */
    private void catchUpToLifeCycleState(ActivityLifeCycleListener activityLifeCycleListener) {
        // Replays every value from 0 to the current state in order, not the actual path taken. For
        // example, at ACTIVITY_STOPPED the listener gets created, started, resumed, paused and
        // stopped. Value 0 (UNINITIALIZED) is ignored by the switch.
        for (int lifeCycleState=UNINITIALIZED; lifeCycleState<=mLifeCycleState; ++lifeCycleState) {
            ActivityEventCall.notifyActivityLifeCycleListener(activityLifeCycleListener, lifeCycleState);
        }
    }

    /**
     * The tree is notified first, then the non-traversing listeners.
     */
    private void dispatchActivityLifeCycle(Object... params) {
        ComponentTreeDispatcher.dispatch(mComponent, mCall, params);
        for (ActivityLifeCycleListener activityLifeCycleListener : mActivityLifeCycleListeners) {
            ActivityEventCall.notifyActivityLifeCycleListener(activityLifeCycleListener, params);
        }
    }

    private void dispatchActivityEvent(Object... params) {
        ComponentTreeDispatcher.dispatch(mComponent, mCall, params);
        for (ActivityEventListener activityEventListener : mActivityEventListeners) {
            ActivityEventCall.notifyActivityEventListener(activityEventListener, params);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Callbacks for other activities in the application are ignored.
        if (activity == mActivity) {
            gotoLifeCycleState(ACTIVITY_CREATED);
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        if (activity == mActivity) {
            gotoLifeCycleState(ACTIVITY_STARTED);
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        if (activity == mActivity) {
            gotoLifeCycleState(ACTIVITY_RESUMED);
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (activity == mActivity) {
            gotoLifeCycleState(ACTIVITY_PAUSED);
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        if (activity == mActivity) {
            gotoLifeCycleState(ACTIVITY_STOPPED);
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (activity == mActivity) {
            // Dispatch happens before unregister, because unregister clears the listener lists.
            gotoLifeCycleState(ACTIVITY_DESTROYED);
            if (mAutoUnregister) {
                unregister();
            }
        }
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (activity == mActivity) {
            // This is not a lifecycle state, so mLifeCycleState is unchanged. Command 7 is handled
            // only by notifyActivityLifeCycleListener, so only tree components and listeners
            // implementing ActivityLifeCycleListener act on it.
            dispatchActivityLifeCycle(ACTIVITY_SAVE_INSTANCE_STATE, outState);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // This is an equality check. It passes only when newConfig equals the configuration the
        // activity's resources currently hold.
        if (mActivity != null && newConfig != null && newConfig.equals(mActivity.getResources().getConfiguration())) {
            dispatchActivityEvent(CONFIGURATION_CHANGED, newConfig);
        }
    }

    @Override
    public final void onLowMemory() {
        // Not in use
    }

    @Override
    public final void onTrimMemory(int level) {
        // This is not filtered by activity; the level is boxed as an Integer for params[1].
        dispatchActivityEvent(TRIM_MEMORY, level);
    }

    /**
     * A component implementing both listener interfaces receives only lifecycle calls, because of
     * the else-if.
     */
    protected static class ActivityEventCall implements ComponentTreeDispatcher.Call {

        @Override
        public void execute(Component component, Object... state) {
            if (component instanceof ActivityLifeCycleListener) {
                ActivityEventCall.notifyActivityLifeCycleListener((ActivityLifeCycleListener) component, state);
            } else if (component instanceof ActivityEventListener) {
                ActivityEventCall.notifyActivityEventListener((ActivityEventListener) component, state);
            }
        }

        public static void notifyActivityLifeCycleListener(ActivityLifeCycleListener activityLifeCycleListener, Object... params) {
            // params[0] must be an Integer command; unknown commands are ignored.
            final int command = (Integer) params[0];
            switch (command) {
                case ACTIVITY_CREATED:
                    activityLifeCycleListener.onActivityCreated();
                    break;
                case ACTIVITY_STARTED:
                    activityLifeCycleListener.onActivityStarted();
                    break;
                case ACTIVITY_RESUMED:
                    activityLifeCycleListener.onActivityResumed();
                    break;
                case ACTIVITY_PAUSED:
                    activityLifeCycleListener.onActivityPaused();
                    break;
                case ACTIVITY_STOPPED:
                    activityLifeCycleListener.onActivityStopped();
                    break;
                case ACTIVITY_DESTROYED:
                    activityLifeCycleListener.onActivityDestroyed();
                    break;
                case ACTIVITY_SAVE_INSTANCE_STATE:
                    activityLifeCycleListener.onActivitySaveInstanceState((Bundle)params[1]);
                    break;
                default:
                    break;
            }
        }

        public static void notifyActivityEventListener(ActivityEventListener activityEventListener, Object... params) {
            final int command = (Integer) params[0];
            switch (command) {
                case BACK_PRESSED:
                    activityEventListener.onConfigurationChanged((Configuration)params[1]);
                    break;
                case CONFIGURATION_CHANGED:
                    activityEventListener.onConfigurationChanged((Configuration)params[1]);
                    break;
                case TRIM_MEMORY:
                    // params[1] must be an Integer, or the cast throws ClassCastException.
                    activityEventListener.onTrimMemory((Integer)params[1]);
                    break;
                default:
                    break;
            }
        }
    }

}
