/*
 * An image button with a circular ripple child whose listener launches the item's play intent
 * through ItemLauncher. On a click, the ripple is aborted before the launch listener runs.
 * Keyboard focus event 2 applies mBlueLighting to the image paint, and event 1 removes the filter.
 * The two-argument constructor supplies the default play drawable and a fixed ripple color.
 */
package com.velnenor.entrance.view.buttons;

import android.graphics.LightingColorFilter;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.view.ActivityLaunchButtonListener;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.RippleCircularButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleImageButton;
import com.velnenor.flix.components.input.KeyboardFocusManager;

public class PlayButton extends AccessibleImageButton {

    private final RippleCircularButton mRippleButton;

    private LightingColorFilter mBlueLighting = new LightingColorFilter(0xFF42C1E5, 0x00000000);

    public PlayButton(Scene scene, final PromoItem item, int play, int ripple) {
        super(scene, play);

        mRippleButton = new RippleCircularButton(scene, ripple);
        addChild(mRippleButton);
        // The ripple's inner button does not consume clicks.
        mRippleButton.getButton().setConsumeClicks(false);

        mRippleButton.addButtonListener(new ActivityLaunchButtonListener(getScene()) {
            @Override
            protected boolean onLaunchActivity() {
                return ItemLauncher.triggerPlayIntent(PlayButton.this.getScene(), item);
            }

            @Override
            public void onClick(Button button, float x, float y) {
                // The ripple is stopped before the superclass listener starts the launch.
                PlayButton.this.mRippleButton.abortRipple();
                super.onClick(button, x, y);
            }
        });
    }

    public PlayButton(Scene scene, PromoItem item) {
        this(scene, item, R.drawable.but_play_normal, 0xaaffffff);
    }

    @Override
    public boolean onKeyboardFocusEvent(AccessibleButton button, KeyboardFocusManager manager, int keyEvent, int direction) {
        // The superclass handler is not called. keyEvent 2 tints the image, 1 clears it, any other
        // value changes nothing, and true is returned in every case.
        switch (keyEvent) {
            case 2:
                getImage().getPaint().setColorFilter(mBlueLighting);
                getScene().invalidateComponent(this);
                break;
            case 1:
                // A null filter draws the image unfiltered, since this button keeps no idle
                // filter.
                getImage().getPaint().setColorFilter(null);
                getScene().invalidateComponent(this);
                break;
            default:
                break;
        }

        return true;
    }

    public void setRippleColor(int color) {
        mRippleButton.getRipple().setColor(color);
    }
}
