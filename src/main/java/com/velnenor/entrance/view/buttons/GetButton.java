package com.velnenor.entrance.view.buttons;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.input.KeyboardFocusManager;
import com.velnenor.flix.components.util.Layouter;

/**
 * A button for starting an app download.
 */
public class GetButton extends AccessibleButton {

    /**
     * The button background.
     */
    private final NinePatchImage mBackground;

    /**
     * The NinePatch image used for showing a "pressed" button background.
     */
    private final NinePatchImage mPressed;

    /**
     * The highlight background component.
     */
    private final NinePatchImage mHighlight;

    /**
     * The label inside the button.
     */
    private final Label mLabel;

    /**
     * Constructor.
     *
     * @param parent The parent scene.
     * @param textSize The text size.
     * @param item The {@link PromoItem} whose app store info should be launched.
     */
    public GetButton(Scene parent, final float textSize, final PromoItem item) {
        // mPressed and mHighlight are built here but not added as children; they are attached only
        // while the button is pressed or focused.
        super(parent);

        mBackground = new NinePatchImage(parent, R.drawable.but_detail_normal);
        // Bitmaps are cached up front so swapping backgrounds on press or focus does not load them
        // at that moment.
        mBackground.cacheBitmapIfAbsent();
        addChild(mBackground);

        mPressed = new NinePatchImage(parent, R.drawable.but_detail_pressed);
        mPressed.cacheBitmapIfAbsent();

        mHighlight = new NinePatchImage(parent, R.drawable.but_detail_focused);
        mHighlight.cacheBitmapIfAbsent();

        mLabel = new Label(parent, R.string.get_apps);
        mLabel.setTextSizeSp(textSize);
        addChild(mLabel);

        addButtonListener(  new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // The item is the one passed in here, and the scene is looked up at click time.
                ItemLauncher.triggerGetIntent(getScene(), item);
            }
        });
    }

    /**
     * Layout the button for the specified width.
     *
     * @param minimumWidth The minimum width to auto-layout.
     * @param maximumWidth The maximum width to auto-layout.
     */
    public void layoutForWidth(float minimumWidth, float maximumWidth) {
        // Clear the old width limit first so the label reports its natural width, not the width
        // wrapped by a previous layout.
        mLabel.setTextMaxWidth(0);
        // The margin is 80% of the label height. Example: label 100x20 gives margin 16, width 116,
        // background 116x36.
        final float margin = mLabel.getHeight() * 0.8f;

        // The width is clamped to [minimumWidth, maximumWidth]; the maximum is checked first.
        float width = mLabel.getWidth() + margin;
        if (width > maximumWidth) {
            width = maximumWidth;
        } else if (width < minimumWidth) {
            width = minimumWidth;
        }
        mBackground.setContentSize(width, mLabel.getHeight() + margin);
        // If clamped to the maximum, the label gets less room than its natural width.
        mLabel.setTextMaxWidth(width - margin);
        Layouter.snapToPixel(mLabel);

        // The other backgrounds and the button itself take the background's size, so swapping
        // images keeps the same bounds.
        mPressed.setSizeTo(mBackground);
        mHighlight.setSizeTo(mBackground);
        setSizeTo(mBackground);
    }

    @Override
    public void onPress(float localX, float localY) {
        super.onPress(localX, localY);
        addChild(mPressed);
        // The normal background is hidden, not removed, so its place among the children is kept;
        // onRelease undoes both steps.
        mBackground.setVisible(false);
        getScene().invalidateComponent(this);
    }

    @Override
    public void onRelease(float localX, float localY) {
        super.onRelease(localX, localY);
        removeChild(mPressed);
        mBackground.setVisible(true);
        getScene().invalidateComponent(this);
    }

    @Override
    public boolean onKeyboardFocusEvent(final KeyboardFocusManager focusManager,
            final int event, final Component source, final int direction) {
        super.onKeyboardFocusEvent(focusManager, event, source, direction);
        // Events other than 1 and 2 change nothing here. The method always returns true, whatever
        // super returned.
        switch (event) {
            case 1: // focus lost
                removeChild(mHighlight);
                getScene().invalidateComponent(GetButton.this);
                break;
            case 2: // focus gained
                addChild(mHighlight);
                getScene().invalidateComponent(GetButton.this);
                break;
        }
        return true;
    }
}
