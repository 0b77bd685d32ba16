/*
 * Builds a welcome illustration from layered images (sky, moon, clouds, planet, castle, knight,
 * sack figure, ground and a person) inside a 1200-unit content component that is scaled to the
 * scene width, then plays a staggered intro animation over it. The constructor runs setup once,
 * which creates the layers, sizes the sky circle from the ground's position and hides the animated
 * layers until their animations reveal them. runIntroAnimation posts one delayed runnable that
 * starts every per-layer animation, and each animation adds its own delay to stagger the layers.
 * Every task and posted runnable is registered under the shared mAnimId key, so removeAnimations
 * can cancel them all together. Bounces pair a SpringDynamics task with a timed Animation that
 * loosens the spring as time passes.
 */
package com.velnenor.entrance.dialogs;

import android.view.animation.Interpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Circle;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

/**
 * Animating image of a castle and planets
 */
public class AnimatingWelcomeImage extends Image {
    private static final long SACKBOY_ANIM_DELAY = 0;
    private static final long KNIGHT_ANIM_DELAY = 300;
    private static final long PLANET_ANIM_DELAY = 150;
    private static final long PERSON_ANIM_DURATION = 800;
    private static final long CASTLE_ANIM_DURATION = 650;
    private static final long CASTLE_ANIM_DELAY = 500;
    private static final long BACKGROUND_ANIM_DELAY = 300;
    private static final long SKY_ANIM_DURATION = 500;
    /** Speeds up the animation if the value is over 1.0 or slows down if under 1.0 */
    private static final float ANIM_SPEED = 1;
    /**
     * Key shared by every task and delayed runnable this image gives the scene; removeAnimations
     * removes by this key, so any new task must also use it or it cannot be cancelled.
     */
    private Object mAnimId = new Object();
    private Component mContent;
    private Component mGround;
    private Component mPersonLayer;
    private Component mSackBoy;
    private Circle mSkyCircle;
    private Rectangle mSkyRectangle;
    private Component mPlanet;
    private Component mKnight;
    private Component mCastle;
    private Component mMoon;
    private Component mCastleClouds;
    private Component mBigClouds1;
    private Component mBigClouds2;
    protected static final float SQRT_2 = (float) Math.sqrt(2);
    private Component mHair;
    private Component mHead;

    /**
     * @param scene The scene the component will reside within.
     */
    public AnimatingWelcomeImage(Scene scene) {
        super(scene);

        // Runs after super so that getScene returns the scene the children are created in.
        setup();
    }

    private void setup() {
        Scene scene = getScene();
        // The image is square, with each side equal to the scene width.
        setSize(scene.getWidth(), scene.getWidth());

        mContent = new Component(scene);

        // The content is laid out in a fixed 1200-unit space and scaled down at the end of setup;
        // the top-centre pivot keeps its top edge on this image's top while that scaling is
        // applied.
        mContent.setSize(1200f);
        mContent.setPivotPoint(0.5f, 0.f);
        addChild(mContent);
        Layouter.placeY(mContent, 0.f, this, 0.f);

        mSkyCircle = new Circle(scene, Theme.WelcomeScreenSkyColor);
        // Starts fully transparent; the sky animation raises the alpha while it opens the arc.
        mSkyCircle.setAlpha(0);
        mContent.addChild(mSkyCircle);

        mSkyRectangle = new Rectangle(scene, Theme.WelcomeScreenSkyColor);
        // Hidden until the sky animation's onFinish swaps it in for the circle.
        mSkyRectangle.setVisible(false);
        mSkyRectangle.setSizeTo(mContent);
        mContent.addChild(mSkyRectangle);

        // The radius computation below measures against mGround, so createGround must have run
        // before it.
        createMoonAndClouds();
        createFigures();
        createGround();
        createPerson();

        // circle reaches from the content's corner to the top center of the ground
        int radius = Math.round(Layouter.measureBetweenXY(mContent, 0f, 0f, mGround, 0.5f, 0.f)) + 2;
        // The circle is built from a diameter; for example, a measured distance of 700.3 rounds to
        // 700, plus 2 gives a radius of 702 and a size of 1404.
        mSkyCircle.setSize(radius * 2);
        // Puts the circle's vertical centre on the ground's top edge, then shifts it one unit
        // further down.
        Layouter.placeY(mSkyCircle, 0.5f, mGround, 0);
        mSkyCircle.moveY(1);

        // The rectangle's bottom edge lines up with the ground's vertical middle, so the
        // rectangle's lower part sits behind the ground.
        Layouter.placeY(mSkyRectangle, 1f, mGround, 0.5f);

        // scale content to width of this image
        mContent.setScaling(scene.getWidth() / mContent.getWidth());
    }

    private void createMoonAndClouds() {
        Scene scene = getScene();

        mMoon = new Image(scene, R.drawable.welcome_moon);
        mContent.addChild(mMoon);
        mMoon.setVisible(false);
        // The pivot lies far outside the image, so later scaling happens around a distant point
        // rather than the image's own centre.
        mMoon.setPivotPoint(0.5f, -8f);
        // Puts the moon's top-centre at 22% across and 3% down the content; in the 1200-unit space
        // that is x = 264, y = 36.
        Layouter.place(mMoon, 0.5f, 0f, mContent, 0.22f, 0.03f);

        mCastleClouds = new Image(scene, R.drawable.welcome_clouds);
        mContent.addChild(mCastleClouds);
        mCastleClouds.setVisible(false);
        mCastleClouds.setPivotPoint(0.5f, -14f);
        Layouter.place(mCastleClouds, 0.5f, 0.5f, mContent, 0.19f, 0.36f);

        mBigClouds1 = new Image(scene, R.drawable.welcome_clouds_big1);
        mContent.addChild(mBigClouds1);
        mBigClouds1.setVisible(false);
        // The distant pivot also makes the later spring rotation swing the cloud around a far-off
        // point rather than spin it in place.
        mBigClouds1.setPivotPoint(0.5f, -2.8f);
        Layouter.place(mBigClouds1, 0.5f, 0.5f, mContent, 0.62f, -0.02f);

        // big cloud 2
        mBigClouds2 = new Image(scene, R.drawable.welcome_clouds_big2);
        mContent.addChild(mBigClouds2);
        mBigClouds2.setVisible(false);
        mBigClouds2.setPivotPoint(0.5f, -3.5f);
        Layouter.place(mBigClouds2, 0.5f, 0.5f, mContent, 0.9f, 0.12f);
    }

    private void createFigures() {
        Scene scene = getScene();

        // planet
        mPlanet = new Image(scene, R.drawable.welcome_planet);
        mContent.addChild(mPlanet);
        // Every figure starts hidden; its fade-in in the intro animation makes it visible again.
        mPlanet.setVisible(false);
        mPlanet.setPivotPoint(0.5f, -3.6f);
        Layouter.place(mPlanet, 0.5f, 0.5f, mContent, 0.78f, 0.17f);

        // castle
        mCastle = new Image(scene, R.drawable.welcome_castle);
        mContent.addChild(mCastle);
        mCastle.setVisible(false);
        mCastle.setPivotPoint(0.8f, 0.8f); // bottom-right pivot point

        Layouter.place(mCastle, 0.5f, 0.5f, mContent, 0.33f, 0.4f);

        // knight
        mKnight = new Image(scene, R.drawable.welcome_knight);
        mContent.addChild(mKnight);
        mKnight.setVisible(false);
        // An x pivot of 1.25 lies beyond the image's right edge, so scaling grows the knight
        // toward that outside point.
        mKnight.setPivotPoint(1.25f, 0.8f); // bottom-right pivot point
        Layouter.place(mKnight, 0.5f, 0.5f, mContent, 0.16f, 0.57f);

        // sackBoy
        mSackBoy = new Image(scene, R.drawable.welcome_sackboy);
        mContent.addChild(mSackBoy);
        mSackBoy.setVisible(false);
        mSackBoy.setPivotPoint(0.1f, 0.8f);
        Layouter.place(mSackBoy, 0.5f, 0.5f, mContent, 0.77f, 0.54f);

        // click area covering the sackBoy
        Button button = new Button(scene);
        // The click area is sized like the figure and added as its child, so it follows the
        // figure's position and scale animation.
        button.setSizeTo(mSackBoy);
        button.addButtonListener(new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // Reports the touch position of the source event to the competition and records
                // the click in preferences; the button argument is the clicked button.
                ExploreCompetition.registerSackBoyClicked(getScene(), button.getSourceEvent()
                        .getX(), button.getSourceEvent().getY());
                EntrancePreferences.registerSackBoyClicked();
            }
        });
        mSackBoy.addChild(button);
    }

    private void createGround() {
        Scene scene = getScene();

        // The ground is not hidden: it is visible from the start and acts as the anchor for the
        // sky circle and rectangle.
        mGround = new Image(scene, R.drawable.welcome_foreground);
        mContent.addChild(mGround);

        // place at the very bottom and center
        Layouter.place(mGround, 0.5f, 1f, mContent, 0.5f, 1f);
    }

    private void createPerson() {
        Scene scene = getScene();

        // layer for the person to be tinted separately
        mPersonLayer = new Component(scene);
        // Sized like the content so its children are placed in content coordinates, and hidden
        // until the person animation shows it.
        mPersonLayer.setSizeTo(mContent);
        mPersonLayer.setVisible(false);
        mContent.addChild(mPersonLayer);

        // hair
        mHair = new Image(scene, R.drawable.welcome_head_hair);
        // Uses the same pivot as the head and is centred on it, so giving head and hair the same
        // rotation keeps them aligned.
        mHair.setPivotPoint(0.5f, 0.85f);
        mPersonLayer.addChild(mHair);

        // body
        Image body = new Image(scene, R.drawable.welcome_body);
        mPersonLayer.addChild(body);

        Layouter.place(body, 0.5f, 1.f, mContent, 0.5f, 0.8f);

        // head
        mHead = new Image(scene, R.drawable.welcome_head);
        mHead.setPivotPoint(0.5f, 0.85f); // this point is behind the neck
        mPersonLayer.addChild(mHead);

        // The head must be placed before the hair, because the hair is positioned relative to the
        // head's current place.
        Layouter.place(mHead, 0.5f, 1.f, mContent, 0.513f, 0.475f);

        // place relative to head
        Layouter.place(mHair, 0.5f, 0.5f, mHead, 0.5f, 0.5f);

        // arms
        Image arms = new Image(scene, R.drawable.welcome_arms);
        mPersonLayer.addChild(arms);

        Layouter.place(arms, 0.5f, 1.f, mContent, 0.5f, 0.79f);
    }

    /** Run the intro animation. */
    public void runIntroAnimation(long delay) {
        // Posting under mAnimId means removeAnimations also cancels the intro if it is called
        // before the delay runs out; all four parts start together, and their own delays stagger
        // them.
        getScene().postDelayedTask(mAnimId, new Runnable() {
            @Override
            public void run() {
                runSkyIntroAnimation();
                runMoonAndCloudsIntroAnimation();
                runFiguresIntroAnimation();
                runPersonIntroAnimation();
            }
        }, delay);
    }

    /**
     * Removes animations added to the scene. Use this to stop the animations
     * before they're finished.
     */
    public void removeAnimations() {
        // Removes every task registered under mAnimId, including delayed runnables that would
        // otherwise start more tasks later.
        getScene().removeTasks(mAnimId);
    }

    /**
     * Speed up or slows down an animation depending on {@link #ANIM_SPEED}
     *
     * @param duration the duration in normal speed
     * @return the translated duration
     */
    private long speed(long duration) {
        // Multiplies the duration by ANIM_SPEED and truncates it to a long; with the current value
        // of 1, durations pass through unchanged.
        return (long) (duration * ANIM_SPEED);
    }

    private void runSkyIntroAnimation() {
        Animation anim = new Animation(speed(SKY_ANIM_DURATION)) {
            /**
             * The angle at which the sky ends its animation.
             */
            private static final float HORIZON_ANGLE = 16.5f;

            @Override
            public void onUpdate(float value, float delta) {
                // animate the circle from the outer limit to match the rectangle
                float begin = -135;
                float circleEnd = -135 - 61.5f;
                float endValue = HORIZON_ANGLE;
                // Both arc values start at -135; at value 0.5 the first is -165.75 and the second
                // is -59.25, and at value 1 they reach -196.5 and 16.5.
                float angle = Utils.linear(begin, circleEnd, value);
                mSkyCircle.setArc(angle, Utils.linear(begin, endValue, value));
                // The alpha target of 1.2 means the computed alpha passes 1.0 at about value 0.83.
                mSkyCircle.setAlpha(Utils.linear(0f, 1.2f, value));
            }

            @Override
            public void onFinish() {
                // The rectangle takes over as the sky once the circle has covered its final area.
                mSkyRectangle.setVisible(true);
                mSkyCircle.setVisible(false);
            }
        };

        getScene().addTask(mAnimId, anim);
    }

    private void runMoonAndCloudsIntroAnimation() {
        runMoonAndCloudAnimations();
        runBounceClouds();
    }

    private void runFiguresIntroAnimation() {
        // castle
        ComponentAnimation castleAnim = new ComponentAnimation(mCastle, speed(CASTLE_ANIM_DURATION),
                speed(CASTLE_ANIM_DELAY));
        castleAnim.setInterpolator(EntranceEffects.DECELERATE);

        // The castle grows from 40% of its current scale back to its current scale; with a scale
        // of 1 that is 0.4 to 1, starting 500 ms after the intro begins.
        float scaling = 0.4f * mCastle.getScaling();
        castleAnim.setScaling(scaling, mCastle.getScaling());
        castleAnim.setAlpha(0, 1);
        castleAnim.setVisibleOnStart();
        getScene().addTask(mAnimId, castleAnim);

        // planet
        runBouncePlanet();

        // knight
        runBounceKnight();

        // sackBoy
        runBounceSackBoy();
    }

    private void runPersonIntroAnimation() {
        // person background color
        final LightingModifier lightingModifier = new LightingModifier() //
                .setMultiplyAdd(0, Theme.WelcomeScreenGroundColor, 0xffffff, 0)
                .setRecursive(true);
        mPersonLayer.addModifier(lightingModifier);

        // person
        ComponentAnimation personIntroAnim =
                new ComponentAnimation(mPersonLayer, speed(PERSON_ANIM_DURATION)) {

                    @Override
                    public void onUpdate(float value, float delta) {
                        super.onUpdate(value, delta);
                        // The tint is driven by the same progress value as the scale and movement,
                        // so colour and motion finish together.
                        lightingModifier.apply(value);
                    }
                };
        personIntroAnim.setInterpolator(EntranceEffects.DECELERATE);

        float scaling = 0.6f * mPersonLayer.getScaling();
        personIntroAnim.setScaling(scaling, mPersonLayer.getScaling());
        // The person rises from 100 dp below its resting y while it scales from 60% to full size.
        personIntroAnim.setY(mPersonLayer.getY() + U.dpi(100f), mPersonLayer.getY());
        personIntroAnim.setVisibleOnStart();
        getScene().addTask(mAnimId, personIntroAnim);

        runHeadAnimation();
    }

    private void runMoonAndCloudAnimations() {
        // Moon and castle clouds fade in over 800 ms and scale from 0.3 to 1 over 900 ms, both
        // starting at 300 ms.
        long delay = BACKGROUND_ANIM_DELAY;

        // moon
        EntranceEffects.fadeIn(mAnimId, mMoon, speed(800), speed(delay))
                .setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);

        // scaleAnimation does not call speed itself, so callers pass durations that have already
        // been converted.
        scaleAnimation(mMoon, speed(900), speed(delay), 0.3f, 1f, EntranceEffects.DECELERATE);

        // clouds
        EntranceEffects.fadeIn(mAnimId, mCastleClouds, speed(800), speed(delay))
                .setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);

        scaleAnimation(mCastleClouds, speed(900), speed(delay), 0.3f, 1f,
                EntranceEffects.DECELERATE);

        // slow animation after fade in
        delay += 500;

        ComponentAnimation anim = new ComponentAnimation(mMoon, speed(10000), speed(delay));
        float x = mMoon.getX();
        // The moon drifts 60 dp right over 10 s while the castle clouds drift 80 dp left over 12
        // s.
        anim.setX(x, x + U.dpi(60f));
        anim.setInterpolator(EntranceEffects.DECELERATE);
        getScene().addTask(mAnimId, anim);

        ComponentAnimation cloudsAnim = new ComponentAnimation(mCastleClouds, speed(12000), speed(delay));
        float cloudsX = mCastleClouds.getX();
        cloudsAnim.setX(cloudsX, cloudsX - U.dpi(80f));
        cloudsAnim.setInterpolator(EntranceEffects.DECELERATE);
        getScene().addTask(mAnimId, cloudsAnim);
    }

    private void runBounceClouds() {
        long delay = BACKGROUND_ANIM_DELAY;

        EntranceEffects.fadeIn(mAnimId, mBigClouds1, speed(800), speed(delay))
                .setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);

        scaleAnimation(mBigClouds1, speed(900), speed(delay), 0.3f, 1f, EntranceEffects.DECELERATE);

        // clouds
        EntranceEffects.fadeIn(mAnimId, mBigClouds2, speed(800), speed(delay))
                .setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);

        scaleAnimation(mBigClouds2, speed(900), speed(delay), 0.3f, 1f, EntranceEffects.DECELERATE);

        // bounce clouds
        delay += 300;

        runSpringTaskRotationTask(mBigClouds1, 7.5f, 15.f, 0.25f, 8000, speed(delay));
        delay += 200;
        runSpringTaskRotationTask(mBigClouds2, 6.5f, 16.f, 0.25f, 9000, speed(delay));
    }

    private void runBouncePlanet() {
        long delay = PLANET_ANIM_DELAY;

        EntranceEffects.fadeIn(mAnimId, mPlanet, speed(800), speed(delay))
                .setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);

        scaleAnimation(mPlanet, speed(900), speed(delay), 0.3f, 1f, EntranceEffects.DECELERATE);

        // bounce planet
        delay += 200;
        // The planet starts tilted by 35 degrees with a velocity of 20, and its damping falls from
        // 0.5 to 0 over 15 s.
        runSpringTaskRotationTask(mPlanet, -35f, 20.f, 0.5f, 15000, speed(delay));
    }

    private void runBounceKnight() {
        long delay = KNIGHT_ANIM_DELAY;

        EntranceEffects.fadeIn(mAnimId, mKnight, speed(1000), speed(delay))
                .setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);

        // bounce knight
        runSpringTaskScalingTask(mKnight, 3500, speed(delay));
    }

    private void runBounceSackBoy() {
        long delay = SACKBOY_ANIM_DELAY;

        EntranceEffects.fadeIn(mAnimId, mSackBoy, speed(1000), speed(delay))
                .setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);

        // The sack figure has no delay, so it is the first figure to appear.
        runSpringTaskScalingTask(mSackBoy, 3000, speed(delay));
    }

    private void runSpringTaskScalingTask(final Component component,
            final long slowDuration, long delay) {
        // The current scaling is captured as the final size before the component is collapsed to
        // 0, and it stays collapsed until the posted runnable starts the spring.
        final float endValue = component.getScaling();
        component.setScaling(0f);

        getScene().postDelayedTask(mAnimId, new Runnable() {
            @Override
            public void run() {
                final DynamicsTask<SpringDynamics> scaleTask =
                        new DynamicsTask<SpringDynamics>(new SpringDynamics()) {
                            @Override
                            public void onUpdate(SpringDynamics dynamics, float value, float delta) {
                                // The spring value is a fraction of the captured size; for
                                // example, with endValue 0.8, an overshoot to 1.1 gives a scaling
                                // of 0.88.
                                component.setScaling(endValue * value);
                            }
                        };
                scaleTask.getDynamics().setTarget(1);

                // gradually loosens the spring over the slow duration
                Animation time = new Animation(slowDuration) {
                    @Override
                    public void onUpdate(float value, float delta) {
                        // Over slowDuration, stiffness falls from 35 to 5 and damping from 0.5 to
                        // 0; at the halfway point they are 20 and 0.25.
                        scaleTask.getDynamics().setSpring(
                                Utils.linear(35, 5, value), Utils.linear(0.5f, 0f, value));
                    }
                };

                // Both tasks are added in the same runnable, so the loosening clock starts at the
                // same moment as the spring.
                getScene().addTask(mAnimId, time);
                getScene().addTask(mAnimId, scaleTask);
            }
        }, delay);
    }

    private void runSpringTaskRotationTask(final Component component,
            final float maxRotation, final float velocity, final float startDamping,
            final long slowDuration,
            long delay) {
        // The tilt is applied at once, so the component waits at -maxRotation until the delayed
        // spring begins.
        component.setRotation(-maxRotation);

        getScene().postDelayedTask(mAnimId, new Runnable() {
            @Override
            public void run() {
                final DynamicsTask<SpringDynamics> rotationTask =
                        new DynamicsTask<SpringDynamics>(new SpringDynamics()) {
                            @Override
                            public void onUpdate(SpringDynamics dynamics, float value, float delta) {
                                component.setRotation(value);
                            }
                        };
                rotationTask.getDynamics().setVelocity(velocity);
                // The spring starts at the same tilt that was applied before the delay, so the
                // rotation does not jump when it starts.
                rotationTask.getDynamics().setValue(-maxRotation);
                rotationTask.getDynamics().setTarget(0);

                Animation time = new Animation(slowDuration) {
                    @Override
                    public void onUpdate(float value, float delta) {
                        // Stiffness stays at 5 while damping falls from startDamping to 0.
                        rotationTask.getDynamics().setSpring(5,
                                Utils.linear(startDamping, 0, value));
                    }
                };

                getScene().addTask(mAnimId, time);
                getScene().addTask(mAnimId, rotationTask);
            }
        }, delay);
    }

    /**
     * Animate hair and head that sways back and forth
     */
    private void runHeadAnimation() {
        // Each segment starts at the previous segment's end angle, so the sway has no jumps; the
        // first runs 0 to 5 degrees from 1800 ms to 2800 ms.
        rotationAnimation(mHead, 1000, 1800, 0, 5);
        rotationAnimation(mHead, 1100, 5000, 5, -2);
        rotationAnimation(mHead, 900, 11000, -2, 4);
        rotationAnimation(mHead, 1300, 15000, 4, -3);
        rotationAnimation(mHead, 1200, 20000, -3, 3);
        rotationAnimation(mHead, 1100, 25000, 3, -2);

        // The hair repeats the head's keyframes exactly, so the two stay aligned.
        rotationAnimation(mHair, 1000, 1800, 0, 5);
        rotationAnimation(mHair, 1100, 5000, 5, -2);
        rotationAnimation(mHair, 900, 11000, -2, 4);
        rotationAnimation(mHair, 1300, 15000, 4, -3);
        rotationAnimation(mHair, 1200, 20000, -3, 3);
        rotationAnimation(mHair, 1100, 25000, 3, -2);
    }

    private void rotationAnimation(final Component component, final long duration,
            final long delay,
            final float startValue, final float endValue) {
        // Unlike scaleAnimation, this applies speed to both the duration and the delay.
        ComponentAnimation anim = new ComponentAnimation(component, speed(duration), speed(delay));
        anim.setRotation(startValue, endValue);
        anim.setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);
        getScene().addTask(mAnimId, anim);
    }

    private void scaleAnimation(final Component component, final long duration, final long delay,
            final float scaleBegin,
            final float scaleEnd, Interpolator interpolator) {
        ComponentAnimation scaleAnim = new ComponentAnimation(component, duration, delay);
        scaleAnim.setScaling(scaleBegin, scaleEnd);
        scaleAnim.setInterpolator(interpolator);
        getScene().addTask(mAnimId, scaleAnim);
    }
}
