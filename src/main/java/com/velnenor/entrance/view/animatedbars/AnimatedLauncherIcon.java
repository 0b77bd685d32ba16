package com.velnenor.entrance.view.animatedbars;

import com.velnenor.entrance.R;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;

/**
 * This class creates a representation of the launcher icon with animated bars.
 */
public class AnimatedLauncherIcon extends Component {

    private AnimatedBars mBars;

    /**
     * @param scene The scene
     * @param size  The size of the icon.
     * @param shouldBeAnimatedAtStart Define if animation on start should be played or not
     */
    public AnimatedLauncherIcon(Scene scene, float size, boolean shouldBeAnimatedAtStart) {
        super(scene);
        Image imageBackground = new Image(scene, R.drawable.launcher_bg);
        imageBackground.setSize(size, size);
        addChild(imageBackground);
        // Example: size 100 gives a bar height of 40, a width of 6.4 and spacing of 4.16.
        final float barHeight = size * 0.4f;
        final float barWidth = barHeight * 0.16f;
        final float spaceBetweenBars = barWidth * 0.65f;
        mBars = new AnimatedBars(scene, barWidth, barHeight, spaceBetweenBars, 0.85f, 1.1f);
        addChild(mBars);
        // Moves the bars by half the difference between the bottom and top inner margins. Example:
        // top 2 and bottom 6 move them down 2.
        mBars.move(0, (mBars.mMargin.bottom - mBars.mMargin.top) * 0.5f);
        Layouter.snapToPixel(mBars);
        Layouter.envelopDescendants(this);
        if (shouldBeAnimatedAtStart) {
            // Hidden until the start animation begins; setVisibleOnStart shows them then.
            mBars.setVisible(false);
            triggerStartAnimation();
        }
    }

    private void triggerStartAnimation() {
        ComponentAnimation animation = new ComponentAnimation(mBars, 400L, 700L);
        animation.setScaling(1.5f, 1f);
        animation.setAlpha(0, 1);
        animation.setVisibleOnStart(true);
        getScene().addTask(animation);
        // The wave runs only after the scale and fade animation finishes.
        animation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                mBars.animateBars();
            }
        });
    }

    /**
     * Call this method to trigger the bar animation
     * @param delay in milliseconds
     */
    public void animateBars(int delay) {
        mBars.animateBars(delay);
    }
}
