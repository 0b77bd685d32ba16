/*
 * Runs a scene as a live wallpaper. Each engine owns a scene sized to its surface and a background
 * HandlerThread that draws it. On each surface creation the engine tears down any earlier render
 * thread and scene, starts a new thread, builds a centred scene, and dispatches its creation to
 * the subclass hook and then to the scene. Redraw requests from the scene collapse into a single
 * pending message on the render thread, which locks the surface canvas and draws. Surface size
 * changes resize the scene and notify it.
 */
package com.velnenor.flix.backend;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.velnenor.flix.components.Scene;

public abstract class FlixWallpaperService extends WallpaperService {

    public abstract class FlixEngine extends Engine implements FlixBackend {

        protected Handler mHandler;

        protected Scene mScene;
        protected HandlerThread mRenderThread;


        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);

            int width = holder.getSurfaceFrame().width();
            int height = holder.getSurfaceFrame().height();

            // A surface can be created again for the same engine, so pending draws are dropped and
            // the old thread and scene are discarded before new ones replace them.
            if (mRenderThread != null) {
                mHandler.removeMessages(MSG_INVALIDATE);
                mRenderThread.quit();
            }
            if (mScene != null) {
                mScene.destroy();
            }

            mRenderThread = new HandlerThread("FlixWallpaperRenderThread");
            mRenderThread.start();
            Looper looper = mRenderThread.getLooper();
            // getLooper() returns null if the thread is not alive, which would leave no thread to
            // draw on.
            if (looper == null) {
                throw new IllegalStateException("Thread looper is null.");
            }
            mHandler = new FlixHandler(looper);
            mScene = createScene(FlixWallpaperService.this, this, width, height);

            // The subclass hook runs before the scene's own creation dispatch.
            onSceneCreated(mScene, width, height);
            mScene.dispatchSceneCreated(width, height);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            changeSceneSize(width, height);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                invalidate(mScene);
            } else {
                // A hidden wallpaper drops any queued draw, and becoming visible again requests a
                // new one.
                mHandler.removeMessages(MSG_INVALIDATE);
            }
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            // Draws on the calling thread rather than through the handler, so the surface is drawn
            // before this returns.
            draw();
        }

        private Scene createScene(Context context, FlixBackend backend, int width, int height) {
            Scene scene = new Scene(context);
            scene.setBackend(backend);
            scene.setSize(width, height);
            scene.setPosition((int) (width * 0.5f), (int) (height * 0.5f));
            return scene;
        }

        private void changeSceneSize(int newWidth, int newHeight) {
            int oldWidth = (int) mScene.getWidth();
            int oldHeight = (int) mScene.getHeight();
            // Compares truncated float sizes, so resizing to the same integer size sends no
            // notification.
            if (oldWidth != newWidth || oldHeight != newHeight) {
                mScene.setSize(newWidth, newHeight);
                mScene.setPosition((int) (newWidth * 0.5f), (int) (newHeight * 0.5f));
                onSceneSizeChanged(mScene, oldWidth, oldHeight, newWidth, newHeight);
                mScene.dispatchSceneSizeChanged(oldWidth, oldHeight, newWidth, newHeight);
            }
        }

        public void draw() {
            SurfaceHolder surfaceHolder = getSurfaceHolder();
            // Skips drawing when the surface is gone or no scene exists yet.
            if (surfaceHolder.getSurface().isValid() && mScene != null) {
                Canvas canvas = surfaceHolder.lockCanvas();
                try {
                    mScene.draw(canvas);
                } finally {
                    // In finally so the canvas is posted and the surface unlocked even if the
                    // scene's draw throws.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }

        @Override
        public void onDestroy() {
            mHandler.removeMessages(MSG_INVALIDATE);
            mRenderThread.quit();
            mScene.destroy();
            super.onDestroy();
        }

        @Override
        public Scene getScene() {
            return mScene;
        }

        @Override
        public void invalidate(Scene scene) {
            // While a draw message is pending, further invalidations add nothing, so many
            // invalidates before the render thread runs cause a single draw.
            if (!mHandler.hasMessages(MSG_INVALIDATE)) {
                mHandler.sendEmptyMessage(MSG_INVALIDATE);
            }
        }

        @Override
        public void invalidate(Scene scene, int left, int top, int right, int bottom) {
            // A partial invalidation redraws the whole surface, since draw() renders the full
            // scene into the locked canvas.
            invalidate(scene);
        }

        @Override
        public boolean needsInvalidate(Scene scene) {
            return false;
        }

        @Override
        public boolean postOnNextFrame(Runnable runnable) {
            return false;
        }

        protected abstract void onSceneCreated(Scene scene, int width, int height);

        protected abstract void onSceneSizeChanged(
                Scene scene, int oldWidth, int oldHeight, int newWidth, int newHeight);

        @Override
        public void destroyBackend(Scene scene) {
            // Nothing to do.
        }

        private static final int MSG_INVALIDATE = 1;

        private class FlixHandler extends Handler {

            public FlixHandler() {
                super();
            }

            public FlixHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Dispatched on the render thread's looper, so draws requested through
                // invalidate() happen on that thread.
                switch (msg.what) {
                case MSG_INVALIDATE:
                    draw();
                    break;
                }
            }
        }

    }

}
