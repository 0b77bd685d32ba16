package com.velnenor.flix.util;

/**
 * Moves the value toward the target at a constant speed, in value units per second. With a speed
 * of 4, a change from 0 to 1 takes 250 ms.
 */
public class LinearDynamics extends Dynamics {

    protected float mSpeed;

    public LinearDynamics(float speed) {
        mSpeed = Math.abs(speed);
    }

    @Override
    public boolean isAtRest() {
        return Math.abs(mTarget - mValue) < mDistanceTolerance;
    }

    @Override
    public boolean hasTarget() {
        return true;
    }

    @Override
    protected void onUpdate(int dt) {
        float distance = getDistanceToTarget();
        float step = mSpeed * dt / 1000f;
        if (Math.abs(distance) <= step) {
            // The last step lands exactly on the target.
            mValue = mTarget;
            mVelocity = 0;
        } else {
            mVelocity = distance > 0 ? mSpeed : -mSpeed;
            mValue += distance > 0 ? step : -step;
        }
    }
}
