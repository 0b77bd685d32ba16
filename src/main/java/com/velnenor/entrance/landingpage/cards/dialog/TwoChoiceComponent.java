/*
 * Lays out a fixed-height row of two caption buttons aligned to the right edge and reports a click
 * to a ChoiceListener as index 0 or 1. The second choice sits outermost, and the first is placed
 * just left of it. Both buttons use the nested ChoiceButton with its fixed caption size rather
 * than the package's top-level class, because the nested class shadows it inside this file. Only
 * onClick acts on button events; the other button callbacks are empty.
 */
package com.velnenor.entrance.landingpage.cards.dialog;

import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.input.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.Locale;

/**
 * Component that has two buttons for the user to choose between. The actual text on the buttons
 * can be set in the constructor.
 */
public class TwoChoiceComponent extends Component implements AccessibleButtonListener {
    private ChoiceListener mListener;
    private final AccessibleButton mFirstChoiceButton;
    private final AccessibleButton mSecondChoiceButton;

    /**
     * Creates an instance with the choices set to the supplied strings.
     * @param scene The scene of the component.
     * @param firstChoiceText The text on the first button.
     * @param secondChoiceText The text on the second button.
     * @param listener The listener.
     */
    public TwoChoiceComponent(Scene scene, String firstChoiceText, String secondChoiceText,
                ChoiceListener listener) {
        super(scene);
        mListener = listener;

        setInnerMargin(0, 0, U.adpi(16), U.adpi(8));

        mFirstChoiceButton = new ChoiceButton(scene, firstChoiceText, Theme.CardDefaultButtonTextArgb);
        mFirstChoiceButton.setPadding(U.adpi(4), 0, U.adpi(4), 0);
        mFirstChoiceButton.addButtonListener(this);
        addChild(mFirstChoiceButton);

        mSecondChoiceButton = new ChoiceButton(scene, secondChoiceText, Theme.CardPositiveButtonTextArgb);
        // Only left padding here, giving the gap between the two captions, while the first button
        // is padded on both sides.
        mSecondChoiceButton.setPadding(U.adpi(4), 0, 0, 0);
        mSecondChoiceButton.addButtonListener(this);
        addChild(mSecondChoiceButton);
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {
        super.onLayout(parentWidth, parentHeight);
        // Width follows the parent and height is fixed at U.adpi(56), whatever the buttons
        // measure.
        setSize(parentWidth, U.adpi(56));

        // The second button must be placed first, because the first is positioned relative to it:
        // the first button's right-centre goes to the second button's left-centre.
        Layouter.place(mSecondChoiceButton, 1.0f, 0.5f, this, 1.0f, 0.5f, 2);
        Layouter.place(mFirstChoiceButton, 1.0f, 0.5f, mSecondChoiceButton, 0f, 0.5f);
    }

    @Override
    public void onPress(Button button, float x, float y) {}

    @Override
    public void onRelease(Button button, float x, float y) {}

    @Override
    public void onClick(Button button, float x, float y) {
        // A null listener makes every click a no-op. Clicks from any other button are ignored too,
        // and indices follow position, 0 for the left button and 1 for the right.
        if (mListener != null) {
            if (button == mFirstChoiceButton) {
                mListener.onChoiceSelected(0);
            } else if (button == mSecondChoiceButton) {
                mListener.onChoiceSelected(1);
            }
        }
    }

    @Override
    public void onLongPress(Button button, float x, float y) {}

    @Override
    public void onDragStart(Button button, float x, float y) {}

    @Override
    public void onDrag(Button button, float x, float y) {}

    @Override
    public void onDragEnter(Button button, float x, float y) {}

    @Override
    public void onDragExit(Button button, float x, float y) {}

    @Override
    public void onHoverEnter(Button button) {}

    @Override
    public void onHoverExit(Button button) {}

    /**
     * Returns false for every focus event.
     */
    @Override
    public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager source,
            int event, int direction) {
        return false;
    }

    /**
     * A choice button whose caption uses a fixed text size.
     */
    private static class ChoiceButton extends AccessibleButton {
        /**
         * Fixed caption size, applied after the label is created with the BUTTON appearance, so it
         * replaces that appearance's size.
         */
        private final float mButtonCaptionTextSize = U.adpi(14);

        public ChoiceButton(Scene scene, String caption, int textColorArgb) {
            super(scene);
            setDescription(caption);

            setInnerMargin(U.adpi(8));
            Label label = new Label(scene, TextAppearance.BUTTON);
            // Upper-casing uses the default locale, so the same caption can render differently
            // across locales, for example with Turkish dotted and dotless i.
            label.setText(caption.toUpperCase(Locale.getDefault()));
            label.setTextSize(mButtonCaptionTextSize);
            label.setTextColor(textColorArgb);
            addChild(label);
            // The label is measured after its text size is set, so the width reflects the fixed
            // caption size and never drops below U.adpi(64).
            setWidth(Math.max(U.adpi(64), label.getWidth() + U.adpi(16)));
            setHeight(U.adpi(48));
        }
    }
}
