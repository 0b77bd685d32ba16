/*
 * Builds a row of five tinted bar images from one nine-patch drawable and animates them as a
 * staggered vertical wave. The constructor tints each bar through createColoredBitmap, adds the
 * bars as children and lays them out left to right, each anchored to the previous bar's inner edge
 * and shifted by the given spacing. animateBars makes one WaveAnimation per bar with rising start
 * offsets, groups them in an AnimationSet and gives the set to the scene after a delay.
 * setButtonColorFilter lets a wrapping button recolor all bars on press.
 */
package com.velnenor.entrance.view.animatedbars;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;

import com.velnenor.entrance.R;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;

/**
 * This class creates five colored bars that can be animated in a wave.
 */
public class AnimatedBars extends Component {
    protected Image mRedBar;
    protected Image mBlueBar;
    protected Image mGreenBar;
    protected Image mPurpleBar;
    protected Image mOrangeBar;
    /**
     * Inner margin of the nine-patch drawable, shared by all five bars; AnimatedLauncherIcon reads
     * it to shift the bars down by half of bottom minus top.
     */
    protected RectF mMargin;


    /**
     * @param scene The scene
     * @param barWidth The width of a bar
     * @param barHeight The height of a bar
     * @param spaceBetweenBars The space between every animated bar
     * @param brightness The brightness of the animated bars
     * @param saturation The saturation of the animated bars
     */
    public AnimatedBars(Scene scene, float barWidth, float barHeight, float spaceBetweenBars,
            float brightness, float saturation) {
        super(scene);
        int blue = 0x019CBD;
        int red = 0xCC2626;
        int green = 0x8EC62D;
        int purple = 0xB827F2;
        int orange = 0xF5781E;

        mRedBar = createColoredBitmap(scene, red, barWidth, barHeight, brightness, saturation);
        mBlueBar = createColoredBitmap(scene, blue, barWidth, barHeight, brightness, saturation);
        mGreenBar = createColoredBitmap(scene, green, barWidth, barHeight, brightness, saturation);
        mPurpleBar = createColoredBitmap(scene, purple, barWidth, barHeight, brightness,
                saturation);
        mOrangeBar = createColoredBitmap(scene, orange, barWidth, barHeight, brightness, saturation);

        addChild(mRedBar);
        addChild(mBlueBar);
        addChild(mGreenBar);
        addChild(mPurpleBar);
        addChild(mOrangeBar);

        setPreventLayoutMirroringOnChildren(true);

        NinePatchImage img = new NinePatchImage(scene, R.drawable.launcher_bar);

        mMargin = img.getInnerMargin();

        // The margin must be set before the placements below, since they align bars by their inner
        // edges.
        mRedBar.setInnerMargin(mMargin);
        mBlueBar.setInnerMargin(mMargin);
        mGreenBar.setInnerMargin(mMargin);
        mPurpleBar.setInnerMargin(mMargin);
        mOrangeBar.setInnerMargin(mMargin);

        // Each bar is snapped before the next one is placed against it, so every placement starts
        // from a whole-pixel position; the row then grows to enclose all bars.
        Layouter.snapToPixel(mRedBar);
        Layouter.place(mBlueBar, 0, 0, EDGE_INNER, mRedBar, 1, 0, EDGE_INNER);
        mBlueBar.move(spaceBetweenBars, 0);
        Layouter.snapToPixel(mBlueBar);
        Layouter.place(mGreenBar, 0, 0, EDGE_INNER, mBlueBar, 1, 0, EDGE_INNER);
        mGreenBar.move(spaceBetweenBars, 0);
        Layouter.snapToPixel(mGreenBar);
        Layouter.place(mPurpleBar, 0, 0, EDGE_INNER, mGreenBar, 1, 0, EDGE_INNER);
        mPurpleBar.move(spaceBetweenBars, 0);
        Layouter.snapToPixel(mPurpleBar);
        Layouter.place(mOrangeBar, 0, 0, EDGE_INNER, mPurpleBar, 1, 0, EDGE_INNER);
        mOrangeBar.move(spaceBetweenBars, 0);
        Layouter.snapToPixel(mOrangeBar);
        Layouter.envelopDescendants(this);
        Layouter.snapToPixel(this);
    }


    /**
     * A new nine-patch is sized to the bar, given a color matrix filter built from a fixed source
     * hue, the target color, brightness and saturation, and rendered to a bitmap that backs a
     * plain Image.
     */
    private static Image createColoredBitmap(Scene scene, int targetColor, float width, float height, float brightness, float saturation) {
        NinePatchImage glowImage = new NinePatchImage(scene, R.drawable.launcher_bar);
        glowImage.setContentSize(width, height);
        int sourceBitmapHue = 200;
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(
                EntranceUtils.calculateColorMatrix(sourceBitmapHue, targetColor, brightness, saturation));
        glowImage.getPaint().setColorFilter(colorFilter);
        return new Image(scene, glowImage.createBitmap());
    }


    /**
     * Sets the colorfilter of all the button bitmaps.
     * Note: This is only done to make the button respond to press
     *
     * @param colorFilter The filter to set, or null to clear it
     */
    public void setButtonColorFilter(ColorFilter colorFilter) {
        mPurpleBar.getPaint().setColorFilter(colorFilter);
        mBlueBar.getPaint().setColorFilter(colorFilter);
        mRedBar.getPaint().setColorFilter(colorFilter);
        mGreenBar.getPaint().setColorFilter(colorFilter);
        mOrangeBar.getPaint().setColorFilter(colorFilter);
    }

    public void animateBars() {
        animateBars(1500, 0, 1);
    }

    public void animateBars(long delay) {
        animateBars(2500, delay, 2);
    }

    /**
     * Every bar runs for time minus 400 and starts at offsets 0, 100, 200, 300 and 400 (300
     * divided by 3 in integer math), so the last bar ends exactly at time. Example: time 1500
     * gives 1100 per bar, the last running from 400 to 1500; time 2500 gives 2100 per bar.
     */
    private Animation animateBars(long time, long delay, int cycles) {
        final long duration = time - 400;
        final long offset = 300;
        final AnimationSet animationSet = new AnimationSet();
        Animation animation1 = new WaveAnimation(mRedBar, duration, 0, cycles);
        Animation animation2 = new WaveAnimation(mBlueBar, duration, offset / 3, cycles);
        Animation animation3 = new WaveAnimation(mGreenBar, duration, offset / 3 * 2, cycles);
        Animation animation4 = new WaveAnimation(mPurpleBar, duration, offset, cycles);
        Animation animation5 = new WaveAnimation(mOrangeBar, duration, offset / 3 * 4, cycles);
        animationSet.addAnimation(animation1);
        animationSet.addAnimation(animation2);
        animationSet.addAnimation(animation3);
        animationSet.addAnimation(animation4);
        animationSet.addAnimation(animation5);

        // The set is added to the scene only once the delay has passed, so no bar moves before
        // then.
        getScene().addDelayedTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long curTime) {
                getScene().addTask(animationSet);
                return false;
            }
        }, delay);
        return animationSet;
    }

    private class WaveAnimation extends Animation {
        private Component mComponent;
        private float mMoveY;
        final float mNumOfCycles;

        public WaveAnimation(Component component, long duration, long delay, int cycles) {
            super(duration, delay);
            mComponent = component;
            // Amplitude is a tenth of the bar height, read once at construction; a bar 50 high
            // swings by 5.
            mMoveY = mComponent.getHeight() / 10;
            mNumOfCycles = cycles;
        }

        @Override
        public void onUpdate(float progress, float dt) {
            // Progress is eased by smoothOut, then mapped onto cycles full sine periods starting
            // at minus pi, where the sine is 0, so the bar starts from rest and moves toward
            // negative Y during the first half period.
            final double wave = Math.sin(- Math.PI + (Utils.smoothOut(progress, 2.3f)) * mNumOfCycles * Math.PI * 2);
            mComponent.setY((float) (mMoveY * wave));
            // The whole bar row is invalidated on each update, not only the moving bar.
            mComponent.getScene().invalidateComponent(AnimatedBars.this);
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Puts the bar back at Y 0 in case the last update left it off the baseline.
            mComponent.setY(0);
        }
    }
}
