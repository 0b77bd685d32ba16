/*
 * An accessible button with a RippleButton child that fills it. Its background switches between a
 * normal color and a selected color through setSelected. The shorter constructors pass 0 for the
 * normal color, and the first one also passes 0 for the selected color.
 */
package com.velnenor.entrance.view.buttons;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;

public class ListButton extends AccessibleButton {

    private final int mSelectedColor;
    private final int mNormalColor;
    private RippleButton mButton;
    private boolean mSelected;

    public ListButton(Scene scene, int rippleColor, ButtonListener.Adapter listener) {
        this(scene, 0, 0, rippleColor, listener);
    }

    public ListButton(Scene scene, int selectedColor, int rippleColor, ButtonListener.Adapter listener) {
        this(scene, 0, selectedColor, rippleColor, listener);
    }

    public ListButton(Scene scene, int normalColor, int selectedColor, int rippleColor,
            ButtonListener.Adapter listener) {
        super(scene);

        mNormalColor = normalColor;
        mSelectedColor = selectedColor;

        mButton = new RippleButton(scene, rippleColor);
        // The ripple child does not consume clicks; the listener is attached to this outer button,
        // not to the ripple.
        mButton.setConsumeClicks(false);

        addChild(mButton);
        setBackgroundColor(normalColor);

        if (listener != null) {
            addButtonListener(listener);
        }
    }

    @Override
    protected void onLayout(float width, float height) {
        // Takes the full size offered by layout, then resizes the ripple child to match.
        setSize(width, height);
        mButton.setSizeTo(this);
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        setBackgroundColor(mSelected ? mSelectedColor : mNormalColor);

        // The background color is set either way; only the redraw request depends on being visible
        // on screen.
        if (isVisibleOnScreen()) {
            getScene().invalidateComponent(this);
        }
    }

    public boolean isSelected() {
        return mSelected;
    }

}
