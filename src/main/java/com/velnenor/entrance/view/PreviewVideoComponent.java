/*
 * Shows an item's preview video under an opaque colored cover and starts playback only when the
 * autoplay preference allows, the activity is not paused and an empty detector child is on screen.
 * loadVideo runs initVideo once, which wires a visibility listener, a video-start listener and a
 * full-screen button, then calls startVideoIfAllowed. startVideo posts a delayed PLAY_TASK that
 * checks the same conditions again before starting. onDraw retries when nothing is queued, while
 * unloadVideo and onActivityPaused stop playback and restore the cover. The boolean flags are the
 * shared state all these paths read and write.
 */
package com.velnenor.entrance.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;

import com.velnenor.entrance.ads.DummyActivityForInterstitialAds;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.VideoComponent;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;

/**
 * A component containing a preview video and also a color drawable shown when there is no video.
 * The default color is shown on top at first and the video animates in.
 * The video is started when it has been visible for PLAY_DELAY milliseconds,
 * the video is stopped when it is not visible.
 */
public class PreviewVideoComponent extends Component implements ActivityLifeCycleListener {

    protected static final boolean DEBUG = false;

    /**
     * The time in milliseconds to wait until playback of a video is started once
     * it has been considered to be currently visible in the UI. */
    protected static final long PLAY_DELAY = 1000L;

    /**
     * Keys for scene tasks: each lets pending work of one kind be found or cancelled with hasTasks
     * or removeTasks without touching the other kinds.
     */
    protected static final Object PLAY_TASK = new Object();
    protected static final Object PROGRESS_TASK = new Object();
    protected static final Object REVEAL_TASK = new Object();

    /**
     * The item that this component shows.
     */
    protected final PromoItem mItem;

    /**
     * Title of item.
     */
    protected final String mTitle;

    /**
     * Scene component used to determine when video should be started and stopped.
     */
    protected Component mOnScreenDetector;

    /**
     * The video layer.
     */
    protected VideoComponent mVideo;

    /**
     * Colored rectangle covering the video until it has started.
     */
    protected Rectangle mColorRectangle;

    /**
     * Progress bar to indicate progress during video buffering.
     */
    protected ProgressIndicatorDots mProgressBar;

    protected final EntranceController mController;

    /**
     * mVideoInitialized is set at the end of initVideo, mVideoStarted when the delayed task calls
     * start, and mVideoLoaded when the video reports it has started; stopVideo clears the last
     * two, so a later visibility change starts again instead of resuming.
     */
    protected boolean mVideoInitialized;
    protected boolean mVideoStarted;
    protected boolean mVideoLoaded;

    /**
     * mVideoPausedByUser is set by unloadVideo and by the autoplay check when playback is not
     * allowed, and it blocks both startVideo and the retry in onDraw; mActivityPaused follows
     * onActivityPaused and onActivityResumed.
     */
    protected boolean mVideoPausedByUser;
    protected boolean mActivityPaused;

    /**
     * Creates a preview video component.
     *
     * @param scene The scene to add this component to.
     */
    public PreviewVideoComponent(Scene scene, PromoItem item, EntranceController controller) {
        super(scene);

        mItem = item;
        mController = controller;
        mTitle = mItem.getTitle();

        // The video is created from the play intent's data string but is not started here;
        // playback waits for loadVideo.
        mVideo = new VideoComponent(scene, mItem.getPlayIntent().getDataString());
        addChild(mVideo);

        mColorRectangle = new Rectangle(scene);
        addChild(mColorRectangle);

        // An empty culled child whose isVisibleOnScreen result and visibility events decide when
        // playback may start, pause or stop.
        mOnScreenDetector = new Component(scene);
        mOnScreenDetector.setCullingEnabled();
        addChild(mOnScreenDetector);

        // In the light theme the dots are built without reflections and darkened by a recursive
        // multiply modifier; other themes get reflections.
        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            mProgressBar = new ProgressIndicatorDots(getScene(), false);
            mProgressBar.addModifier(new LightingModifier().setMultiply(0xAFAFAF).setRecursive());
        } else {
            mProgressBar = new ProgressIndicatorDots(getScene(), true);
        }
        addChild(mProgressBar);
        // Stays hidden until showProgressBar fades it in once a start has been requested.
        mProgressBar.setVisible(false);

        mProgressBar.setCullingEnabled(true);

        prepareForDrawing();
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // The video is refitted to each new size, and the cover follows its parent's size so it
        // keeps hiding the whole video.
        mVideo.setAutoSizeToFit(width, height, true);
        mColorRectangle.setSizeToParent();
        setClippingEnabled(true);
    }

    /**
     * Sets default color.
     *
     * @param argb ARGB color.
     */
    public void setDefaultColor(int argb) {
        mColorRectangle.setColor(argb);
    }

    /**
     * Gets default color.
     *
     * @return The current default color for this view component, in ARGB form.
     */
    public int getDefaultColor() {
        return mColorRectangle.getColor();
    }

    /**
     * Initializes and then starts video after a delay if autoplay is on
     * and the component is visible.
     */
    public void loadVideo() {
        // initVideo adds listeners and a button, so it must run only once; later calls only retry
        // the start.
        if (!mVideoInitialized) {
            initVideo();
        }

        startVideoIfAllowed();
    }

    public void unloadVideo() {
        // Marking the pause as the user's keeps onDraw and visibility changes from restarting
        // playback until startVideoIfAllowed clears the flag.
        mVideoPausedByUser = true;
        stopVideo();
    }

    public void abortVideo() {
        unloadVideo();
    }

    private void startVideoIfAllowed() {
        // Any value other than ALWAYS or WIFI, including NEVER, marks the video paused by user.
        // For example, with WIFI and no Wi-Fi connection nothing starts, and onDraw stops retrying
        // because the flag is now set.
        String autoplayPref = EntrancePreferences.autoPlayOption();
        switch (autoplayPref) {
            case "ALWAYS":
                mVideoPausedByUser = false;
                startVideo();
                break;
            case "WIFI":
                if (EntranceUtils.isWifiConnected(getScene().getContext())) {
                    mVideoPausedByUser = false;
                    startVideo();
                } else {
                    mVideoPausedByUser = true;
                }
                break;
            case "NEVER":
            default:
                mVideoPausedByUser = true;
                break;
        }

    }

    private void startVideo() {
        // The conditions are checked now to decide whether to queue the task, and again after
        // PLAY_DELAY, because the item may have scrolled away, been unloaded or the activity
        // paused meanwhile.
        if (mVideoInitialized && !mVideoPausedByUser && !mVideoStarted && !mActivityPaused && mOnScreenDetector.isVisibleOnScreen()) {
            getScene().postDelayedTask(PLAY_TASK, new Runnable() {
                @Override
                public void run() {
                    if (mVideoInitialized && !mVideoPausedByUser && !mVideoStarted && !mActivityPaused && mOnScreenDetector.isVisibleOnScreen()) {
                        mVideo.start();
                        // mVideoStarted is set when start is requested, before the video reports
                        // it has started, so the progress dots show during buffering until
                        // onVideoStarted hides them.
                        mVideoStarted = true;
                        showProgressBar();
                    }
                }
            }, PLAY_DELAY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each frame retries the autoplay check while the video is initialized, wanted and not yet
        // started, but skips it while a PLAY_TASK is already queued, so a pending start is not
        // posted again on every frame.
        if (mVideoInitialized && !mVideoPausedByUser && !mVideoStarted && !mActivityPaused) {
            if (!getScene().hasTasks(PLAY_TASK)) {
                startVideoIfAllowed();
            }
        }
    }

    private void stopVideo() {
        // Cancels a pending delayed start, clears the loaded and started flags and puts the opaque
        // cover back with its fade-out cancelled, so the next start begins fresh and is revealed
        // again.
        getScene().removeTasks(PLAY_TASK);
        mVideo.stop();
        mVideoLoaded = false;
        mVideoStarted = false;
        hideProgressBar();

        mColorRectangle.setVisible(true);
        mColorRectangle.setAlpha(1);
        getScene().removeTasks(REVEAL_TASK);
    }

    /**
     * Resumes a playing video if it is currently paused for some reason.
     */
    private void resumeVideo() {
        mVideo.resume();
    }

    private void pauseVideo() {
        mVideo.pause();
    }

    private void initVideo() {
        // When the detector leaves the screen, a loaded video is paused only if this component
        // itself is still visible; otherwise, or if the video never loaded, it is stopped. When it
        // returns, a loaded video resumes and an unloaded one goes through the autoplay check,
        // unless the user paused it.
        mOnScreenDetector.getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(Component component, boolean isVisible) {
                if (!isVisible) {
                    if (!isVisible()) {
                        stopVideo();
                    } else if (mVideoLoaded) {
                        pauseVideo();
                    } else {
                        stopVideo();
                    }
                } else {
                    if (!mVideoPausedByUser) {
                        if (mVideoLoaded) {
                            resumeVideo();
                        } else {
                            startVideoIfAllowed();
                        }
                    }
                }
            }
        });

        // If a user pause arrived during buffering, the video is paused as soon as it reports it
        // started; otherwise the cover fades out. Playback loops and is muted in both cases.
        mVideo.addListener(new VideoComponent.Listener.Adapter() {
            @Override
            public void onVideoStarted(VideoComponent video) {
                mVideoLoaded = true;
                if (mVideoPausedByUser) {
                    pauseVideo();
                } else if (mColorRectangle.isSetToVisible()){
                    EntranceEffects.fadeOut(REVEAL_TASK, mColorRectangle, 800, 500);
                }
                mVideo.setLooping(true);
                mVideo.setVolume(0);
                hideProgressBar();
            }
        });

        AccessibleButton fullScreenButton = new AccessibleButton(getScene());
        // Tapping the component records the item as seen, then either starts a new-task activity
        // carrying the play intent and the post-trailer ad unit as extras, logging the play here,
        // or hands the item to ItemLauncher.
        fullScreenButton.addButtonListener(new ActivityLaunchButtonListener(getScene()) {
            @Override
            protected boolean onLaunchActivity() {
                MoPubHelper adsHandler = mController.getAdsHandler();
                DataSources.localSeenItemCache(getScene().getContext()).add(mItem.getRawItem());
                boolean showAd = false;
                // The ad handler is asked only for trailer items; for every other item showAd
                // stays false and the ItemLauncher branch runs.
                if (mItem.isTrailerItem()){
                    showAd = adsHandler.shouldNextTrailerShowAd();
                }
                if (mItem.isTrailerItem() && showAd) {
                    UsageLogging.logPlay(mItem, (String) getScene().getProperty("action origin"));
                    GaTrackingUtil.logPlay(mItem);
                    Context context = getScene().getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    ComponentName compName = new ComponentName(context, DummyActivityForInterstitialAds.class);
                    intent.setComponent(compName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("com.velnenor.entrance.EXTRA_PLAY_INTENT", mItem.getPlayIntent());
                    intent.putExtra("com.velnenor.entrance.EXTRA_AD_UNIT",
                            mController.getDataHandler().getPostTrailerAdConfig().getAdUnit());
                    context.startActivity(intent);
                    return true;
                } else {
                    return ItemLauncher.triggerPlayIntent(getScene(), mItem);
                }
            }
        });
        // The button covers the component's size at init time and is added after the video, cover,
        // detector and dots.
        fullScreenButton.setSizeTo(this);
        addChild(fullScreenButton);

        // Set last, so the listeners and button already exist when any start path first sees the
        // component as initialized.
        mVideoInitialized = true;
    }

    private void showProgressBar() {
        mProgressBar.start();
        // A fade still pending under PROGRESS_TASK is cancelled before the new fade-in is queued
        // under the same key.
        getScene().removeTasks(PROGRESS_TASK);
        EntranceEffects.fadeIn(PROGRESS_TASK, mProgressBar, 250, 200);
    }

    private void hideProgressBar() {
        getScene().removeTasks(PROGRESS_TASK);
        // Fades out only when the dots are set to visible, so repeated hides do nothing.
        if (mProgressBar.isSetToVisible()) {
            EntranceEffects.fadeOut(mProgressBar, 250);
        }
    }

    @Override
    public void onActivityCreated() {
        // Empty.
    }

    @Override
    public void onActivityStarted() {
        // Empty.
    }

    @Override
    public void onActivityResumed() {
        // The flag must be cleared before the autoplay check, because startVideo refuses to queue
        // while it is set.
        mActivityPaused = false;
        startVideoIfAllowed();
    }

    @Override
    public void onActivityPaused() {
        // Set before stopVideo so that any later retry from onDraw or the visibility listener is
        // refused until the activity resumes.
        mActivityPaused = true;
        stopVideo();
    }

    @Override
    public void onActivityStopped() {
        // Empty.
    }

    @Override
    public void onActivityDestroyed() {
        // Empty.
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
        // Empty.
    }

    @Override
    public boolean shouldCatchUpToLifecycle() {
        return false;
    }

}
