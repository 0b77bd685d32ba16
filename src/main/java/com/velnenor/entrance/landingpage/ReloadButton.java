/*
 * Floating "New content available" pill shown by LandingPage: a translucent rectangle holds the
 * label, and a ripple button laid over the same bounds takes the clicks. A click cancels other
 * animations under LandingPage.RELOAD_BUTTON, then shrinks and fades the component. Only when that
 * animation finishes does it ask the controller to request data for the ALL filter.
 */
package com.velnenor.entrance.landingpage;

import android.view.animation.AccelerateInterpolator;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

public class ReloadButton extends Component {

    /**
     * Resting opacity of the background; LandingPage's show animation ends at this value and the
     * click animation starts from it.
     */
    public static final float DEFAULT_ALPHA = 0.9f;

    private static final int BUTTON_HEIGHT = U.xdpi(48 * 3, .2f);
    private static final int BUTTON_WIDTH = U.xdpi(125 * 6, .2f);
    private static final int MARGIN_WIDTH = U.xdpi(24, .2f);

    private Rectangle mBackground;
    private Label mLabel;
    private EntranceController mController;
    private RippleButton mButton;

    public ReloadButton(Scene scene, EntranceController controller) {
        super(scene);
        mController = controller;
        mBackground = new Rectangle(scene);
        addChild(mBackground);
        String labelText = "New content available";
        mLabel = new Label(scene, labelText, TextAppearance.BUTTON);
        mBackground.addChild(mLabel);
        // Added after the background, so the ripple button sits above it and receives the touches.
        mButton = createRippleButton();
        addChild(mButton);
    }

    protected RippleButton createRippleButton() {
        RippleButton button = new RippleButton(this.getScene());
        button.addButtonListener(new ButtonListener.Adapter() {

            @Override
            public void onClick(Button button, float x, float y) {
                super.onClick(button, x, y);
                getScene().removeTasks(LandingPage.RELOAD_BUTTON);
                ComponentAnimation anim = new ComponentAnimation(ReloadButton.this,
                        250L, 0) {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The data request waits until the shrink and fade have finished, so the
                        // new load starts only once the button has fully disappeared.
                        mController.requestDataForFilter(false, PromoFilter.ALL);
                    };
                };
                anim.setAlpha(DEFAULT_ALPHA, 0f);
                anim.setRemoveOnEnd();
                anim.setScaling(1f, 0f);
                anim.setInterpolator(new AccelerateInterpolator());
                getScene().addTask(LandingPage.RELOAD_BUTTON, anim);

            }
        });
        return button;
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {
        super.onLayout(parentWidth, parentHeight);
        mBackground.setHeight(BUTTON_HEIGHT);
        mBackground.setWidth(BUTTON_WIDTH);

        mBackground.setColor(Theme.ReloadButtonCardColor);
        mBackground.setAlpha(DEFAULT_ALPHA);
        mLabel.setTextColor(Theme.ReloadButtonTextColor);
        mLabel.setAlpha(1.0f);
        // Leaves MARGIN_WIDTH of space on each side of the label inside the background.
        mLabel.setTextMaxWidth(mBackground.getWidth() - MARGIN_WIDTH * 2);
        // Copies the background's freshly set size and position onto the ripple button, so its
        // touch area always matches the visible pill.
        Layouter.setBoundsTo(mBackground, mButton);
    }
}
