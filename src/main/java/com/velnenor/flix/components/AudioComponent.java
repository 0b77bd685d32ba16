package com.velnenor.flix.components;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.SharedBoolean;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays audio using {@link MediaPlayer}.
 */
public class AudioComponent extends Component implements ActivityLifeCycleListener {

    protected static final int NOT_SET = -1;

    /**
     * Listener patterns
     */
    public interface Listener {
        void onAudioStarted(AudioComponent component);
        void onAudioStopped(AudioComponent component);
        void onAudioPaused(AudioComponent component);
        void onAudioResumed(AudioComponent component);

        /**
         * An adapter class for {@link com.velnenor.flix.components.AudioComponent.Listener}
         */
        public static abstract class Adapter implements Listener {
            @Override
            public void onAudioStarted(AudioComponent component) {}
            @Override
            public void onAudioStopped(AudioComponent component) {}
            @Override
            public void onAudioPaused(AudioComponent component) {}
            @Override
            public void onAudioResumed(AudioComponent component) {}
        }
    }
    /**
     * Every read or change of mMediaPlayer, including the prepared callback, takes this lock.
     */
    protected Object mMediaPlayerLock = new Object(); // lock to protect mMediaPlayer when freeing etc.
    protected String mUrl;
    /**
     * Used by createPlayer only when mUrl is null; NOT_SET means there is no resource to fall back
     * to.
     */
    protected int mRawResId = NOT_SET; // resource id used for initialization if there is no url
    /**
     * Keyed by "prepared". destroyPlayer clears it, so a player made by a later start() is not
     * started before it is prepared.
     */
    protected SharedBoolean mPlayerReady; // true if player is prepared
    /**
     * Each pause source sets and clears only its own key: "Pause", "Invisible", "ActivityPaused"
     * or "ActivityStopped".
     */
    protected SharedBoolean mShouldBePaused;
    protected boolean mPlaying;
    protected boolean mLooping;

    protected boolean mPauseWhenInvisible;
    protected boolean mPauseWhenActivityPauses;
    protected boolean mPauseWhenActivityStops;
    protected List<Listener> mListeners;

    protected ComponentListeners.VisibilityChangeListener mVisibilityChangeListener;

    protected MediaPlayer mMediaPlayer;

    /**
     * Constructor
     * @param scene The scene where this component will live.
     * @param rawResId Raw resource id for the audio file.
     */
    public AudioComponent(Scene scene, int rawResId) {
        super(scene);
        mRawResId = rawResId;
        init();
    }

    /**
     * Constructor
     * @param scene The scene where this component will live.
     * @param url Url pointing to the audio source.
     */
    public AudioComponent(Scene scene, String url) {
        super(scene);
        mUrl = url;
        init();
    }

    private void init() {
        mPlayerReady = new SharedBoolean(1);
        mPlayerReady.set("prepared", false);

        mShouldBePaused = new SharedBoolean(0);
        // Pausing and resuming the player happen only through this listener; pause(), resume() and
        // the lifecycle callbacks just change a key.
        mShouldBePaused.addListener(new SharedBoolean.Listener() {

            @Override
            public void onValueChanged(SharedBoolean value, boolean isTrue) {
                if (isTrue) {
                    pausePlayer();
                } else {
                    resumePlayer();
                }
            }
        });
        // mPauseWhenInvisible starts false, so this call passes the change check and registers the
        // visibility listener.
        pauseWhenInvisible(true);
        pauseWhenActivityPauses(true);
    }

    /**
     * Makes the audio pause automatically when the component is invisible and resume when
     * the component becomes visible again.
     * True by default.
     */
    public void pauseWhenInvisible(boolean enable) {
        // Repeated calls with the same value do nothing, so the visibility listener is never
        // registered twice.
        if (mPauseWhenInvisible != enable) {
            mPauseWhenInvisible = enable;

            if (enable) {
                mVisibilityChangeListener = new ComponentListeners.VisibilityChangeListener() {
                    @Override
                    public void onVisibilityChanged(Component component, boolean visible) {
                        // Becoming visible always clears the key, even if the option was turned
                        // off in the meantime.
                        if (visible) {
                            mShouldBePaused.unset("Invisible");
                        } else if (mPauseWhenInvisible) {
                            mShouldBePaused.set("Invisible");
                        }
                    }
                };
                getListeners().addListener(mVisibilityChangeListener);
            } else {
                getListeners().removeListener(mVisibilityChangeListener);
                mVisibilityChangeListener = null;
            }
        }
    }

    /**
     * Makes the audio pause automatically when the activity the scene is attached to pauses and
     * resume when the activity is resumed again.
     * True by default.
     */
    public void pauseWhenActivityPauses(boolean enable) {
        // This only gates setting the key in onActivityPaused; onActivityResumed clears it either
        // way.
        mPauseWhenActivityPauses = enable;
    }

    /**
     * Makes the audio pause automatically when the activity the scene is attached to stops and
     * resume when the activity is started again.
     * False by default.
     */
    public void pauseWhenActivityStops(boolean enable) {
        mPauseWhenActivityStops = enable;
    }

    /**
     * Sets if the audio should loop or not.
     * Default is false.
     */
    public void setLooping(boolean enable) {
        // The value is kept so that a player created later in createPlayer gets it too.
        synchronized (mMediaPlayerLock) {
            mLooping = enable;
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(mLooping);
            }
        }
    }

    /**
     * Set the volume for left and right output.
     *
     * @param level Volume level. 0 is silent, 1.0 is max.
     */
    public void setVolume(float level) {
        // The level is not stored. With no player yet, the call has no effect on a player created
        // later.
        synchronized (mMediaPlayerLock) {
            if(mMediaPlayer != null) {
                mMediaPlayer.setVolume(level, level);
            }
        }
    }

    /**
     * Creates the audio player. Audio from a url starts playing once it is prepared, audio from a
     * raw resource at once.
     */
    public void start() {
        destroyPlayer();
        createPlayer();
        if (mUrl == null) {
            startPlayer();
        }
    }

    /**
     * Stops the audio player and discards internal data ({@link #isPlaying()} returns false).
     */
    public void stop() {
        destroyPlayer();
    }

    /**
     * Resumes a paused audio player.
     */
    public void resume() {
        mShouldBePaused.unset("Pause");
    }

    /**
     * Pause the audio player.
     */
    public void pause() {
        mShouldBePaused.set("Pause");
    }

    private void resumePlayer() {
        boolean resumed = false;
        synchronized (mMediaPlayerLock) {
            // A url player is not started until its prepared callback has run.
            if (mMediaPlayer != null && mPlayerReady.get()) {
                mMediaPlayer.start();
                mPlaying = true;
                resumed = true;
            }
        }

        if (resumed) {
            int count = (mListeners != null ? mListeners.size() : 0);
            for(int i = 0; i < count; i++) {
                mListeners.get(i).onAudioResumed(this);
            }
        }
    }

    private void pausePlayer() {
        boolean paused = false;
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
                mPlaying = false;
                paused = true;
            }
        }

        if (paused) {
            int count = (mListeners != null ? mListeners.size() : 0);
            for(int i = 0; i < count; i++) {
                mListeners.get(i).onAudioPaused(this);
            }
        }
    }

    /**
     * Checks if the player is playing audio.
     * @return True if the audio is playing.
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    private void createPlayer() {
        synchronized (mMediaPlayerLock) {
            if (mUrl != null) {
                // If setDataSource fails, this player stays assigned but is never marked prepared,
                // so it is never started. stop() still releases it.
                mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.setDataSource(mUrl);
                } catch (Exception e) {
                    Logx.e(e);
                    return;
                }
                mMediaPlayer.setLooping(mLooping);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Preparation is asynchronous. Playback begins in startPlayer, called from the
                // prepared callback.
                mMediaPlayer.prepareAsync();

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        mPlayerReady.set("prepared", true);
                        startPlayer();
                    }
                });

            // no music url, but maybe a raw resource
            } else if (mRawResId != NOT_SET) {
                // MediaPlayer.create returns an already prepared player or null, so it is marked
                // prepared at once, and start() starts it after this method.
                mMediaPlayer = MediaPlayer.create(getScene().getContext(), mRawResId);
                mPlayerReady.set("prepared", true);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setLooping(mLooping);
                }
            }
        }
    }

    private void startPlayer() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null && mPlayerReady.get() && !mShouldBePaused.get()) {
                mMediaPlayer.start();
                mPlaying = true;
            }
        }

        // Notify once we actually started
        if(mPlaying) {
            // Runs after the lock is released, so listener code never runs while holding
            // mMediaPlayerLock.
            int count = (mListeners != null ? mListeners.size() : 0);
            for(int i = 0; i < count; i++) {
                mListeners.get(i).onAudioStarted(this);
            }
        }
    }

    private void destroyPlayer() {
        boolean destroyed = false;
        synchronized (mMediaPlayerLock) {
            // Does nothing when there is no player, so repeated stop() calls have no effect.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                // Clears every readiness key, so a following start() waits for preparation again.
                mPlayerReady.setAll(false);
                mPlaying = false;
                destroyed = true;
            }
        }

        if (destroyed) {
            int count = (mListeners != null ? mListeners.size() : 0);
            for(int i = 0; i < count; i++) {
                mListeners.get(i).onAudioStopped(this);
            }
        }
    }

    /**
     * Get the underlying {@link MediaPlayer}.
     * It may return null if it has not been created yet or has been released.
     * Avoid modifying the media player from outside since it might lead to issues with internal
     * state.
     * @return The internal {@link MediaPlayer} or null.
     */
    public MediaPlayer getMediaPlayer() {
        synchronized (mMediaPlayerLock) {
            return mMediaPlayer;
        }
    }

    /**
     * Add a listener
     */
    public void addListener(Listener listener) {
        if(mListeners == null) {
            mListeners = new ArrayList<Listener>(2);
        }
        mListeners.add(listener);
    }

    /**
     * Remove a listener.
     */
    public void removeListener(Listener listener) {
        if(mListeners != null) {
            mListeners.remove(listener);
        }
    }

    @Override
    public void onRemovedFromScene(Scene scene) {
        // Release media player
        destroyPlayer();

        // The player is released before the base class handles the removal, so no audio keeps
        // playing afterwards.
        super.onRemovedFromScene(scene);
    }

    @Override
    public void onActivityCreated() {
        // ignore
    }

    @Override
    public void onActivityStarted() {
        // Always cleared, whatever mPauseWhenActivityStops is set to.
        mShouldBePaused.unset("ActivityStopped");
    }

    @Override
    public void onActivityResumed() {
        mShouldBePaused.unset("ActivityPaused");
    }

    @Override
    public void onActivityPaused() {
        if (mPauseWhenActivityPauses) {
            mShouldBePaused.set("ActivityPaused");
        }
    }

    @Override
    public void onActivityStopped() {
        if (mPauseWhenActivityStops) {
            mShouldBePaused.set("ActivityStopped");
        }
    }

    @Override
    public void onActivityDestroyed() {
        // ignore
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
        // ignore
    }

    @Override
    public boolean shouldCatchUpToLifecycle() {
        return true;
    }
}
