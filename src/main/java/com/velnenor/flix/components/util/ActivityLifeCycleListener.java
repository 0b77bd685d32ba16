package com.velnenor.flix.components.util;

import android.os.Bundle;

/**
 * Receives the life cycle of the activity that hosts the scene. Components in the scene that
 * implement it are reached through the component tree by the {@link ActivityEventDispatcher};
 * other objects register with {@link ActivityEventDispatcher#addListener(ActivityLifeCycleListener)}.
 */
public interface ActivityLifeCycleListener {

    void onActivityCreated();

    void onActivityStarted();

    void onActivityResumed();

    void onActivityPaused();

    void onActivityStopped();

    void onActivityDestroyed();

    void onActivitySaveInstanceState(Bundle outState);

    /**
     * @return true to be replayed the life cycle states that have passed when added to the
     *         dispatcher
     */
    boolean shouldCatchUpToLifecycle();

    /**
     * A 'do nothing' implementation. It does not catch up to the life cycle, so it only hears the
     * events that come after it is added.
     */
    class Adapter implements ActivityLifeCycleListener {

        @Override
        public void onActivityCreated() { }

        @Override
        public void onActivityStarted() { }

        @Override
        public void onActivityResumed() { }

        @Override
        public void onActivityPaused() { }

        @Override
        public void onActivityStopped() { }

        @Override
        public void onActivityDestroyed() { }

        @Override
        public void onActivitySaveInstanceState(Bundle outState) { }

        @Override
        public boolean shouldCatchUpToLifecycle() {
            return false;
        }
    }
}
