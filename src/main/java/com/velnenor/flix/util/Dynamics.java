package com.velnenor.flix.util;

/**
 * Base class for a value that moves over time according to some physics, for example a spring
 * ({@link SpringDynamics}), a constant speed ({@link LinearDynamics}) or friction
 * ({@link FrictionDynamics}).
 * <p>
 * Velocities are in value units per second. {@link #update(long)} is called with the current
 * time in milliseconds and advances the simulation by the time passed since the previous update.
 * The first update after construction or {@link #reset()} only takes the time and does not move.
 */
public abstract class Dynamics {

    /**
     * Default distance and velocity below which the value is considered at rest.
     */
    public static final float DEFAULT_AT_REST_TOLERANCE = 0.001f;

    /**
     * Longer frames are simulated in steps of at most this many milliseconds, so stiff springs
     * stay stable after a stall.
     */
    protected static final int MAX_TIME_STEP = 16;

    /**
     * Marks that no update has happened since the last reset.
     */
    protected static final long NO_UPDATE = -1;

    protected float mValue;
    protected float mTarget;
    protected float mVelocity;
    protected float mDistanceTolerance;
    protected float mVelocityTolerance;
    /** The change of the value made by the last update. */
    protected float mDelta;
    /** Time of the last update in milliseconds, or NO_UPDATE. */
    protected long mLastTime;

    public Dynamics() {
        mDistanceTolerance = DEFAULT_AT_REST_TOLERANCE;
        mVelocityTolerance = DEFAULT_AT_REST_TOLERANCE;
        mLastTime = NO_UPDATE;
    }

    /**
     * @return true if the value has come to rest
     */
    public abstract boolean isAtRest();

    /**
     * @return true if the dynamics moves toward {@link #getTarget()}
     */
    public abstract boolean hasTarget();

    /**
     * Advances the simulation.
     *
     * @param dt the time step in milliseconds
     */
    protected abstract void onUpdate(int dt);

    /**
     * Advances the simulation to the given time.
     *
     * @param now the current time in milliseconds
     */
    public void update(long now) {
        float before = mValue;
        if (mLastTime != NO_UPDATE && now > mLastTime) {
            long dt = now - mLastTime;
            // Example: a 40 ms frame runs as 16 + 16 + 8.
            while (dt > 0) {
                int step = (int) Math.min(dt, MAX_TIME_STEP);
                onUpdate(step);
                dt -= step;
            }
        }
        mLastTime = now;
        mDelta = mValue - before;
    }

    /**
     * Clears the timing state only. Value, target and velocity are kept, so the next update
     * starts the motion from them.
     */
    public void reset() {
        mLastTime = NO_UPDATE;
        mDelta = 0;
    }

    /**
     * Puts the value on the target with no velocity.
     */
    public void setToRest() {
        mValue = mTarget;
        mVelocity = 0;
        mDelta = 0;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mDelta = value - mValue;
        mValue = value;
    }

    /**
     * @return the change of the value made by the last update
     */
    public float getDelta() {
        return mDelta;
    }

    public float getTarget() {
        return mTarget;
    }

    public void setTarget(float target) {
        mTarget = target;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void setVelocity(float velocity) {
        mVelocity = velocity;
    }

    /**
     * @return the distance from the value to the target, positive when the target is above
     */
    public float getDistanceToTarget() {
        return mTarget - mValue;
    }

    /**
     * Sets the distance to the target below which the value may be at rest.
     */
    public void setAtRestDistance(float distance) {
        mDistanceTolerance = distance;
    }

    /**
     * Sets the speed below which the value may be at rest.
     */
    public void setAtRestVelocity(float velocity) {
        mVelocityTolerance = velocity;
    }

    /**
     * Sets both the at rest distance and the at rest velocity.
     */
    public void setAtRestTolerance(float tolerance) {
        mDistanceTolerance = tolerance;
        mVelocityTolerance = tolerance;
    }
}
