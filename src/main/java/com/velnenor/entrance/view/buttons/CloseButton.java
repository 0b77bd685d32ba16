/*
 * An accessible button that shows one image and tints that image's paint to show its state. Idle,
 * it uses a darkening filter derived from a brightness value. While pressed it uses a fixed
 * stronger darken. Keyboard focus event 2 switches it to mBlueLighting. mDefaultLighting is set by
 * setBrightness, which the constructor calls, so release and keyboard event 1 always have a filter
 * to restore. Each state change invalidates the component so the scene redraws it.
 */
package com.velnenor.entrance.view.buttons;

import android.graphics.LightingColorFilter;

import com.velnenor.entrance.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.input.KeyboardFocusManager;
import com.velnenor.flix.components.modifiers.LightingModifier;

/**
 * A light close button.
 */
public class CloseButton extends AccessibleButton {

    private final Image mImage;
    /**
     * Idle filter: rebuilt on every setBrightness call and put back after a press or after
     * keyboard event 1.
     */
    private LightingColorFilter mDefaultLighting;
    private LightingColorFilter mBlueLighting = new LightingColorFilter(0xFF42C1E5, 0x00000000);

    /**
     * Creates a new close button of given brightness.
     *
     * @param scene The scene to add it to.
     * @param brightness The brightness in the range 0..1.
     */
    public CloseButton(Scene scene, float brightness, int resource) {
        super(scene);
        mImage = new Image(scene, resource);
        setBrightness(brightness);
        addChild(mImage);
        // The button takes the image's size first, because the touch padding below reads
        // getWidth(); a 40-pixel-wide image gives 30 pixels of touch padding.
        setSizeTo(mImage);
        setTouchPadding(getWidth() * 0.75f);
    }

    public CloseButton(Scene scene) {
        this(scene, 1, R.drawable.close);
    }

    public CloseButton(Scene scene, int resource) {
        this(scene, 1, resource);
    }

    public CloseButton(Scene scene, float brightness) {
        this(scene, brightness, R.drawable.close);
    }

    public void setBrightness(float brightness) {
        // The darken amount is the complement of brightness: brightness 1 gives 0 and brightness
        // 0.25 gives 0.75.
        mDefaultLighting = LightingModifier.getDarkenFilter(1 - brightness);
        mImage.getPaint().setColorFilter(mDefaultLighting);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        // Keeps the image the same size as the button, so the drawn image follows any resize.
        mImage.setSize(width, height);
    }

    @Override
    public void onPress(float x, float y) {
        super.onPress(x, y);
        // The press darken is fixed at 0.8 whatever the brightness; onRelease restores
        // mDefaultLighting.
        mImage.getPaint().setColorFilter(LightingModifier.getDarkenFilter(0.8f));
        getScene().invalidateComponent(this);
    }

    @Override
    public void onRelease(float x, float y) {
        super.onRelease(x, y);
        mImage.getPaint().setColorFilter(mDefaultLighting);
        getScene().invalidateComponent(this);
    }

    @Override
    public boolean onKeyboardFocusEvent(KeyboardFocusManager manager, int keyEvent, Component p, int direction) {
        super.onKeyboardFocusEvent(manager, keyEvent, p, direction);
        // After the superclass handles the event, keyEvent 2 applies mBlueLighting and 1 restores
        // the idle filter; any other value leaves the paint alone. True is returned whatever the
        // superclass returned.
        switch (keyEvent) {
            case 2:
                mImage.getPaint().setColorFilter(mBlueLighting);
                getScene().invalidateComponent(this);
                break;
            case 1:
                mImage.getPaint().setColorFilter(mDefaultLighting);
                getScene().invalidateComponent(this);
                break;
            default:
                break;
        }

        return true;
    }
}
