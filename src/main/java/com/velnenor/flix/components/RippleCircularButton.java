package com.velnenor.flix.components;

/**
 * A ripple button whose ripple is masked to a circle centred on the button. The circle's diameter
 * is the smaller side of the button times the circle size factor.
 */
public class RippleCircularButton extends RippleButton {

    protected Circle mCircle;
    protected float mCircleSizeFactor;

    public RippleCircularButton(Scene scene) {
        this(scene, 0, 0, 0xffffffff);
    }

    public RippleCircularButton(Scene scene, int rippleColor) {
        this(scene, 0, 0, rippleColor);
    }

    public RippleCircularButton(Scene scene, float width, float height) {
        this(scene, width, height, 0xffffffff);
    }

    public RippleCircularButton(Scene scene, float width, float height, int rippleColor) {
        super(scene, width, height, rippleColor);
        mCircleSizeFactor = 1.0f;
        mCircle = new Circle(scene, 0xffffffff);
        setMaskComponent(mCircle);
        resizeRipple(mWidth, mHeight);
    }

    /**
     * @param factor the circle diameter relative to the smaller side of the button.
     */
    public void setCircleSizeFactor(float factor) {
        mCircleSizeFactor = factor;
        resizeRipple(mWidth, mHeight);
    }

    @Override
    protected void resizeRipple(float width, float height) {
        super.resizeRipple(width, height);
        if (mCircle != null) {
            final float diameter = Math.min(width, height) * mCircleSizeFactor;
            mCircle.setSize(diameter, diameter);
        }
    }
}
