package com.velnenor.entrance.view;

/**
 * A view that can be pushed to and popped from a {@link ViewStack}. The stack tells it when it is
 * shown, hidden, or when another view of the stack changes, and gives it the first chance to
 * handle back.
 */
public interface ViewStackView {

    /**
     * The kind of change of the stack.
     */
    enum ViewChange {
        Push, Pop
    }

    /**
     * Given to a view that is shown or hidden. A view that needs time for its change (an
     * animation) calls {@link #notReady()} and later {@link #ready()}; the change has finished
     * when every notReady() has been matched by a ready().
     */
    interface ViewChangeCallback {
        void notReady();

        void ready();

        void addListener(ViewChangeFinishedListener listener);
    }

    /**
     * Notified when a change of the stack has finished.
     */
    interface ViewChangeFinishedListener {
        void onViewChangeFinished();
    }

    /**
     * Called when this view becomes the top of the stack.
     */
    void onShowView(ViewStack viewStack, ViewChange viewChange, ViewStackView prevShown,
            ViewChangeCallback callback);

    /**
     * Called when this view stops being the top of the stack.
     */
    void onHideView(ViewStack viewStack, ViewChange viewChange, ViewStackView newShown,
            ViewChangeCallback callback);

    /**
     * Called on the views of the stack that are neither shown nor hidden by a change.
     */
    void onViewChange(ViewStack viewStack, ViewChange viewChange, ViewStackView changed);

    /**
     * @return true if this view handled back, false to let the stack pop it
     */
    boolean onBack(ViewStack viewStack);
}
