package com.velnenor.entrance.view;

import com.velnenor.entrance.mainview.MainView;
import com.velnenor.flix.components.Scene;

/**
 * Handles going into an activity from the scene. Pushes an empty page on top
 * of the view stack and launches the activity once that push has finished.
 * When returning from the activity the empty page is popped again, if it is
 * still on top of the stack.
 */
public abstract class ActivityOverlayLauncher extends ActivityLauncher {
    /** An empty dummy page added on top of the returning page */
    private PageComponent mDummyPage;

    public ActivityOverlayLauncher(Scene parent) {
        super(parent);
    }

    /**
     * Launching the activity.
     */
    @Override
    protected void initLaunchActivity() {
        if (mDummyPage != null) {
            return;
        }
        // An empty page whose show and hide handlers do nothing. Pushing it covers the current
        // page while the activity is shown.
        mDummyPage = new PageComponent(mScene) {
            @Override
            public void onShowView(ViewStack viewStack, ViewStackView.ViewChange change, ViewStackView prevShown, ViewStackView.ViewChangeCallback changeDoneCallback) {
            }

            @Override
            public void onHideView(ViewStack viewStack, ViewStackView.ViewChange change, ViewStackView nextShown, ViewStackView.ViewChangeCallback changeDoneCallback) {
            }
        };
        // Unlike the base class, touch is not disabled here. The activity is launched only once
        // the push has finished.
        MainView.getViewStack(mScene).push(mDummyPage, new ViewStackView.ViewChangeFinishedListener() {
            @Override
            public void onViewChangeFinished() {
                safeLaunchActivity();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void returnFromActivity() {
        // Pops only if the dummy is still on top, so a page pushed in the meantime is not removed.
        // The base enableTouch is not called here.
        if (MainView.getViewStack(mScene).peekFromStack() == mDummyPage) {
            MainView.getViewStack(mScene).pop();
        }
        mDummyPage = null;
    }
}
