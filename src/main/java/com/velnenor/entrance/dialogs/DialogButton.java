/*
 * Makes a dialog button from a nine-patch background and a text label that follow the button's
 * size. setSize resizes the background and limits the label's width to the button width minus 36
 * dp. Pressing swaps the background's colour filter, lightening it or darkening it in the light
 * theme. Release restores the default filter, and each change invalidates the button so it is
 * redrawn.
 */
package com.velnenor.entrance.dialogs;

import android.graphics.ColorFilter;

import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

/**
 * Common button used by the dialogs.
 */
public class DialogButton extends AccessibleButton {
    private final NinePatchImage mBackground;
    private final Label mLabel;

    public DialogButton(Scene scene, int backgroundImageId, int labelResId) {
        super(scene);
        mBackground = new NinePatchImage(scene, backgroundImageId);
        mBackground.getPaint().setColorFilter(ViewDialog.DEFAULT_COLOR_FILTER);
        addChild(mBackground);
        mLabel = new Label(scene, labelResId, TextAppearance.BUTTON);
        addChild(mLabel);
    }

    /**
     * Delegates to the other constructor first, so the background and label exist before the
     * overridden setSize uses them.
     */
    public DialogButton(Scene scene, float width, float height, int backgroundImageId,
            int labelResId) {

        this(scene, backgroundImageId, labelResId);
        setSize(width, height);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBackground.setContentSize(width, height);
        // Leaves 36 dp of horizontal padding; for example, a button 200 dp wide lets the label use
        // 164 dp.
        mLabel.setTextMaxWidth(width - U.dpi(36f));
    }

    @Override
    public void onPress(float x, float y) {
        super.onPress(x, y);
        // Lightens by 0.2 by default, but darkens by 0.1 in the light theme.
        ColorFilter filter = LightingModifier.getLightenFilter(0.2f);
        if (EntrancePreferences.isLightTheme()) {
            filter = LightingModifier.getDarkenFilter(0.1f);
        }
        mBackground.getPaint().setColorFilter(filter);
        getScene().invalidateComponent(this);
    }

    @Override
    public void onRelease(float x, float y) {
        super.onRelease(x, y);
        // Restores the same filter the constructor set.
        mBackground.getPaint().setColorFilter(ViewDialog.DEFAULT_COLOR_FILTER);
        getScene().invalidateComponent(this);
    }

    public NinePatchImage getBackground() {
        return mBackground;
    }

    public Label getLabel() {
        return mLabel;
    }
}
