package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Color;

/**
 * A colored circle, or ellipse, filling the component's area. With an arc set, only the pie
 * slice between the two angles is drawn.
 */
public class Circle extends Rectangle {

    protected boolean mArc;
    protected float mStartAngle, mEndAngle;

    public Circle(Scene scene, int argb) {
        super(scene, argb);
    }

    public Circle(Scene scene, float width, float height, int argb) {
        super(scene, width, height, argb);
    }

    /**
     * Draws only the slice from one angle to the other, in degrees clockwise from the positive x
     * axis.
     */
    public void setArc(float startAngle, float endAngle) {
        mArc = true;
        mStartAngle = startAngle;
        mEndAngle = endAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int paintAlpha = mPaint.getAlpha();
        final int alpha = Color.alpha(mColor) * paintAlpha / 255;
        if (alpha > 0) {
            mPaint.setColor(mColor);
            mPaint.setAlpha(alpha);
            mRect.set(0, 0, mWidth, mHeight);
            if (mArc) {
                canvas.drawArc(mRect, mStartAngle, mEndAngle - mStartAngle, true, mPaint);
            } else {
                canvas.drawOval(mRect, mPaint);
            }
            mPaint.setAlpha(paintAlpha);
        }
    }
}
