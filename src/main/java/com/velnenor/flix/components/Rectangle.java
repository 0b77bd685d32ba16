package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

/**
 * A component that fills its area with a color, optionally with rounded corners. The alpha of the
 * color is multiplied with the component alpha.
 */
public class Rectangle extends Component {

    protected int mColor;
    protected float mCornerRadiusX, mCornerRadiusY;
    protected RectF mRect;

    /**
     * Creates an opaque white rectangle without a size.
     */
    public Rectangle(Scene scene) {
        this(scene, 0, 0, Color.WHITE);
    }

    public Rectangle(Scene scene, int argb) {
        this(scene, 0, 0, argb);
    }

    public Rectangle(Scene scene, float width, float height) {
        this(scene, width, height, Color.WHITE);
    }

    public Rectangle(Scene scene, float width, float height, int argb) {
        super(scene);
        prepareForDrawing();
        mColor = argb;
        mRect = new RectF();
        setSize(width, height);
    }

    /**
     * Sets the color, including its alpha.
     */
    public void setColor(int argb) {
        mColor = argb;
    }

    /**
     * Sets the color and keeps the current color alpha. For example, 0x336699 on 0x80ffffff
     * gives 0x80336699.
     */
    public void setColorRgb(int rgb) {
        mColor = (mColor & 0xff000000) | (rgb & 0x00ffffff);
    }

    public int getColor() {
        return mColor;
    }

    public void setRoundedCorners(float radiusX, float radiusY) {
        mCornerRadiusX = radiusX;
        mCornerRadiusY = radiusY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawRect(canvas, 0, 0, mWidth, mHeight);
    }

    /**
     * Draws the colored rectangle. The paint alpha holds the component alpha of this draw, and it
     * is put back afterwards.
     */
    protected void drawRect(Canvas canvas, float left, float top, float right, float bottom) {
        final int paintAlpha = mPaint.getAlpha();
        final int alpha = Color.alpha(mColor) * paintAlpha / 255;
        if (alpha > 0) {
            mPaint.setColor(mColor);
            mPaint.setAlpha(alpha);
            mRect.set(left, top, right, bottom);
            if (mCornerRadiusX > 0 || mCornerRadiusY > 0) {
                canvas.drawRoundRect(mRect, mCornerRadiusX, mCornerRadiusY, mPaint);
            } else {
                canvas.drawRect(mRect, mPaint);
            }
            mPaint.setAlpha(paintAlpha);
        }
    }
}
