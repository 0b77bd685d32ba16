package com.velnenor.entrance.view.animatedbars;

import android.graphics.ColorFilter;

import com.velnenor.entrance.R;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.Layouter;

/**
 * Button wrapper for the five animated bars. This class handle visual response to highlight and press.
 * It also has function to animate the bars from the outside.
 */
public class AnimatedBarsButton extends AccessibleButton {

    protected NinePatchImage mHighlightImage;
    protected AnimatedBars mAnimatedBars;

    /**
     * @param scene The scene
     * @param barWidth The width of every bar
     * @param barHeight The height of a bar
     * @param spaceBetweenBars The space between every bar
     */
    public AnimatedBarsButton(Scene scene, float barWidth, float barHeight, float spaceBetweenBars) {
        super(scene);
        // Brightness and saturation of 1 are passed to the colour matrix.
        mAnimatedBars = new AnimatedBars(scene, barWidth, barHeight, spaceBetweenBars, 1, 1);
        addChild(mAnimatedBars);
        Layouter.envelopDescendants(this);
        Layouter.snapToPixel(this);
    }

    @Override
    public void onPress(float x, float y) {
        super.onPress(x, y);
        // The lighten filter replaces the bars' paint filter while pressed. Release clears it with
        // null.
        setButtonColorFilter(LightingModifier.getLightenFilter(0.3f));
        getScene().invalidateComponent(this);
    }

    @Override
    public void onRelease(float x, float y) {
        super.onRelease(x, y);
        setButtonColorFilter(null);
        getScene().invalidateComponent(this);
    }

    private void setButtonColorFilter(ColorFilter colorFilter) {
        mAnimatedBars.setButtonColorFilter(colorFilter);
    }

    public void setHighlight(boolean highlight) {
        if (highlight) {
            // The highlight is sized to the button at the time of the call and is not resized
            // later.
            mHighlightImage = new NinePatchImage(getScene(), R.drawable.focus_highlight);
            mHighlightImage.setContentSize(getWidth(), getHeight());
            addChild(mHighlightImage);
        } else {
            removeChild(mHighlightImage);
        }
    }

    /**
     * Animates the bars
     */
    public void animate(){
        mAnimatedBars.animateBars();
    }
}
