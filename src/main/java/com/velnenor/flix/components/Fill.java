package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Color;

/**
 * Fills everything it is drawn over with a color, whatever its own size: the whole canvas, or the
 * clipped area of a clipping ancestor.
 */
public class Fill extends Rectangle {

    public Fill(Scene scene, int argb) {
        super(scene, argb);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int paintAlpha = mPaint.getAlpha();
        final int alpha = Color.alpha(mColor) * paintAlpha / 255;
        if (alpha > 0) {
            mPaint.setColor(mColor);
            mPaint.setAlpha(alpha);
            canvas.drawPaint(mPaint);
            mPaint.setAlpha(paintAlpha);
        }
    }
}
