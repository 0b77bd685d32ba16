/*
 * Plays audio from a URL through an Android MediaPlayer and reports start, pause, resume, stop,
 * release and error events to registered listeners. start creates the player and prepares it
 * asynchronously; once prepared, it begins playing unless a pause is pending. Pause requests are
 * keyed on a SharedBoolean: pause(), a paused activity and a stopped activity each set their own
 * key, and its listener pauses or resumes the player when the shared value changes. One lock
 * guards the player and its flags. Release on completion, error, invisibility or removal from the
 * scene resets that state.
 */
package com.velnenor.entrance.view;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.SharedBoolean;

import java.util.ArrayList;
import java.util.List;

public class AudioBookComponent extends Component implements ActivityLifeCycleListener {

    /**
     * onAudioPaused, onAudioResumed and onDestroyed are called while the player lock is held;
     * onAudioStarted and onAudioStopped are called outside it.
     */
    public interface Listener {
        public void onAudioStarted(final AudioBookComponent audio, int duration);
        public void onAudioStopped(AudioBookComponent audio);
        public void onAudioPaused(AudioBookComponent audio);
        public void onAudioResumed(final AudioBookComponent audio, int duration, int currentPos);
        public void onDestroyed(AudioBookComponent audio);
        public void onError(AudioBookComponent audio, int what, String errorMsg, int extra);

        /**
         * Empty implementations, so a listener can override only the events it needs.
         */
        abstract class Adapter implements Listener  {
            @Override
            public void onAudioStarted(final AudioBookComponent audio, int duration) {
            }
            @Override
            public void onAudioStopped(AudioBookComponent audio) {
            }
            @Override
            public void onAudioPaused(AudioBookComponent audio) {
            }
            @Override
            public void onAudioResumed(final AudioBookComponent audio, int duration, int currentPos) {
            }
            @Override
            public void onDestroyed(AudioBookComponent audio) {
            }
            @Override
            public void onError(AudioBookComponent audio, int what, String errorMsg, int extra) {
            }
        }
    }

    /**
     * Guards mMediaPlayer, mPaused, mPlaying and the readiness flag across calls from the
     * component and from MediaPlayer callbacks.
     */
    protected final Object mMediaPlayerLock = new Object();

    protected MediaPlayer mMediaPlayer;
    protected boolean mPaused;
    protected boolean mPlaying;
    protected String mUrl;
    protected boolean mLooping;
    protected List<Listener> mListeners;
    protected boolean mPauseWhenInvisible;
    protected boolean mPauseWhenActivityPauses;
    protected boolean mPauseWhenActivityStops;
    protected ComponentListeners.ChangeListener mVisibilityChangeListener;
    /**
     * Shared pause request built from the keys "Pause", "ActivityPaused" and "ActivityStopped",
     * each set and unset on its own.
     */
    protected SharedBoolean mShouldBePaused;
    /**
     * Holds the "prepared" key. It is set when asynchronous preparation finishes and cleared on
     * every release.
     */
    protected SharedBoolean mPlayerReady;

    public AudioBookComponent(Scene scene, String url) {
        super(scene);
        mUrl = url;
        init();
    }

    private void init() {
        mPlayerReady = new SharedBoolean(1);
        mPlayerReady.set("prepared", false);

        mShouldBePaused = new SharedBoolean(0);
        // A change to true pauses the player and a change to false resumes it.
        mShouldBePaused.addListener(new SharedBoolean.Listener() {
            @Override
            public void onValueChanged(SharedBoolean sharedBoolean, boolean value) {
                if (value) {
                    pausePlayer();
                } else  {
                    resumePlayer();
                }
            }
        });
        // Defaults: release the player when invisible and pause with the activity. Pausing on
        // activity stop stays off until it is enabled.
        pauseWhenInvisible(true);
        pauseWhenActivityPauses(true);
    }

    /**
     * Acts only when the setting changes, so the visibility listener is not added twice.
     */
    public void pauseWhenInvisible(boolean value) {
        if (mPauseWhenInvisible != value) {
            mPauseWhenInvisible = value;
            if (value) {
                mVisibilityChangeListener = new ComponentListeners.ChangeListener.Adapter() {
                    @Override
                    public void onIsVisibleChanged(Component component, boolean isVisible) {
                        if (!isVisible) {
                            // Becoming invisible releases the player rather than pausing it, so
                            // playback must be started again with start().
                            destroyPlayer();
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

    public void pauseWhenActivityPauses(boolean value) {
        mPauseWhenActivityPauses = value;
    }

    /**
     * Off by default. When on, onActivityStopped sets the "ActivityStopped" pause key.
     */
    public void pauseWhenActivityStops(boolean value) {
        mPauseWhenActivityStops = value;
    }

    /**
     * The flag is stored so that createPlayer applies it to a player created later.
     */
    public void setLooping(boolean loop) {
        synchronized (mMediaPlayerLock) {
            mLooping = loop;
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(mLooping);
            }
        }
    }

    /**
     * Has no effect when no player exists, and the volume is not kept for a later player.
     */
    public void setVolume(float volume) {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.setVolume(volume, volume);
            }
        }
    }

    /**
     * Does nothing if a player already exists or the URL is null.
     */
    public void start() {
        createPlayer();
    }

    public void stop() {
        destroyPlayer();
    }

    /**
     * Clears the "Pause" key of the shared pause request; resumePlayer runs only if that changes
     * the shared value.
     */
    public void resume() {
        mShouldBePaused.unset("Pause");
    }

    public void pause() {
        mShouldBePaused.set("Pause");
    }

    private void resumePlayer() {
        synchronized (mMediaPlayerLock) {
            // Resumes only a prepared player that is paused and not playing, then reports the
            // duration and current position to listeners. For example, three minutes of audio
            // paused at 42 s reports 180000 and 42000 ms.
            if (mMediaPlayer != null && mPlayerReady.get() && isPaused()) {
                mMediaPlayer.start();
                mPlaying = true;
                mPaused = false;

                int nbrListeners = mListeners != null? mListeners.size() : 0;
                int duration = mMediaPlayer.getDuration();
                int currentPos = mMediaPlayer.getCurrentPosition();
                for (int i = 0; i < nbrListeners; i++) {
                    mListeners.get(i).onAudioResumed(this, duration, currentPos);
                }
            } else if (mMediaPlayer != null && !mPlayerReady.get()) {
                mPaused = false;
            }
        }
    }

    private void pausePlayer() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                // mPaused is set even before preparation ends, which stops onPrepared from
                // starting playback. The player itself is paused only once it is prepared.
                mPaused = true;
                if (mPlayerReady.get()) {
                    mMediaPlayer.pause();
                    mPlaying = false;
                    int nbrListeners = mListeners != null? mListeners.size() : 0;
                    for (int i = 0; i < nbrListeners; i++) {
                        mListeners.get(i).onAudioPaused(this);
                    }
                }
            }
        }
    }

    public boolean isPlaying() {
        synchronized (mMediaPlayerLock) {
            return mPlaying;
        }
    }

    public boolean isPaused() {
        synchronized (mMediaPlayerLock) {
            return mPaused && !mPlaying;
        }
    }

    private void createPlayer() {
        synchronized (mMediaPlayerLock) {
            // At most one player exists at a time, so a second start() while one is alive is
            // ignored.
            if (mMediaPlayer == null && mUrl != null) {
                mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.setDataSource(mUrl);
                } catch (Exception e) {
                    Logx.e(e);
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    notifyOnError(0, "unable to create player", 0);
                    return;
                }
                // Picks up pause requests made before start(), so a component paused early does
                // not play after preparation.
                mPaused = mShouldBePaused.get();
                mMediaPlayer.setLooping(mLooping);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        synchronized (mMediaPlayerLock) {
                            mPlayerReady.set("prepared", true);
                            // This runs with the lock held, so setting readiness and checking the
                            // pause flag cannot interleave with pausePlayer or resumePlayer.
                            if (!isPaused()) {
                                startPlayer();
                            }
                        }
                    }
                });
                mMediaPlayer.prepareAsync();
                // On a natural end the player is released first, so listeners get onDestroyed
                // before onAudioStopped.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        destroyPlayer();
                        int nbrListeners = mListeners != null? mListeners.size() : 0;
                        for (int i = 0; i < nbrListeners; i++) {
                            mListeners.get(i).onAudioStopped(AudioBookComponent.this);
                        }
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        String errorString;
                        // Maps the platform error code to a name for listeners; codes not matched
                        // become "UNKNOWN ERROR".
                        switch (what) {
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                                errorString = "MEDIA_ERROR_UNKNOWN";
                                break;
                            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                                errorString = "MEDIA_ERROR_SERVER_DIED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_IO:
                                errorString = "MEDIA_ERROR_IO";
                                break;
                            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                                errorString = "MEDIA_ERROR_MALFORMED";
                                break;
                            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                                errorString = "MEDIA_ERROR_TIMED_OUT";
                                break;
                            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                                errorString = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                                break;
                            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                                errorString = "MEDIA_ERROR_UNSUPPORTED";
                                break;
                            default:
                                errorString = "UNKNOWN ERROR";
                                break;
                        }
                        // The player is released before listeners hear of the error, so they
                        // already see no player.
                        destroyPlayer();
                        notifyOnError(what, errorString, extra);
                        // Returning false tells MediaPlayer that the error was not handled.
                        return false;
                    }
                });
            }
        }
    }

    private void notifyOnError(int what, String errorMsg, int extra) {
        int nbrListeners = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < nbrListeners; i++) {
            mListeners.get(i).onError(AudioBookComponent.this, what, errorMsg, extra);
        }
    }

    /**
     * Listeners are notified after the lock is released, using the duration read while it was
     * held.
     */
    private void startPlayer() {
        int nbrListeners = 0;
        int duration = 0;
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null && mPlayerReady.get()) {
                mMediaPlayer.start();
                mPlaying = true;
                mPaused = false;
                duration = mMediaPlayer.getDuration();
            }
        }
        if (mPlaying) {
            nbrListeners = mListeners != null? mListeners.size() : 0;
            for (int i = 0; i < nbrListeners; i++) {
                mListeners.get(i).onAudioStarted(AudioBookComponent.this, duration);
            }
        }
    }

    /**
     * Does nothing when no player exists, so a release from completion, error, invisibility or
     * scene removal after an earlier one has no further effect.
     */
    private void destroyPlayer() {
        synchronized (mMediaPlayerLock) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
                // Clears every readiness key, so a new player must finish preparing before it can
                // play.
                mPlayerReady.setAll(false);
                mPlaying = false;
                mPaused = false;
                int nbrListeners = mListeners != null? mListeners.size() : 0;
                for (int i = 0; i < nbrListeners; i++) {
                    mListeners.get(i).onDestroyed(AudioBookComponent.this);
                }
            }
        }
    }

    /**
     * @return duration in milliseconds
     */
    public int getDuration() {
        synchronized (mMediaPlayerLock) {
            return mMediaPlayer.getDuration();
        }
    }

    /**
     * @return position in milliseconds
     */
    public int getCurrentPosition() {
        synchronized (mMediaPlayerLock) {
            return mMediaPlayer.getCurrentPosition();
        }
    }

    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>(2);
        }
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Releases the player before the scene detaches the component.
     */
    @Override
    public void onRemovedFromScene(Scene scene) {
        destroyPlayer();
        super.onRemovedFromScene(scene);
    };

    ////////////////////////////////////////////////
    ////// ActivityLifeCycleListener methods ///////
    ////////////////////////////////////////////////


    @Override
    public void onActivityCreated() {
    }

    /**
     * Starting or resuming the activity clears its key even when the matching pause option is off.
     */
    @Override
    public void onActivityStarted() {
        mShouldBePaused.unset("ActivityStopped");
    }

    @Override
    public void onActivityResumed() {
        mShouldBePaused.unset("ActivityPaused");
    }

    /**
     * Sets a key separate from the one pause() uses, and onActivityResumed clears only this key.
     */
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
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean shouldCatchUpToLifecycle() {
        return true;
    }
}
