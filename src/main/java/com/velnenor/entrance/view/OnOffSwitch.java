/*
 * Holds an on/off state and, through a DynamicsTask, a value that moves between 0 for off and 1
 * for on. Subclasses override onTransition to draw from that value. on and off set the target and
 * add the task to the scene so the value animates, while setToOn and setToOff snap both value and
 * target and call update once. Each method acts only when the state actually changes, and the
 * switch starts off.
 */
package com.velnenor.entrance.view;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.LinearDynamics;

/**
 * Switch with two on/off states and an animated transition between them
 */
public class OnOffSwitch {

    private static final float ON = 1.0f;
    private static final float OFF = 0.0f;
    /**
     * Speed given to the default LinearDynamics.
     */
    private static final float FADE_SPEED = 4.0f;
    private Scene mScene;
    private boolean mOn;
    private final DynamicsTask<Dynamics> mTransitionTask;

    public OnOffSwitch(Scene scene) {
        this(scene, new LinearDynamics(FADE_SPEED));
    }

    public OnOffSwitch(Scene scene, Dynamics dynamics) {
        mScene = scene;
        mTransitionTask = new DynamicsTask<Dynamics>(dynamics) {

            @Override
            public void onUpdate(Dynamics dynamics, float value, float deltaTime) {
                onTransition(value);
            }

        };
    }

    /**
     * Receives the dynamics' current value on each task update.
     */
    protected void onTransition(float value) {
        // Override to react to transition updates
    }

    public boolean isOn() {
        return mOn;
    }

    public boolean isOff() {
        return !mOn;
    }

    public void on() {
        if (!mOn) {
            mOn = true;
            mTransitionTask.getDynamics().setTarget(ON);
            mScene.addTask(mTransitionTask);
        }
    }

    public void off() {
        if (mOn) {
            mOn = false;
            mTransitionTask.getDynamics().setTarget(OFF);
            // Adding the task lets the scene move the value toward 0 over time.
            mScene.addTask(mTransitionTask);
        }
    }

    public void setToOn() {
        if (!mOn) {
            mOn = true;
            mTransitionTask.getDynamics().setValue(ON);
            mTransitionTask.getDynamics().setTarget(ON);
            // The direct update call hands the final value to onTransition right away, without
            // adding the task to the scene.
            mTransitionTask.update();
        }
    }

    public void setToOff() {
        if (mOn) {
            mOn = false;
            mTransitionTask.getDynamics().setValue(OFF);
            mTransitionTask.getDynamics().setTarget(OFF);
            // Same as setToOn, with 0 as the final value.
            mTransitionTask.update();
        }
    }

}
