package com.velnenor.entrance.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The action bar's drawer icon, which turns into a back arrow.
 * Set progress 0 for the drawer icon (three bars) and 1 for the back arrow.
 */
public class DrawerArrowDrawable extends Drawable {

    private static final float SIZE_DP = 24f;
    private static final float BAR_LENGTH = 18f / 24f;
    private static final float BAR_GAP = 3f / 24f;
    private static final float BAR_THICKNESS = 2f / 24f;
    private static final float ARROW_HEAD_LENGTH = (float) Math.sqrt(2 * 6f * 6f) / 24f;
    private static final float ARROW_SHAFT_LENGTH = 16f / 24f;

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private final int mSize;

    private float mProgress;
    private boolean mLayoutRtl;

    public DrawerArrowDrawable(Context context) {
        mSize = Math.round(SIZE_DP * context.getResources().getDisplayMetrics().density);
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setStrokeCap(Paint.Cap.BUTT);
    }

    /**
     * In a right-to-left layout the arrow points to the right.
     */
    public void setLayoutRtl(boolean layoutRtl) {
        if (mLayoutRtl != layoutRtl) {
            mLayoutRtl = layoutRtl;
            invalidateSelf();
        }
    }

    /**
     * @param progress 0 for the drawer icon, 1 for the back arrow
     */
    public void setProgress(float progress) {
        progress = Math.max(0f, Math.min(1f, progress));
        if (mProgress != progress) {
            mProgress = progress;
            invalidateSelf();
        }
    }

    public float getProgress() {
        return mProgress;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        float p = mProgress;

        mPaint.setStrokeWidth(BAR_THICKNESS * size);

        // The top and bottom bars shorten and turn into the arrow head; the middle bar becomes
        // the shaft.
        float barLength = BAR_LENGTH * size;
        float headLength = lerp(barLength, ARROW_HEAD_LENGTH * size, p);
        float shaftLength = lerp(barLength, ARROW_SHAFT_LENGTH * size, p);
        float angle = lerp(0f, 45f, p);
        float radians = (float) Math.toRadians(angle);
        float headDx = (float) (headLength * Math.cos(radians));
        float headDy = (float) (headLength * Math.sin(radians));
        float barOffset = lerp(BAR_GAP * size + BAR_THICKNESS * size, 0f, p);

        float left = -shaftLength / 2f;
        mPath.rewind();
        // top bar / upper head
        mPath.moveTo(left, -barOffset);
        mPath.rLineTo(headDx, -headDy);
        // middle bar / shaft
        mPath.moveTo(left, 0f);
        mPath.rLineTo(shaftLength, 0f);
        // bottom bar / lower head
        mPath.moveTo(left, barOffset);
        mPath.rLineTo(headDx, headDy);

        canvas.save();
        canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
        // The whole icon spins half a turn while it changes; at 1 the arrow points left.
        canvas.rotate(lerp(180f, 360f, p));
        if (mLayoutRtl) {
            canvas.scale(-1f, 1f);
        }
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    private static float lerp(float start, float stop, float amount) {
        return start + (stop - start) * amount;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }
}
