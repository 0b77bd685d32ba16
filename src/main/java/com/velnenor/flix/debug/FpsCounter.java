package com.velnenor.flix.debug;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;

import com.velnenor.flix.backend.FlixView;

import java.util.Locale;

/**
 * Counts the frames drawn by a view and shows the frame rate. {@link #showFps(Canvas)} is called
 * once per drawn frame; every interval the rate over that interval is computed. While paused, for
 * example while no new frame is scheduled, neither frames nor time are counted, so idle time does
 * not lower the rate.
 */
public class FpsCounter {

    private static final String TAG = "FpsCounter";

    protected final long mInterval;
    protected final boolean mLogFps;
    protected final boolean mDrawFps;
    protected final Paint mTextPaint;
    protected final Paint mBackgroundPaint;

    protected float mX, mY;
    protected boolean mPaused;
    protected int mFrames;
    /** Counted time of the current interval, in milliseconds. */
    protected long mCountedTime;
    protected long mLastTime;
    protected float mFps;

    /**
     * @param view the view whose frames are counted
     * @param interval the interval in milliseconds over which the rate is measured
     * @param logFps write each measured rate to the log
     * @param drawFps draw the rate on the canvas
     */
    public FpsCounter(FlixView view, int interval, boolean logFps, boolean drawFps) {
        mInterval = interval;
        mLogFps = logFps;
        mDrawFps = drawFps;
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                view.getResources().getDisplayMetrics()));
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(0x80000000);
        mLastTime = -1;
    }

    /**
     * Sets where the rate is drawn: the top-left corner of its text box.
     */
    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    /**
     * Counts a frame and draws the latest rate.
     */
    public void showFps(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (!mPaused) {
            if (mLastTime >= 0) {
                mCountedTime += now - mLastTime;
                mFrames++;
            }
            mLastTime = now;
            if (mCountedTime >= mInterval) {
                // Example: 118 frames in 2000 ms give 59 fps.
                mFps = mFrames * 1000f / mCountedTime;
                mFrames = 0;
                mCountedTime = 0;
                if (mLogFps) {
                    Log.d(TAG, String.format(Locale.US, "%.1f fps", mFps));
                }
            }
        }
        if (mDrawFps) {
            String text = String.format(Locale.US, "%.1f fps", mFps);
            float width = mTextPaint.measureText(text);
            float height = mTextPaint.getTextSize() * 1.4f;
            canvas.drawRect(mX, mY, mX + width + height * 0.4f, mY + height, mBackgroundPaint);
            canvas.drawText(text, mX + height * 0.2f, mY + mTextPaint.getTextSize(), mTextPaint);
        }
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Stops counting until {@link #resume()}.
     */
    public void pause() {
        mPaused = true;
    }

    /**
     * Counts again; the time between the last frame and the next one is not counted.
     */
    public void resume() {
        mPaused = false;
        mLastTime = -1;
    }
}
