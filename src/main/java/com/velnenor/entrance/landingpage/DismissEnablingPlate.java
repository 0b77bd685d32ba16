/*
 * Lets the user dismiss a parent component by dragging this plate to the right. Each touch event
 * from onTouch becomes a DOWN, MOVE or UP message for a nested state machine. Its states move the
 * parent's x, fade its alpha, lock or unlock the scroll container, and then either start the
 * dismiss animation or spring the parent back. The plate and the machine share the one-element
 * mConsumeTouchArray, which the states write so onTouch can report whether the event was consumed.
 * mInitialPosX is captured on the first down or hint and is the resting x that every spring
 * animation returns to.
 */
package com.velnenor.entrance.landingpage;

import android.view.MotionEvent;

import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.AbstractSynchronousStateMachine;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.U;

/**
 * Plate overlay that allows dismissing the entity (containing this plate) by swiping to the right.
 */
public class DismissEnablingPlate extends Button {

    /**
     * Delay passed to addDelayedTask before the hint spring is sent back to the resting x.
     */
    private static final long DEFAULT_DELAY_SWIPE_HINT = 200;

    /**
     * Tag under which hint and return-spring tasks are added, so one removeTasks(HINT_ANIM_TASK)
     * cancels any of them before a new one starts.
     */
    private final Object HINT_ANIM_TASK = new Object();

    // Number of ad/pixels the user needs to drag before we stop listening for click events.
    private static final int TOUCH_SLOP = U.adpi(10.0f);

    // Distance right across the screen the user needs to swipe before we trigger the dismissal
    private static final int DISTANCE_UNTIL_SWIPE_AWAY_START = U.adpi(70.0f);

    // Distance from the down position where we start fading out the swipeable parent
    private static final int DISTANCE_UNTIL_FADE_AWAY_START = U.adpi(50.0f);

    /**
     * Vertical travel from the down point past which a drag that has not become a swipe is
     * aborted.
     */
    private static final int DISTANCE_UNTIL_SWIPE_DISABLED = U.adpi(40.0f);

    // Default distance a hint swipe will move the parent
    private static final int DEFAULT_DISTANCE_SWIPE_HINT = U.adpi(25.0f);

    // Sets over how long we should fade away.
    private static final int FADE_AWAY_REGION_LENGTH = U.adpi(275.0f);

    private static final double ALLOWED_SWIPE_ANGLE = Math.PI / 4.0;

    /**
     * tan(PI/4) is 1, so a move is within angle when its vertical offset is no larger than its
     * horizontal one; for example dx=30, dy=20 gives 0.67 and passes.
     */
    private static final double TAN_SWIPE_ANGLE = Math.tan(ALLOWED_SWIPE_ANGLE);

    private final Component mSwipeableParent;

    private DynamicsTask<SpringDynamics> mDynamicsTask;

    private DismissListener mListener;

    /**
     * Float.MAX_VALUE marks the resting x as not yet captured; the first down or hint replaces it
     * with the parent's current x, and nothing here sets it again afterwards.
     */
    private float mInitialPosX = Float.MAX_VALUE;

    private Scheduler.Task mSetInitialPosOnDynamicsTask;

    private ScrollContainer mScrollView;

    /**
     * Single-element array whose reference is also held by the StateMachine, so a state's write
     * decides what onTouch returns.
     */
    private boolean[] mConsumeTouchArray = new boolean[] { false };

    private StateMachine mStateMachine;

    public DismissEnablingPlate(Scene scene, Component swipeableParent, ScrollContainer scrollView,
            DismissListener listener) {
        this(scene, swipeableParent, scrollView, listener, true);
    }

    public DismissEnablingPlate(Scene scene, Component swipeableParent, ScrollContainer scrollView,
            DismissListener listener, boolean shouldInterceptClick) {
        super(scene);

        // The machine is started before the fields below are set; its states read the plate's
        // fields only when a message arrives, after construction has finished.
        mStateMachine = new StateMachine(this, mConsumeTouchArray, shouldInterceptClick);
        mStateMachine.init();
        mStateMachine.start();

        mSwipeableParent = swipeableParent;

        mScrollView = scrollView;

        mListener = listener;

        SpringDynamics dynamics = new SpringDynamics();
        // Spring shared by the hint and its return; each frame it moves the parent's x to the
        // spring position.
        mDynamicsTask = new DynamicsTask<SpringDynamics>(dynamics) {
            @Override
            public void onUpdate(SpringDynamics dynamics, float pos, float vel) {
                mSwipeableParent.setX(pos);
            }
        };

        mSetInitialPosOnDynamicsTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                // The running spring is removed first so it is not added twice; the same dynamics
                // object is then retargeted, so the parent turns back from wherever the hint has
                // reached.
                getScene().removeTasks(mDynamicsTask);
                mDynamicsTask.getDynamics().setTarget(mInitialPosX);
                getScene().addTask(HINT_ANIM_TASK, mDynamicsTask);
                return false;
            }
        };
    }

    /**
     * Clears the consume flag for each event, forwards the action to the state machine and returns
     * what the current state wrote. A down outside the plate is not forwarded and is not consumed.
     * An event without a MotionEvent is never consumed.
     */
    @Override
    public boolean onTouch(int type, boolean inside, float x, float y, MotionEvent sourceEvent) {
        if (sourceEvent != null) {
            mConsumeTouchArray[0] = false;

            final int actionMasked = sourceEvent.getActionMasked();
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    if (inside) {
                        mStateMachine.sendMessage(StateMachine.MSG_ID_DOWN, sourceEvent);
                    } else {
                        mConsumeTouchArray[0] = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    mStateMachine.sendMessage(StateMachine.MSG_ID_MOVE, sourceEvent);
                    break;
                // Cancel is handled like a release, so an interrupted gesture still ends the drag.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mStateMachine.sendMessage(StateMachine.MSG_ID_UP, sourceEvent);
                    break;
                default:
                    break;
            }

            return mConsumeTouchArray[0];
        }
        return false;
    }

    /**
     * Fades the parent to transparent while shifting it 100 adpi further right, then calls dismiss
     * when the animation finishes.
     */
    private void animateDismiss() {
        ComponentAnimation fadeAnim = new ComponentAnimation(mSwipeableParent, 100);
        fadeAnim.setAlpha(mSwipeableParent.getAlpha(), 0.0f);
        fadeAnim.setX(mSwipeableParent.getX(), mSwipeableParent.getX() + U.adpi(100.0f));
        fadeAnim.addListener(new Animation.Listener() {

            @Override
            public void onStart(Animation animation) {
            }

            @Override
            public void onFinish(Animation animation) {
                dismiss();
            }
        });
        getScene().addTask(fadeAnim);
    }

    private void allowScroll() {
        if (mScrollView != null) {
            mScrollView.setScrollingEnabled(true);
        }
    }

    /**
     * The null checks let the plate work without a scroll container.
     */
    private void preventScroll() {
        if (mScrollView != null) {
            mScrollView.setScrollingEnabled(false);
        }
    }

    /**
     * Fades the parent back to full alpha and springs its x from where it is now to mInitialPosX.
     * Setting the target to the current x and calling setToRest before retargeting makes the new
     * spring start at the parent's position. The task is tagged with HINT_ANIM_TASK so a later
     * hint or swipe can cancel it.
     */
    private void bringToInitialPos() {
        ComponentAnimation fadeAnim = new ComponentAnimation(mSwipeableParent, 100);
        fadeAnim.setAlpha(mSwipeableParent.getAlpha(), 1.0f);
        getScene().addTask(fadeAnim);
        getScene().removeTasks(HINT_ANIM_TASK);
        final SpringDynamics dynamics = new SpringDynamics();
        final float pos = mInitialPosX;
        dynamics.setTarget(mSwipeableParent.getX());
        dynamics.setToRest();
        dynamics.setTarget(pos);
        DynamicsTask<SpringDynamics> swipePeakTask = new DynamicsTask<SpringDynamics>(dynamics) {
            @Override
            public void onUpdate(SpringDynamics dynamics, float pos, float vel) {
                mSwipeableParent.setX(pos);
            }
        };
        getScene().addTask(HINT_ANIM_TASK, swipePeakTask);
    }

    /**
     * Nudges the parent distance to the right of its resting x, and after delay the scheduled task
     * sends it back. Any earlier hint or return spring is removed first. For example, with a rest
     * at x=0 and the defaults, the parent springs toward 25 adpi and is retargeted to 0 after a
     * delay of 200.
     */
    public void showSwipeHint(float distance, long delay) {
        getScene().removeTasks(HINT_ANIM_TASK);

        if (mInitialPosX == Float.MAX_VALUE) {
            mInitialPosX = mSwipeableParent.getX();
        }

        final float pos = mInitialPosX + distance;

        SpringDynamics dynamics = mDynamicsTask.getDynamics();
        dynamics.setTarget(mSwipeableParent.getX());
        dynamics.setToRest();
        dynamics.setTarget(pos);
        getScene().addTask(HINT_ANIM_TASK, mDynamicsTask);
        getScene().addDelayedTask(HINT_ANIM_TASK, mSetInitialPosOnDynamicsTask, delay);
    }

    /**
     * Records the dismissal and notifies the listener; without a listener, nothing is recorded
     * either.
     */
    private void dismiss() {
        if (mListener != null) {
            EntrancePreferences.registerDismissClicked();
            mListener.onDismiss();
        }
    }

    /**
     * Runs the same fade-and-slide as a completed swipe without going through the state machine.
     */
    public void performDismiss() {
        animateDismiss();
    }

    /**
     * IDLE waits for a down. DOWN_NOT_DRAGGING holds until the finger passes TOUCH_SLOP. DRAGGING
     * chooses between swipe and abort. SWIPING moves and fades the parent. ABORTED_SWIPE springs
     * it back until release. DISMISSED stops consuming events.
     */
    private static class StateMachine extends AbstractSynchronousStateMachine {
        private static final com.velnenor.entrance.utils.StateMachine.MessageId MSG_ID_DOWN =
                new com.velnenor.entrance.utils.StateMachine.MessageId(1, "DOWN");
        private static final com.velnenor.entrance.utils.StateMachine.MessageId MSG_ID_UP =
                new com.velnenor.entrance.utils.StateMachine.MessageId(2, "RELEASE");
        private static final com.velnenor.entrance.utils.StateMachine.MessageId MSG_ID_MOVE =
                new com.velnenor.entrance.utils.StateMachine.MessageId(3, "MOVE");

        private final IdleState IDLE_STATE = new IdleState();
        private final DownNotDraggingState DOWN_NOT_DRAGGING_STATE = new DownNotDraggingState();
        private final DraggingState DRAGGING_STATE = new DraggingState();
        private final SwipingState SWIPING_STATE = new SwipingState();
        private final AbortedSwipeState ABORTED_SWIPE_STATE = new AbortedSwipeState();
        private final DismissedState DISMISSED_STATE = new DismissedState();

        private DismissEnablingPlate mPlate;
        private boolean[] mConsumeTouchArray;
        private float mDownPosX;
        private float mDownPosY;
        private boolean mShouldInterceptClick;

        /**
         * Reached after a successful release; it unlocks scrolling on entry and marks each later
         * event as not consumed, choosing no transition itself.
         */
        private class DismissedState extends State {
            @Override
            public void onEnter() {
                mPlate.allowScroll();
            }

            @Override
            public State onMessage(Message msg) {
                mConsumeTouchArray[0] = false;
                return super.onMessage(msg);
            }
        }

        /**
         * Entered when a drag goes left, gets too steep or travels too far vertically. It springs
         * the parent home on entry and keeps consuming events until release, when it resets and
         * returns IDLE_STATE.
         */
        private class AbortedSwipeState extends State {
            @Override
            public void onEnter() {
                mPlate.bringToInitialPos();
            }

            @Override
            public State onMessage(Message msg) {
                mConsumeTouchArray[0] = true;
                if (MSG_ID_UP.equals(msg.id)) {
                    resetToIdleState();
                    return IDLE_STATE;
                } else {
                    return super.onMessage(msg);
                }
            }
        }

        private class SwipingState extends State {
            @Override
            public State onMessage(Message msg) {
                mConsumeTouchArray[0] = true;

                // Offsets are measured from the down point, and dy is negated so up is positive.
                // When dx is 0, tan is infinite and the move aborts, unless dy is also 0: then tan
                // is NaN, the comparison is false and the move is kept.
                MotionEvent sourceEvent = (MotionEvent) msg.data[0];
                float dx = sourceEvent.getX() - mDownPosX;
                float dy = -(sourceEvent.getY() - mDownPosY);
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float tan = dy / dx;

                if (MSG_ID_MOVE.equals(msg.id)) {

                    // User is swiping to the left or beyond allowed angle
                    if (dx < 0.0f || Math.abs(tan) > (TAN_SWIPE_ANGLE)) {
                        // Abort swipe
                        return ABORTED_SWIPE_STATE;
                    }

                    // Follows the finger: the parent sits at its resting x plus the horizontal
                    // drag.
                    mPlate.mSwipeableParent.setX(mPlate.mInitialPosX + sourceEvent.getX()
                            - mDownPosX);

                    // Alpha falls linearly from 1 to 0 over the 275 adpi after the first 50 adpi
                    // of straight-line distance, then stays at 0. For example, dist=187.5 adpi
                    // gives fadeDist 137.5 and alpha 0.5.
                    if (dist > DISTANCE_UNTIL_FADE_AWAY_START) {
                        float fadeDist = Math.min(FADE_AWAY_REGION_LENGTH, dist
                                - DISTANCE_UNTIL_FADE_AWAY_START);
                        float fadeAmount = 1.0f - (fadeDist / FADE_AWAY_REGION_LENGTH);
                        mPlate.mSwipeableParent.setAlpha(fadeAmount);
                    }
                    mPlate.getScene().invalidateComponent(mPlate);
                } else if (MSG_ID_UP.equals(msg.id)) {
                    // A release dismisses only when the straight-line distance is at least 70 adpi
                    // and the last offset is still rightward and within the angle; otherwise the
                    // parent is faded in and sprung back.
                    if (dist < DISTANCE_UNTIL_SWIPE_AWAY_START || dx < 0.0f
                            || Math.abs(tan) > (TAN_SWIPE_ANGLE)) {
                        // Make sure the component we are swiping away is faded in.
                        ComponentAnimation fadeAnim = new ComponentAnimation(
                                mPlate.mSwipeableParent, 100);
                        fadeAnim.setAlpha(mPlate.mSwipeableParent.getAlpha(), 1.0f);
                        mPlate.getScene().addTask(fadeAnim);

                        resetToIdleState();
                        return IDLE_STATE;
                    } else {
                        mPlate.animateDismiss();
                        return DISMISSED_STATE;
                    }

                }
                return super.onMessage(msg);
            }
        }

        /**
         * The first move past the slop that is rightward and within the angle starts a swipe,
         * cancelling pending hint animations and locking scrolling. A release here returns
         * IDLE_STATE without resetting the parent.
         */
        private class DraggingState extends State {

            @Override
            public State onMessage(Message msg) {
                mConsumeTouchArray[0] = true;
                if (MSG_ID_MOVE.equals(msg.id)) {
                    MotionEvent sourceEvent = (MotionEvent) msg.data[0];
                    float dx = sourceEvent.getX() - mDownPosX;
                    float dy = -(sourceEvent.getY() - mDownPosY);
                    float tan = dy / dx;
                    if (dx > 0.0f && Math.abs(tan) <= (TAN_SWIPE_ANGLE)) {
                        mPlate.getScene().removeTasks(mPlate.HINT_ANIM_TASK);
                        mPlate.preventScroll();
                        return SWIPING_STATE;
                    }
                    // Uses raw vertical travel, not distance, so a mostly horizontal leftward drag
                    // keeps waiting here.
                    if (Math.abs(sourceEvent.getY() - mDownPosY) > DISTANCE_UNTIL_SWIPE_DISABLED) {
                        return ABORTED_SWIPE_STATE;
                    }
                } else if (MSG_ID_UP.equals(msg.id)) {
                    return IDLE_STATE;
                }
                return super.onMessage(msg);
            }
        }

        /**
         * Consumes events after a down. A move beyond TOUCH_SLOP in any direction starts dragging;
         * for example dx=6, dy=8 adpi gives exactly 10, which is not greater, so the state stays.
         */
        private class DownNotDraggingState extends State {
            @Override
            public State onMessage(Message msg) {
                mConsumeTouchArray[0] = true;
                if (StateMachine.MSG_ID_MOVE.equals(msg.id)) {
                    MotionEvent sourceEvent = (MotionEvent) msg.data[0];
                    float dx = sourceEvent.getX() - mDownPosX;
                    float dy = -(sourceEvent.getY() - mDownPosY);
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist > TOUCH_SLOP) {
                        return DRAGGING_STATE;
                    }
                } else if (StateMachine.MSG_ID_UP.equals(msg.id)) {
                    // Showing a hint that the user can swipe
                    if (mShouldInterceptClick) {
                        mPlate.showSwipeHint(DEFAULT_DISTANCE_SWIPE_HINT,
                                DEFAULT_DELAY_SWIPE_HINT);
                    }
                    // With click interception off, no hint is shown and onTouch returns false for
                    // the release.
                    mConsumeTouchArray[0] = mShouldInterceptClick ? true : false;
                    return IDLE_STATE;
                }
                return super.onMessage(msg);
            }
        }

        /**
         * Only a down leaves idle; it captures the resting x once and records the down point that
         * all later offsets are measured from.
         */
        private class IdleState extends State {
            @Override
            public State onMessage(Message msg) {
                if (MSG_ID_DOWN.equals(msg.id)) {
                    MotionEvent sourceEvent = (MotionEvent) msg.data[0];
                    if (mPlate.mInitialPosX == Float.MAX_VALUE) {
                        mPlate.mInitialPosX = mPlate.mSwipeableParent.getX();
                    }
                    mDownPosX = sourceEvent.getX();
                    mDownPosY = sourceEvent.getY();
                    // Whether the down is consumed follows shouldInterceptClick.
                    mConsumeTouchArray[0] = mShouldInterceptClick ? true : false;
                    return DOWN_NOT_DRAGGING_STATE;
                } else {
                    return super.onMessage(msg);
                }
            }
        }

        @Override
        public State getInitialState() {
            return IDLE_STATE;
        }

        /**
         * Shared by the abort and failed-release paths: springs the parent home at full alpha and
         * re-enables scrolling.
         */
        private void resetToIdleState() {
            mPlate.bringToInitialPos();
            mPlate.allowScroll();
        }

        /**
         * The consume array is the plate's own, so writes from the states are seen by onTouch.
         */
        public StateMachine(DismissEnablingPlate plate, boolean[] consumeTouchArray,
                boolean shouldInterceptClick) {
            mConsumeTouchArray = consumeTouchArray;
            mShouldInterceptClick = shouldInterceptClick;
            mPlate = plate;
        }
    }

    /**
     * Interface to register for dismiss listener.
     */
    public interface DismissListener {
        /**
         * Called when the item has been swiped away
         */
        void onDismiss();
    }
}
