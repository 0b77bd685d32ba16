/*
 * Renders a scene off-screen into a fixed-size ARGB_8888 bitmap, one frame per call to draw(). The
 * scene's clock counts frames rather than wall time. Delayed work posted through the scheduler is
 * kept in two parallel lists, and draw() runs each entry once its scheduled time is reached.
 * start() dispatches scene creation, and draw() calls it first if it has not run yet.
 */
package com.velnenor.flix.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Scheduler;

import java.util.ArrayList;

public class BitmapBackend implements FlixBackend {

    private Scene mScene;
    private int mWidth;
    private int mHeight;
    /**
     * Incremented at the end of each draw(), so scene time only advances as frames are drawn.
     */
    private int mFrameCount;
    /**
     * Parallel to mTimes: index i in both lists describes the same pending runnable, so every add
     * and removal touches both.
     */
    private ArrayList<Runnable> mRunnables;
    private ArrayList<Long> mTimes;
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private boolean mStarted;

    public BitmapBackend(Context context, int fixedWidth, int fixedHeight) {
        this(context, null, fixedWidth, fixedHeight);
    }

    public BitmapBackend(Context context, Scene scene, int fixedWidth, int fixedHeight) {
        mWidth = fixedWidth;
        mHeight = fixedHeight;
        if (scene == null) {
            scene = createScene(context);

        }
        mScene = scene;
        mScene.setBackend(this);
        // Time is derived from the frame count, assuming 60 frames per second.
        mScene.setScheduler(new Scene.SceneScheduler(scene) {
            @Override
            public long getRealTime() {
                // Integer division: frame 1 gives 16 ms and frame 90 gives 1500 ms.
                return (mFrameCount * 1000) / 60;
            }
        });
        mScene.getScheduler().setDelayHandler(new Scheduler.DelayHandler() {

            @Override
            public void postRunnable(Runnable runnable, long scheduledTime) {
                mRunnables.add(runnable);
                mTimes.add(scheduledTime);
            }

            @Override
            public void removeRunnable(Runnable runnable) {
                // indexOf finds the first match, so a runnable posted twice loses only its
                // earliest entry.
                int index = mRunnables.indexOf(runnable);
                if (index != -1) {
                    mRunnables.remove(index);
                    mTimes.remove(index);
                }
            }
        });
        mRunnables = new ArrayList<>();
        mTimes = new ArrayList<>();
        mBitmap = Bitmap.createBitmap(fixedWidth, fixedHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        mScene.setSize(fixedWidth, fixedHeight);
        // Centres the scene's position in the bitmap and truncates odd sizes: 101x50 gives (50,
        // 25).
        mScene.setPosition((int) (fixedWidth * 0.5f), (int) (fixedHeight * 0.5f));
    }

    public void start() {
        // Makes scene creation dispatch once, whether start() is called directly or through
        // draw().
        if (!mStarted) {
            mStarted = true;
            mScene.dispatchSceneCreated(mWidth, mHeight);
        }
    }

    /**
     * Get the bitmap the scene is drawn into.
     * @return The bitmap currently drawn.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getFrameCount() {
        return mFrameCount;
    }

    /**
     * Runs the due runnables and draws the scene into the bitmap.
     */
    public void draw() {
        if (!mStarted) {
            start();
        }
        // Read before mFrameCount is incremented, so this frame runs the runnables due at or
        // before the current frame's time.
        final long now = getScene().getScheduler().getRealTime();
        // Walks backwards so that removing index i does not shift entries not yet visited.
        int i = mRunnables.size() - 1;
        while (i >= 0) {
            long time = mTimes.get(i);
            if (time <= now) {
                Runnable runnable = mRunnables.remove(i);
                mTimes.remove(i);
                runnable.run();
                // A run runnable may post or remove others. The clamp keeps i in range after
                // removals, and entries appended at the end lie above i, so they wait for the next
                // draw().
                i = Math.min(i, mRunnables.size());
            }
            --i;
        }
        mScene.draw(mCanvas);
        mFrameCount += 1;
    }

    protected Scene createScene(Context context) {
        return new Scene(context);
    }

    @Override
    public Scene getScene() {
        return mScene;
    }

    @Override
    public void invalidate(Scene s) {
        // Nothing to do.
    }

    @Override
    public void invalidate(Scene scene, int left, int top, int right, int bottom) {
        // Nothing to do.
    }

    @Override
    public boolean needsInvalidate(Scene scene) {
        // We don't need to be called for this.
        return false;
    }

    @Override
    public boolean postOnNextFrame(Runnable runnable) {
        // We have no frames.
        return false;
    }

    @Override
    public void destroyBackend(Scene scene) {
        // Nothing to do.
    }
}
