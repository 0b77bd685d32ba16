package com.velnenor.flix.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A generic scroll helper that handles both gestures and more advanced physics based effects.
 * The operating range is either bounded or unbounded and it can be setup to snap to specific
 * positions.
 *
 * The helper is scheduler based and will therefore need a {@link Scheduler} to be provided on
 * creation.
 *
 * This scroller needs to know how it should present information to the user with displacement
 * and velocity. This is what tells the helper when to move, and where it should bounce back
 * or snap. It is up to the user to use {@link GestureDetector} or some other touch implementation
 * mechanism, and implement as specified by the {@link GestureDetector.GestureListener} interface.
 *
 * @see GestureDetector
 * @see Scheduler
 */
public class ScrollHelper implements GestureDetector.GestureListener {
    /**
     * Constant for designating that we do not know what caused the latest move event.
     * @see #move(float, boolean, int)
     * @see #getMoveType
     */
    public static final int MOVE_TYPE_UNKNOWN = 0;

    /**
     * Constant for designating that a finger touch drag caused the latest move event.
     * @see #move(float, boolean, int)
     * @see Listener#onMove(float, float)
     */
    public static final int MOVE_TYPE_DRAG = 1;

    /**
     * Constant for designating that a fling caused the latest move event.
     * @see #move(float, boolean, int)
     * @see Listener#onMove(float, float)
     */
    public static final int MOVE_TYPE_FLING = 2;

    /**
     * Constant for designating that a snap caused the latest move event.
     * @see #move(float, boolean, int)
     * @see Listener#onMove(float, float)
     */
    public static final int MOVE_TYPE_SNAP = 3;

    /**
     * Constant for horizontal scrolling.
     * @see #setDirection(int)
     */
    public static final int DIRECTION_HORIZONTAL = 2;

    /**
     * Constant for vertical scrolling.
     * @see #setDirection(int)
     */
    public static final int DIRECTION_VERTICAL = 1;

    /**
     * Constant for horizontal scrolling with inverted direction.
     * @see #setDirection(int)
     */
    public static final int DIRECTION_HORIZONTAL_INVERTED = DIRECTION_HORIZONTAL | ScrollHelper.INVERTED;

    /**
     * Constant for vertical scrolling with inverted direction.
     * @see #setDirection(int)
     */
    public static final int DIRECTION_VERTICAL_INVERTED = DIRECTION_VERTICAL | ScrollHelper.INVERTED;

    /**
     * Disables this option. You can disable thresholds and rubberband length using this.
     * @see #setFlingVelocityThreshold(float)
     * @see #setStoppedVelocityThreshold(float)
     * @see #setFlickVelocityThreshold(float)
     * @see #setToSnapVelocityThreshold(float)
     * @see #setRubberbandLength(float)
     */
    public static final float DISABLED = Float.NaN;

    /**
     * A gap between moves of at least this many scheduler time units resets the velocity to zero.
     */
    private static final long DELAY_AT_REST = 500;
    /**
     * The weight of the newest velocity sample. The previous value keeps the remaining 0.85.
     */
    private static final float VELOCITY_SMOOTHING = 0.15f;

    private static final float DEFAULT_DPI = 240;
    public static final float DRAGGING_SPEED = 0.003f; // increases absolute speed
    public static final float FLING_SPEED = 0.004f; // increases absolute speed
    public static final float FLING_ACCELERATION = 1.f; // this value keeps the fling velocity linear
    public static final float FLING_FRICTION = 1.5f; // increases deceleration
    public static final float TO_SNAP_VELOCITY_THRESHOLD = 2.5f; // increases intervals between snaps
    public static final float SNAPPED_DISTANCE_TOLERANCE = 0.002f; // increases smoothing and likeness to succeed
    public static final float STOPPED_VELOCITY_THRESHOLD = 0.01f; // increases likeness to stop
    public static final float START_FLING_VELOCITY_THRESHOLD = 0.35f; // increases likeness to drag
    public static final float START_FLICK_VELOCITY_THRESHOLD = 0.35f; // increases likeness to drag
    public static final float SNAP_STIFFNESS = 150;
    public static final float SNAP_DAMPING = 1;
    public static final float RUBBER_BAND_SPEED_MULTIPLIER = 0.3f;
    public static final float RUBBER_BAND_LENGTH = 1.f;
    public static final float RUBBER_BAND_FRICTION = 24;
    public static final float RUBBER_BAND_STIFFNESS = 300;
    public static final float RUBBER_BAND_DAMPING = 1.f;

    /**
     * Bit 16 lies above the plain direction values 1 and 2, so it can be combined with them and
     * masked off.
     */
    private static final int INVERTED = 1 << 16;


    protected List<Listener> mListeners;
    protected DisplayMetrics mDisplayMetrics;
    protected Scheduler mScheduler;
    protected int mDirection;
    protected boolean mInvertedDirection; // direction coming in to us is inverted, internally direction is assumed to be positive

    protected float mVelocity;
    protected float mDeltaPosition;
    protected float mPosition;
    protected long mLastMoveTime;
    protected boolean mDelayedStop;
    protected float mDragStartPosition;
    protected float mFlingStartPosition;

    // bounds
    protected boolean mBoundsEnabled;
    protected float mBoundsMin;
    protected float mBoundsMax;
    protected boolean mRubberbandAtMinBound;
    protected boolean mRubberbandAtMaxBound;

    // immediate states
    protected boolean mDragging;
    protected boolean mPressed;
    protected boolean mSwiped;

    // current move type
    protected int mMoveType;

    // snapping
    protected boolean mSnapping;
    protected float mToSnapVelocityThreshold; // if the velocity is lower then this value we should snap
    protected float mSnapStiffness;
    protected float mSnapDamping;
    protected float mSnappedDistanceTolerance;
    protected SpringDynamics mSnapDynamics;
    protected SnappingStrategy mSnappingStrategy; // used to get snap points when autosnapping or snapping to specific index

    // flinging
    protected boolean mFlinging;
    protected float mFlickVelocityThreshold; // if the starting velocity of a flick is higher then this value we should snap eventually
    protected float mFlingVelocityThreshold; // if the velocity is higher then this value we start flinging
    protected float mStoppedVelocityThreshold; // if the velocity is lower then this value we have stopped

    protected float mFlingSpeed;
    protected float mFlingAcceleration;
    protected float mFlingFriction;
    protected FrictionDynamics mFlingDynamics;

    // snapping
    protected boolean mAutoSnappingEnabled;

    // dragging
    protected float mDraggingSpeed;

    // rubberband related properties
    protected float mRubberbandSpeedMultiplier; // used to calculate how fast the finger can move beyond the bounds
    protected float mRubberbandLength; // used to calculate the max length the physical range can go beyond the bounds
    protected float mRubberbandStiffness;
    protected float mRubberbandFriction;
    protected float mRubberbandDamping;

    protected float mDpiScaling; // a value describing the system density to be able to adjust physics to it

    protected SnappingStrategy.Snap mSnap;
    protected FlingTask mFlingTask;
    protected SnapTask mSnapTask;

    /**
     * Constructs a ScrollHelper object.
     *
     * @param context A Context object for retrieving information about the system
     * @param scheduler The Scheduler object to which this scroller will add stuff to be updated
     */
    public ScrollHelper(Context context, Scheduler scheduler) {

        if (scheduler == null) {
            throw new IllegalArgumentException("A Scheduler must be provided");
        }

        // Get the display metrics for the default display.
        mDisplayMetrics = new DisplayMetrics();
        // The metrics must be read before setDefaultParams, which derives mDpiScaling from xdpi
        // and ydpi.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);

        mScheduler = scheduler;
        mListeners = new ArrayList<>();

        // Makes the first non-stopping move see a gap of at least DELAY_AT_REST at any scheduler
        // time of 0 or later, so velocity starts from zero.
        mLastMoveTime = -DELAY_AT_REST;
        mDelayedStop = true;

        // By default a vertical drag toward larger y lowers the position.
        setDirection(DIRECTION_VERTICAL_INVERTED);

        setDefaultParams();

        // make a out of the box snapping strategy
        mSnappingStrategy = new PeriodicSnappingStrategy(1.0f);

        mSnap = new SnappingStrategy.Snap();
        mFlingDynamics = new FrictionDynamics(FLING_FRICTION);
        mFlingTask = new FlingTask();

        mSnapDynamics = new SpringDynamics();
        mSnapTask = new SnapTask();
    }

    /**
     * Set the movement direction.
     *
     * @see #DIRECTION_HORIZONTAL
     * @see #DIRECTION_HORIZONTAL_INVERTED
     * @see #DIRECTION_VERTICAL
     * @see #DIRECTION_VERTICAL_INVERTED
     */
    public void setDirection(int direction) {
        // Strips the inversion bit, leaving 1 or 2. Any value other than DIRECTION_VERTICAL is
        // treated as horizontal by onDrag and onSwipe.
        mDirection = direction & ~INVERTED;
        mInvertedDirection = (direction & INVERTED) == INVERTED;
    }

    /**
     * Enable or disable automatic snapping when a drag or fling ends.
     *
     * @see #setSnappingStrategy(SnappingStrategy)
     */
    public void setAutoSnapping(boolean enabled) {
        mAutoSnappingEnabled = enabled;
    }

    /**
     * Set the snapping strategy to use for autosnapping. This changes the snap points depending on
     * position. This is only used when autosnapping is enabled.
     *
     * @see #setAutoSnapping(boolean)
     */
    public void setSnappingStrategy(SnappingStrategy strategy) {
        mSnappingStrategy = strategy;
    }

    /**
     * Get the current snapping strategy.
     *
     * @see #setSnappingStrategy
     */
    public <T extends SnappingStrategy> T getSnappingStrategy() {
        return (T) mSnappingStrategy;
    }

    /**
     * Set a manual dpi scaling factor that will be used to adjust motion with.
     */
    public void setDpiScaling(float dpiScaling) {
        mDpiScaling = dpiScaling;
    }

    /**
     * Set up parameters to behave the same across all devices. These are from default reference
     * hardware.
     */
    public void setDefaultParams() {

        // scale relative to the default dpi
        float deviceDpi = (mDisplayMetrics.ydpi + mDisplayMetrics.xdpi) / 2.0f;
        // The physics are tuned for 240 dpi. A 480 dpi device gets 0.5, which halves drag and
        // fling movement per pixel so the physical distance stays the same.
        mDpiScaling = DEFAULT_DPI / deviceDpi;

        // main speed of component
        setDraggingSpeed(DRAGGING_SPEED);
        setFlingSpeed(FLING_SPEED);
        setFlingAcceleration(FLING_ACCELERATION);
        setFlingFriction(FLING_FRICTION);

        // snapping settings (in position)
        setSnapStiffness(SNAP_STIFFNESS);
        setSnapDamping(SNAP_DAMPING);

        // rubberbanding settings
        setRubberbandEnabled(true, true);
        setRubberbandSpeedMultiplier(RUBBER_BAND_SPEED_MULTIPLIER);
        setRubberbandLength(RUBBER_BAND_LENGTH);
        setRubberbandFriction(RUBBER_BAND_FRICTION);
        setRubberbandStiffness(RUBBER_BAND_STIFFNESS);
        setRubberbandDamping(RUBBER_BAND_DAMPING);

        // threshold settings (in velocity)
        setFlickVelocityThreshold(START_FLICK_VELOCITY_THRESHOLD);
        setFlingVelocityThreshold(START_FLING_VELOCITY_THRESHOLD);
        setStoppedVelocityThreshold(STOPPED_VELOCITY_THRESHOLD);
        setToSnapVelocityThreshold(TO_SNAP_VELOCITY_THRESHOLD);

        // transition settings
        setSnappedDistanceTolerance(SNAPPED_DISTANCE_TOLERANCE);
    }

    /**
     * Set up parameters to behave very pixel precisely. This is mostly useful for comparisons.
     */
    public void setPixelPreciseParams() {

        setDefaultParams();

        // turn off all adjustments for dpi
        int size = Math.min(mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels);
        mDpiScaling = 1.0f;

        // main speed of component
        setDraggingSpeed(1.0f);
        setFlingSpeed(1.0f);

        // setting that is unaffected by dpi scaling
        setSnappedDistanceTolerance(0.5f);

        // adjust these by the screen size
        setToSnapVelocityThreshold(size * TO_SNAP_VELOCITY_THRESHOLD);
        setStoppedVelocityThreshold(size * STOPPED_VELOCITY_THRESHOLD);
        setFlingVelocityThreshold(size * START_FLING_VELOCITY_THRESHOLD);
        setFlickVelocityThreshold(size * START_FLICK_VELOCITY_THRESHOLD);
        setRubberbandLength(size * RUBBER_BAND_LENGTH);
    }

    /**
     * Adjust how fast the physical movement will take place for all operations.
     */
    public void adjustMasterSpeed(float factor) {

        // Damping, friction and the rubberband speed multiplier are not scaled by the master
        // speed.
        mDraggingSpeed *= factor;
        mFlingSpeed *= factor;

        mFlickVelocityThreshold *= factor;
        mFlingVelocityThreshold *= factor;
        mStoppedVelocityThreshold *= factor;
        mToSnapVelocityThreshold *= factor;

        mSnapStiffness *= factor;
        mSnappedDistanceTolerance *= factor;

        mRubberbandLength *= factor;
        mRubberbandStiffness *= factor;
    }

    /**
     * Adjust how the scrolling will play out.
     */
    public void adjustScrolling(float draggingSpeed, float flingingSpeed, float acceleration,
            float friction) {

        adjustDraggingSpeed(draggingSpeed);
        adjustFlingSpeed(flingingSpeed);
        adjustFlingAcceleration(acceleration);
        adjustFlingFriction(friction);
    }

    /**
     * Adjust the snapping to be more responsive or sticky etc.
     */
    public void adjustSnapping(float snapStiffness, float snapDamping) {
        adjustSnapStiffness(snapStiffness);
        adjustSnapDamping(snapDamping);
    }

    /**
     * Adjust the rubberbanding.
     */
    public void adjustRubberband(float inertia, float stiffness, float length) {
        // Higher inertia slows the finger past the bound and raises friction and damping together.
        // An inertia of 2 halves the speed multiplier and doubles the other two.
        adjustRubberbandSpeedMultiplier(1 / inertia);
        adjustRubberbandLength(length);
        adjustRubberbandFriction(inertia);
        adjustRubberbandStiffness(stiffness);
        adjustRubberbandDamping(inertia);
    }

    /**
     * Set the multiplier applied to drag movements.
     */
    public void setDraggingSpeed(float scale) {
        mDraggingSpeed = scale;
    }

    /**
     * Adjust the current absolute dragging speed multiplier (as opposed to directly specifying it as
     * {@link #setDraggingSpeed}).
     */
    public void adjustDraggingSpeed(float scale) {
        mDraggingSpeed *= scale;
    }

    /**
     * Get the current absolute dragging speed multiplier.
     */
    public float getDraggingSpeed() {
        return mDraggingSpeed;
    }

    /**
     * Set how high the velocity of a fling will be, multiplied with everything else.
     */
    public void setFlingSpeed(float scale) {
        mFlingSpeed = scale;
    }

    /**
     * Adjust how fast the fling can move (as opposed to directly specifying it {@link #setFlingSpeed}).
     */
    public void adjustFlingSpeed(float scale) {
        mFlingSpeed *= scale;
    }

    /**
     * Get the fling speed.
     */
    public float getFlingSpeed() {
        return mFlingSpeed;
    }

    /**
     * Set the fling acceleration.
     */
    public void setFlingAcceleration(float acceleration) {
        mFlingAcceleration = acceleration;
    }

    /**
     * Adjust the fling acceleration.
     */
    public void adjustFlingAcceleration(float acceleration) {
        mFlingAcceleration *= acceleration;
    }

    /**
     * Get the fling acceleration.
     */
    public float getFlingAcceleration() {
        return mFlingAcceleration;
    }

    /**
     * Set how much friction the fling will experience, higher is less slidey.
     */
    public void setFlingFriction(float friction) {
        mFlingFriction = friction;
    }

    /**
     * Adjust how slidey the fling will be (as opposed to directly specifying it {@link #setFlingFriction}).
     */
    public void adjustFlingFriction(float friction) {
        mFlingFriction *= friction;
    }

    /**
     * Get the current fling friction.
     */
    public float getFlingFriction() {
        return mFlingFriction;
    }

    /**
     * Set the minimum velocity required for a flick. Anything above will launch a flick rather than a
     * drag.
     */
    public void setFlickVelocityThreshold(float threshold) {

        if (isThresholdDisabled(threshold)) {
            // Disabled becomes positive infinity so that the "speed > threshold" test in onSwipe
            // is never true.
            mFlickVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlickVelocityThreshold = threshold;
        }
    }

    /**
     * Adjust how fast a flick needs to be to be recognized as such (as opposed to directly specifying
     * it {@link #setFlickVelocityThreshold}).
     */
    public void adjustFlickVelocityThreshold(float scale) {

        if (isThresholdDisabled(scale)) {
            // A NaN scale disables the threshold instead of turning it into NaN.
            mFlickVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlickVelocityThreshold *= scale;
        }
    }

    /**
     * Get the flick velocity threshold.
     */
    public float getFlickVelocityThreshold() {
        return mFlickVelocityThreshold;
    }

    /**
     * Set the minimum velocity required for a fling. Anything above will launch a fling rather than a
     * drag or flick.
     */
    public void setFlingVelocityThreshold(float threshold) {

        if (isThresholdDisabled(threshold)) {
            mFlingVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlingVelocityThreshold = threshold;
        }
    }

    /**
     * Adjust how fast a fling needs to be to be recognized as such (as opposed to directly specifying
     * it {@link #setFlingVelocityThreshold}).
     */
    public void adjustFlingVelocityThreshold(float scale) {

        if (isThresholdDisabled(scale)) {
            mFlingVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlingVelocityThreshold *= scale;
        }
    }

    /**
     * Get the fling velocity threshold.
     */
    public float getFlingVelocityThreshold() {
        return mFlingVelocityThreshold;
    }

    /**
     * Set the maximum velocity required for we consider us being at rest.
     */
    public void setStoppedVelocityThreshold(float threshold) {

        if (isThresholdDisabled(threshold)) {
            // Disabled becomes negative infinity so that the "speed < threshold" tests are never
            // true and motion is never considered stopped by speed.
            mStoppedVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mStoppedVelocityThreshold = threshold;
        }
    }

    /**
     * Adjust how fast a drag or fling is need to be able to be considered "at rest" (as opposed to
     * directly specifying it {@link #setStoppedVelocityThreshold}).
     */
    public void adjustStoppedVelocityThreshold(float rate) {

        if (isThresholdDisabled(rate)) {
            mStoppedVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mStoppedVelocityThreshold *= rate;
        }
    }

    /**
     * Get the stop velocity threshold.
     */
    public float getStopVelocityThreshold() {
        return mStoppedVelocityThreshold;
    }

    /**
     * Sets the velocity below which an autosnapping fling turns into a snap.
     */
    public void setToSnapVelocityThreshold(float velocity) {

        if (isThresholdDisabled(velocity)) {
            // Negative infinity means the "speed < threshold" tests never trigger a snap from a
            // fling.
            mToSnapVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mToSnapVelocityThreshold = velocity;
        }
    }

    /**
     * Adjust how slow a fling needs to be to turn into a snap (as opposed to directly
     * specifying it {@link #setToSnapVelocityThreshold}).
     */
    public void adjustToSnapVelocityThreshold(float rate) {

        if (isThresholdDisabled(rate)) {
            mToSnapVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mToSnapVelocityThreshold *= rate;
        }
    }

    /**
     * Get the toSnap velocity threshold.
     */
    public float getToSnapVelocityThreshold() {
        return mToSnapVelocityThreshold;
    }

    /**
     * Sets the stiffness to be used for snapping.
     */
    public void setSnapStiffness(float stiffness) {
        mSnapStiffness = stiffness;
    }

    /**
     * Adjust how fast a drag snap will take (as opposed to directly specifying it {@link #setSnapStiffness}).
     */
    public void adjustSnapStiffness(float rate) {
        mSnapStiffness *= rate;
    }

    /**
     * Get the snap stiffness.
     */
    public float getSnapStiffness() {
        return mSnapStiffness;
    }

    /**
     * Sets the damping for the snap spring.
     */
    public void setSnapDamping(float damping) {
        mSnapDamping = damping;
    }

    /**
     * Adjust how fast a drag snap will take  (as opposed to directly specifying it {@link #setSnapDamping}).
     */
    public void adjustSnapDamping(float rate) {
        mSnapDamping *= rate;
    }

    /**
     * Get the current snap damping.
     */
    public float getSnapDamping() {
        return mSnapDamping;
    }

    /**
     * Sets the distance to a snap position where we consider it snapped, used for both rubberband and
     * snapping.
     */
    public void setSnappedDistanceTolerance(float distance) {
        mSnappedDistanceTolerance = distance;
    }

    /**
     * Adjusts the distance to a snap position where we consider it snapped (as opposed to directly
     * specifying it {@link #setSnappedDistanceTolerance}).
     */
    public void adjustSnappedDistanceTolerance(float rate) {
        mSnappedDistanceTolerance *= rate;
    }

    /**
     * Get the snap success distance.
     */
    public float getSnappedDistanceTolerance() {
        return mSnappedDistanceTolerance;
    }

    /**
     * Enables rubberband for the bounds.
     */
    public void setRubberbandEnabled(boolean min, boolean max) {
        mRubberbandAtMinBound = min;
        mRubberbandAtMaxBound = max;
    }

    /**
     * Set how fast the finger moves affects the position of the list relative the bounds.
     */
    public void setRubberbandSpeedMultiplier(float scale) {
        mRubberbandSpeedMultiplier = scale;
    }

    /**
     * Adjust how fast the rubberband will move (as opposed to directly specifying it
     * {@link #setRubberbandSpeedMultiplier(float)}).
     */
    public void adjustRubberbandSpeedMultiplier(float scale) {
        mRubberbandSpeedMultiplier *= scale;
    }

    /**
     * Get the current rubberband speed multiplier.
     */
    public float getRubberbandSpeedMultiplier() {
        return mRubberbandSpeedMultiplier;
    }

    /**
     * Set how far the position can be pulled beyond the bounds.
     */
    public void setRubberbandLength(float distance) {
        mRubberbandLength = distance;
    }

    public void adjustRubberbandLength(float scale) {
        mRubberbandLength *= scale;
    }

    public float getRubberbandLength() {
        return mRubberbandLength;
    }

    /**
     * Set how much friction the rubberband will have, higher means less range and rebounds quicker.
     */
    public void setRubberbandFriction(float friction) {
        mRubberbandFriction = friction;
    }

    /**
     * Adjust how much friction the rubberband will have, higher means less range and rebounds quicker
     * (as opposed to directly specifying it {@link #setRubberbandFriction(float)}).
     */
    public void adjustRubberbandFriction(float scale) {
        mRubberbandFriction *= scale;
    }

    /**
     * Get the current rubberband friction.
     */
    public float getRubberbandFriction() {
        return mRubberbandFriction;
    }

    /**
     * Set how much stiffness the rubberband will have, higher means faster to return to bounds. Stiffness
     * gives the rubberband a snappy feel and is great with low damping for an "bouncier" feel.
     */
    public void setRubberbandStiffness(float stiffness) {
        mRubberbandStiffness = stiffness;
    }

    /**
     * Adjust how much stiffness the rubberband will have, higher means faster to return to bounds
     * (as opposed to directly specifying it {@link #setRubberbandStiffness(float)}).
     */
    public void adjustRubberbandStiffness(float scale) {
        mRubberbandStiffness *= scale;
    }

    /**
     * Get the current rubberband stiffness.
     */
    public float getRubberbandStiffness() {
        return mRubberbandStiffness;
    }

    /**
     * Set how much damping the rubberband will have. Higher means less "bounciness" but it will return
     * quicker.
     */
    public void setRubberbandDamping(float damping) {
        mRubberbandDamping = damping;
    }

    /**
     * Adjust how much damping the rubberband will have. Higher means less "bounciness" but it will
     * return quicker (as opposed to directly specifying it {@link #setRubberbandDamping(float)}).
     */
    public void adjustRubberbandDamping(float scale) {
        mRubberbandDamping *= scale;
    }

    /**
     * Get the current rubberband damping.
     */
    public float getRubberbandDamping() {
        return mRubberbandDamping;
    }

    /**
     * When enabled, the stop of a fling or snap is reported one update after coming to rest.
     */
    public void setDelayedStop(boolean delayedStop) {
        mDelayedStop = delayedStop;
    }

    /**
     * Disables the min and max bounds
     */
    public void setBoundsDisabled() {
        // The position is left where it is and only listeners are told, with 0 for both bounds.
        mBoundsEnabled = false;
        int nbrListeners = mListeners.size();
        for (int index = 0; index < nbrListeners; index++) {
            mListeners.get(index).onBoundsChanged(false, 0.f, 0.f);
        }
    }
    /**
     * Set the min and max bounds. This will scale the velocity accordingly and make it bounce back
     * when it reaches the ends.
     */
    public void setBounds(float min, float max) {
        // This holds whether bounds were enabled before the call. It selects between correcting an
        // existing position and jumping to the new min.
        boolean boundsWereEnabled = mBoundsEnabled;
        float previousMin = mBoundsMin;
        float previousMax = mBoundsMax;
        mBoundsEnabled = true;
        mBoundsMin = min;
        // A max below min collapses the range to the single point min. Listeners below are still
        // passed the max argument as given.
        mBoundsMax = Math.max(min, max);

        int nbrListeners = mListeners.size();
        for (int index = 0; index < nbrListeners; index++) {
            mListeners.get(index).onBoundsChanged(true, min, max);
        }

        // correct the position to still be within the new bounds if out of bounds
        if (boundsWereEnabled) {
            if (mPosition < mBoundsMin) {
                // When bounds were already enabled, the position is shifted by how far the bound
                // itself moved, but never past the new bound. With old min 0, position -0.5 and
                // new min 0.2, it moves by 0.2 to -0.3 and keeps its overshoot. The delta is
                // positive here, so move() does not rubberband it.
                move(Math.min(mBoundsMin - previousMin, mBoundsMin - mPosition));
            } else if (mPosition > mBoundsMax) {
                move(Math.max(mBoundsMax - previousMax, mBoundsMax - mPosition));
            }
        } else {
            // On first enabling bounds, the position jumps straight to the min bound and velocity
            // is cleared, whatever the previous position was.
            moveTo(mBoundsMin);
        }
    }

    /**
     * Get the minimum range value.
     */
    public float getBoundsMin() {
        return mBoundsMin;
    }

    /**
     * Get the maximum range value.
     */
    public float getBoundsMax() {
        return mBoundsMax;
    }

    /**
     * Get the current index based on the position and snapping strategy being used.
     */
    public int getCurrent() {
        // This overwrites the shared mSnap with the current position before reading the index.
        requestSnap(mPosition);
        return getNearestSnapIndex();
    }

    /**
     * Get the current position.
     *
     * @return The position of the scroller.
     */
    public float getPosition() {
        return mPosition;
    }

    /**
     * Get the last change to the absolute position. Note that this is not the same as getVelocity() *
     * timeDelta.
     */
    public float getDeltaPosition() {
        return mDeltaPosition;
    }

    /**
     * Get the current velocity.
     */
    public float getVelocity() {
        return mVelocity;
    }

    /**
     * Get the distance moved since mouse down.
     */
    public float getDragDistance() {
        return mPosition - mDragStartPosition;
    }

    /**
     * Get the distance moved since the latest swipe started.
     */
    public float getFlingDistance() {
        return mPosition - mFlingStartPosition;
    }

    /**
     * Are we currently touching the screen.
     */
    public boolean isPressed() {
        return mPressed;
    }

    /**
     * Are we currently dragging.
     */
    public boolean isDragging() {
        return mDragging;
    }

    /**
     * Are we currently performing a fling.
     */
    public boolean isFlinging() {
        return mFlinging;
    }

    /**
     * Are we currently performing a snap.
     */
    public boolean isSnapping() {
        return mSnapping;
    }

    /**
     * Release the scroller, means our finger is no longer on the screen.
     */
    public void release() {
        onReleased();
    }

    /**
     * Abort ongoing fling.
     */
    public void abortFling() {

        if (mFlinging) {
            mFlingTask.abort();
            // Removal triggers onRemovedFrom, which clears mFlinging.
            mScheduler.removeTask(mFlingTask);
        }
    }

    /**
     * Abort the snapping.
     */
    public void abortSnap() {

        if (mSnapping) {
            // abort() notifies and clears the snap listener before the task is removed.
            mSnapTask.abort();
            mScheduler.removeTask(mSnapTask);
        }
    }

    /**
     * Stops any ongoing snap or fling and clears the velocity.
     */
    public void abort() {

        abortSnap();
        abortFling();

        mVelocity = 0;
    }

    /**
     * Let the helper know that we are about to move. This will ultimately call
     * {@link Listener#onMoveStarted(float, float)} before the move is made.
     * A {@link #moveEnd} must follow that moves.
     */
    public void moveBegin() {
        notifyMoveStarted();
    }

    /**
     * Let the helper know that we are done with moving. This will ultimately call
     * {@link Listener#onStop(float)}.
     */
    public void moveEnd() {
        notifyStopped();
    }

    /**
     * Get the latest move type, indicating what type of motion that initiated the latest move. This
     * can for example be a drag or a snap.
     *
     * Note that this will not be set if a new move has not yet been made or if {@link #move} was
     * called directly without passing a valid MOVE_TYPE.
     *
     * @return The constant for the move type. {@link #MOVE_TYPE_DRAG} or {@link #MOVE_TYPE_FLING} or
     * {@link #MOVE_TYPE_SNAP}.
     */
    public int getMoveType() {
        return mMoveType;
    }

    /**
     * Move the scroller so that it is aligned with the minimum boundary value.
     */
    public void moveToMinBound() {
        moveTo(getBoundsMin(), true);
    }

    /**
     * Move the scroller so that it is aligned with the maximum boundary value.
     */
    public void moveToMaxBound() {
        moveTo(getBoundsMax(), true);
    }

    /**
     * Set the position to this absolute value.
     */
    public void moveTo(float position) {
        moveTo(position, false);
    }

    /**
     * Set the position to this absolute value.
     */
    public void moveTo(float position, boolean respectBounds) {

        // Makes the next free move start velocity tracking from zero.
        mLastMoveTime = -DELAY_AT_REST;

        // stay inside bounds of list
        if (respectBounds) {
            if (position > mBoundsMax) {
                position = mBoundsMax;
            } else if (position < mBoundsMin) {
                position = mBoundsMin;
            }
        }

        // Moves with stop set, so velocity is cleared. Without respectBounds the target may lie
        // outside the bounds and is then rubberbanded like any other move.
        move(position - mPosition, true, MOVE_TYPE_UNKNOWN);
        mVelocity = 0;
    }

    /**
     * This will move the scroller a specific delta, typically from a drag.
     *
     * @param delta the delta to change position.
     */
    public void move(float delta) {
        move(delta, false, MOVE_TYPE_UNKNOWN);
    }

    /**
     * Used internally to make sure that we end up with 0 velocity if we end a move  and keep track of
     * where the call for movement originated from.
     */
    protected void move(float delta, boolean stop, int moveType) {

        mMoveType = moveType;

        float position = mPosition + delta;

        // first check if we are rubberbanding
        if (mBoundsEnabled) {
            // Rubberbanding only applies when the move heads further out. A positive delta below
            // the min bound, or a negative delta above the max bound, passes through at full size,
            // so returning toward the range is never slowed.
            if (position < mBoundsMin && delta < 0) {
                // we tried to leave the list at min bound
                if (mRubberbandAtMinBound) {
                    // rubberbanding

                    // make sure we do not go at full speed beyond the bound
                    if (mPosition < mBoundsMin) {
                        // it is not a smooth transition to instantly go to the real delta beyond
                        // the bound
                        position = mPosition + mRubberbandSpeedMultiplier * delta;
                    } else {

                        // move it more slowly as soon as we move beyond the bound
                        position = mBoundsMin + (position - mBoundsMin) * mRubberbandSpeedMultiplier;
                    }

                    // Caps the overshoot at mRubberbandLength, so with length 1 the position never
                    // goes below min - 1. A NaN length makes this comparison false, so the
                    // overshoot is then unlimited.
                    if (position < mBoundsMin - mRubberbandLength) {
                        // do not let it go further then the length of the band
                        position = mBoundsMin - mRubberbandLength;
                    }

                } else {
                    // constraint to bounds
                    position = mBoundsMin;
                }
            } else if (position > mBoundsMax && delta > 0) {
                // we tried to leave the list at max bound
                if (mRubberbandAtMaxBound) {
                    // rubberbanding

                    // make sure we do not go at full speed beyond the bound
                    if (mPosition > mBoundsMax) {
                        // it is not a smooth transition to instantly go to the real delta beyond
                        // the bound
                        position = mPosition + mRubberbandSpeedMultiplier * delta;
                    } else {

                        // move it more slowly as soon as we move beyond the bound
                        position = mBoundsMax + (position - mBoundsMax) * mRubberbandSpeedMultiplier;
                    }

                    if (position > mBoundsMax + mRubberbandLength) {
                        // do not let it go further then the length of the band
                        position = mBoundsMax + mRubberbandLength;
                    }

                } else {
                    // constraint to bounds
                    position = mBoundsMax;
                }
            }
        }

        // if we are forced to stop, set velocity to 0
        if (stop) {
            // Also resets the time base so a following drag does not blend with this jump.
            mVelocity = 0;
            mLastMoveTime = -DELAY_AT_REST;
        } else {
            // calculate average velocity over some time range
            long currentTime = mScheduler.getTime();
            long dT = currentTime - mLastMoveTime;
            // After a pause of DELAY_AT_REST or more, the old velocity no longer describes the
            // motion, so it restarts from zero instead of blending with a stale value.
            if (dT >= DELAY_AT_REST) {
                // set velocity to zero, because system has not moved in a while
                mVelocity = 0;
                mLastMoveTime = currentTime;
            } else if (dT >= 8) {
                // velocity of the latest move
                float velocity = (position - mPosition) * 0.001f / (currentTime - mLastMoveTime);
                // smoothing avoids fluctuations
                mVelocity = velocity * VELOCITY_SMOOTHING + mVelocity * (1 - VELOCITY_SMOOTHING);
                mLastMoveTime = currentTime;
            }
        }

        updatePosition(position);

        // notify that we have moved
        int nbrListeners = mListeners.size();
        for (int index = 0; index < nbrListeners; index++) {
            // Listeners see the position after rubberbanding, which can differ from the requested
            // delta.
            mListeners.get(index).onMove(mPosition, mVelocity);
        }


    }

    /**
     * Update position and internal variables.
     */
    protected void updatePosition(float position) {

        // The delta is measured after rubberbanding, so it can be smaller than the delta passed to
        // move().
        mDeltaPosition = position - mPosition;
        mPosition = position;
    }

    /**
     * Are we inside the bounds.
     */
    public boolean isInsideBounds() {
        return mPosition >= mBoundsMin && mPosition <= mBoundsMax;
    }

    /**
     * Are we within some margin outside the bounds.
     */
    public boolean isInsideBounds(float tolerance) {
        return mPosition >= mBoundsMin - tolerance && mPosition <= mBoundsMax + tolerance;
    }

    /**
     * Are we currently on a snap point.
     */
    public boolean isSnapped() {

        boolean isSnapped = true;

        // With no snap points for this position, the scroller counts as snapped.
        if (requestSnap(mPosition)) {
            float distanceToSnapPoint = Math.abs(getNearestSnapPosition() - mPosition);
            isSnapped = distanceToSnapPoint <= mSnappedDistanceTolerance;
        }

        return isSnapped;
    }

    /**
     * If currently snapping, this will return the position we are snapping to.
     */
    public float getSnapTarget() {
        return mSnapDynamics.getTarget();
    }

    /**
     * Asks the snapping strategy if there is a snap point for the current position.
     */
    public boolean shouldSnap() {
        return requestSnap(mPosition);
    }

    /**
     * Get the position for the snapping point closest to us.
     *
     * @return the provided position for the closest snapping point to the current position if there is
     * one, otherwise return -Infinity.
     */
    public float getClosestSnapPosition() {
        // Returns negative infinity when the strategy reports no snap points.
        return requestSnap(mPosition) ? getNearestSnapPosition()
                : SnappingStrategy.Snap.POSITION_NONE;
    }

    /**
     * Snaps to the closest snap point given by the snapping strategy.
     *
     * @return true if the current position will make us snap.
     */
    public boolean snapToClosest() {
        return snapToClosest(false, null);
    }

    /**
     * Snaps to the closest snap point given by the snapping strategy.
     *
     * @return true if the current position will make us snap.
     */
    public boolean snapToClosest(SnapListener listener) {
        return snapToClosest(false, listener);
    }

    /**
     * Immediately jumps to the closest snap point.
     *
     * @return true if the current position will make us snap.
     */
    public boolean jumpToClosest() {
        return snapToClosest(true, null);
    }

    /**
     * Snaps or jumps to the closest snap point given by the snapping strategy.
     *
     * @return true if the current position will make us snap.
     */
    protected boolean snapToClosest(boolean toIt, SnapListener listener) {

        boolean isSnapping = false;

        // A position already on a snap point still starts a snap, and still returns true.
        if (requestSnap(mPosition)) {
            // if we need to snap, this will be a snap and not a fling
            isSnapping = true;
            if (toIt) {
                jumpTo(getNearestSnapPosition());
            } else {
                snap(mPosition, getNearestSnapPosition(), 0, listener);
            }
        }

        return isSnapping;
    }

    /**
     * Tries to snap to bounds.
     */
    public boolean snapToBounds() {
        return snapToBounds(false, null);
    }

    /**
     * Tries to snap to bounds.
     */
    public boolean snapToBounds(SnapListener listener) {
        return snapToBounds(false, listener);
    }

    /**
     * Tries to jump to bounds.
     */
    public boolean jumpToBounds() {
        return snapToBounds(true, null);
    }

    /**
     * Snap to bounds if out of bounds else do nothing.
     *
     * @return true if we snapped or jumped
     */
    protected boolean snapToBounds(boolean toIt, SnapListener listener) {
        boolean didIt = true;
        if (mBoundsEnabled) {
            if (mPosition < mBoundsMin) {
                if (toIt) {
                    jumpTo(mBoundsMin);
                } else {
                    snap(mPosition, mBoundsMin, 0, listener);
                }
            } else if (mPosition > mBoundsMax) {
                if (toIt) {
                    jumpTo(mBoundsMax);
                } else {
                    snap(mPosition, mBoundsMax, 0, listener);
                }
            } else {
                // Inside the bounds nothing happens and false is returned.
                didIt = false;
            }
        } else {
            // Without bounds there is nothing to snap back to.
            didIt = false;
        }

        return didIt;
    }

    /**
     * Send moveBegin -listener-call, then set absolute position, then send moveEnd -listener-call
     * and reset velocity.
     */
    protected void jumpTo(float position) {

        // Listeners see a complete begin, move, stop sequence even for an instant jump.
        moveBegin();
        moveTo(position);
        moveEnd();
    }

    /**
     * Snap to a specific absolute position.
     */
    public void snapTo(float position) {
        snap(mPosition, position, 0, null);
    }

    /**
     * Snap to a specific absolute position.
     */
    public void snapTo(float position, SnapListener listener) {
        snap(mPosition, position, 0, listener);
    }

    /**
     * Change the target of the snap spring.
     */
    public void snapChangeTo(float position) {
        // Only the target changes. The spring carries on from its current value and velocity.
        mSnapDynamics.setTarget(position);
    }

    /**
     * Snap to a specific absolute position with an initial velocity.
     */
    protected void snapTo(float position, float velocity) {
        snap(mPosition, position, velocity, null);
    }

    /**
     * Snap with bounds and rubberband (if enabled), to the nearest point. If both the start and the
     * target are beyond the same bound, a rubberband snap to that bound is made.
     *
     * @param from the position to move from
     * @param to where to end up
     * @param velocity the velocity to start with
     */
    protected void snap(float from, float to, float velocity, SnapListener listener) {

        // check if we are starting outside bounds and ending up as well, if it is only changing the target
        if (!mBoundsEnabled) {
            // if no bounds at all, we can just start and stop wherever we want
            snap(from, to, velocity, false, listener);
        } else if ((from < mBoundsMin && to <= mBoundsMin)) {
            // we could do this with one rubberband snap if we start at actual position
            snap(from, mBoundsMin, velocity, true, listener);
        } else if ((from > mBoundsMax && to >= mBoundsMax)) {
            // we could do this with one rubberband snap if we start at actual position
            snap(from, mBoundsMax, velocity, true, listener);
        } else {

            // fallback to normal snapping
            snap(from, to, velocity, false, listener);
        }
    }

    /**
     * Snap using the provided parameters.
     *
     * @param from the position to move from
     * @param to where to end up
     * @param velocity the velocity to start with
     * @param isRubberbanding indicates if we are currently using rubberbanding feel
     */
    protected void snap(float from, float to, float velocity, boolean isRubberbanding,
            SnapListener listener) {

        // first check so that we do not snap to something beyond bounds
        if (mBoundsEnabled) {
            // A snap target beyond the bounds always ends on the bound.
            to = clamp(to, mBoundsMin, mBoundsMax);
        }

        // do the dynamics
        if (isRubberbanding) {
            // The rubberband spring is used only when the start and the target are beyond the same
            // bound.
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }

        // set start values
        mSnapDynamics.setValue(from);
        mSnapDynamics.setVelocity(velocity);
        mSnapDynamics.setAtRestDistance(mSnappedDistanceTolerance);
        mSnapDynamics.setAtRestVelocity(mStoppedVelocityThreshold);
        mSnapDynamics.setTarget(to);
        // reset() comes after every value is set, so the spring starts from this state.
        mSnapDynamics.reset();

        // set automatic updating
        mSnapping = true;

        // Clears the abort and stop flags of the reused task before it is scheduled again.
        mSnapTask.init();
        mSnapTask.setSnapListener(listener);
        mScheduler.addTask(mSnapTask);

        // notify
        int nbrListeners = mListeners.size();
        for (int index = 0; index < nbrListeners; index++) {
            mListeners.get(index).onSnap(from, to);
        }

        mScheduler.updateTask(mSnapTask);
    }

    /**
     * Example: clamp(5, 0, 3) is 3 and clamp(-1, 0, 3) is 0.
     */
    protected static float clamp(float value, float min, float max) {

        return value < min ? min : value > max ? max : value;
    }

    @Override
    public void onPress(float x, float y, MotionEvent sourceEvent) {

        // track the pressed state
        mPressed = true;
        mSwiped = false;

        // set a drag start point
        mDragStartPosition = mPosition;

        // stop any ongoing momentum
        abortFling();
        // Both are aborted so a press always halts motion. A pending snap listener receives
        // onSnapAborted.
        abortSnap();

        mVelocity = 0;

        int nbrListeners = mListeners.size();
        for (int index = 0; index < nbrListeners; index++) {
            mListeners.get(index).onPress(mPosition);
        }
    }

    @Override
    public void onDrag(float x, float y, float dx, float dy, MotionEvent sourceEvent) {

        // Only one axis contributes, so diagonal drags ignore the other component.
        float delta = mDirection == DIRECTION_VERTICAL ? dy : dx;
        if (mInvertedDirection) {
            delta = -delta;
        }
        move(delta * mDraggingSpeed * mDpiScaling, false, MOVE_TYPE_DRAG);
    }

    @Override
    public void onSecondaryClick(float x, float y, MotionEvent sourceEvent) {
        // not implemented here
    }

    @Override
    public void onDraggingStarted(float x, float y) {

        // Changing state to drag
        mDragging = true;

        notifyMoveStarted();
    }

    @Override
    public void onReleased() {

        mPressed = false;
        mDragging = false;

        // without a swipe, snap back inside the bounds or to the closest snap point
        // (if auto snapping is on), otherwise report the stop
        if (!mSwiped) {
            // Snapping back inside the bounds takes precedence over auto snapping to a snap point.
            if (!snapToBounds()) {
                if (mAutoSnappingEnabled) {
                    if (!snapToClosest()) {
                        // A snap may already be running, for instance one started by a flick, and
                        // that task reports the stop itself, so it is not reported twice.
                        if (!mScheduler.hasTask(mSnapTask)) {
                            notifyStopped();
                        }
                    }
                } else {
                    if (!mScheduler.hasTask(mSnapTask)) {
                        notifyStopped();
                    }
                }
            }
        }

        // notify the release after any snap has been started
        int nbrListeners = mListeners.size();
        // Release listeners run after any snap has been started, so isSnapping() is already true
        // for them.
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onRelease(mPosition);
        }
    }

    @Override
    public void onCanceled() {

        // just behave as if released
        onReleased();
    }

    @Override
    public void onSwipe(float startX, float startY, float velocityX, float velocityY,
            MotionEvent sourceEvent) {

        float velocity = mDirection == DIRECTION_VERTICAL ? velocityY : velocityX;

        // getFlingDistance() is measured from here, and the fling dynamics count their own
        // movement from 0.
        mFlingStartPosition = mPosition;

        // reset the value of the fling dynamics
        mFlingDynamics.setValue(0);

        // keep the sign
        float sign = velocity < 0 ? -1 : 1;
        // Shapes the swipe velocity as sign * (|v| * mFlingSpeed * mDpiScaling) ^
        // mFlingAcceleration. For v = 1000 with the defaults at 240 dpi this is 1000 * 0.004 = 4,
        // and with acceleration 2 it would be 16. The sign is split off first because a fractional
        // power of a negative number is NaN.
        velocity = sign * (float)Math.pow(
                sign * velocity * mFlingSpeed * mDpiScaling,
                mFlingAcceleration);
        // Inversion is applied after the power so the shaping always works on a positive base.
        if (mInvertedDirection) {
            velocity = -velocity;
        }

        float speed = Math.abs(velocity);

        // The fling test comes first, so with the default equal fling and flick thresholds (0.35)
        // the flick branch is never reached. A flick only happens when the fling threshold is
        // raised above the flick threshold, or the fling threshold is disabled.
        if (speed > mFlingVelocityThreshold) {
            // we need to start to fling
            mSwiped = true;
            mFlingDynamics.setVelocity(velocity);
            mFlingDynamics.reset();
            mFlingTask.init(velocity);
            mScheduler.addTask(mFlingTask);

            // notify
            int nbrListeners = mListeners.size();
            for (int index = 0; index < nbrListeners; index++) {
                mListeners.get(index).onFling(mPosition, velocity);
            }

            mScheduler.updateTask(mFlingTask);

        } else if (speed > mFlickVelocityThreshold) {
            // we should try to start a snap
            mSwiped = true;
            if (requestSnap(mPosition)) {
                // A negative velocity heads toward the previous snap point and any other toward
                // the next, regardless of which point is nearer.
                float target = velocity < 0 ? mSnap.mPositionPrev : mSnap.mPositionNext;
                snapTo(target, velocity);

                int nbrListeners = mListeners.size();
                for (int index = 0; index < nbrListeners; index++) {
                    mListeners.get(index).onFlick(mPosition, target, velocity);
                }

                mScheduler.updateTask(mSnapTask);
            }
        }

    }

    @Override
    public void onClick(float x, float y, MotionEvent sourceEvent) {
        // not implemented here
    }

    @Override
    public boolean onLongPress(float x, float y, MotionEvent sourceEvent) {
        // not implemented here
        return false;
    }

    /**
     * Add a listener to listen for changes of custom scroller.
     *
     * @param listener the listener to add
     *
     * @see Listener
     */
    public void addListener(Listener listener) {

        mListeners.add(listener);
    }

    /**
     * Remove a listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener(Listener listener) {

        mListeners.remove(listener);
    }

    /**
     * Remove all listeners.
     */
    public void clearListeners() {

        mListeners.clear();
    }

    /**
     * Update all listeners;
     */
    protected void notifyMoveStarted() {

        int nbrListeners = mListeners.size();
        for (int index = 0; index < nbrListeners; index++) {
            mListeners.get(index).onMoveStarted(mPosition, mVelocity);
        }
    }

    /**
     * Update / send that we have stopped.
     */
    protected void notifyStopped() {

        int nbrListeners = mListeners.size();
        for (int index = 0; index < nbrListeners; index++) {
            mListeners.get(index).onStop(mPosition);
        }
    }

    /**
     * Asks the snapping strategy for the snap points around the provided position.
     */
    protected boolean requestSnap(float position) {

        if (mSnappingStrategy == null) {
            throw new IllegalStateException("A SnappingStrategy must be set.");
        }

        // initialize index to the beginning
        mSnap.reset();
        // reset() leaves mPosition untouched, so it is set here after the reset.
        mSnap.mPosition = position;
        return mSnappingStrategy.onRequestSnap(this, position, mSnap);
    }

    /**
     * Get the nearest index for the current position.
     */
    protected int getNearestSnapIndex() {
        return getNearestSnapIndex(mSnap.mPosition);
    }

    /**
     * Get the nearest index for a position.
     */
    protected int getNearestSnapIndex(float position) {
        // On a tie the next index wins. Midway between 0 and 10, position 5 gives the next index.
        return (position - mSnap.mPositionPrev) < (mSnap.mPositionNext - position)
                ? mSnap.mIndexPrev : mSnap.mIndexNext;
    }

    /**
     * Get the nearest snap position for the current position.
     */
    protected float getNearestSnapPosition() {
        // The strict comparison sends exact midpoints to the next point.
        return (mSnap.mPosition - mSnap.mPositionPrev) < (mSnap.mPositionNext - mSnap.mPosition)
                ? mSnap.mPositionPrev : mSnap.mPositionNext;
    }

    /**
     * Get the expected snap target based on the {@link SnappingStrategy} and the current position.
     */
    protected float getSnapPosition(boolean forward) {

        float positionA = forward ? mSnap.mPositionPrev : mSnap.mPositionNext;
        float positionB = forward ? mSnap.mPositionNext : mSnap.mPositionPrev;
        // The resistance distance is the fraction mResistance of the gap. With prev 0, next 10 and
        // resistance 0.3, the distance is 3: forward from 2 stays at 0, forward from 4 goes to 10.
        // With the reset value 0, the result is always the point in the given direction.
        float resistance = Math.abs((positionB - positionA) * mSnap.mResistance);

        // are we within resistance or not
        float distance = Math.abs(mSnap.mPosition - positionA);
        return distance < resistance ? positionA : positionB;
    }

    // NaN marks a disabled threshold
    private boolean isThresholdDisabled(float threshold) {
        // NaN is the only float not equal to itself, which is how DISABLED is recognised.
        return threshold != threshold;
    }

    /**
     * Updates snapping.
     */
    protected class SnapTask implements Scheduler.ExtendedTask {

        protected boolean mHasStopped;
        protected boolean mWasAborted;
        protected SnapListener mSnapListener;

        public void init() {
            // The same task instance is reused for every snap, so its flags are cleared each time.
            mWasAborted = false;
            mHasStopped = false;
        }

        public void abort() {
            mWasAborted = true;
            notifySnapAborted();
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            mSnapping = true;
        }

        public void setSnapListener(SnapListener listener) {
            mSnapListener = listener;
        }

        @Override
        public boolean onUpdate(long updateTime) {

            boolean keepOn = false;

            if (!mWasAborted) {
                if (mHasStopped) {
                    mSnapping = false;
                    notifySnapFinished();
                    notifyStopped();
                } else {
                    mSnapDynamics.update(updateTime);
                    keepOn = true;

                    // check if we are have reached rest
                    if (mSnapDynamics.isAtRest()) {
                        // At rest the dynamics may still be up to mSnappedDistanceTolerance away,
                        // so this final move lands exactly on the target.
                        move(mSnapDynamics.getTarget()
                                - mPosition);
                        mVelocity = 0;
                        if (!mDelayedStop) {
                            mSnapping = false;
                            notifySnapFinished();
                            notifyStopped();

                            keepOn = false;
                        } else {
                            // With delayed stop, the next update reports finish and stop, and then
                            // returns false.
                            mHasStopped = true;
                        }
                    } else {
                        move(mSnapDynamics.getDelta(), false, MOVE_TYPE_SNAP);
                    }
                }
            }

            return keepOn;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mSnapping = false;
        }

        private void notifySnapFinished() {
            SnapListener listener = mSnapListener;
            if (listener != null) {
                // The listener is cleared before it is called, so it fires at most once. A
                // listener that starts a new snap from its callback keeps the listener it sets.
                mSnapListener = null;
                listener.onSnapFinished(mPosition);
            }
        }

        private void notifySnapAborted() {
            SnapListener listener = mSnapListener;
            if (listener != null) {
                mSnapListener = null;
                listener.onSnapAborted(mPosition);
            }
        }
    }

    /**
     * Updates flinging.
     */
    protected class FlingTask implements Scheduler.ExtendedTask {

        protected static final int BACKWARDS = 0;
        protected static final int FORWARDS = 1;

        protected boolean mHasStopped;
        protected boolean mWasAborted;

        protected int mFlingDirection;

        public void init(float velocity) {
            mWasAborted = false;
            mHasStopped = false;
            mFlingDirection = velocity < 0 ? BACKWARDS : FORWARDS;
        }

        public void abort() {
            mWasAborted = true;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            mFlinging = true;
        }

        @Override
        public boolean onUpdate(long updateTime) {

            boolean keepOn = false;

            if (!mWasAborted) {
                if (mHasStopped) {
                    mFlinging = false;
                    notifyStopped();
                } else {
                    // Out-of-bounds is judged from the position before this frame's move, so the
                    // friction choice lags the position by one update.
                    boolean isRubberbanding = mBoundsEnabled
                            && (mPosition < mBoundsMin || mPosition > mBoundsMax);

                    // should we use rubberband as friction or not
                    if (isRubberbanding) {
                        mFlingDynamics.setFriction(mRubberbandFriction);
                    } else {
                        mFlingDynamics.setFriction(mFlingFriction);
                    }

                    mFlingDynamics.update(updateTime);

                    // move by the fling delta
                    move(mFlingDynamics.getDelta(), false, MOVE_TYPE_FLING);

                    float scrollPosition = mPosition;
                    float velocity = mFlingDynamics.getVelocity();
                    float speed = Math.abs(velocity);

                    // if we are rubberbanding/out of bounds
                    if (isRubberbanding && speed < mToSnapVelocityThreshold * 2) {
                        // if we are rubberbanding we should try to return
                        mFlinging = false;
                        snapToBounds();
                    } else if (mAutoSnappingEnabled
                            && speed < mToSnapVelocityThreshold
                            && requestSnap(scrollPosition)) {
                        // if we need to snap, do this now
                        mFlinging = false;
                        // Picks the snap point in the fling direction unless the position is still
                        // within the resistance distance of the point behind it.
                        float target = getSnapPosition(mFlingDirection == FORWARDS);
                        // Returning false after this removes the fling task. The snap continues
                        // with the fling's current velocity.
                        snap(scrollPosition, target,
                                velocity, null);
                    } else {
                        keepOn = true;

                        // check if we have stopped
                        if (speed < mStoppedVelocityThreshold) {

                            // kill the velocity
                            mVelocity = 0;

                            // check if we want to delay the stop or not
                            if (!mDelayedStop) {
                                mFlinging = false;
                                notifyStopped();

                                keepOn = false;
                            } else {
                                // With delayed stop, the stop is reported on the next update,
                                // which then returns false to end the task.
                                mHasStopped = true;
                            }
                        }
                    }
                }
            }

            return keepOn;
        }

        @Override
        public void onRemovedFrom(Scheduler scheduler) {
            mFlinging = false;
        }
    }

    // INNER CLASSES

    /**
     * Public Listener interface. Implementing the listener allows a class to listen to the gestures
     * and state of the {@link ScrollHelper}.
     */
    public interface Listener {

        abstract class Adapter implements Listener {

            @Override
            public void onPress(float position) {}

            @Override
            public void onRelease(float position) {}

            @Override
            public void onMoveStarted(float position, float velocity) {}

            @Override
            public void onMove(float position, float velocity) {}

            @Override
            public void onFlick(float position, float to, float velocity) {}

            @Override
            public void onFling(float position, float velocity) {}

            @Override
            public void onSnap(float position, float to) {}

            @Override
            public void onStop(float position) {}

            @Override
            public void onBoundsChanged(boolean enabled, float min, float max) {}

        }


        /**
         * Called on mouse / touch down.
         */
        void onPress(float position);

        /**
         * Called on mouse / touch released.
         */
        void onRelease(float position);

        /**
         * Called when a drag starts or when a move is begun.
         */
        void onMoveStarted(float position, float velocity);

        /**
         * Called on all moves of the component.
         */
        void onMove(float position, float velocity);

        /**
         * Called when a flick starts a snap.
         */
        void onFlick(float from, float to, float velocity);

        /**
         * Called when starting a fling.
         */
        void onFling(float position, float velocity);

        /**
         * Called when starting a snap.
         */
        void onSnap(float from, float to);

        /**
         * Called when we have stopped moving at some position.
         */
        void onStop(float position);

        /**
         * Called if something changed the bounds.
         */
        void onBoundsChanged(boolean enabled, float min, float max);
    }

    /**
     * Interface used to get notification of an currently ongoing snap operation.
     */
    public interface SnapListener {

        /**
         * Gets called when the snap has finished.
         *
         * @param position the current position
         */
        void onSnapFinished(float position);

        /**
         * Gets called if the snap gets aborted.
         *
         * @param position the current position
         */
        void onSnapAborted(float position);

    }

    /**
     * Snapping strategy interface. The snapping strategy describes how snapping works in a ScrollHelper.
     */
    public interface SnappingStrategy {

        /**
         * Callback for providing the snap points around a position.
         *
         * @return true if there are snap points for the position in this context
         */
        public boolean onRequestSnap(ScrollHelper scrollHelper, float position, Snap output);

        /**
         * Used to describe the current situation around a position or index. It specifies position or
         * index, both previous and next for when snapping away from it. Optionally a resistance can be
         * set for when this is resistant to let go of.
         */
        public static class Snap {

            /**
             * No position.
             */
            public static final float POSITION_NONE = Float.NEGATIVE_INFINITY;

            /**
             * No index.
             */
            public static final int INDEX_NONE = Integer.MIN_VALUE;

            protected int mIndexPrev = INDEX_NONE;
            protected float mPositionPrev = POSITION_NONE;
            protected int mIndexNext = INDEX_NONE;
            protected float mPositionNext = POSITION_NONE;
            protected float mPosition = POSITION_NONE;

            protected float mResistance;

            public void reset() {
                mIndexPrev = INDEX_NONE;
                mPositionPrev = POSITION_NONE;
                mIndexNext = INDEX_NONE;
                mPositionNext = POSITION_NONE;
                // mPosition is not reset here. requestSnap sets it after each reset.
                mResistance = 0.0f;
            }

            /**
             * Allows you to set the amount of resistance when exiting a snap position. Resistance value
             * will be multiplied with the interval between next and previous. Meaning, more resistance
             * when snap points are further apart.
             */
            public void setResistance(float resistance) {
                mResistance = resistance;
            }

            public void setPrev(float position) {
                // Position-only points carry INDEX_NONE, which getNearestSnapIndex will then
                // return.
                mIndexPrev = INDEX_NONE;
                mPositionPrev = position;
            }

            public void setNext(float position) {
                mIndexNext = INDEX_NONE;
                mPositionNext = position;
            }

            public void setPrev(int index, float position) {
                mIndexPrev = index;
                mPositionPrev = position;
            }

            public void setNext(int index, float position) {
                mIndexNext = index;
                mPositionNext = position;
            }
        }
    }

    /**
     * A simple implementation of the snapping strategy interface. This can be used to snap to point
     * in a grid.
     */
    public static class PeriodicSnappingStrategy implements SnappingStrategy {

        private float mSnappingInterval;

        /**
         * Constructs a new periodic snapping strategy.
         *
         * @param snappingInterval the interval between snapping points
         */
        public PeriodicSnappingStrategy(float snappingInterval) {
            mSnappingInterval = snappingInterval;
        }

        /**
         * Sets the snapping interval for this strategy.
         *
         * @param snappingInterval the interval between snapping points
         */
        public void setSnappingInterval(float snappingInterval) {
            mSnappingInterval = snappingInterval;
        }

        /**
         * Gets the snapping interval for this strategy.
         *
         * @return the interval between snapping points
         */
        public float getSnappingInterval() {
            return mSnappingInterval;
        }

        @Override
        public boolean onRequestSnap(ScrollHelper scrollHelper, float position, Snap output) {

            // floor rather than a cast keeps negative positions correct. With interval 1, -0.5
            // gives index -1, prev -1 and next 0. A position exactly on a point uses it as prev,
            // so 3 gives prev 3 and next 4.
            int index = (int)Math.floor(position / mSnappingInterval);
            float snappingBase = index * mSnappingInterval;
            output.setPrev(index, snappingBase);
            output.setNext(index + 1, snappingBase + mSnappingInterval);

            // it should always be true
            return true;
        }
    }

    /**
     * A snapping strategy that snaps to the scroller's bounds.
     */
    public static class BoundsSnappingStrategy implements SnappingStrategy {

        private final ScrollHelper mScrollHelper;

        /**
         * Constructs a new bound snapping strategy.
         *
         * @param scrollHelper the scroll helper whose bounds are used as snap points
         */
        public BoundsSnappingStrategy(ScrollHelper scrollHelper) {
            mScrollHelper = scrollHelper;
        }

        @Override
        public boolean onRequestSnap(ScrollHelper scrollHelper, float position, Snap output) {

            // Uses the bounds of the helper given at construction, not the scrollHelper argument.
            output.setPrev(0, mScrollHelper.mBoundsMin);
            output.setNext(1, mScrollHelper.mBoundsMax);
            return true;
        }
    }

    /**
     * A strategy that snaps to a sorted list of points.
     */
    public static class PointListSnappingStrategy implements SnappingStrategy {

        private List<Float> mPointList = new ArrayList<>();

        /**
         * Constructs a new point list snapping strategy.
         */
        public PointListSnappingStrategy() {
        }

        /**
         * Constructs a new point list snapping strategy, with initial values.
         *
         * @param points the points to add
         */
        public PointListSnappingStrategy(float[] points) {
            setPoints(points);
        }

        /**
         * Sets the point list, clearing the previous one if any.
         *
         * @param points the points to set
         */
        public void setPoints(float[] points) {
            mPointList.clear();
            addPoints(points);
        }

        /**
         * Add a point to the list.
         *
         * @param point the point to add
         */
        public void addPoint(float point) {
            addPoint(point, true);
        }

        /**
         * Add a point to the list.
         *
         * @param point the point to add
         * @param sort whether or not to sort the point list again
         */
        public void addPoint(float point, boolean sort) {
            mPointList.add(point);

            if (sort) {
                sort();
            }
        }

        /**
         * Add a range of points to the list.
         *
         * @param points the points to add
         */
        public void addPoints(float[] points) {
            addPoints(points, true);
        }

        /**
         * Add a range of points to the list.
         *
         * @param points the points to add
         * @param sort whether or not to sort the list once more after adding the points
         */
        public void addPoints(float[] points, boolean sort) {
            for (float point : points) {
                mPointList.add(point);
            }

            if (sort) {
                sort();
            }
        }

        /**
         * Clear all added snapping points.
         */
        public void clearPoints() {
            mPointList.clear();
        }

        /**
         * Sorts the point list.
         */
        public void sort() {
            Collections.sort(mPointList);
        }

        @Override
        public boolean onRequestSnap(ScrollHelper scrollHelper, float position, Snap output) {

            int nextIndex = 0;
            int prevIndex = 0;

            if (!mPointList.isEmpty()) {
                // binarySearch needs the list sorted, which addPoint and addPoints with sort set
                // to false do not guarantee. A miss returns -(insertion point) - 1, so nextIndex
                // becomes the first point at or above the position.
                nextIndex = Collections.binarySearch(mPointList, position);
                if (nextIndex < 0) {
                    nextIndex = -nextIndex - 1;
                }

                // clamp to list size
                if (nextIndex > mPointList.size() - 1) {
                    nextIndex = mPointList.size() - 1;
                }

                // end not 0
                if (nextIndex > 0) {
                    prevIndex = nextIndex - 1;
                }

                output.setPrev(prevIndex, mPointList.get(prevIndex));
                output.setNext(nextIndex, mPointList.get(nextIndex));

                return true;
            }

            // An empty list reports no snap points, so callers fall back to no snapping.
            return false;
        }
    }
}
