package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A rectangle that also covers its padding, so its colored area is the full width and height.
 */
public class PaddedRectangle extends Rectangle {

    public PaddedRectangle(Scene scene, int argb) {
        super(scene, argb);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas origin is the top-left corner inside the padding.
        RectF padding = mPadding;
        if (padding != null) {
            drawRect(canvas, -padding.left, -padding.top, mWidth + padding.right,
                    mHeight + padding.bottom);
        } else {
            super.onDraw(canvas);
        }
    }
}
