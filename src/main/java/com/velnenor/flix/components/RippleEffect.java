package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Color;

import com.velnenor.flix.util.Scheduler;

import java.util.ArrayList;

/**
 * A touch feedback effect: a circle of the ripple color grows from the touch point until it
 * covers the whole area, over a tinted background. When the effect is ended it finishes growing
 * while it fades out, and its listeners are told when it has finished. The color alpha is scaled by
 * the ripple opacity for the circle and by the background opacity for the background.
 */
public class RippleEffect extends Component {

    protected static final long EXPAND_DURATION = 350;
    protected static final long FADE_DURATION = 250;
    protected static final float DEFAULT_RIPPLE_OPACITY = 0.25f;
    protected static final float DEFAULT_BACKGROUND_OPACITY = 0.12f;

    protected int mColor;
    protected float mRippleOpacity;
    protected float mBackgroundOpacity;

    protected boolean mRunning;
    protected boolean mEnding;
    protected float mStartX, mStartY;
    protected long mStartTime, mEndTime;
    /**
     * Growth of the circle, 0 to 1, and the fade of the whole effect, 1 to 0.
     */
    protected float mExpansion, mOpacity;

    protected ArrayList<Listener> mListeners;
    protected RippleTask mTask;

    public interface Listener {

        void onRippleStarted(RippleEffect ripple);

        void onRippleFinished(RippleEffect ripple);
    }

    public RippleEffect(Scene scene, float width, float height, int argb) {
        super(scene);
        prepareForDrawing();
        mColor = argb;
        mRippleOpacity = DEFAULT_RIPPLE_OPACITY;
        mBackgroundOpacity = DEFAULT_BACKGROUND_OPACITY;
        mTask = new RippleTask();
        setSize(width, height);
    }

    public void setColor(int argb) {
        mColor = argb;
    }

    /**
     * Sets the color and keeps the current color alpha.
     */
    public void setColorRgb(int rgb) {
        mColor = (mColor & 0xff000000) | (rgb & 0x00ffffff);
    }

    public void setRippleOpacity(float opacity) {
        mRippleOpacity = opacity;
    }

    public void setBackgroundOpacity(float opacity) {
        mBackgroundOpacity = opacity;
    }

    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>(2);
        }
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Starts the effect from a point in local coordinates. A running effect starts over.
     */
    public void start(float x, float y) {
        mStartX = x;
        mStartY = y;
        mRunning = true;
        mEnding = false;
        mStartTime = -1;
        mEndTime = -1;
        mExpansion = 0;
        mOpacity = 1;
        mScene.removeTask(mTask);
        mScene.addTask(mTask);
        final int count = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < count; i++) {
            mListeners.get(i).onRippleStarted(this);
        }
    }

    /**
     * Lets a running effect finish: it grows to full size while it fades out.
     */
    public void end() {
        if (mRunning) {
            mEnding = true;
        }
    }

    /**
     * Stops the effect at once. Listeners are not told.
     */
    public void abort() {
        if (mRunning) {
            mRunning = false;
            mScene.removeTask(mTask);
            invalidate();
        }
    }

    protected void finish() {
        mRunning = false;
        invalidate();
        final int count = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < count; i++) {
            mListeners.get(i).onRippleFinished(this);
        }
    }

    protected void invalidate() {
        if (mScene.getBackend() != null) {
            mScene.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mRunning) {
            return;
        }
        final int paintAlpha = mPaint.getAlpha();
        final float alpha = Color.alpha(mColor) * mOpacity * paintAlpha / 255f;
        mPaint.setColor(mColor);
        final int backgroundAlpha = (int) (alpha * mBackgroundOpacity + 0.5f);
        if (backgroundAlpha > 0) {
            mPaint.setAlpha(backgroundAlpha);
            canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
        }
        final int rippleAlpha = (int) (alpha * mRippleOpacity + 0.5f);
        if (rippleAlpha > 0) {
            // The full radius reaches the corner farthest from the start point.
            final float dx = Math.max(mStartX, mWidth - mStartX);
            final float dy = Math.max(mStartY, mHeight - mStartY);
            final float radius = (float) Math.sqrt(dx * dx + dy * dy) * mExpansion;
            mPaint.setAlpha(rippleAlpha);
            canvas.drawCircle(mStartX, mStartY, radius, mPaint);
        }
        mPaint.setAlpha(paintAlpha);
    }

    /**
     * Advances the effect on the scene's scheduler.
     */
    protected class RippleTask implements Scheduler.Task {

        @Override
        public boolean onUpdate(long time) {
            if (!mRunning) {
                return false;
            }
            if (mStartTime < 0) {
                mStartTime = time;
            }
            float t = Math.min(1f, (time - mStartTime) / (float) EXPAND_DURATION);
            // Decelerates, like a material ripple.
            float expansion = 1f - (1f - t) * (1f - t);
            if (mEnding) {
                if (mEndTime < 0) {
                    mEndTime = time;
                }
                float fade = Math.min(1f, (time - mEndTime) / (float) FADE_DURATION);
                expansion = Math.max(expansion, mExpansion + (1f - mExpansion) * fade);
                mOpacity = 1f - fade;
                mExpansion = expansion;
                if (fade >= 1f) {
                    finish();
                    return false;
                }
            } else {
                mExpansion = expansion;
            }
            invalidate();
            return true;
        }
    }
}
