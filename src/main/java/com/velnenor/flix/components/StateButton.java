package com.velnenor.flix.components;

/**
 * A button that shows one graphic while released and another while pressed. The touch handling
 * is done by an internal {@link Button}, created by {@link #createInternalButton(Scene)}, which
 * covers this component. This component listens to it, so subclasses can override the
 * {@link ButtonListener} methods, and listeners added here are added to the internal button
 * (their button argument is the internal button, whose parent is this component).
 * <p>
 * Both graphics may be the same component, or null. With auto-size to graphic (the default), the
 * button takes the size of the released graphic whenever a graphic is set.
 */
public class StateButton extends Component implements ButtonListener, Button.ButtonComponent {

    protected Button mButton;
    protected Component mReleasedComponent;
    protected Component mPressedComponent;
    protected boolean mAutoSizeToGraphic;

    /**
     * Listener for the button events of a state button.
     */
    public interface Listener extends ButtonListener {
    }

    /**
     * Creates a state button that uses one graphic for both states.
     *
     * @param scene the scene.
     * @param graphic the graphic, or null.
     */
    public StateButton(Scene scene, Component graphic) {
        this(scene, graphic, graphic);
    }

    /**
     * Creates a state button with separate released and pressed graphics.
     *
     * @param scene the scene.
     * @param releasedGraphic the graphic shown while released, or null.
     * @param pressedGraphic the graphic shown while pressed, or null.
     */
    public StateButton(Scene scene, Component releasedGraphic, Component pressedGraphic) {
        super(scene);
        mAutoSizeToGraphic = true;
        mButton = createInternalButton(scene);
        mButton.addButtonListener(this);
        addChild(mButton);
        setGraphics(releasedGraphic, pressedGraphic);
    }

    /**
     * Creates the internal button. Override to use another kind of button.
     *
     * @param scene the scene.
     * @return the new button.
     */
    protected Button createInternalButton(Scene scene) {
        return new Button(scene);
    }

    @Override
    public Button getButton() {
        return mButton;
    }

    /**
     * Uses the given graphic for both states.
     *
     * @param graphic the graphic, or null.
     */
    public void setGraphic(Component graphic) {
        setGraphics(graphic, graphic);
    }

    /**
     * Replaces the graphics. The old ones are removed from this component, and the new ones are
     * added behind the internal button.
     */
    protected void setGraphics(Component releasedGraphic, Component pressedGraphic) {
        if (mReleasedComponent != null && mReleasedComponent.getParent() == this) {
            removeChild(mReleasedComponent);
        }
        if (mPressedComponent != null && mPressedComponent.getParent() == this) {
            removeChild(mPressedComponent);
        }
        mReleasedComponent = releasedGraphic;
        mPressedComponent = pressedGraphic;
        if (pressedGraphic != null && pressedGraphic != releasedGraphic) {
            addChildFirst(pressedGraphic);
        }
        if (releasedGraphic != null) {
            addChildFirst(releasedGraphic);
        }
        if (mAutoSizeToGraphic && releasedGraphic != null) {
            setSizeTo(releasedGraphic);
        }
        centerChildren();
        updateGraphic(isPressed());
    }

    public Component getReleasedGraphic() {
        return mReleasedComponent;
    }

    public Component getPressedGraphic() {
        return mPressedComponent;
    }

    /**
     * Sets whether the button takes the size of the released graphic when a graphic is set.
     */
    public void setAutoSizeToGraphic(boolean autoSize) {
        mAutoSizeToGraphic = autoSize;
    }

    /**
     * Shows the graphic of the given state. With a single graphic, it is always shown.
     */
    public void updateGraphic(boolean pressed) {
        if (mReleasedComponent != null) {
            mReleasedComponent.setVisible(!pressed || mPressedComponent == mReleasedComponent
                    || mPressedComponent == null);
        }
        if (mPressedComponent != null && mPressedComponent != mReleasedComponent) {
            mPressedComponent.setVisible(pressed);
        }
        if (mScene != null && mScene.getBackend() != null) {
            mScene.invalidate();
        }
    }

    public boolean isPressed() {
        return mButton != null && mButton.isPressed();
    }

    /**
     * The internal button always gets the same size. While the button sizes itself to its graphics, the
     * graphics also take the size set on it (a tile or a scaled image fills the button); otherwise they
     * keep theirs. Either way they stay centred on it.
     */
    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        if (mButton != null) {
            mButton.setSize(width, height);
            if (mAutoSizeToGraphic) {
                if (mReleasedComponent != null) {
                    mReleasedComponent.setSize(width, height);
                }
                if (mPressedComponent != null && mPressedComponent != mReleasedComponent) {
                    mPressedComponent.setSize(width, height);
                }
            }
            centerChildren();
        }
    }

    @Override
    public void setPivotPoint(float pivotX, float pivotY) {
        super.setPivotPoint(pivotX, pivotY);
        centerChildren();
    }

    @Override
    public void setPivotPoint(float pivotX, float pivotY, boolean keepWorldPosition) {
        super.setPivotPoint(pivotX, pivotY, keepWorldPosition);
        centerChildren();
    }

    /**
     * Puts the centre of the button and of the graphics on the centre of this component.
     */
    protected void centerChildren() {
        final float x = getPointX(0.5f, EDGE_OWN);
        final float y = getPointY(0.5f, EDGE_OWN);
        if (mButton != null) {
            mButton.setPosition(x, y, 0.5f, 0.5f);
        }
        if (mReleasedComponent != null) {
            mReleasedComponent.setPosition(x, y, 0.5f, 0.5f);
        }
        if (mPressedComponent != null && mPressedComponent != mReleasedComponent) {
            mPressedComponent.setPosition(x, y, 0.5f, 0.5f);
        }
    }

    public void addButtonListener(ButtonListener listener) {
        mButton.addButtonListener(listener);
    }

    public void removeButtonListener(ButtonListener listener) {
        mButton.removeButtonListener(listener);
    }

    public void press(float x, float y) {
        mButton.press(x, y);
    }

    public void release(float x, float y) {
        mButton.release(x, y);
    }

    public void click(float x, float y) {
        mButton.click(x, y);
    }

    public void setConsumeClicks(boolean consume) {
        mButton.setConsumeClicks(consume);
    }

    public void setConsumeTouchEvents(boolean consume) {
        mButton.setConsumeTouchEvents(consume);
    }

    public void setTouchEnabled(boolean enabled) {
        mButton.setTouchEnabled(enabled);
    }

    public void setTouchPadding(float padding) {
        mButton.setTouchPadding(padding);
    }

    @Override
    public void onPress(Button button, float x, float y) {
        updateGraphic(true);
    }

    @Override
    public void onRelease(Button button, float x, float y) {
        updateGraphic(false);
    }

    @Override
    public void onClick(Button button, float x, float y) {
    }

    @Override
    public void onLongPress(Button button, float x, float y) {
    }

    @Override
    public void onDragStart(Button button, float x, float y) {
    }

    @Override
    public void onDrag(Button button, float x, float y) {
    }

    @Override
    public void onDragEnter(Button button, float x, float y) {
    }

    @Override
    public void onDragExit(Button button, float x, float y) {
    }

    @Override
    public void onHoverEnter(Button button) {
    }

    @Override
    public void onHoverExit(Button button) {
    }
}
