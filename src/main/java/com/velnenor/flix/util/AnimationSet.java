package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * Runs several animations together as one task.
 * <p>
 * The set's delay applies to the whole set; once it has passed, every added animation runs on its
 * own timing from that moment, its own delay included. The set finishes when all of them have
 * finished. A duration or interpolator given to the set is used by the added animations that have
 * none of their own (duration 0, no interpolator).
 */
public class AnimationSet extends Animation {

    protected final ArrayList<Animation> mAnimations = new ArrayList<>();
    protected final ArrayList<Animation> mRunning = new ArrayList<>();

    public AnimationSet() {
        super();
    }

    public AnimationSet(long duration) {
        super(duration);
    }

    /**
     * Adds an animation to the set. It must not be added to a scheduler itself.
     */
    public AnimationSet addAnimation(Animation animation) {
        mAnimations.add(animation);
        return this;
    }

    @Override
    public void onAddedTo(Scheduler scheduler) {
        super.onAddedTo(scheduler);
        for (int i = 0; i < mAnimations.size(); i++) {
            mAnimations.get(i).onAddedTo(scheduler);
        }
    }

    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        super.onRemovedFrom(scheduler);
        // A set removed before it finished leaves its parts ready to run again.
        for (int i = 0; i < mAnimations.size(); i++) {
            Animation animation = mAnimations.get(i);
            animation.onRemovedFrom(scheduler);
            animation.reset();
        }
        mRunning.clear();
        reset();
    }

    @Override
    public boolean onUpdate(long now) {
        if (!mStarted) {
            if (mStartTime == START_ON_NEXT_UPDATE) {
                mStartTime = now + mDelay;
            }
            if (now < mStartTime && !mStopped) {
                return true;
            }
            mStarted = true;
            mRunning.clear();
            for (int i = 0; i < mAnimations.size(); i++) {
                Animation animation = mAnimations.get(i);
                if (animation.getDuration() == 0) {
                    animation.setDuration(mDuration);
                }
                if (animation.getInterpolator() == null) {
                    animation.setInterpolator(mInterpolator);
                }
                if (mStopped) {
                    animation.stop();
                }
                mRunning.add(animation);
            }
            notifyStart();
            if (mDelayedStart) {
                // The parts take their start time from the next update.
                return true;
            }
        }
        mTime = now;

        for (int i = 0; i < mRunning.size(); i++) {
            Animation animation = mRunning.get(i);
            if (mStopped) {
                animation.stop();
            }
            if (!animation.onUpdate(now)) {
                mRunning.remove(i--);
            }
        }
        if (mRunning.isEmpty()) {
            reset();
            notifyFinish();
            return false;
        }
        return true;
    }

    @Override
    public void onUpdate(float value, float delta) {
        // The parts are driven by their own timing in onUpdate(long).
    }
}
