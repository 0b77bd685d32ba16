/*
 * Builds a fixed-height button whose only child is a label showing the caption upper-cased, while
 * the accessibility description keeps the caption exactly as given.
 */
package com.velnenor.entrance.landingpage.cards.dialog;

import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.Locale;

/**
 * A clickable button showing an upper-cased choice caption.
 */
public class ChoiceButton extends AccessibleButton {

    public ChoiceButton(Scene scene, String caption, int textColorArgb) {
        super(scene);
        setDescription(caption);

        setInnerMargin(U.adpi(8));
        Label label = new Label(scene, TextAppearance.BUTTON);
        label.setText(caption.toUpperCase(Locale.getDefault()));
        label.setTextColor(textColorArgb);
        addChild(label);
        // Width is the larger of U.adpi(64) and the label width plus U.adpi(16), so a short
        // caption still gets the minimum width.
        setWidth(Math.max(U.adpi(64), label.getWidth() + U.adpi(16)));
        setHeight(U.adpi(48));
    }

}
