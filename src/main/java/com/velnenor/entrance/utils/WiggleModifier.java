/*
 * Makes a component periodically zoom in, rock from side to side and zoom back out while it is
 * visible and a caller-supplied callback agrees. A visibility listener is registered only when a
 * callback is present. It schedules a trigger task when the component becomes visible and aborts
 * everything when the component is hidden. Each run of the trigger task starts one WiggleAnimation
 * through doTheWiggle, and an atomic flag keeps two wiggles from overlapping. The task's return
 * value comes from the callback, and the animation drives rotation and scaling from its normalized
 * time while apply does nothing.
 */
package com.velnenor.entrance.utils;

import android.view.animation.AccelerateDecelerateInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.modifiers.ComponentModifier;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class WiggleModifier extends ComponentModifier {

    /**
     * The animation most recently scheduled, kept so abortWiggling and onRemovedFrom can take it
     * off the scene.
     */
    private Animation mAnim;

    public interface Callback {
        boolean shouldContinueWiggling();
    }

    /**
     * True from the moment doTheWiggle claims it until the animation finishes or is aborted, so a
     * trigger that arrives mid-wiggle starts nothing new.
     */
    private AtomicBoolean mWiggling = new AtomicBoolean();

    private Scheduler.Task mTriggerWiggleTask = new Scheduler.Task() {
        @Override
        public boolean onUpdate(long timeMs) {
            // Stays false, and is returned as such, when the target is gone or hidden or the
            // callback has been cleared.
            boolean shouldContinue = false;
            Component target = getTarget();
            if (target != null && target.isVisible()) {
                doTheWiggle();
                Callback callback = mCallback.get();
                if (callback != null) {
                    shouldContinue = callback.shouldContinueWiggling();
                }
            }
            return shouldContinue;
        }
    };
    /**
     * Set to null by onRemovedFrom, after which the trigger task and doTheWiggle see no callback
     * and start no further wiggles.
     */
    private AtomicReference<Callback> mCallback;

    public WiggleModifier(Callback callback) {
        mCallback = new AtomicReference<Callback>(callback);
    }

    private ComponentListeners.VisibilityChangeListener mVisibilityChangedListener = new ComponentListeners.VisibilityChangeListener() {

        @Override
        public void onVisibilityChanged(Component component, boolean visible) {
            Scene scene = component.getScene();
            if (scene != null) {
                if (visible) {
                    // Removing before adding makes a repeated visible event replace the pending
                    // trigger instead of adding another copy.
                    scene.removeTask(mTriggerWiggleTask);
                    scene.addDelayedTask(mTriggerWiggleTask, 2000, 4000);
                } else {
                    abortWiggling(scene);
                }
            }
        };
    };

    @Override
    protected void onAddedTo(Component component) {
        // Without a callback no listener is registered, so the modifier never schedules any
        // wiggle.
        if (mCallback != null && mCallback.get() != null && component != null) {
            component.getListeners().addListener(mVisibilityChangedListener);
        }
    };

    /**
     * Stops both the trigger and the running animation, then puts rotation back to 0 and scaling
     * to 1.0, because the animation may have been cut off mid-wiggle at scale 1.2.
     */
    private void abortWiggling(Scene scene) {
        scene.removeTask(mTriggerWiggleTask);
        scene.removeTask(mAnim);

        mWiggling.set(false);

        Component target = getTarget();
        if (target != null) {
            target.setRotation(0.0f);
            target.setScaling(1.0f);
        }
    }

    private void doTheWiggle() {
        // getAndSet claims the flag atomically; if it was already true, a wiggle is in progress
        // and the call does nothing.
        if (!mWiggling.getAndSet(true)) {
            Callback callback = mCallback.get();
            Component target = getTarget();
            if (callback != null && target != null && callback.shouldContinueWiggling()) {
                // do wiggle
                mAnim = new WiggleAnimation(target, 3, 2f, 1500, false);
                mAnim.addListener(new Animation.Listener() {

                    @Override
                    public void onStart(Animation animation) {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        // Clearing the flag here is what lets the next trigger start another
                        // wiggle.
                        mWiggling.set(false);
                    }
                });
                Scene scene = target.getScene();
                if (scene != null) {
                    scene.addTask(mAnim);
                }
            }
        }
    }

    @Override
    protected void onRemovedFrom(Component component) {
        if (component != null) {
            component.getListeners().removeListener(mVisibilityChangedListener);
            Scene scene = component.getScene();
            if (scene != null) {
                component.getScene().removeTask(mAnim);
                mWiggling.set(false);
            }
        }
        // Clearing the callback also makes any pending trigger task return false on its next run.
        mCallback.set(null);
    }

    /**
     * Everything happens through scheduled tasks and the visibility listener, so the amount passed
     * here is ignored.
     */
    @Override
    public void apply(float amount) {
    }

    /**
     * Timeline over normalized time 0..1: zoom in from 0 to 0.15, rotate from 0.15 to 0.8, zoom
     * out from 0.8 to 0.95, then hold at scale 1.0. The component is held only weakly, so once it
     * is collected updates do nothing.
     */
    private static class WiggleAnimation extends Animation {
        private static final double WIGGLE_ANGLE = 1.5;
        private static final float WIGGLE_DURATION = 0.65f;
        private static final float WIGGLE_START = 0.15f;
        private static final float ZOOMED_IN_SCALE = 1.2f;
        private static final float ZOOMED_OUT_SCALE = 1.0f;
        private static final float ZOOM_IN_DURATION = 0.15f;
        private static final float ZOOM_IN_START = 0.0f;
        private static final float ZOOM_OUT_DURATION = 0.15f;
        private static final float ZOOM_OUT_START = 0.8f;
        private final WeakReference<Component> mComponent;
        private final int mNrOfWiggles;
        private final float mIntensity;
        /**
         * Only set by abort, and it matters only for continuous animations.
         */
        private AtomicBoolean mAborted = new AtomicBoolean(false);
        private final boolean mContinueUntilAborted;

        public WiggleAnimation(Component component, int nrOfWiggles, float intensity,
                int durationMs, boolean continuous) {
            super(durationMs);

            mComponent = new WeakReference<Component>(component);
            mNrOfWiggles = nrOfWiggles;
            mIntensity = intensity;
            mContinueUntilAborted = continuous;
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            super.onRemovedFrom(scheduler);
            // A continuous animation resets and re-adds itself each time the scheduler removes it,
            // looping until abort is called; WiggleModifier passes false, so its animations run
            // once.
            if (mContinueUntilAborted && !mAborted.get()) {
                reset();
                if (scheduler != null) {
                    scheduler.addTask(this);
                }
            }
        }

        @Override
        public void onUpdate(float normalizedTime, float progressFraction) {
            Component comp = mComponent.get();
            if (comp != null) {
                float rotation = 0.0f;
                // Starting from the current scaling keeps 1.2 in place between the two zoom phases;
                // from 0.95 on, scaling is set back to 1.0.
                float scaling = comp.getScaling();

                if (normalizedTime >= ZOOM_IN_START && normalizedTime < WIGGLE_START) {
                    // zoom in
                    float norm = (normalizedTime - ZOOM_IN_START) / ZOOM_IN_DURATION;
                    scaling = Utils.linear(ZOOMED_OUT_SCALE, ZOOMED_IN_SCALE, norm);
                }

                if (normalizedTime >= WIGGLE_START && normalizedTime < (WIGGLE_START + WIGGLE_DURATION)) {
                    // wiggle
                    float norm =
                            (normalizedTime - WIGGLE_START) / WIGGLE_DURATION;
                    if (mInterpolator != null) {
                        norm = mInterpolator.getInterpolation(norm);
                    }
                    // The sine completes mNrOfWiggles full cycles over the wiggle phase and ends
                    // at zero. For example, with 3 wiggles and intensity 2, an interpolated norm
                    // of 1/12 gives sin(π/2) × 1.5 × 2 = 3.0, the peak.
                    rotation = (float) (Math.sin(2 * norm * mNrOfWiggles * Math.PI)
                            * WIGGLE_ANGLE * mIntensity);
                }
                if (normalizedTime >= ZOOM_OUT_START && normalizedTime < (ZOOM_OUT_START + ZOOM_OUT_DURATION)) {
                    // zoom out
                    float norm =
                            ((normalizedTime - ZOOM_OUT_START) / ZOOM_OUT_DURATION);
                    scaling = Utils.linear(ZOOMED_IN_SCALE, ZOOMED_OUT_SCALE, norm);
                }
                if (normalizedTime >= (ZOOM_OUT_START + ZOOM_OUT_DURATION)) {
                    scaling = ZOOMED_OUT_SCALE;
                }
                // Rotation is 0 outside the wiggle window, so before 0.15 and from 0.8 on the
                // component stands straight.
                comp.setRotation(rotation);
                comp.setScaling(scaling);
            }
        }

        public void abort() {
            mAborted.set(true);
        }
    }
}
