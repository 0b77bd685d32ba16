package com.velnenor.entrance.landingpage.cards.dialog;

import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.input.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;

/**
 * Component that has a single button for the user to choose. The actual text on the button
 * can be set in the constructor.
 */
public class SingleChoiceComponent extends Component implements AccessibleButtonListener {
    private ChoiceListener mListener;
    private final AccessibleButton mButton;

    /**
     * Creates an instance with the choice set to the supplied string.
     * @param scene The scene of the component.
     * @param firstChoiceText The text on the button.
     * @param listener The listener.
     */
    public SingleChoiceComponent(Scene scene, String firstChoiceText, ChoiceListener listener) {
        super(scene);
        mListener = listener;

        // Only two of the four inner margin values are non-zero.
        setInnerMargin(0, 0, U.adpi(16), U.adpi(8));

        mButton = new ChoiceButton(scene, firstChoiceText, Theme.CardPositiveButtonTextArgb);
        mButton.setPadding(U.adpi(4), 0, U.adpi(4), 0);
        mButton.addButtonListener(this);
        addChild(mButton);
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {
        super.onLayout(parentWidth, parentHeight);
        // The height is fixed at U.adpi(56) whatever parentHeight is passed; the width follows the
        // parent.
        setSize(parentWidth, U.adpi(56));

        // The button is aligned to the right edge and centred vertically.
        Layouter.place(mButton, 1.0f, 0.5f, this, 1.0f, 0.5f, 2);
    }

    @Override
    public void onPress(Button button, float x, float y) {}

    @Override
    public void onRelease(Button button, float x, float y) {}

    @Override
    public void onClick(Button button, float x, float y) {
        // Only index 0 is ever reported. With a null listener, clicks are ignored.
        if (mListener != null && button == mButton) {
            mListener.onChoiceSelected(0);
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

    @Override
    public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager source,
            int event, int direction) {
        // Never handles keyboard focus events, so they are left to the caller. The other empty
        // callbacks exist only to satisfy the listener interface.
        return false;
    }
}
