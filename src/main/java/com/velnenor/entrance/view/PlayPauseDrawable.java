/*
 * Draws a play/pause icon as a flat 3D model rotated about the vertical axis by a quarter turn
 * times the position: 0 leaves it unrotated and 1 turns it fully. setupPoints fills the model
 * once, and each draw rotates it into the screen buffer, then fills two copies of a bar plus
 * triangle at the centre of the bounds, shifted in depth in opposite directions. At 0 both copies
 * project to the same right-pointing triangle and the bars have zero width; at 1 the triangles
 * collapse onto vertical lines and two bars, each 2·Z wide, stand side by side.
 */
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
 * Animated play/pause drawable.
 * Set position 0 for "play" and 1 for "pause".
 */
public class PlayPauseDrawable extends Drawable {

    /**
     * Depth shift of each copy; at position 1 the rotation turns depth into horizontal offset, so
     * the bar centres end up 2·SPACE apart (-0.16 and 0.16).
     */
    private static final float SPACE = 0.16f;
    private static final float TIP_BALANCE = 1.35f;
    /**
     * Extra scale reached at position 1, interpolated from 1 at position 0.
     */
    private static final float PSEUDO_PERSPECTIVE = 1.13f;

    private static final float X = 0.35f;
    private static final float Y = 0.35f;
    private static final float Z = 0.08f;

    private static final int POINTS = 5;
    private static final int NORMALS = 2;

    private final Paint mContentPaint = new Paint();
    private final Path mTmpPath = new Path();

    /**
     * The first POINTS entries are corners that get scaled and shifted in depth, the rest are unit
     * direction vectors that are only rotated; mScreen is overwritten on every draw, so both
     * arrays keep the same length.
     */
    private final Point3D[] mModel = new Point3D[POINTS + NORMALS];
    private final Point3D[] mScreen = new Point3D[POINTS + NORMALS];

    private float mPos;
    private int mForegroundColor = Color.WHITE;

    public PlayPauseDrawable(Context context) {
        setupContent(mContentPaint);
        setupPoints();
    }

    private void setupPoints() {
        for (int i = 0; i < mModel.length; i++) {
            mModel[i] = new Point3D();
            mScreen[i] = new Point3D();
        }

        // Shape: front and back corners and the tip of the triangle
        mModel[0].set(-X, -Y,  Z);
        mModel[1].set(-X, -Y, -Z);
        mModel[2].set( 0.4725f, 0, -Z);  // Back triangle tip
        mModel[3].set(-X,  Y, -Z);
        mModel[4].set(-X,  Y,  Z);

        // This is just for normals
        mModel[5].set(-1, 0, 0);
        // Rotated with the shape; its negated screen z comes out as the cosine of the angle and
        // sets the triangle's grey.
        mModel[6].set(0, 0, -1);
    }

    public float getPosition() {
        return mPos;
    }

    /**
     * Schedules a redraw; values outside 0..1 are not clamped and extrapolate the rotation and
     * scale.
     */
    public void setPosition(float pos) {
        mPos = pos;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float centerX = bounds.left + 0.5f * bounds.width();
        float centerY = bounds.top + 0.5f * bounds.height();
        // Half the shorter side; drawContent doubles it, so 100×80 bounds give 80 pixels per model
        // unit at position 0 and about 90.4 at position 1.
        float scale = 0.5f * Math.min(bounds.width(), bounds.height());
        drawContent(canvas, centerX, centerY, scale);
    }

    protected void drawContent(Canvas canvas, float centerX, float centerY, float scale) {
        drawContent(canvas, centerX, centerY, scale, SPACE, mContentPaint);
        drawContent(canvas, centerX, centerY, scale, -SPACE, mContentPaint);
    }

    private void setupContent(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mForegroundColor);
        paint.setAntiAlias(true);
    }

    private void drawContent(Canvas canvas, float centerX, float centerY, float scale, float zOffset, Paint paint) {
        Point3D[] o = mModel;
        Point3D[] s = mScreen;

        float extraScale = lerp(1, PSEUDO_PERSPECTIVE, mPos);
        scale *= 2 * extraScale;
        float alpha = 0.5f * mPos * (float) Math.PI;
        float cos = (float) Math.cos(alpha);
        float sin = (float) Math.sin(alpha);

        // Rotate around Y
        float rx, ry, rz;
        for (int i = 0; i < o.length; i++) {
            Point3D p = o[i];

            // Scale a subset of points
            if (i < POINTS) {
                rx = p.x * scale;
                ry = p.y * scale;
                // The depth shift is added before scaling, so both copies share one model.
                rz = (p.z + zOffset) * scale;
            } else {
                rx = p.x;
                ry = p.y;
                rz = p.z;
            }

            // Rotate and store as screen point
            s[i].x = cos * rx - sin * rz;
            s[i].y = ry;
            s[i].z = sin * rx + cos * rz;
        }

        // Draw content
        int save = canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.translate(centerX, centerY);

        // Draw middle part
        int contentAlpha = paint.getAlpha();
        paint.setColor(mForegroundColor);
        paint.setAlpha(contentAlpha);
        canvas.drawRect(s[0].x, s[0].y, s[3].x, s[3].y, paint);

        Path path = mTmpPath;
        path.rewind();
        // Draw triangle from the back points and the tip.
        path.moveTo(s[1].x, s[1].y);
        path.lineTo(s[2].x, s[2].y);
        path.lineTo(s[3].x, s[3].y);
        path.close();
        path.setFillType(Path.FillType.EVEN_ODD);

        // Shade depending on normal
        paint.setColor(normal2Color(-s[6].z));
        paint.setAlpha(contentAlpha);
        canvas.drawPath(path, paint);
        // Undoes the translate so the second copy starts from the original matrix.
        canvas.restoreToCount(save);
    }

    /**
     * Grey level for a normal, interpolated from 128 towards the foreground
     * color's brightness by the dot product with the viewer direction.
     * @param dotProductWithViewerDirection
     * @return color
     */
    private int normal2Color(float dotProductWithViewerDirection) {
        float hsv[] = new float[3];
        Color.colorToHSV(mForegroundColor, hsv);
        // HSV value is 0..1, so a white foreground gives 255.
        int white = (int) (hsv[2] * 255);
        int black = 128;
        int c = ilerp(black, white, dotProductWithViewerDirection);
        return Color.argb(255, c, c, c);
    }

    private static final int ilerp(int value0, int value1, float t) {
        // The cast truncates toward zero, e.g. 191.5 becomes 191.
        return (int) (value0 * (1 - t) + value1 * t);
    }

    private static final float lerp(float value0, float value1, float t) {
        return value0 * (1 - t) + value1 * t;
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the content paint holds this alpha; drawContent reads it back before each fill.
        mContentPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mContentPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Simple 3D vector.
     */
    private static class Point3D {
        float x;
        float y;
        float z;

        void set(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

}
