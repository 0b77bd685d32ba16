package com.velnenor.flix.debug;

import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Utils;

/**
 * A labelled SeekBar whose value is progress divided by the step count, so it always lies in 0.0
 * to 1.0.
 */
public class DebugSliderOverlay extends Scene.ComponentOverlay {

    /**
     * Four sliders for alpha, red, green and blue, combined into one ARGB int that is passed to
     * onColorSet().
     */
    public static class DebugColorSliderOverlay extends DebugComponentOverlayList {
        private DebugSliderOverlay mAlpha;
        private DebugSliderOverlay mRed;
        private DebugSliderOverlay mGreen;
        private DebugSliderOverlay mBlue;

        /**
         * Constructor.
         */
        public DebugColorSliderOverlay(Scene scene) {
            this(scene, null);
        }

        public DebugColorSliderOverlay(Scene scene, String text) {
            // Defaults to 256 steps, starting at 128, which is 0.5.
            this(scene, text, 256);
        }

        /**
         * Constructor.
         * @param steps how many steps in the slider
         */
        public DebugColorSliderOverlay(Scene scene, int steps) {
            // The default starts at the midpoint, rounded down: 21 steps start at 10.
            this(scene, null, steps, steps / 2);
        }

        /**
         * Constructor.
         * @param text name of the slider
         * @param steps how many steps in the slider
         */
        public DebugColorSliderOverlay(Scene scene, String text, int steps) {
            this(scene, text, steps, steps / 2);
        }

        /**
         * Constructor.
         * @param steps how many steps in the slider
         * @param defaultValueSlider the initial value of the slider in individual steps starting with 0
         */
        public DebugColorSliderOverlay(Scene scene, int steps, int defaultValueSlider) {
            this(scene, null, steps, defaultValueSlider);
        }

        /**
         * Constructor.
         * @param text name of the slider
         * @param steps how many steps in the slider
         * @param defaultValueSlider the initial value of the slider in individual steps starting with 0
         */
        public DebugColorSliderOverlay(Scene scene, String text, int steps, int defaultValueSlider) {
            super(scene);
            // Replaces null so the labels do not read "null Alpha".
            if (text == null) {
                text = "";
            }
            mAlpha = new DebugSliderOverlay(scene, text + " Alpha", steps, defaultValueSlider);
            mRed = new DebugSliderOverlay(scene, text + " Red", steps, defaultValueSlider);
            mGreen = new DebugSliderOverlay(scene, text + " Green", steps, defaultValueSlider);
            mBlue = new DebugSliderOverlay(scene, text + " Blue", steps, defaultValueSlider);

            // Shared by all four channels. The changed slider shows its channel in hex, so 0.5
            // becomes round(127.5) = 128, shown as "#80". The colour is rebuilt from all four
            // current values, and any slider whose SeekBar is not yet created reads 0.
            DebugSliderOverlayListener argbListener = new DebugSliderOverlayListener() {
                @Override
                public void onSliderSet(DebugSliderOverlay slider, float fraction) {
                    // Set the color as hex value on the slider.
                    slider.setValueExtraText(String.format("#%02X", Math.round(255f * fraction)));

                    // Construct the ARGB color from the individual sliders and pass it on to onColorSet().
                    onColorSet(Utils.ColorUtils.toArgb(mAlpha.getValue(), mRed.getValue(), mGreen.getValue(), mBlue.getValue()),
                            mAlpha.getValue(), mRed.getValue(), mGreen.getValue(), mBlue.getValue());
                }
            };

            // Listeners are attached after the sliders are constructed. Any initial progress set
            // during construction on the main thread therefore does not reach onColorSet().
            mAlpha.setListener(argbListener);
            mRed.setListener(argbListener);
            mGreen.setListener(argbListener);
            mBlue.setListener(argbListener);

            // The order of these calls is the row order in the list.
            addOverlay(mAlpha);
            addOverlay(mRed);
            addOverlay(mGreen);
            addOverlay(mBlue);
        }

        /** The color has changed.
         * @param argb the color stored in an int as 0xAARRGGBB
         * @param a alpha between 0.0 and 1.0
         * @param r red between 0.0 and 1.0
         * @param g green between 0.0 and 1.0
         * @param b blue between 0.0 and 1.0
         */
        protected void onColorSet(int argb, float a, float r, float g, float b) {

        }
    }

    private Label mValueLabel;
    private float mValue;
    private DebugSliderOverlayListener mListener;

    public interface DebugSliderOverlayListener {
        void onSliderSet(DebugSliderOverlay slider, float fraction);
    }

    /**
     * Constructor.
     */
    public DebugSliderOverlay(Scene scene) {
        this(scene, null);
    }

    /**
     * Constructor.
     * @param text name of the slider
     */
    public DebugSliderOverlay(Scene scene, String text) {
        // Defaults to 20 steps, starting at 10, which is 0.5.
        this(scene, text, 20);
    }

    /**
     * Constructor.
     * @param steps how many steps in the slider
     */
    public DebugSliderOverlay(Scene scene, int steps) {
        this(scene, null, steps, steps / 2);
    }

    /**
     * Constructor.
     * @param text name of the slider
     * @param steps how many steps in the slider
     */
    public DebugSliderOverlay(Scene scene, String text, int steps) {
        this(scene, text, steps, steps / 2);
    }

    /**
     * Constructor.
     * @param steps how many steps in the slider
     * @param defaultValueSlider the initial value of the slider in individual steps starting with 0
     */
    public DebugSliderOverlay(Scene scene, int steps, int defaultValueSlider) {
        this(scene, null, steps, defaultValueSlider);
    }

    /**
     * Constructor.
     * @param text name of the slider
     * @param steps how many steps in the slider
     * @param defaultValueSlider the initial value of the slider in individual steps starting with 0
     */
    public DebugSliderOverlay(Scene scene, String text, final int steps, final int defaultValueSlider) {
        Component container = new Component(scene);
        setComponent(container);

        Label textLabel = new Label(scene, text);
        textLabel.setTextShadow(2, 0, 0);
        textLabel.setPivotPoint(0, 1);
        container.addChild(textLabel);

        mValueLabel = new Label(scene);
        mValueLabel.setTextShadow(2, 0, 0);
        mValueLabel.setPivotPoint(1, 1);
        container.addChild(mValueLabel);

        // These sizes are in dp and converted to pixels. At density 2.0, 360 dp becomes 720 px.
        DisplayMetrics displayMetrics = scene.getContext().getResources().getDisplayMetrics();
        int seekBarWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, displayMetrics));
        int seekBarHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, displayMetrics));
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, displayMetrics));

        final ViewWrapper seekBarWrapper = new ViewWrapper(scene, null, seekBarWidth, seekBarHeight);
        // The wrapper has no view yet. It is added to the hierarchy by hand in createSeekBarView()
        // once the SeekBar is set.
        seekBarWrapper.setAutoUpdateViewHierarchy(false);
        container.addChild(seekBarWrapper);
        Layouter.place(textLabel, 0f, 1f, seekBarWrapper, 0f, 0f);
        Layouter.place(mValueLabel, 1f, 1f, seekBarWrapper, 1f, 0f);
        textLabel.moveX(padding);
        mValueLabel.moveX(-padding);
        // Sized before the SeekBar exists. This works because the wrapper already has its fixed
        // pixel size.
        container.setSizeToChildren();

        // Android views are created and touched on the main thread, so from any other thread the
        // creation is handed to scene.postTask. Until it runs, getValue() returns 0.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            scene.postTask(new Runnable() {
                @Override
                public void run() {
                    createSeekBarView(seekBarWrapper, steps, defaultValueSlider);
                }
            });
        } else {
            createSeekBarView(seekBarWrapper, steps, defaultValueSlider);
        }
    }

    /**
     * Set a listener.
     * @param listener the listener or null to remove the listener
     */
    public void setListener(DebugSliderOverlayListener listener) {
        // Only one listener is kept; a new one replaces the old.
        mListener = listener;
    }

    private void createSeekBarView(final ViewWrapper seekBarWrapper, int steps, int defaultValueSlider) {
        final Scene scene = seekBarWrapper.getScene();

        SeekBar seekBarView = new SeekBar(scene.getContext());
        seekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Steps must be above zero: 5 of 20 gives 0.25, while a max of 0 would give 0/0.
                mValue = progress / (float) seekBar.getMax();
                // The order is default text, then the subclass hook, then the listener, so a
                // listener may overwrite the label (the colour slider does). invalidate() comes
                // last so the redraw shows the final text.
                setValueText();
                onSliderSet(mValue);
                if (mListener != null) {
                    mListener.onSliderSet(DebugSliderOverlay.this, mValue);
                }
                scene.invalidate();
            }
        });

        // Max must be set before progress, or progress is clamped to the SeekBar's default max of
        // 100. Steps 200 with default 150 would start at 100. With a default of 0 the progress
        // does not change, so no callback fires and the value label stays empty.
        seekBarView.setMax(steps);
        seekBarView.setProgress(defaultValueSlider);

        // The change listener is attached before setProgress(), so a non-zero default updates the
        // labels.
        seekBarWrapper.setView(seekBarView);
        seekBarWrapper.addViewToHierarchy();
    }

    public void setValueText(String text) {
        mValueLabel.setText(text);
    }

    public void setValueExtraText(String text) {
        // A value of 0.5 with "#80" gives "0.50 #80". The number is formatted with the default
        // locale.
        setValueText(String.format("%.2f %s", getValue(), text));
    }

    private void setValueText() {
        setValueText(String.format("%.2f", getValue()));
    }

    /** Get the current value (0.0 - 1.0).
     * @return the current value (0.0 - 1.0)
     */
    public float getValue() {
        return mValue;
    }

    /** The value changed.
     * @param fraction the new value (0.0 - 1.0)
     */
    protected void onSliderSet(float fraction) {

    }
}
