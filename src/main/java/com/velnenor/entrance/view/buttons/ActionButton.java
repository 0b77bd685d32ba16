/*
 * Wraps a Button holding an upper-cased Label in a component whose size and colour drive both
 * children. Pressing the button tints the label 30% of the way toward white, and a release
 * schedules a task 200 later that puts the stored colour back. setSize passes the size to the
 * button and re-lays out, and onLayout bounds the label by that width before placing and
 * pixel-snapping it.
 */
package com.velnenor.entrance.view.buttons;

import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.Locale;

public class ActionButton extends Component {
    protected static final float MARGIN = U.GRID;
    private int mColor = Theme.LightPrimaryColorArgb;
    private Button mButton;
    private Label mLabel;

    public ActionButton(Scene scene, String text) {
        super(scene);
        mButton = new Button(scene);
        addChild(mButton);
        // The touch area reaches MARGIN beyond the button's bounds.
        mButton.setTouchPadding(MARGIN);
        {
            mLabel = new Label(getScene(), TextAppearance.BUTTON);
            mButton.addChild(mLabel);
            // The text is upper-cased with the default locale, so the result depends on the device
            // language.
            mLabel.setText(text.toUpperCase(Locale.getDefault()));
            mLabel.setTextColor(mColor);
        }
        mButton.addButtonListener(new AccessibleButtonListener.Adapter() {
            @Override
            public void onPress(Button button, float localX, float localY) {
                // Blending in 0.3 of opaque white lightens the current colour while the button is
                // held.
                mLabel.setTextColor(Utils.ColorUtils.blendArgb(mColor, 0xFFFFFFFF, 0.3f));
            }

            @Override
            public void onRelease(Button button, float localX, float localY) {
                // The colour is restored after a delay rather than at once, so a quick tap still
                // shows the pressed tint briefly.
                getScene().addDelayedTask(new Scheduler.Task() {
                    @Override
                    public boolean onUpdate(long time) {
                        mLabel.setTextColor(mColor);
                        return false;
                    }
                }, 200);
            }
        });
    }

    public ActionButton(Scene scene, String caption, AccessibleButtonListener listener) {
        this(scene, caption);
        // The caller's listener is added after the colour-changing listener from the other
        // constructor, and both stay attached.
        mButton.addButtonListener(listener);
    }

    public void setConsumeTouchEvents(boolean consumeTouchEvents) {
        mButton.setConsumeTouchEvents(consumeTouchEvents);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mButton.setSize(width, height);
        // The layout runs only after the component and the button both have the new size.
        layout(width, height);
    }

    public void setSizeToFitButtonLabel() {
        // The label's max width is set to 0 before its size is read; that size then goes to
        // setSize, which lays out again with the new width.
        mLabel.setTextMaxWidth(0);
        setSize(mLabel.getWidth(), mLabel.getHeight());
    }

    public void setColor(int color) {
        // Storing the colour matters because the release task restores the label to mColor.
        mColor = color;
        mLabel.setTextColor(color);
    }

    @Override
    protected void onLayout(float width, float height) {
        mLabel.setTextMaxWidth(width);
        // The label is placed relative to the button it sits in and then snapped to whole pixels.
        Layouter.place(mLabel, 1, 1, mButton, 1, 1);
        Layouter.snapToPixel(mLabel);
    }
}
