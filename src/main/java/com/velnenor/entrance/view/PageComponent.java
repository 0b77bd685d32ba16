package com.velnenor.entrance.view;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchComponent;

/**
 * Component with basic view stack interactions and state.
 */
public abstract class PageComponent extends TouchComponent implements ViewStackView {

    protected ViewStack mViewStack;
    protected boolean mHasBeenShown;
    protected boolean mShown;

    public PageComponent(Scene scene) {
        super(scene);
    }

    public void setViewStack(ViewStack stack) {
        mViewStack = stack;
    }

    public ViewStack getViewStack() {
        return mViewStack;
    }

    @Override
    public void onViewChange(ViewStack stack, ViewChange event, ViewStackView changed) {
    }

    @Override
    public boolean onBack(ViewStack stack) {
        return false;
    }

    public void setHasBeenShown(boolean hasBeenShown) {
        mHasBeenShown = hasBeenShown;
    }

    public boolean hasBeenShown() {
        return mHasBeenShown;
    }

    public boolean isShown() {
        return mShown;
    }

    /**
     * Called when this view is shown in the stack.
     */
    protected void showPage(ViewChange event, ViewStackView prevIfShow) {
        // mHasBeenShown is set on every show and never cleared on hide; only setHasBeenShown
        // resets it. Overrides of showPage and hidePage must call super to keep both flags
        // correct.
        mHasBeenShown = true;
        mShown = true;
    }

    /**
     * Called when this view is hidden in the stack.
     */
    protected void hidePage(ViewChange event, ViewStackView nextIfHide) {
        mShown = false;
    }

}
