/*
 * A component wrapping an AccessibleButton that holds an uppercased Label; listener and consume
 * settings are forwarded to that inner button. Its size comes from one of two places. With
 * auto-sizing on, it is the label size plus twice mTextMargin, recomputed by a bounds listener on
 * the label whenever the label's size changes. Otherwise it comes from an explicit setSize, which
 * turns auto-sizing off first. mSizeListener is non-null only while auto-sizing is on.
 */
package com.velnenor.entrance.view.buttons;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.Locale;

public class TextButton extends Component implements Button.ButtonComponent {

    private ComponentListeners.BoundsChangeListener.Adapter mSizeListener;
    private Label mLabel;
    private boolean mAutoSizeToText;
    private float mTextMargin;
    private Button mButton;

    public TextButton(Scene scene, int text) {
        this(scene, text, 0xFF000000);
    }

    public TextButton(Scene scene, String text) {
        this(scene, text, 0xFF000000);
    }

    public TextButton(Scene scene, int text, int color) {
        // The string resource id is resolved to text before delegating.
        this(scene, scene.getContext().getResources().getString(text), color);
    }

    public TextButton(Scene scene, String text, int color) {
        super(scene);
        mButton = new AccessibleButton(scene);
        // Touch padding goes on the inner button, which receives the input.
        mButton.setTouchPadding(U.adpi(16));
        addChild(mButton);
        mLabel = new Label(getScene(), TextAppearance.BUTTON);
        mButton.addChild(mLabel);
        // Text is uppercased with the default locale before display.
        mLabel.setText(text.toUpperCase(Locale.getDefault()));
        mLabel.setTextColor(color);
    }

    public Label getLabel() {
        return mLabel;
    }

    @Override
    public Button getButton() {
        return mButton;
    }

    public void addButtonListener(ButtonListener listener) {
        mButton.addButtonListener(listener);
    }

    public void removeButtonListener(ButtonListener listener) {
        mButton.removeButtonListener(listener);
    }

    /**
     * @param width Text margin size in pixels
     */
    public void setTextMargin(float width) {
        mTextMargin = width;
        // A new margin resizes the button at once only while auto-sizing; otherwise it is used by
        // the next setSize to limit the label width.
        if (mAutoSizeToText) {
            autoSizeToText();
        }
    }

    /**
     * @param autoSize If set to true, the button will set it's size to the size of its text, plus
     *            the text margin size.
     */
    public void setAutoSizeToText(boolean autoSize) {
        // Nothing happens when the flag already matches, so repeated true calls never register a
        // second listener.
        if (autoSize != mAutoSizeToText) {
            if (autoSize) {
                if (mSizeListener == null) {
                    mSizeListener = new ComponentListeners.BoundsChangeListener.Adapter() {
                        @Override
                        public void onSizeChanged(Component comp, float width, float height) {
                            TextButton.this.autoSizeToText();
                        }
                    };
                    mLabel.getListeners().addListener(mSizeListener);
                    // Sizes the button immediately, because the listener only fires on later label
                    // size changes.
                    autoSizeToText();
                }
            } else {
                // Detaches the listener and clears it, keeping mSizeListener null while
                // auto-sizing is off.
                mLabel.getListeners().removeListener(mSizeListener);
                mSizeListener = null;
            }
            mAutoSizeToText = autoSize;
        }
    }

    public void setConsumeTouchEvents(boolean consume) {
        mButton.setConsumeTouchEvents(consume);
    }

    public void setConsumeClicks(boolean consume) {
        mButton.setConsumeClicks(consume);
    }

    @Override
    public void setSize(float width, float height) {
        // An explicit size overrides auto-sizing, so later label size changes cannot undo it.
        setAutoSizeToText(false);

        super.setSize(width, height);
        // The label may use the width minus both margins: width 200 with margin 16 gives a max
        // text width of 168.
        mLabel.setTextMaxWidth(width - 2.0f * mTextMargin);
        mButton.setSize(width, height);
    }

    private void autoSizeToText() {
        // A 100 by 20 label with margin 8 gives 116 by 36. The superclass setSize is called
        // directly, because this class's override would switch auto-sizing off.
        float width = mLabel.getWidth() + 2 * mTextMargin;
        float height = mLabel.getHeight() + 2 * mTextMargin;
        super.setSize(width, height);
        // The inner button is kept the same size as this component, so its touch area covers the
        // whole button.
        mButton.setSize(width, height);
    }

    public void setTextColor(int color) {
        mLabel.setTextColor(color);
    }
}
