/*
 * Draws an Android Drawable over this component's area, applying the component's paint alpha and
 * color filter on each draw. It also serves as the drawable's callback, so when the drawable
 * invalidates itself the scene redraws, and the drawable's scheduled frames run as delayed scene
 * tasks.
 */
package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A component that draws an Android {@link Drawable} over its area. It takes the drawable's
 * intrinsic size, if it has one, and redraws the scene when the drawable invalidates itself.
 */
public class DrawableImage extends Component implements Drawable.Callback {

    protected Drawable mDrawable;

    public DrawableImage(Scene scene, Drawable drawable) {
        super(scene);
        prepareForDrawing();
        mDrawable = drawable;
        drawable.setCallback(this);
        // A drawable without an intrinsic size reports -1, so the component keeps its current
        // size.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            setSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are set on every draw, so a later size change takes effect.
        mDrawable.setBounds(0, 0, Math.round(mWidth), Math.round(mHeight));
        mDrawable.setAlpha(mPaint.getAlpha());
        mDrawable.setColorFilter(mPaint.getColorFilter());
        mDrawable.draw(canvas);
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        if (mScene != null && mScene.getBackend() != null) {
            mScene.invalidate();
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        if (mScene != null) {
            // The drawable gives an absolute uptime, which is turned into a delay; a time already
            // past runs at once.
            mScene.postDelayedTask(what, Math.max(0, when - android.os.SystemClock.uptimeMillis()));
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        if (mScene != null) {
            mScene.removeTask(what);
        }
    }
}
