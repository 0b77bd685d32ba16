/*
 * Plays an audiobook sample from the item's "listen" action and mirrors playback on the button.
 * The label switches among play, pause and resume texts, a play/pause icon morphs with an
 * OnOffSwitch, and a ListenProgressBar counts down the remaining time. Clicks drive the
 * AudioBookComponent, whose listener callbacks in turn start, pause, resume or reset the bar.
 * ListenProgressBar keeps one scheduler task at a time, which updates the fill fraction and
 * remaining-time label until the end time passes.
 */
package com.velnenor.entrance.detailview;

import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.sdk.data.Action;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.AudioBookComponent;
import com.velnenor.entrance.view.OnOffSwitch;
import com.velnenor.entrance.view.PlayPauseDrawable;
import com.velnenor.entrance.view.updates.UpdateProgressBar;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.DrawableImage;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ListenButton extends ProgressBarButtonWithIcon {

    private static final boolean DEBUG = false;

    private static Component createIcon(Scene scene) {
        return new DrawableImage(scene, new PlayPauseDrawable(scene.getContext()));
    }

    public ListenButton(Scene scene, int resTextId, PromoItem item, float progressBarSizeFactor) {
        this(scene, scene.getContext().getResources().getString(resTextId),
                item, progressBarSizeFactor);
    }

    public ListenButton(Scene scene, String buttonLabel, PromoItem item,
            float progressBarSizeFactor) {
        super(scene, createIcon(scene), buttonLabel,
                createProgressBar(scene, progressBarSizeFactor));

        // The cast relies on mIcon holding the DrawableImage made by createIcon and passed to the
        // superclass.
        final PlayPauseDrawable playPauseDrawable =
                (PlayPauseDrawable) ((DrawableImage) mIcon).getDrawable();
        final OnOffSwitch onOffSwitch = new OnOffSwitch(scene) {
            @Override
            protected void onTransition(float position) {
                super.onTransition(position);
                // update play/pause icon
                playPauseDrawable.setPosition(position);
            }
        };

        // The action intent's data string is used as the audio URL. Without a listen action or
        // intent, no AudioBookComponent is created and clicks do nothing.
        Action action = item.getRawItem().getAction("listen");
        Intent actionIntent = null;
        if (action != null) {
            actionIntent = action.getIntent();
        }
        if (actionIntent != null) {
            String urlString = actionIntent.getDataString();
            mAudioBookComponent = new AudioBookComponent(scene, urlString);
            addChild(mAudioBookComponent);

            mAudioBookComponent.addListener(new AudioBookComponent.Listener.Adapter() {

                @Override
                public void onDestroyed(AudioBookComponent audioBook) {
                    toggleButtonOff(onOffSwitch);
                }

                @Override
                public void onAudioPaused(AudioBookComponent audioBook) {
                    mProgressBar.pause();
                }

                @Override
                public void onAudioStarted(AudioBookComponent audioBook,
                        int duration) {
                    mProgressBar.start(duration);
                }

                @Override
                public void onAudioResumed(AudioBookComponent audioBook,
                        int duration, int mediaPlayerPosition) {
                    mProgressBar.resume(duration, mediaPlayerPosition);
                }

                @Override
                public void onAudioStopped(AudioBookComponent audioBook) {
                    toggleButtonOff(onOffSwitch);
                }

                @Override
                public void onError(AudioBookComponent audioBook, int what,
                        String whatString, int extra) {
                    Logx.i("onError: " + what + " (" + whatString + "), " + extra);
                    toggleButtonOff(onOffSwitch);
                }
            });
        }

        mRippleButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float atX, float atY) {
                // Turning off pauses the audio first, so toggleButtonOff sees it as paused and
                // shows the resume text. Turning on updates the UI before resuming or starting
                // playback.
                if (mAudioBookComponent != null) {
                    if (onOffSwitch.isOn()) {
                        mAudioBookComponent.pause();
                        toggleButtonOff(onOffSwitch);
                    } else {
                        toggleButtonOn(onOffSwitch);
                        if (mAudioBookComponent.isPaused()) {
                            mAudioBookComponent.resume();
                        } else {
                            mAudioBookComponent.start();
                        }
                    }
                }
            }
        });
    }

    /**
     * Stays null when the item has no listen intent. The toggle methods assume it is set and are
     * reached only when it is.
     */
    private AudioBookComponent mAudioBookComponent;

    private static ListenProgressBar createProgressBar(Scene scene,
            float progressBarSizeFactor) {
        return new ListenProgressBar(scene, progressBarSizeFactor);
    }

    private void toggleButtonOn(OnOffSwitch onOffSwitch) {
        setText(R.string.pause_audio_book_sample);
        onOffSwitch.on();
        // When paused, the bar jumps straight to the player's position; otherwise it spins
        // indeterminately until onAudioStarted supplies the duration.
        if (mAudioBookComponent.isPaused()) {
            int duration = mAudioBookComponent.getDuration();
            int currentPosition =
                    mAudioBookComponent.getCurrentPosition();
            mProgressBar.resume(duration, currentPosition);
        } else {
            mProgressBar.starting();
        }
    }

    private void toggleButtonOff(OnOffSwitch onOffSwitch) {
        boolean paused = mAudioBookComponent.isPaused();
        setText(paused ? R.string.resume_audio_book_sample
                : R.string.play_audio_book_sample);
        onOffSwitch.off();
        // A pause keeps the bar where it is; a full stop clears it to zero and shows the total
        // duration.
        if (paused) {
            mProgressBar.pause();
        } else {
            mProgressBar.stop();
        }
    }

    /**
     * A thin progress bar with a time label at its right. The label shows the total duration when
     * idle and the remaining time while playing.
     */
    public static class ListenProgressBar extends Component {

        private String mTotalDurationText = "";
        private Scheduler.Task mAnimTask;
        final float mProgressBarSizeFactor;
        final UpdateProgressBar mUpdateProgressBar;
        final Label mProgressLabel;

        public ListenProgressBar(Scene scene, float progressBarSizeFactor) {
            super(scene);
            mProgressBarSizeFactor = progressBarSizeFactor;
            mUpdateProgressBar = new UpdateProgressBar(scene);
            addChild(mUpdateProgressBar);

            mProgressLabel = new Label(scene, TextAppearance.CAPTION);
            mProgressLabel.setTextColor(Theme.LightSecondaryColorArgb);
            addChild(mProgressLabel);
        }

        public void layoutForSize(float w, float h) {
            // Only a fraction of the given width is used; for example, factor 0.5 on 800 gives
            // 400.
            w = w * mProgressBarSizeFactor;
            setSize(w, h);

            String oldText = mProgressLabel.getTextString();
            // Sizing is done against the widest expected text so the layout does not shift as the
            // label changes. An empty old text is replaced by the total duration.
            mProgressLabel.setText("9:59:59"); // measure the width of a long duration
            float lw = mProgressLabel.getWidth();
            mProgressLabel.setText(TextUtils.isEmpty(oldText) ?
                                           mTotalDurationText : oldText); // restore text

            // Worked example: w 400, label width 100 and TEXT_MARGIN 80 give a bar 140 wide at the
            // left and the label centred at (400 - 50 - 80) / 400 = 0.675, spanning 220 to 320.
            // That leaves one margin between the bar and the label and one after the label.
            mUpdateProgressBar.layoutForSize(w - lw - TEXT_MARGIN * 2, U.xdpi(5.0f));
            Layouter.place(mUpdateProgressBar, 0f, 0.5f, this, 0f, 0.5f);

            float progressLabelNormalizedXOffset = (w - (lw / 2.0f) - TEXT_MARGIN) / w;
            Layouter.place(mProgressLabel, 0.5f, 0.5f, this, progressLabelNormalizedXOffset, 0.5f);
        }

        public void starting() {
            mUpdateProgressBar.setIndeterminate(true);
        }

        /**
         * Removing the task freezes the bar and label at their last values; resume later rebuilds
         * the task from the player's position.
         */
        public void pause() {
            if (mAnimTask != null) {
                mScene.removeTask(mAnimTask);
                mAnimTask = null;
            }
        }

        public void resume(int duration, int mediaPlayerPosition) {
            start(duration, mediaPlayerPosition);
        }

        /**
         * Unlike pause, this also drops indeterminate mode, empties the bar and shows the total
         * duration again.
         */
        public void stop() {
            mUpdateProgressBar.setIndeterminate(false);
            if (mAnimTask != null) {
                mScene.removeTask(mAnimTask);
                mAnimTask = null;
            }
            mUpdateProgressBar.setProgress(0);
            mProgressLabel.setText(mTotalDurationText);
        }

        /**
         * Seconds are truncated, and hours appear only when non-zero: 3725000 ms gives 1:02:05,
         * and 65000 ms gives 1:05.
         */
        private String getTimeAsString(long millis) {
            long hours = TimeUnit.MILLISECONDS.toHours(millis);
            long remainedAfterHoursRemoved = millis - TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(remainedAfterHoursRemoved);
            long remainedAfterMinutesRemoved = remainedAfterHoursRemoved - TimeUnit.MINUTES.toMillis(
                    minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(remainedAfterMinutesRemoved);
            return hours == 0 ? String.format(Locale.getDefault(), "%d:%02d", minutes, seconds) :
                    String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }

        public void start(int duration) {
            start(duration, 0);
        }

        /**
         * Shifts the start back by the position already played, so progress stays measured over
         * the whole duration. Duration 60000 and position 15000 at time T give start T - 15000 and
         * end T + 45000, a first label of 0:45, and progress 0.5 at T + 15000.
         */
        private void start(int duration, int startPosition) {
            final Scheduler scheduler = getScene().getScheduler();
            final long startTime = scheduler.getTime();
            final long start = startTime - startPosition;
            final long end = start + duration;

            // Any earlier task is removed first so only one task updates the bar.
            if (mAnimTask != null) {
                mScene.removeTask(mAnimTask);
            }

            mUpdateProgressBar.setIndeterminate(false);

            // Stored so that stop and layoutForSize can show the total length later.
            mTotalDurationText = getTimeAsString(duration);
            mProgressLabel.setText(getTimeAsString(end - startTime));

            mAnimTask = new Scheduler.Task() {
                @Override
                public boolean onUpdate(long elapsedTime) {
                    // elapsedTime is compared with end, which came from scheduler.getTime(), so
                    // the code treats both as times on the same clock. Once elapsedTime reaches
                    // end, the bar is set full, the label reads 0:00, and false is returned.
                    if (elapsedTime < end) {
                        float progress = ((float) elapsedTime - start) / (float) duration;
                        mUpdateProgressBar.setProgress(progress);
                        mProgressLabel.setText(getTimeAsString(end - elapsedTime));
                        return true;
                    } else {
                        mUpdateProgressBar.setProgress(1);
                        mProgressLabel.setText(getTimeAsString(0));
                        return false;
                    }
                }
            };

            getScene().addTask(mAnimTask);
        }
    }
}
