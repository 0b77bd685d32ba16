package com.velnenor.flix.components.util;

import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates properties of a component: position, size, scaling, rotation and alpha, each from a
 * start value to an end value. A start value of {@code Float.POSITIVE_INFINITY} means the value
 * the component has when the animation starts.
 * <p>
 * All properties follow the animation's progress, with its duration, reversal and interpolator,
 * independent of the value range given with {@link #setRange(float, float)}. A property can have
 * its own duration and interpolator (see {@link #getAlpha()}); its own interpolator may be null to
 * run linearly. Subclasses overriding {@link #onUpdate(float, float)} call super to apply the
 * properties.
 * <p>
 * The component can be made visible when the animation starts, invisible when it ends, or be
 * removed from the scene when it ends.
 */
public class ComponentAnimation extends Animation {

    /** State flag: x, y and z. */
    public static final int STATE_POSITION = 1;
    /** State flag: scaling. */
    public static final int STATE_SCALING = 2;
    /** State flag: alpha. */
    public static final int STATE_ALPHA = 4;
    /** State flag: width and height. */
    public static final int STATE_SIZE = 8;

    private Component mComponent;

    private final Property mX = new Property();
    private final Property mY = new Property();
    private final Property mZ = new Property();
    private final Property mWidth = new Property();
    private final Property mHeight = new Property();
    private final Property mScalingX = new Property();
    private final Property mScalingY = new Property();
    private final Property mRotationX = new Property();
    private final Property mRotationZ = new Property();
    private final Property mAlpha = new Property();

    private boolean mVisibleOnStart;
    private boolean mInvisibleOnEnd;
    private boolean mRemoveOnEnd;

    private ComponentState mSavedState;
    private ArrayList<Listener> mComponentListeners;

    public ComponentAnimation(Component component) {
        super();
        mComponent = component;
    }

    public ComponentAnimation(Component component, long duration) {
        super(duration);
        mComponent = component;
    }

    public ComponentAnimation(Component component, long duration, long delay) {
        super(duration, delay);
        mComponent = component;
    }

    /**
     * Sets the component to animate.
     */
    public void setComponent(Component component) {
        mComponent = component;
    }

    public Component getComponent() {
        return mComponent;
    }

    public void setX(float from, float to) {
        mX.set(from, to);
    }

    public void setY(float from, float to) {
        mY.set(from, to);
    }

    public void setZ(float from, float to) {
        mZ.set(from, to);
    }

    public void setPosition(float fromX, float fromY, float toX, float toY) {
        mX.set(fromX, toX);
        mY.set(fromY, toY);
    }

    public void setScaling(float from, float to) {
        setScaling(from, from, to, to);
    }

    public void setScaling(float fromX, float fromY, float toX, float toY) {
        mScalingX.set(fromX, toX);
        mScalingY.set(fromY, toY);
    }

    /**
     * Animates the rotation around the z axis, the rotation in the screen plane.
     */
    public void setRotation(float from, float to) {
        mRotationZ.set(from, to);
    }

    public void setRotationX(float from, float to) {
        mRotationX.set(from, to);
    }

    public void setRotationZ(float from, float to) {
        mRotationZ.set(from, to);
    }

    public void setAlpha(float from, float to) {
        mAlpha.set(from, to);
    }

    /**
     * @return the alpha property, to give it its own duration or interpolator
     */
    public Property getAlpha() {
        return mAlpha;
    }

    /**
     * @return the y property, to give it its own duration or interpolator
     */
    public Property getY() {
        return mY;
    }

    public void setVisibleOnStart() {
        setVisibleOnStart(true);
    }

    /**
     * Makes the component visible when the animation starts.
     */
    public void setVisibleOnStart(boolean visible) {
        mVisibleOnStart = visible;
    }

    public void setInvisibleOnEnd() {
        setInvisibleOnEnd(true);
    }

    /**
     * Makes the component invisible when the animation ends.
     */
    public void setInvisibleOnEnd(boolean invisible) {
        mInvisibleOnEnd = invisible;
    }

    public void setRemoveOnEnd() {
        setRemoveOnEnd(true);
    }

    /**
     * Removes the component from the scene when the animation ends.
     */
    public void setRemoveOnEnd(boolean remove) {
        mRemoveOnEnd = remove;
    }

    /**
     * Saves the component's current position, size, scaling and alpha, for
     * {@link #setAnimateFromSavedState()} or {@link #setAnimateToSavedState()}.
     */
    public void saveState() {
        mSavedState = new ComponentState(mComponent, 0);
    }

    /**
     * Animates from the saved state to the component's current state, and puts the component
     * back in the saved state until the animation runs. Use: save, lay out, then call this.
     */
    public void setAnimateFromSavedState() {
        ComponentState current = new ComponentState(mComponent, 0);
        setBetween(mSavedState, current);
        mSavedState.restore();
    }

    /**
     * Animates from the component's current state to the saved state.
     */
    public void setAnimateToSavedState() {
        setBetween(new ComponentState(mComponent, 0), mSavedState);
    }

    /**
     * Animates every value that differs between the two states of this component.
     */
    protected void setBetween(ComponentState from, ComponentState to) {
        if (from.mX != to.mX || from.mY != to.mY) {
            setPosition(from.mX, from.mY, to.mX, to.mY);
        }
        if (from.mZ != to.mZ) {
            setZ(from.mZ, to.mZ);
        }
        if (from.mWidth != to.mWidth || from.mHeight != to.mHeight) {
            mWidth.set(from.mWidth, to.mWidth);
            mHeight.set(from.mHeight, to.mHeight);
        }
        if (from.mScalingX != to.mScalingX || from.mScalingY != to.mScalingY) {
            setScaling(from.mScalingX, from.mScalingY, to.mScalingX, to.mScalingY);
        }
        if (from.mAlpha != to.mAlpha) {
            setAlpha(from.mAlpha, to.mAlpha);
        }
    }

    /**
     * Adds a listener told about this animation as a ComponentAnimation.
     */
    public void addListener(Listener listener) {
        if (mComponentListeners == null) {
            mComponentListeners = new ArrayList<>(2);
        }
        mComponentListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (mComponentListeners != null) {
            mComponentListeners.remove(listener);
        }
    }

    @Override
    protected void start() {
        Component component = mComponent;
        if (component != null) {
            mX.start(component.getX());
            mY.start(component.getY());
            mZ.start(component.getZ());
            mWidth.start(component.getWidth(Component.EDGE_OWN));
            mHeight.start(component.getHeight(Component.EDGE_OWN));
            mScalingX.start(component.getScalingX());
            mScalingY.start(component.getScalingY());
            mRotationX.start(component.getRotationX());
            mRotationZ.start(component.getRotationZ());
            mAlpha.start(component.getAlpha());
            if (mVisibleOnStart) {
                component.setVisible(true);
            }
        }
        super.start();
    }

    @Override
    protected void notifyStart() {
        super.notifyStart();
        ArrayList<Listener> listeners = mComponentListeners != null
                ? new ArrayList<>(mComponentListeners) : null;
        int nbrListeners = listeners != null ? listeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            listeners.get(i).onStart(this);
        }
    }

    @Override
    protected void finish() {
        Component component = mComponent;
        if (component != null) {
            if (mInvisibleOnEnd) {
                component.setVisible(false);
            }
            if (mRemoveOnEnd) {
                component.removeFromScene();
            }
        }
        super.finish();
    }

    @Override
    protected void notifyFinish() {
        super.notifyFinish();
        ArrayList<Listener> listeners = mComponentListeners != null
                ? new ArrayList<>(mComponentListeners) : null;
        int nbrListeners = listeners != null ? listeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            listeners.get(i).onFinish(this);
        }
    }

    @Override
    public void onUpdate(float value, float delta) {
        Component component = mComponent;
        if (component == null) {
            return;
        }
        // The last update, reached by time or by stop(), puts every property on its end value,
        // also one with a longer duration of its own.
        long elapsed = mTime - mStartTime;
        boolean end = mStopped || (!isRepeating() && elapsed >= mDuration);

        if (mX.mEnabled || mY.mEnabled) {
            component.setPosition(mX.getValue(component.getX(), elapsed, end),
                    mY.getValue(component.getY(), elapsed, end));
        }
        if (mZ.mEnabled) {
            component.setZ(mZ.getValue(component.getZ(), elapsed, end));
        }
        if (mWidth.mEnabled || mHeight.mEnabled) {
            component.setSize(mWidth.getValue(component.getWidth(Component.EDGE_OWN), elapsed, end),
                    mHeight.getValue(component.getHeight(Component.EDGE_OWN), elapsed, end));
        }
        if (mScalingX.mEnabled || mScalingY.mEnabled) {
            component.setScaling(mScalingX.getValue(component.getScalingX(), elapsed, end),
                    mScalingY.getValue(component.getScalingY(), elapsed, end));
        }
        if (mRotationX.mEnabled || mRotationZ.mEnabled) {
            component.setRotation(mRotationX.getValue(component.getRotationX(), elapsed, end),
                    component.getRotationY(),
                    mRotationZ.getValue(component.getRotationZ(), elapsed, end));
        }
        if (mAlpha.mEnabled) {
            component.setAlpha(mAlpha.getValue(component.getAlpha(), elapsed, end));
        }
    }

    /**
     * Captures the states of a component and all its descendants.
     *
     * @param flags the STATE_ values not to animate between the states
     * @param root the top of the tree
     */
    public static List<ComponentState> createComponentStatesExcluding(int flags, Component root) {
        ArrayList<ComponentState> states = new ArrayList<>();
        addStates(states, flags, root);
        return states;
    }

    private static void addStates(List<ComponentState> states, int flags, Component component) {
        states.add(new ComponentState(component, flags));
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            addStates(states, flags, component.getChild(i));
        }
    }

    /**
     * Creates one animation per component whose state differs between the two lists, from the
     * start state to the end state, and puts those components back in their start state. The
     * animations have no duration of their own, so the set's duration and interpolator apply.
     */
    public static AnimationSet createAnimationBetweenStates(List<ComponentState> start,
            List<ComponentState> end) {
        AnimationSet set = new AnimationSet();
        for (ComponentState to : end) {
            ComponentState from = null;
            for (ComponentState state : start) {
                if (state.mComponent == to.mComponent) {
                    from = state;
                    break;
                }
            }
            if (from == null || from.equalsState(to)) {
                continue;
            }
            ComponentAnimation animation = new ComponentAnimation(to.mComponent);
            animation.setBetween(from, to);
            from.restore();
            set.addAnimation(animation);
        }
        return set;
    }

    /**
     * The animated values of one component at one moment.
     */
    public static class ComponentState {

        protected final Component mComponent;
        protected final int mExcluded;
        protected final float mX, mY, mZ;
        protected final float mWidth, mHeight;
        protected final float mScalingX, mScalingY;
        protected final float mAlpha;

        /**
         * @param excluded STATE_ flags whose values are kept as the same in every state
         */
        protected ComponentState(Component component, int excluded) {
            mComponent = component;
            mExcluded = excluded;
            boolean position = (excluded & STATE_POSITION) == 0;
            boolean scaling = (excluded & STATE_SCALING) == 0;
            boolean alpha = (excluded & STATE_ALPHA) == 0;
            boolean size = (excluded & STATE_SIZE) == 0;
            // Excluded values get the same constant in every state, so they never differ and are
            // never animated.
            mX = position ? component.getX() : 0;
            mY = position ? component.getY() : 0;
            mZ = position ? component.getZ() : 0;
            mWidth = size ? component.getWidth(Component.EDGE_OWN) : 0;
            mHeight = size ? component.getHeight(Component.EDGE_OWN) : 0;
            mScalingX = scaling ? component.getScalingX() : 1;
            mScalingY = scaling ? component.getScalingY() : 1;
            mAlpha = alpha ? component.getAlpha() : 1;
        }

        protected boolean equalsState(ComponentState other) {
            return mX == other.mX && mY == other.mY && mZ == other.mZ
                    && mWidth == other.mWidth && mHeight == other.mHeight
                    && mScalingX == other.mScalingX && mScalingY == other.mScalingY
                    && mAlpha == other.mAlpha;
        }

        /**
         * Puts the component back in this state; excluded values are left alone.
         */
        protected void restore() {
            if ((mExcluded & STATE_POSITION) == 0) {
                mComponent.setPosition(mX, mY, mZ);
            }
            if ((mExcluded & STATE_SIZE) == 0) {
                mComponent.setSize(mWidth, mHeight);
            }
            if ((mExcluded & STATE_SCALING) == 0) {
                mComponent.setScaling(mScalingX, mScalingY);
            }
            if ((mExcluded & STATE_ALPHA) == 0) {
                mComponent.setAlpha(mAlpha);
            }
        }
    }

    /**
     * One animated value. It follows the animation's duration and interpolator unless given its
     * own.
     */
    public class Property {

        protected boolean mEnabled;
        protected float mFrom, mTo;
        /** The start value in use, with an infinite from replaced by the value at the start. */
        protected float mStartValue;
        /** Own duration, or -1 to follow the animation. */
        protected long mOwnDuration = -1;
        protected boolean mOwnInterpolator;
        protected Interpolator mInterpolator;

        protected void set(float from, float to) {
            mEnabled = true;
            mFrom = from;
            mTo = to;
            mStartValue = from;
        }

        protected void start(float current) {
            mStartValue = mFrom == Float.POSITIVE_INFINITY ? current : mFrom;
        }

        /**
         * Gives this value its own duration.
         */
        public Property setDuration(long duration) {
            mOwnDuration = duration;
            return this;
        }

        /**
         * Gives this value its own interpolator; null runs it linearly.
         */
        public Property setInterpolator(Interpolator interpolator) {
            mInterpolator = interpolator;
            mOwnInterpolator = true;
            return this;
        }

        /**
         * @param current the component's value, returned when this property is not animated
         */
        protected float getValue(float current, long elapsed, boolean end) {
            if (!mEnabled) {
                return current;
            }
            long duration = mOwnDuration >= 0 ? mOwnDuration : mDuration;
            float progress;
            if (end || duration <= 0 || elapsed >= duration) {
                progress = 1;
            } else {
                progress = elapsed < 0 ? 0 : elapsed / (float) duration;
            }
            if (mReversed) {
                progress = 1 - progress;
            }
            Interpolator interpolator = mOwnInterpolator ? mInterpolator
                    : ComponentAnimation.this.mInterpolator;
            if (interpolator != null) {
                progress = interpolator.getInterpolation(progress);
            }
            // A start that was never resolved (stopped before starting) counts from the current
            // value.
            float startValue = mStartValue == Float.POSITIVE_INFINITY ? current : mStartValue;
            return startValue + (mTo - startValue) * progress;
        }
    }

    /**
     * Listener told when a component animation starts and finishes.
     */
    public interface Listener {

        void onStart(ComponentAnimation animation);

        void onFinish(ComponentAnimation animation);

        abstract class Adapter implements Listener {

            @Override
            public void onStart(ComponentAnimation animation) {
            }

            @Override
            public void onFinish(ComponentAnimation animation) {
            }
        }
    }
}
