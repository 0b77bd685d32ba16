package com.velnenor.flix.util;

/**
 * Physics simulation of a spring. The spring will track the target value using classic spring physics.
 * By default the stiffness is {@value #DEFAULT_STIFFNESS} and the damping ratio is {@value #DEFAULT_DAMPING}.
 * By setting these values you can control the damping of the movement.
 */
public class SpringDynamics extends Dynamics {

    /**
     * The default stiffness of the spring.
     */
    public static final float DEFAULT_STIFFNESS = 100f;

    /**
     * The default damping ratio of the spring.
     */
    public static final float DEFAULT_DAMPING = 0.75f;

    protected float mStiffness;
    protected float mDampingRatio;
    /**
     * Damping coefficient for unit mass, 2 * ratio * sqrt(stiffness). The defaults give 2 * 0.75 *
     * 10 = 15.
     */
    protected float mDamping;

    /**
     * Creates a spring simulation using the default stiffness and damping ratio.
     *
     * @see #DEFAULT_STIFFNESS
     * @see #DEFAULT_DAMPING
     */
    public SpringDynamics() {
        this(DEFAULT_STIFFNESS, DEFAULT_DAMPING);
    }

    /**
     * Creates a spring simulation using the specific stiffness and damping ratio.
     *
     * @param stiffness the stiffness of the spring
     * @param dampingRatio the damping ratio of the spring
     */
    public SpringDynamics(float stiffness, float dampingRatio) {
        setSpring(stiffness, dampingRatio);
    }

    /**
     * Sets the stiffness and damping ratio of the spring.
     *
     * @param stiffness the stiffness of the spring
     * @param dampingRatio the damping ratio of the spring (1 = critically dampened, >1 = over-dampened, <1 = under-dampened)
     * @return this spring simulation for chaining
     */
    public SpringDynamics setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDampingRatio = dampingRatio;
        mDamping = 2 * dampingRatio * (float) Math.sqrt(stiffness);
        return this;
    }

    /**
     * Sets the stiffness of the spring.
     *
     * @param stiffness the stiffness of the spring
     * @return this spring simulation for chaining
     */
    public SpringDynamics setStiffness(float stiffness) {
        return setSpring(stiffness, mDampingRatio);
    }

    /**
     * Sets the damping ratio of the spring.
     *
     * @param dampingRatio the damping ratio of the spring (1 = critically dampened, >1 = over-dampened, <1 = under-dampened)
     * @return this spring simulation for chaining
     */
    public SpringDynamics setDampingRatio(float dampingRatio) {
        return setSpring(mStiffness, dampingRatio);
    }

    @Override
    public boolean isAtRest() {
        boolean atPosition = Math.abs(mValue - mTarget) < mDistanceTolerance;
        // Below a ratio of 1 the spring oscillates and passes the target at speed, so velocity
        // must also be small. At 1 or above, the position check alone ends the motion.
        if (mDampingRatio < 1) {
            boolean atVelocity = Math.abs(mVelocity) < mVelocityTolerance;
            return atVelocity && atPosition;
        }
        else {
            return atPosition;
        }
    }

    @Override
    public boolean hasTarget() {
        return true;
    }

    @Override
    protected void onUpdate(int dt) {
        // dt arrives in milliseconds: 16 ms becomes 0.016 s.
        final double dts = dt / 1000f;
        // Acceleration for unit mass: a spring term proportional to the distance to the target,
        // minus damping proportional to velocity.
        double acceleration = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        // Velocity Verlet step. With defaults, distance 1, velocity 0 and 16 ms, acceleration 100
        // moves the value by 0.0128 and adds 0.8 to velocity.
        mValue += mVelocity * dts + 0.5f * acceleration * dts * dts;
        mVelocity += 0.5f * acceleration * dts;
        // Acceleration is re-evaluated at the new position with the half-updated velocity to
        // finish the velocity step.
        double acceleration2 = getDistanceToTarget() * mStiffness - mDamping * mVelocity;
        mVelocity += 0.5f * acceleration2 * dts;
    }
}
