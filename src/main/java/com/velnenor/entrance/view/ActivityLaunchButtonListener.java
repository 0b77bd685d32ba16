package com.velnenor.entrance.view;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;

/** 
 * A button listener that launches an activity through an {@link ActivityOverlayLauncher} when clicked.
 */
public abstract class ActivityLaunchButtonListener extends ButtonListener.Adapter {

    private ActivityOverlayLauncher mActivityLauncher;

    public ActivityLaunchButtonListener(Scene scene) {
        // The launcher decides when the launch happens and calls back into onLaunchActivity() of
        // this listener to perform it.
        mActivityLauncher = new ActivityOverlayLauncher(scene) {
            @Override
            protected boolean onLaunchActivity() {
                return ActivityLaunchButtonListener.this.onLaunchActivity();
            }
        };
    }

    @Override
    public void onClick(Button _button, float _x, float _y) {
        // Every click requests a launch through the overlay launcher.
        mActivityLauncher.launchActivity();
    }

    /**
     * Implement this to perform the activity launch.
     * 
     * @return True if activity launch succeeded, false otherwise.
     */
    protected abstract boolean onLaunchActivity();
}
