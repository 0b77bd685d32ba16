package com.velnenor.flix.util;

/**
 * Lets the value coast with its velocity while friction slows it down. The velocity decays by
 * e^(-friction * t), so a start velocity v travels v / friction in total. There is no target; the
 * value is at rest once the velocity is below the at rest velocity.
 */
public class FrictionDynamics extends Dynamics {

    protected float mFriction;

    public FrictionDynamics(float friction) {
        mFriction = friction;
    }

    public void setFriction(float friction) {
        mFriction = friction;
    }

    @Override
    public boolean isAtRest() {
        return Math.abs(mVelocity) < mVelocityTolerance;
    }

    @Override
    public boolean hasTarget() {
        return false;
    }

    @Override
    protected void onUpdate(int dt) {
        final double dts = dt / 1000.0;
        // Exact integration of dv/dt = -friction * v over the step. Example: v 1000, friction 1.5
        // and 16 ms give a decay of 0.9763, a new velocity of 976.3 and a move of 15.8.
        double decay = Math.exp(-mFriction * dts);
        if (mFriction > 0) {
            mValue += mVelocity * (1 - decay) / mFriction;
        } else {
            mValue += mVelocity * dts;
        }
        mVelocity *= decay;
    }
}
