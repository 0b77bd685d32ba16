package com.velnenor.flix.components;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.SharedBoolean;

import java.util.ArrayList;
import java.util.List;

/**
 * A component for showing video. This component must be
 * started (see {@link #start()}) and stopped (see {@link #stop()}) manually.
 */
public class VideoComponent extends ViewWrapper {

    /**
     * A raw resource ID equal to NOT_SET means no resource was given.
     */
    protected static final int NOT_SET = -1;

    protected int mRawResId = NOT_SET;
    protected String mUrl;

    protected VideoSizeListener mVideoSizeListener;

    protected final Object mMediaPlayerLock = new Object();
    protected MediaPlayer mMediaPlayer;
    protected List<Listener> mListeners;

    protected boolean mAutoSizeToVideo;
    protected float mAutoSizeToFitWidth;
    protected float mAutoSizeToFitHeight;
    protected boolean mAutoSizeToFitOverflow;

    protected boolean mLooping;
    protected SharedBoolean mPlayerReady;
    private boolean mPlaying;

    /**
     * Creates a new component for a raw video resource.
     *
     * @param scene The scene.
     * @param rawResId The resource ID to a video in the raw-folder of the asset
     *            bundle.
     */
    public VideoComponent(Scene scene, int rawResId) {
        super(scene, createTextureView(scene));
        mRawResId = rawResId;
        init();
    }

    /**
     * Creates a new component a specific size.
     *
     * @param scene The scene.
     * @param rawResId The resource ID to a video in the raw-folder of the asset
     *            bundle.
     * @param width The width of the component.
     * @param height The height of the component.
     */
    public VideoComponent(Scene scene, int rawResId, float width, float height) {
        super(scene, createTextureView(scene), width, height);
        mRawResId = rawResId;
        init();
    }

    /**
     * Creates a new component for a video URL.
     *
     * @param scene The scene.
     * @param url The URL to a video.
     */
    public VideoComponent(Scene scene, String url) {
        super(scene, createTextureView(scene));
        mUrl = url;
        init();
    }

    /**
     * Creates a new component a specific size.
     *
     * @param scene The scene.
     * @param url The URL to a video.
     * @param width The width of the component.
     * @param height The height of the component.
     */
    public VideoComponent(Scene scene, String url, float width, float height) {
        super(scene, createTextureView(scene), width, height);
        mUrl = url;
        init();
    }

    private static TextureView createTextureView(Scene scene) {
        return new TextureView(scene.getContext());
    }

    private void init() {
        setDisposeOnRemoved(true);
        // The view is added and removed only by start() and stop(), so automatic hierarchy and
        // visibility updates are turned off.
        setAutoUpdateViewHierarchy(false);

        mVideoSizeListener = new VideoSizeListener();

        TextureView textureView = getView();
        textureView.setSurfaceTextureListener(new VideoSurfaceTextureListener());
        setAutoUpdateViewVisibility(false);

        // Playback needs two separate conditions: the player is prepared and a surface is
        // available. Both start false. startPlayer and resume check mPlayerReady.get() before
        // starting.
        mPlayerReady = new SharedBoolean(1);
        mPlayerReady.set("prepared", false);
        mPlayerReady.set("surface", false);
    }

    /**
     * Automatically resizes the video component to the size of the
     * video whenever the video size changes. Enabling this feature disables
     * the size-to-fit feature.
     */
    public void setAutoSizeToVideo(boolean enable) {
        mAutoSizeToVideo = enable;

        // Disabling size-to-fit feature
        mAutoSizeToFitWidth = 0;
        // VideoSizeListener fits only when one of these is above zero, so zeroing both turns
        // fitting off.
        mAutoSizeToFitHeight = 0;
    }

    /**
     * Automatically resizes the video component to fit a specific size, based
     * on the size of the video, keeping the video's aspect ratio. Enabling
     * this feature disables the size-to-video feature.
     *
     * @param toWidth desired width in pixels, use <code>0</code> to update only
     *            height.
     * @param toHeight desired height in pixels, use <code>0</code> to update
     *            only width.
     * @param overflow <code>true</code> to cover the desired size,
     *            <code>false</code> to fit inside it.
     */
    public void setAutoSizeToFit(float toWidth, float toHeight, boolean overflow) {
        // Disabling size-to-video
        mAutoSizeToVideo = false;

        mAutoSizeToFitWidth = toWidth;
        mAutoSizeToFitHeight = toHeight;
        mAutoSizeToFitOverflow = overflow;
    }

    /**
     * Automatically resizes the video component to a specific width, keeping
     * the video's aspect ratio. Enabling this feature disables the
     * size-to-video feature.
     *
     * @param toWidth desired width in pixels.
     */
    public void setAutoSizeToFitWidth(float toWidth) {
        // With a height of 0 the height scaling is 0, and max picks the width scaling. For a
        // 1280x720 video and toWidth 640, max(0.5, 0) = 0.5, which gives 640x360.
        setAutoSizeToFit(toWidth, 0.0f, true);
    }

    /**
     * Automatically resizes the video component to a specific height, keeping
     * the video's aspect ratio. Enabling this feature disables the
     * size-to-video feature.
     *
     * @param toHeight desired height in pixels.
     */
    public void setAutoSizeToFitHeight(float toHeight) {
        // Mirrors setAutoSizeToFitWidth.
        setAutoSizeToFit(0.0f, toHeight, true);
    }

    /**
     * Enables or disables video looping. If enabled the video will loop when it
     * reaches its end.
     */
    public void setLooping(boolean looping) {
        synchronized (mMediaPlayerLock) {
            // Stored so that createPlayer applies it to players created later.
            mLooping = looping;
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(mLooping);
            }
        }
    }

    /**
     * Sets the volume for this video, where 1.0 is the maximum volume and 0.0
     * is completely silent.
     * 
     * @param volume A value between 0.0 (silent) and 1.0 (max)
     */
    public void setVolume(float volume) {
        // Applied only to the current player and not stored, so a player created by a later
        // start() does not get this volume.
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setVolume(volume, volume);
            }
        }
    }

    /**
     * Starts the video
     */
    public void start() {
        // The view goes in first so the TextureView can get its surface. onSurfaceTextureAvailable
        // attaches the surface and starts playback once the player is prepared.
        addViewToHierarchy();
        createPlayer();
    }

    /**
     * Stops the video
     */
    public void stop() {
        // The player is released before the view is removed. If the removal destroys the surface
        // texture, its callback calls destroyPlayer again, which does nothing because mMediaPlayer
        // is already null.
        destroyPlayer();
        removeViewFromHierarchy();
    }

    /**
     * Resumes the video after {@link #pause()}.
     */
    public void resume() {
        synchronized (mMediaPlayerLock) {
            // Does nothing until both readiness entries are set.
            if (mMediaPlayer != null && mPlayerReady.get()) {
                mMediaPlayer.start();
                mPlaying = true;
            }
        }
    }

    /**
     * Pauses the video. After pausing {@link #resume()} or {@link #stop()} can
     * be called to continue playback or to stop the video completely.
     */
    public void pause() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
                mPlaying = false;
            }
        }
    }

    /**
     * Determine whether the video is currently playing.
     * 
     * @return <code>true</code> the video is currently playing,
     *         <code>false</code> otherwise
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    private void createPlayer() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                return;
            }
            // A URL takes precedence over a raw resource ID.
            if (mUrl != null) {
                mMediaPlayer = new MediaPlayer();

                try {
                    // On failure the error is only logged, and no listeners or preparation are set
                    // up.
                    mMediaPlayer.setDataSource(mUrl);
                } catch (Exception e) {
                    Logx.e(e);
                    return;
                }
                mMediaPlayer.setLooping(mLooping);

                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeListener);
                // Preparation is asynchronous. The prepared callback marks the player prepared and
                // then tries to start, which succeeds only if the surface is already available.
                mMediaPlayer.prepareAsync();
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mPlayerReady.set("prepared", true);
                        startPlayer();
                    }
                });
            } else if (mRawResId != NOT_SET) {
                // MediaPlayer.create returns an already prepared player, or null on failure, so
                // "prepared" is set at once. A null player is skipped by the null checks in
                // startPlayer and resume.
                mMediaPlayer = MediaPlayer.create(getScene().getContext(), mRawResId);
                mPlayerReady.set("prepared", true);

                if (mMediaPlayer != null) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeListener);
                    mMediaPlayer.setLooping(mLooping);
                }
            }
        }
    }

    private void startPlayer() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null && mPlayerReady.get()) {
                mMediaPlayer.start();
                mPlaying = true;
            }
        }

        // onVideoStarted is sent outside the lock, and only when mPlaying is true after this call.
        if (mPlaying) {
            int nbrListeners = mListeners != null ? mListeners.size() : 0;
            for (int j = 0; j < nbrListeners; j++) {
                mListeners.get(j).onVideoStarted(this);
            }
        }
    }

    private void destroyPlayer() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(null);
                mMediaPlayer.release();
                mMediaPlayer = null;
                // Both readiness entries are cleared, so a new player must again be prepared and
                // get a surface before it starts.
                mPlayerReady.setAll(false);
                mPlaying = false;
            }
        }
    }

    /**
     * Gets a reference to the active media player. Do not stop, start or
     * release the player obtained here since this might interfere with the
     * functions of the video component.
     * 
     * @return The media player of the video, or
     *         <code>null</code> if the video is currently not started.
     */
    public MediaPlayer getMediaPlayer() {
        synchronized (mMediaPlayerLock) {
            return mMediaPlayer;
        }
    }

    /**
     * Adds a listener for this video component.
     * 
     * @param listener The listener to add.
     */
    public void addListener(Listener listener) {
        // The list is created on first use. Listeners are notified in insertion order, and a
        // listener added twice is notified twice.
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>(2);
        }
        mListeners.add(listener);
    }

    /**
     * Removes a previously registered listener.
     * 
     * @param listener The listener to remove.
     */
    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * The surface texture listener is detached first, so later surface callbacks no longer create
     * or release a player for a removed component.
     */
    @Override
    public void onRemovedFromScene(Scene scene) {
        ((TextureView) getView()).setSurfaceTextureListener(null);
        destroyPlayer();
        super.onRemovedFromScene(scene);
    }

    protected class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Sizing to the video takes precedence over fitting. Listeners are notified in every
            // case.
            if (mAutoSizeToVideo) {
                setSize(width, height);
            } else if (mAutoSizeToFitWidth > 0.0f || mAutoSizeToFitHeight > 0.0f) {

                // A 1280x720 video in an 800x800 target gives 0.625 and about 1.11. Fitting (min)
                // yields 800x450, and overflow (max) yields about 1422x800.
                float widthScaling = mAutoSizeToFitWidth / width;
                float heightScaling = mAutoSizeToFitHeight / height;

                float scaling;

                if (mAutoSizeToFitOverflow) {
                    scaling = Math.max(widthScaling, heightScaling);
                } else if (mAutoSizeToFitWidth <= 0.0f) {
                    scaling = heightScaling;
                } else if (mAutoSizeToFitHeight <= 0.0f) {
                    scaling = widthScaling;
                } else {
                    scaling = Math.min(widthScaling, heightScaling);
                }

                // A zero video width or height makes the scaling infinite or NaN, and the resize
                // is then skipped.
                if (!Float.isInfinite(scaling) && !Float.isNaN(scaling)) {
                    setSize(width * scaling, height * scaling);
                }

            }

            int nbrListeners = mListeners != null ? mListeners.size() : 0;
            for (int j = 0; j < nbrListeners; j++) {
                mListeners.get(j).onVideoSizeChanged(VideoComponent.this, width, height);
            }
        }

    }

    protected class VideoSurfaceTextureListener implements TextureView.SurfaceTextureListener {

        private Surface mSurface;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Wraps the texture. The Surface is released in onSurfaceTextureDestroyed.
            mSurface = new Surface(surface);

            synchronized (mMediaPlayerLock) {
                // Creates a player when a surface arrives while none exists, for example after an
                // earlier surface was destroyed.
                if (mMediaPlayer == null) {
                    createPlayer();
                }
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            int nbrListeners = mListeners != null ? mListeners.size() : 0;
            for (int j = 0; j < nbrListeners; j++) {
                mListeners.get(j).onVideoAvailable(VideoComponent.this);
            }

            // The surface entry is set after the listeners run. startPlayer then starts playback
            // only if the player is also prepared.
            mPlayerReady.set("surface", true);

            startPlayer();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The player is released before the surface it renders to.
            destroyPlayer();

            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            int nbrListeners = mListeners != null ? mListeners.size() : 0;
            for (int j = 0; j < nbrListeners; j++) {
                mListeners.get(j).onVideoUnavailable(VideoComponent.this);
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

    }

    /**
     * Listener for state changes in a {@link VideoComponent}.
     */
    public interface Listener {

        /**
         * Invoked when a valid video surface is available to play video.
         * 
         * @param component The video component.
         */
        public void onVideoAvailable(VideoComponent component);

        /**
         * Invoked when the used surface is released and there is
         * nothing to play a video to.
         * 
         * @param component The video component.
         */
        public void onVideoUnavailable(VideoComponent component);

        /**
         * Invoked when the video has started playing.
         * 
         * @param component The video component.
         */
        public void onVideoStarted(VideoComponent component);

        /**
         * Invoked when the size of the video has changed.
         * 
         * @param component The video component.
         * @param width The width in pixels.
         * @param height The height in pixels.
         */
        public void onVideoSizeChanged(VideoComponent component, int width, int height);

        /**
         * A partial implementation of the {@link Listener} interface with only
         * empty method implementations.
         */
        public abstract class Adapter implements Listener {

            @Override
            public void onVideoAvailable(VideoComponent component) {
            }

            @Override
            public void onVideoUnavailable(VideoComponent component) {
            }

            @Override
            public void onVideoStarted(VideoComponent component) {
            }

            @Override
            public void onVideoSizeChanged(VideoComponent component, int width, int height) {
            }

        }

    }

}
