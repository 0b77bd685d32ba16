package com.velnenor.entrance.view;

import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.flix.components.Circle;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;

/**
 * This component holds a Label inside a Circle component and sets the label text.
 * If the value is set to 0, or negative, fade out animation is used.
 * Otherwise if the badge was not already visible, a fade in animation is used.
 * If the values changes and "setFadeToNewValue is invoked with a non-zero argument, a fade out followed by fade in is used.
 */
public class Badge extends Component {
    private static final float BACKGROUND_MARGIN = 0.5f;
    private Circle mBackground;
    private Label mLabel;
    private int mValue;
    private long mFadeDuration;
    private long mFadeDelay;

    public Badge(Scene scene, int labelFontSize, int labelColor, int backgroundColor) {
        super(scene);
        mBackground = new Circle(getScene(), backgroundColor);
        addChild(mBackground);

        mLabel = new Label(getScene());
        mLabel.setTextSize(labelFontSize);
        mLabel.setTextColor(labelColor);
        mBackground.addChild(mLabel);
        // The circle's diameter is the larger of the label width and 1.5x the label height. For
        // example, a 20x16 label gives max(20, 24) = 24.
        mBackground.setSize(Math.max(mLabel.getWidth(), mLabel.getHeight() * (1f + BACKGROUND_MARGIN)));

        Layouter.place(mLabel, mBackground, 0.5f, 0.5f);
        // Nudges the label down by 5% of its height (0.5 x 0.1). For example, a height of 16 moves
        // it 0.8 px.
        mLabel.move(0.0f, BACKGROUND_MARGIN * 0.1f * mLabel.getHeight());

        setSizeTo(mBackground);
        // Starts hidden. The first positive value fades it in.
        setVisible(false);
    }

    public Circle getBadgeBackground() {
        return mBackground;
    }
    public Label getBadgeLabel() {
        return mLabel;
    }
    /**
     * Fade out/in duration of label when a non-zero value changes to another non-zero value.
     *
     * @param durationMs
     */
    public void setFadeToNewValue(long durationMs) {
        setFadeToNewValue(durationMs, 0);
    }

    /**
     * Fade out/in duration of label when a non-zero value changes to another non-zero value.
     *
     * @param durationMs
     * @param delay
     */
    public void setFadeToNewValue(long durationMs, long delay) {
        mFadeDuration = durationMs;
        mFadeDelay = delay;
    }

    private static final int FADE_BADGE_DURATION = 250;
    public void setBadgeValue(final int value) {
        // Caps the value at 99, so 150 shows "99". Negative values are kept and treated like zero.
        final int ceiledValue = value > 99 ? 99 : value;

        // Setting the same value again does nothing, so no animation restarts.
        if (ceiledValue != mValue) {
            if (ceiledValue <= 0) {
                // Zero or negative fades the whole badge out. The old text stays on the label.
                EntranceEffects.fadeOut(this, FADE_BADGE_DURATION);
            } else if (mValue <= 0) {
                // Coming from hidden, the text is set before fading in, so the old number never
                // shows.
                mLabel.setText(String.valueOf(ceiledValue));
                EntranceEffects.fadeIn(this, FADE_BADGE_DURATION);
            } else if (mFadeDuration > 0) {
                // The text is swapped only after the fixed 250 ms fade-out. The fade-in then uses
                // the configured duration and delay.
                ComponentAnimation animation = EntranceEffects.fadeOut(mLabel, FADE_BADGE_DURATION);
                animation.addListener(new ComponentAnimation.Listener.Adapter() {
                    @Override
                    public void onFinish(ComponentAnimation animation) {
                        if (mValue == ceiledValue) {
                            mLabel.setText(String.valueOf(ceiledValue));
                        }
                        EntranceEffects.fadeIn(mLabel, mFadeDuration, mFadeDelay);
                    }
                });
            } else {
                mLabel.setText(String.valueOf(ceiledValue));
            }
            // Updated immediately, before any animation ends, so a quick second call compares
            // against this value.
            mValue = ceiledValue;
        }
    }

    public int getBadgeValue() {
        return mValue;
    }
}
