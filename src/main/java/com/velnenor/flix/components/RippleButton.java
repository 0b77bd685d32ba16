package com.velnenor.flix.components;

import android.os.Bundle;

import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.accessibility.AccessibleStateButton;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.util.Scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * A button that automatically plays a ripple animation when pressed. If a mask is set using
 * {@link #setMaskComponent(Component)}, the ripple effect is masked while it is running. The
 * ripple effect will always be started at the point where the press event occurred.
 *
 * @see #getRipple()
 * @see #setMaskComponent(Component)
 */
public class RippleButton extends AccessibleStateButton implements ActivityLifeCycleListener {

    protected RippleEffect mRipple;
    protected MaskLayer mMaskLayer;
    protected RippleEffect.Listener mRippleListener;
    protected RippleRunnable mRippleStartTask;
    protected List<RippleButtonListener> mListeners;
    /**
     * mWaiting is true when the button was released before the delayed ripple start ran. mClicked
     * is true when the current press produced a click, and it gates onClickAfterRipple().
     */
    protected boolean mWaiting;
    protected boolean mClicked;

    /**
     * Creates a new RippleButton component with a white ripple effect.
     *
     * @param scene The parent scene for this component.
     */
    public RippleButton(Scene scene) {
        this(scene, 0, 0, 0xffffffff);
    }

    /**
     * Creates a new RippleButton component with the given parameters.
     *
     * @param scene The parent scene for this component.
     * @param rippleColor The color of the ripple effect.
     */
    public RippleButton(Scene scene, int rippleColor) {
        this(scene, 0, 0, rippleColor);
    }

    /**
     * Creates a new RippleButton component with a white ripple effect.
     *
     * @param scene The parent scene for this component.
     * @param width The width of the ripple button.
     * @param height The height of the ripple button.
     */
    public RippleButton(Scene scene, float width, float height) {
        this(scene, width, height, 0xffffffff);
    }

    /**
     * Creates a new RippleButton component with the given parameters.
     *
     * @param scene The parent scene for this component.
     * @param width The width of the ripple button.
     * @param height The height of the ripple button.
     * @param rippleColor The color of the ripple effect.
     */
    public RippleButton(Scene scene, float width, float height, int rippleColor) {
        super(scene);
        // Auto-size is turned off before the graphic is set, so the button keeps the size given
        // here rather than taking its size from the graphic.
        setAutoSizeToGraphic(false);
        mRipple = new RippleEffect(scene, width, height, rippleColor);
        setGraphic(mRipple);
        setSize(width, height);
        setAccessibilityEnabled(false);
    }

    /** {@inheritDoc} */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        resizeRipple(width, height);
    }

    /**
     * mRipple is still null during any setSize() call made before the constructor assigns it, so
     * such calls skip it. The mask is resized along with the ripple so both cover the same area.
     */
    protected void resizeRipple(float width, float height) {
        if (mRipple != null) {
            mRipple.setSize(width, height);
        }
        if (mMaskLayer != null) {
            mMaskLayer.setSize(width, height);
            Component mask = mMaskLayer.getMask();
            if (mask != null) {
                mask.setSize(width, height);
            }
        }
    }

    /**
     * Sets the background opacity of the ripple effect.
     *
     * @param opacity The opacity to set, 0f for transparent and 1f for fully opaque.
     *
     * @see #setRippleOpacity(float)
     * @see #setRippleColor(int)
     */
    public void setRippleBackgroundOpacity(float opacity) {
        mRipple.setBackgroundOpacity(opacity);
    }

    /**
     * Sets the opacity of the ripple effect.
     *
     * @param opacity The ripple opacity to set, 0f for transparent and 1f for fully opaque.
     */
    public void setRippleOpacity(float opacity) {
        mRipple.setRippleOpacity(opacity);
    }

    /**
     * Sets the color of the effect, including the opacity.
     *
     * @param argb The ARGB color to set.
     */
    public void setRippleColor(int argb) {
        mRipple.setColor(argb);
    }

    /**
     * Sets the color of the effect without updating the opacity which has to be set with
     * {@link #setRippleColor(int)}.
     *
     * @param rgb The RGB color to set.
     */
    public void setRippleColorRgb(int rgb) {
        mRipple.setColorRgb(rgb);
    }

    /**
     * Sets a mask image for this ripple effect.
     *
     * @param mask The mask to set.
     *
     * @see #getRipple()
     * @see #setMask(NinePatchImage)
     * @see #setMaskComponent(Component)
     */
    public void setMask(Image mask) {
        setMaskComponent(mask);
    }

    /**
     * Sets a mask image for this ripple effect.
     *
     * @param mask The mask to set.
     *
     * @see #getRipple()
     * @see #setMask(Image)
     * @see #setMaskComponent(Component)
     */
    public void setMask(NinePatchImage mask) {
        setMaskComponent(mask);
    }

    /**
     * Sets a mask component for this ripple effect. The mask is enabled while the ripple effect
     * is running and disabled when it has finished.
     *
     * @param mask The mask to set, or {@code null} to clear the current mask.
     *
     * @see #getRipple()
     * @see #setMask(Image)
     * @see #setMask(NinePatchImage)
     */
    public void setMaskComponent(Component mask) {
        if (mask != null) {
            // The first mask wraps the ripple in a MaskLayer, which replaces the ripple as the
            // graphic. The mask starts disabled and is enabled only while a ripple runs.
            // resizeRipple() gives the new layer the current button size.
            if (mMaskLayer == null) {
                mMaskLayer = new MaskLayer(getScene());
                setGraphic(mMaskLayer);
                mMaskLayer.setMaskEnabled(false);
                mMaskLayer.addChild(mRipple);
                resizeRipple(mWidth, mHeight);
            }
            mMaskLayer.setMaskComponent(mask);
            // The listener is created once and reused for later masks.
            if (mRippleListener == null) {
                mRippleListener = new RippleEffect.Listener() {
                    public void onRippleStarted(RippleEffect ripple) {
                        mMaskLayer.setMaskEnabled(true);
                    }
                    public void onRippleFinished(RippleEffect ripple) {
                        mMaskLayer.setMaskEnabled(false);
                    }
                };
            }
            mRipple.addListener(mRippleListener);
        } else {
            // The layer stays in place with the ripple inside it. Only the mask is removed and
            // switched off.
            if (mMaskLayer != null) {
                mMaskLayer.setMaskComponent(null);
                mMaskLayer.setMaskEnabled(false);
            }
            mRipple.removeListener(mRippleListener);
        }
    }

    /**
     * Gets the RippleEffect used for this component.
     *
     * @return The ripple effect.
     *
     * @see #RippleButton(Scene)
     * @see #RippleButton(Scene, float, float)
     * @see #RippleButton(Scene, float, float, int)
     */
    public RippleEffect getRipple() {
        return mRipple;
    }

    /**
     * Aborts the ripple effect on this component.
     *
     * @see RippleEffect#abort()
     */
    public void abortRipple() {
        mRipple.abort();
        // The mask is switched off directly here, without relying on the ripple listener.
        if (mMaskLayer != null) {
            mMaskLayer.setMaskEnabled(false);
        }
    }

    @Override
    public void onPress(Button button, float x, float y) {
        super.onPress(button, x, y);
        // Each press resets the click state. The single start task is reused, and the newest press
        // point replaces the previous one.
        mWaiting = false;
        mClicked = false;
        if (mRippleStartTask == null) {
            mRippleStartTask = new RippleRunnable();
        }
        mRippleStartTask.setStartPoint(x, y);
        // The ripple starts only after a delay of 100 on the scene's scheduler. A release during
        // that delay is handled in onRelease().
        getScene().addDelayedTask(mRippleStartTask, 100);
    }

    @Override
    public void onRelease(Button button, float x, float y) {
        super.onRelease(button, x, y);
        // removeTask() returns true only while the start is still pending. The ripple is then
        // deferred to onClick(), so a release that ends in no click shows no ripple. Otherwise the
        // running ripple is ended.
        if (getScene().removeTask(mRippleStartTask)) {
            mWaiting = true;
        } else {
            mRipple.end();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(Button button, float x, float y) {
        super.onClick(button, x, y);
        mClicked = true;
        if (mWaiting) {
            // A deferred ripple is started and ended at once, so it still plays through to its
            // finish.
            mRippleStartTask.run();
            mRipple.end();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated() {
        // Skip
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityStarted() {
        // Skip
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResumed() {
        // Skip
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityPaused() {
        // Skip
    }

    /**
     * Aborts the ripple effect when the activity is stopped.
     */
    @Override
    public void onActivityStopped() {
        // Stopping the activity aborts a running ripple and switches the mask off.
        abortRipple();
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityDestroyed() {
        // Skip
    }

    /** {@inheritDoc} */
    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
        // Skip
    }

    /** {@inheritDoc} */
    @Override
    public boolean shouldCatchUpToLifecycle() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void addButtonListener(ButtonListener listener) {
        // Ripple listeners are kept in mListeners as well. addRippleButtonListener() registers
        // them through the superclass method, which avoids re-entering these overrides.
        if (listener instanceof RippleButtonListener) {
            addRippleButtonListener((RippleButtonListener) listener);
        } else {
            super.addButtonListener(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeButtonListener(ButtonListener listener) {
        if (listener instanceof RippleButtonListener) {
            removeRippleButtonListener((RippleButtonListener) listener);
        } else {
            super.removeButtonListener(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void addButtonListener(AccessibleButtonListener listener) {
        if (listener instanceof RippleButtonListener) {
            addRippleButtonListener((RippleButtonListener) listener);
        } else {
            super.addButtonListener(listener);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeButtonListener(AccessibleButtonListener listener) {
        if (listener instanceof RippleButtonListener) {
            removeRippleButtonListener((RippleButtonListener) listener);
        } else {
            super.removeButtonListener(listener);
        }
    }

    /**
     * Adds a RippleButtonListener to this component. This listener will be called for the standard
     * button callbacks as well as the onClickAfterRipple callback.
     *
     * @param listener The listener to add.
     */
    public void addRippleButtonListener(RippleButtonListener listener) {
        super.addButtonListener(listener);
        // The ripple listener is installed only once, when the first ripple listener is added. It
        // notifies every listener after a ripple finishes, but only if the press ended in a click.
        if (mListeners == null) {
            mListeners = new ArrayList<RippleButtonListener>();
            mRipple.addListener(new RippleEffect.Listener() {

                @Override
                public void onRippleStarted(RippleEffect ripple) {
                    // Skip
                }

                @Override
                public void onRippleFinished(RippleEffect ripple) {
                    if (mClicked) {
                        int count = mListeners != null ? mListeners.size() : 0;
                        for (int i = 0; i < count; ++i) {
                            mListeners.get(i).onClickAfterRipple(RippleButton.this);
                        }
                    }
                }
            });
        }
        mListeners.add(listener);
    }

    /**
     * Removes a RippleButtonListener from this component.
     *
     * @param listener The listener to remove.
     */
    public void removeRippleButtonListener(RippleButtonListener listener) {
        // The ripple listener stays installed. With an empty list it notifies no one.
        super.removeButtonListener(listener);
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Interface used to listen for events for RippleButton components.
     */
    public static interface RippleButtonListener extends AccessibleButtonListener {

        /**
         * Called after the ripple effect has finished, but only if the button press resulted in a
         * click event.
         *
         * @param button The button in question.
         */
        void onClickAfterRipple(RippleButton button);

        /**
         * An adapter can be inherited to fit only a single method in the RippleButtonListener.
         *
         * @see #onClickAfterRipple(RippleButton)
         */
        public static class Adapter extends AccessibleButtonListener.Adapter implements
                RippleButtonListener {
            @Override
            public void onClickAfterRipple(RippleButton button) {
                // Skip
            }
        }
    }

    /**
     * Single start task, reused across presses. run() lets onClick() start the ripple
     * synchronously.
     */
    private class RippleRunnable implements Scheduler.Task {

        private float mStartX;
        private float mStartY;

        public void setStartPoint(float x, float y) {
            mStartX = x;
            mStartY = y;
        }

        public void run() {
            onUpdate(0);
        }

        /** {@inheritDoc} */
        @Override
        public boolean onUpdate(long now) {
            // The time argument is ignored. The ripple starts at the last point given to
            // setStartPoint().
            mRipple.start(mStartX, mStartY);
            return false; // The ripple start task is no permanent task
        }
    }

}
