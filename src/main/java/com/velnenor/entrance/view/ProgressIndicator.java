/*
 * Wraps an Android ProgressBar view as a scene component and hides it while the activity is
 * stopped. On start it restores the visibility it had at the moment of the stop.
 */
package com.velnenor.entrance.view;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

public class ProgressIndicator extends ViewWrapper implements ActivityLifeCycleListener {

    /**
     * Starts as true, so a start with no earlier stop shows the indicator.
     */
    private boolean mSavedVisibility = true;

    public ProgressIndicator(Scene scene) {
        this(scene, -1, -1);
    }

    public ProgressIndicator(Scene scene, float width, float height) {
        super(scene, new ProgressBar(scene.getContext()), width, height);
    }

    @Override
    public void onActivityCreated() {
        // Empty.
    }

    @Override
    public void onActivityStarted() {
        setVisible(mSavedVisibility);
    }

    @Override
    public void onActivityResumed() {
        // Empty.
    }

    @Override
    public void onActivityPaused() {
        // Empty.
    }

    @Override
    public void onActivityStopped() {
        // Visibility is saved before hiding; if the order were reversed, onActivityStarted would
        // always restore false.
        mSavedVisibility = isVisible();
        setVisible(false);
    }

    @Override
    public void onActivityDestroyed() {
        // Empty.
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
        // Empty.
    }

    @Override
    public boolean shouldCatchUpToLifecycle() {
        return false;
    }
}
