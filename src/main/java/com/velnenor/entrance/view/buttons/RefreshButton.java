/*
 * An image button that darkens its image while pressed and applies mBlueLighting on keyboard focus
 * event 2. The filter is removed on release and on event 1, and each change requests a redraw. The
 * constructor names the component "RefreshButton".
 */
package com.velnenor.entrance.view.buttons;

import android.graphics.LightingColorFilter;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.input.KeyboardFocusManager;
import com.velnenor.flix.components.modifiers.LightingModifier;

public class RefreshButton extends AccessibleImageButton {

    private LightingColorFilter mBlueLighting = new LightingColorFilter(0xFF42C1E5, 0x00000000);

    public RefreshButton(Scene scene, int image) {
        super(scene, image);
        // Touch padding equals the width as it stands after the superclass constructor has run.
        setTouchPadding(getWidth());
        setName("RefreshButton");
    }

    @Override
    public void onPress(Button button, float x, float y) {
        super.onPress(button, x, y);
        // Fixed 0.8 darken while the button is held down.
        getImage().getPaint().setColorFilter(LightingModifier.getDarkenFilter(0.8f));
        getScene().invalidateComponent(this);
    }

    @Override
    public void onRelease(Button button, float x, float y) {
        super.onRelease(button, x, y);
        // Release clears the filter to null, since there is no idle tint to restore.
        getImage().getPaint().setColorFilter(null);
        getScene().invalidateComponent(this);
    }

    @Override
    public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager manager, int keyEvent, int direction) {
        // keyEvent 2 tints and 1 clears; other values change nothing. Unlike CloseButton, the
        // superclass is not called, and true is always returned.
        switch (keyEvent) {
            case 2:
                getImage().getPaint().setColorFilter(mBlueLighting);
                getScene().invalidateComponent(this);
                break;
            case 1:
                getImage().getPaint().setColorFilter(null);
                getScene().invalidateComponent(this);
                break;
            default:
                break;
        }

        return true;
    }
}
