/*
 * Draws the triangle image with three swaying, pulsing spotlights on top and a dark fading band
 * along the bottom, and shifts their hue over time while the component is shown. The listener
 * calls animate or stop as visibility and culling change; animate schedules one reused task that
 * builds a hue-shift filter from the current time, applies it to the image paint and every
 * spotlight, and invalidates the component. onLayout hands the laid-out size to each spotlight,
 * which derives its rotation and alpha from the elapsed clock on every draw rather than from
 * stored progress.
 */
package com.velnenor.entrance.view.animatedtriangles;

import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;

/**
 * Component which displays a background made up of animated triangles.
 */
public class AnimatingTriangles extends Image {

    private ArrayList<Spotlight> mSpotlights = new ArrayList<Spotlight>();
    /**
     * Created on the first animate call and reused afterwards, so stop removes the same task
     * instance that was scheduled.
     */
    private Scheduler.Task mAnim;
    private final int mFadingEdgeHeight;
    private final Paint mFadingEdgePaint;

    public AnimatingTriangles(Scene scene) {
        super(scene, R.drawable.triangles);

        // Start/stop animation when visibility/culling changes
        getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(Component component, boolean isVisible) {
                // Animation runs only when visible and not culled; becoming visible while culled
                // keeps it stopped.
                if (isVisible && !component.isCulled()) {
                    animate();
                } else {
                    stop();
                }
            }

            public void onCullingChanged(Component component, boolean isCulled) {
                if (isCulled) {
                    stop();
                } else {
                    animate();
                }
            }
        });

        prepareForDrawing();

        // Spotlights sit on the top edge (y fraction 0) at 10%, 50% and 80% of the width and share
        // one color; Spotlight ORs its own alpha bits into it.
        mSpotlights.add(new Spotlight(0.1f, 0, 900, 0x276586));
        mSpotlights.add(new Spotlight(0.5f, 0, 750, 0x276586));
        mSpotlights.add(new Spotlight(0.8f, 0, 900, 0x276586));

        mFadingEdgeHeight = EntranceEffects.dpi(350);
        // Goes from transparent at the top to opaque black at mFadingEdgeHeight; CLAMP holds the
        // end colors beyond that range.
        Shader s = new LinearGradient(0, 0, 0, mFadingEdgeHeight, new int[]{0, 0xff000000},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        mFadingEdgePaint = new Paint();
        mFadingEdgePaint.setShader(s);

        setClippingEnabled(true);
    }

    @Override
    protected void onLayout(float width, float height) {
        // Spotlights read getWidth and getHeight after sizing, since fitting to the width can
        // change the height from the one passed in.
        setSizeToFitWidth(width);
        for (Spotlight s : mSpotlights) {
            s.setViewSize(getWidth(), getHeight());
        }
    }

    public void animate() {
        if (mAnim == null) {
            mAnim = new Scheduler.Task() {
                @Override
                public boolean onUpdate(long currentTime) {
                    // Hue shift grows by 0.01 per unit of time, e.g. a currentTime of 36000 gives
                    // 360. One filter object is shared by the image and all spotlights, so they
                    // shift together.
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                            Utils.ColorUtils.createHueShiftColorMatrix(
                                    (float) currentTime * 0.01f));
                    getPaint().setColorFilter(filter);
                    for (Spotlight s : mSpotlights) {
                        s.setColorFilter(filter);
                    }
                    getScene().invalidateComponent(AnimatingTriangles.this);

                    return true;
                }
            };
        }
        // 1000 / 30 is 33.3, truncated to a 33 ms delay.
        getScene().addDelayedTask(mAnim, (int) (1000d / 30d) /*30 fps*/);
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        // Order matters: image, then spotlights, then the fading edge, so the edge darkens the
        // spotlights as well.
        super.onDraw(canvas);
        for (Spotlight s : mSpotlights) {
            s.draw(canvas);
        }

        canvas.save();
        // Moves the origin to mFadingEdgeHeight above the bottom so the gradient rect fills the
        // lower band; restore undoes the translation.
        canvas.translate(0, getHeight() - mFadingEdgeHeight);
        canvas.drawRect(0, 0, getWidth(), mFadingEdgeHeight, mFadingEdgePaint);
        canvas.restore();
    }

    public void stop() {
        getScene().removeTask(mAnim);
    }

    private static class Spotlight {
        private final float mNormXPos;
        private final float mNormYPos;
        private final float mOffsetInTimeRot;
        private final float mOffsetInTimeAlpha;

        private float mRadius;
        private float mViewWidth;
        private float mViewHeight;
        private boolean mIncreasingAlpha = true;
        private boolean mRotatingUp;
        private int mMaxAlphaDiff = 200;
        private float mMaxRotDiff = 15;
        private float mRotationPeriod = 9000;
        private float mAlphaPeriod = 6000;
        private boolean mClipToConeShape = false;
        private int mMaxAlpha = 200;
        private RadialGradient mSpotlightGradient;
        private Paint mSpotlightPaint;
        private Path mConePath;
        private final AccelerateDecelerateInterpolator mRotationInterpolator;

        public Spotlight(float normXPos, float normYPos, float radius, int color) {
            mRadius = radius;
            mRotationInterpolator = new AccelerateDecelerateInterpolator();
            mNormXPos = normXPos;
            mNormYPos = normYPos;
            Xfermode xf = new PorterDuffXfermode(PorterDuff.Mode.SCREEN);

            // Centered at the origin because draw translates the canvas to the spotlight position.
            // Alpha is 0x0d at the center, 0xaa at a quarter radius, then fades to transparent at
            // the rim.
            mSpotlightGradient = new RadialGradient(0, 0, mRadius,
                    new int[]{0x0d000000 | color, 0xaa000000 | color, 0x00cccccc},
                    new float[]{0, 0.25f, 1},
                    Shader.TileMode.CLAMP);
            mSpotlightPaint = new Paint();
            mSpotlightPaint.setXfermode(xf);
            mSpotlightPaint.setShader(mSpotlightGradient);
            // Random phase offsets in [0, 1) keep the spotlights from moving in step.
            mOffsetInTimeRot = (float) Math.random();
            mOffsetInTimeAlpha = (float) Math.random();
            if (mClipToConeShape) {
                mConePath = new Path();
                mConePath.moveTo(0, 0);
                mConePath.lineTo(-mRadius, mRadius);
                mConePath.lineTo(mRadius, mRadius);
                mConePath.lineTo(0, 0);
            }
        }

        public void setViewSize(float width, float height) {
            mViewWidth = width;
            mViewHeight = height;
        }

        public void draw(android.graphics.Canvas canvas) {
            // Phase in [0, 2): elapsed time mod 9000 over 9000, plus the offset, wrapped and
            // doubled. E.g. 4500 ms with offset 0.25 gives 0.75 * 2 = 1.5, the returning half.
            float timeRotation = ((SystemClock.elapsedRealtime()
                    % mRotationPeriod) / mRotationPeriod + mOffsetInTimeRot) % 1f * 2f;
            canvas.save();
            canvas.translate(mViewWidth * mNormXPos, mViewHeight * mNormYPos);

            mRotatingUp = timeRotation < 1f;
            float interpolatedRot = mRotationInterpolator.getInterpolation(mRotatingUp
                    ? timeRotation : timeRotation - 1);
            float rot;
            if (mRotatingUp) {
                // With mMaxRotDiff 15, the first half goes from -7.5 to 22.5 degrees and the
                // second half from 22.5 back to -7.5, so the swing is continuous at both ends.
                rot = interpolatedRot * 2f * mMaxRotDiff - mMaxRotDiff / 2f;
            } else {
                rot = mMaxRotDiff / 2f - (interpolatedRot - 0.5f) * 2f * mMaxRotDiff;
            }

            canvas.rotate(rot, 0, 0);
            // Applied after the rotation, so the circle is squeezed into an ellipse along the
            // rotated axis.
            canvas.scale(0.6f, 1);

            if (mClipToConeShape) {
                canvas.clipPath(mConePath);
            }

            // Alpha uses its own 6000 ms period; alphaDiff is a triangle wave, e.g. timeAlpha 0.25
            // gives 100, 0.5 gives 200 and 0.75 gives 100 again.
            float timeAlpha = ((SystemClock.elapsedRealtime()
                    % mAlphaPeriod) / mAlphaPeriod + mOffsetInTimeAlpha) % 1f;
            mIncreasingAlpha = (timeAlpha < 0.5f);
            int alphaDiff = (int) (mIncreasingAlpha
                    ? timeAlpha * 2 * mMaxAlphaDiff
                    : mMaxAlphaDiff - (timeAlpha - 0.5f) * 2 * mMaxAlphaDiff);

            // With mMaxAlpha equal to mMaxAlphaDiff this reduces to alphaDiff, ranging 0 to 200.
            mSpotlightPaint.setAlpha(mMaxAlpha - mMaxAlphaDiff + alphaDiff);
            canvas.drawCircle(0, 0, mRadius, mSpotlightPaint);
            canvas.restore();
        }

        public void setColorFilter(ColorMatrixColorFilter filter) {
            mSpotlightPaint.setColorFilter(filter);
        }
    }
}
