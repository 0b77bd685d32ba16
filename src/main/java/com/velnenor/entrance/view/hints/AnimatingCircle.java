package com.velnenor.entrance.view.hints;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;

/**
 * Circle whose alpha and stroke width are animated together.
 */
public class AnimatingCircle extends Component {
    /**
     * Create animating circle
     *
     * @param scene the scene to add the component to
     */
    public AnimatingCircle(Scene scene) {
        super(scene);
        // Called before setColor, because setColor and the lines after it write to mPaint.
        prepareForDrawing();
        setColor(0xaaffffff);
        mPaint.setStyle(Paint.Style.STROKE);
        // Starts with zero stroke and hidden. A forward animate call makes the circle visible and
        // grows the stroke.
        mPaint.setStrokeWidth(0f);
        setVisible(false);
    }

    /**
     * Set color on circle
     *
     * @param argb
     *         color to set
     */
    public void setColor(int argb) {
        mPaint.setColor(argb);
    }

    /**
     * Animate the circle's stroke width and alpha
     *
     * @param durationMs
     *         duration of animation
     * @param delayMs
     *         delay for animation to start
     * @param reversed
     *         if the animation should be reversed
     */
   public void animate(long durationMs, long delayMs, boolean reversed) {
        // Each call schedules its own animation, so a forward call and a reversed call can be
        // queued back to back with different delays. The stroke reaches 0.3 of the width at full
        // state, e.g. 21.6dp for a 72dp circle.
        ComponentAnimation fadeAnim = new ComponentAnimation(this, durationMs, delayMs) {
            @Override
            public void onUpdate(float state, float advanceMs) {
                // This value spans the one-sided line width, i.e., half the line
                // width is subtracted from every side of the circle.
                changeStrokeWidth(0.3f * mWidth * state);
                super.onUpdate(state, advanceMs);
            }
        };
        fadeAnim.setReversed(reversed);
        fadeAnim.setAlpha(0f, 1f);
        // A forward run shows the circle when it starts, and a reversed run hides it when it ends.
        // A forward/reversed pair therefore leaves the circle hidden again.
        if (reversed) {
            fadeAnim.setInvisibleOnEnd(true);
        } else {
            fadeAnim.setVisibleOnStart(true);
        }

        getScene().addTask(fadeAnim);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float strokeWidth = mPaint.getStrokeWidth();
        // Android centers the stroke on the path, so the radius is reduced by half the stroke to
        // keep the outer edge on the bounds. Example: width 72 and stroke 21.6 give radius 25.2,
        // and 25.2 + 10.8 = 36. The center uses mWidth for both axes, so the size must be square.
        canvas.drawCircle(0.5f * mWidth, 0.5f * mWidth, 0.5f * (mWidth - strokeWidth), mPaint);
    }

    private void changeStrokeWidth(float strokeWidth) {
        mPaint.setStrokeWidth(strokeWidth);
    }
}
