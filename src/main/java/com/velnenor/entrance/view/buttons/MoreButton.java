package com.velnenor.entrance.view.buttons;

import com.velnenor.entrance.R;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.Locale;

/**
 * {@link AccessibleButton} with the style to be used for a generic search-related
 * "More..." button type. It should be used within another parent component that
 * takes care of what will happen when that button is pressed.
 */
public class MoreButton extends AccessibleButton {

    /**
     * These values come from U.xdpi and are fixed once, when the class loads.
     */
    private static final int MARGIN_WIDTH = U.xdpi(24, 0.2f);
    private static final int BUTTON_HEIGHT = U.xdpi(78, 0.2f);

    private final Rectangle mBackground;

    /** Label text. */
    private final Label mLabel;

    /**
     * @param scene Scene to apply to.
     * @param maxTextWidth Max width for the label text before it will wrap.
     * @param buttonColor Color (with transparency) for the button.
     */
    public MoreButton(Scene scene, float maxTextWidth, int buttonColor) {
        super(scene);
        mBackground = new Rectangle(getScene(), buttonColor);
        mBackground.setRoundedCorners(U.adpi(2), U.adpi(2));

        addChild(mBackground);

        String moreText = scene.getContext()
                .getResources()
                .getString(R.string.search_more);

        mLabel = new Label(scene,
                moreText.toUpperCase(Locale.getDefault()),
                TextAppearance.BUTTON);

        // The maximum width must be set before the label's width is read for the background size
        // below.
        mLabel.setTextMaxWidth(maxTextWidth);

        mBackground.addChild(mLabel);

        // The background is the label width plus a margin on each side. For example, a 100 px
        // label with a 20 px margin gives 140 px.
        mBackground.setSize(mLabel.getWidth() + (MARGIN_WIDTH * 2), BUTTON_HEIGHT);
        // This button's bounds then follow the background, which holds the label.
        Layouter.envelopChildren(this);

        setTouchPadding(U.GRID);
    }

}
