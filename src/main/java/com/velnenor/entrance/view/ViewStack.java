package com.velnenor.entrance.view;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Fill;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Container for {@link ViewStackView}s that handles showing and hiding them when they are
 * pushed to or popped from the stack.
 * <p/>
 * The currently active {@link ViewStackView} is placed on the top of the stack.
 * Views that are {@link Component}s are added to the view container when shown.
 * <p/>
 * When back is requested for the last view on the stack, or when the stack is empty,
 * the callback {@link ViewStack#onExit()} is called.
 */
public class ViewStack {

    /**
     * Views are added to this container lazily when first shown. A popped view is removed from it
     * once its change has finished.
     */
    protected final Component mViewContainer; //Container for ViewStackViews
    protected Stack<ViewStackView> mStack;

    /**
     * Incremented once per show or pop transition and decremented by mViewChangeFinishedListener.
     * isReady() is true only while it is zero.
     */
    protected int mViewChangeCounter;

    protected Component mBackground;
    protected int mBackgroundMaxPageCount; // Show background when number of visible pages <= this value. Negative to always show. Default is -1
    protected int mMaxVisiblePageCount; // Default is 2.
    protected ViewStackView.ViewChangeFinishedListener mViewChangeFinishedListener;


    /**
     * Creates a ViewStack.
     *
     * @param viewContainer The Component that shall display the ViewStackView
     */
    public ViewStack(Component viewContainer) {
        mViewContainer = viewContainer;
        mStack = new Stack<ViewStackView>();
        mBackgroundMaxPageCount = -1;
        mMaxVisiblePageCount = 2;
        // Shared by every show and by every pop. It runs after the popped
        // view is removed, so the visibility update no longer counts it.
        mViewChangeFinishedListener = new ViewStackView.ViewChangeFinishedListener() {
            @Override
            public void onViewChangeFinished() {
                mViewChangeCounter--; // ready
                updatePageVisibility();
                ViewStack.this.onViewChangeFinished();
            }
        };
    }

    // Background

    public void setBackgroundColor(int argb) {
        // An existing Fill background is only recoloured. Any other background, or none, is
        // replaced by a new Fill.
        if (mBackground instanceof Fill) {
            ((Fill) mBackground).setColor(argb);
        } else {
            setBackground(new Fill(mViewContainer.getScene(), argb).setName("ViewStackBackground"));
        }
    }

    public void setBackground(Component background) {
        if (mBackground != null) {
            mBackground.removeFromScene();
        }
        // The background goes in as the first child of the container, ahead of the stacked views.
        // The previous background is taken out of the scene first.
        mViewContainer.addChildFirst(background);
        mBackground = background;
    }

    public Component getBackground() {
        return mBackground;
    }

    /**
     * Show background when number of visible pages <= this value. Negative to always show.
     *
     * @param count max number of visible pages for the background to be visible
     */
    public void setBackgroundMaxPageCount(int count) {
        mBackgroundMaxPageCount = count;
        updatePageVisibility();
        updateBackgroundVisibility();
    }

    public int getBackgroundMaxPageCount() {
        return mBackgroundMaxPageCount;
    }

    /**
     * Sets the max number of visible pages and updates the visibility of pages and background.
     *
     * @param count number of pages that should at most be visible
     */
    public void setMaxVisiblePageCount(int count) {
        mMaxVisiblePageCount = count;
        updatePageVisibility();
        updateBackgroundVisibility();
    }

    /**
     * Handles a request to return to a previous state. In the case when the currently
     * shown ViewStackView does not handle the request, {@link ViewStack#pop()}
     * is called to remove the currently shown ViewStackView.
     * In the case when the back button is pressed for the final stack view in the
     * stack, or the stack is empty, {@link ViewStack#onExit()} is called.
     *
     * @return true if {@link ViewStack#onExit()} was called, otherwise false
     */
    public boolean back() {
        // The result is true only on the paths that call onExit(). A handled back, or a plain pop,
        // returns false.
        boolean result = true;
        if (mStack.isEmpty()) {
            onExit();
        } else {
            ViewStackView current = mStack.peek();
            // The top view gets the first chance to consume back. When it declines, or the entry
            // is null, the last remaining view is never popped; the stack exits instead.
            if (current == null || !current.onBack(this)) {
                if (mStack.size() <= 1) {
                    onExit();
                    return result;
                }
                pop();
            }
            result = false;
        }
        return result;
    }

    /**
     * Pushes the ViewStackView to the stack,
     * and hides the previous shown ViewStackView and shows the new shown ViewStackView.
     *
     * @param view The ViewStackView shall be pushed to the stack
     * @see ViewStack#push(ViewStackView, boolean, boolean)
     */
    public void push(ViewStackView view) {
        push(view, true, true);
    }

    /**
     * Pushes the {@link ViewStackView} to the stack and hides the previous shown {@link ViewStackView}.
     * The {@link ViewStackView.ViewChangeFinishedListener} listener is notified when the view change has finished.
     *
     * @param view The {@link ViewStackView} shall be pushed to the stack.
     * @param listener The {@link ViewStackView.ViewChangeFinishedListener} to be notified.
     */
    public void push(ViewStackView view, final ViewStackView.ViewChangeFinishedListener listener) {
        push(view, true, true, listener);
    }

    /**
     * Pushes the {@link ViewStackView} to the stack.
     *
     * @param view The {@link ViewStackView} shall be pushed to the stack.
     * @param show If true the previous view is hidden and the new view is shown.
     */
    public void push(ViewStackView view, boolean show) {
        push(view, show, show, null);
    }

    /**
     * Pushes the {@link ViewStackView} to the stack.
     * The {@link ViewStackView.ViewChangeFinishedListener} listener is notified when the view change has finished.
     *
     * @param view The {@link ViewStackView} shall be pushed to the stack.
     * @param show If true the previous view is hidden and the new view is shown.
     * @param listener The {@link ViewStackView.ViewChangeFinishedListener} to be notified.
     */
    public void push(ViewStackView view, boolean show, final ViewStackView.ViewChangeFinishedListener listener) {
        push(view, show, show, listener);
    }

    /**
     * Push the ViewStackView to the stack.
     *
     * @param view         The ViewStackView
     * @param hidePrevious If true the currently shown ViewStackView will be hidden
     * @param showNew      If true the new ViewStackView will be shown
     */
    public void push(ViewStackView view, boolean hidePrevious, boolean showNew) {
        push(view, hidePrevious, showNew, null);
    }

    /**
     * Push ViewStackView on the current stack.
     *
     * @param view         The ViewStackView shall be pushed to stack
     * @param hidePrevious If true the ViewStackView that will be hidden is notified with
     *                     onHideView().
     * @param showNew      If true will the pushed ViewStackView be notified by the callback
     *                     onShowView(),
     *                     and the stack is notified by callback onPush()
     *                     that a page is pushed
     * @param listener     The {@link ViewStackView.ViewChangeFinishedListener} listener is notified when the view change has finished
     */
    public void push(ViewStackView view, boolean hidePrevious, boolean showNew,
                     final ViewStackView.ViewChangeFinishedListener listener) {
        // This is read before the push because afterwards peek() returns the new view. It is null
        // for the first view.
        ViewStackView prevShown = mStack.size() > 0 ? mStack.peek() : null;
        // A page learns its stack before show() calls its showPage().
        if (view instanceof PageComponent) {
            ((PageComponent) view).setViewStack(this);
        }
        mStack.push(view);
        show(view, prevShown, hidePrevious, showNew, listener);
    }


    /**
     * Pops the {@link ViewStackView} from the stack and hides the previous shown {@link ViewStackView}.
     */
    public void pop() {
        pop(null);
    }

    /**
     * Pops the {@link ViewStackView} from the stack.
     * The {@link ViewStackView.ViewChangeFinishedListener} listener is notified when the view change has finished.
     *
     * @param listener The {@link ViewStackView.ViewChangeFinishedListener} to listen to.
     */
    public void pop(final ViewStackView.ViewChangeFinishedListener listener) {
        if (mStack.size() > 0) {
            // Computed before the pop: true when a view remains underneath to be revealed.
            boolean prevLeft = mStack.size() > 1;
            ViewStackView prevShown = mStack.pop();

            // The callback starts out ready. Each notReady() from a view must be matched by a
            // ready() before its listeners fire.
            ViewChangeReadyCallback viewChangeCallback = new ViewChangeReadyCallback(2); // 2 "ready" required
            mViewChangeCounter++;

            // Only the hide runs on this path. The listeners are added and notified as on the other
            // path, so the shared finished listener runs for this change. Background visibility is
            // not updated here.
            if (!prevLeft) { // No ViewStackView left below
                removeWhenFinished(viewChangeCallback, prevShown);
                viewChangeCallback.addListener(mViewChangeFinishedListener);
                if (listener != null)  {
                    viewChangeCallback.addListener(listener);
                }
                hideView(prevShown, ViewStackView.ViewChange.Pop, null, viewChangeCallback);
                // notify
                for (ViewStackView view : mStack) {
                    if (view != null) {
                        view.onViewChange(this, ViewStackView.ViewChange.Pop, prevShown);
                    }
                }
                onPop();
                if (viewChangeCallback.autoReady()) {
                    viewChangeCallback.notifyListeners();
                }
            } else {
                // The popped view's removal waits until the
                // change has finished so it can still be drawn while hiding.
                removeWhenFinished(viewChangeCallback, prevShown); // remove after view change is over

                ViewStackView newOnTop = mStack.peek();

                if (newOnTop instanceof Component && !((Component) newOnTop).isAddedToScene()) {
                    mViewContainer.addChildBefore((Component) prevShown, (Component) newOnTop);
                }
                // Listeners are attached before hideView and showView, so a view that calls
                // notReady() and then ready() synchronously still reaches them.
                viewChangeCallback.addListener(mViewChangeFinishedListener);
                if (listener != null)  {
                    viewChangeCallback.addListener(listener);
                }

                hideView(prevShown, ViewStackView.ViewChange.Pop, newOnTop, viewChangeCallback);

                showView(newOnTop, ViewStackView.ViewChange.Pop, prevShown, viewChangeCallback);
                // notify
                for (ViewStackView view : mStack) {
                    if (view != null) {
                        view.onViewChange(this, ViewStackView.ViewChange.Pop, prevShown);
                    }
                }
                onPop();

                // autoReady() stays true only if no view called notReady(). In that case the
                // change finishes at once instead of waiting for ready().
                if (viewChangeCallback.autoReady()) {
                    viewChangeCallback.notifyListeners();
                }
                // The revealed page and the background are updated at once, not only when the
                // change finishes.
                updatePageVisibility();
                updateBackgroundVisibility();
            }
        }
    }

    /**
     * Shows the top {@link ViewStackView} on the stack.
     */
    public void show() {
        // java.util.Stack.peek() throws EmptyStackException on an empty stack. show() therefore
        // needs at least one pushed view.
        show(mStack.peek(), null, false, true, null);
    }

    /**
     * Show the top {@link ViewStackView} on the stack, and notify about the change
     * using a {@link ViewStackView.ViewChangeFinishedListener}.
     *
     * @param listener The {@link ViewStackView.ViewChangeFinishedListener} listener is notified when the change has finished.
     */
    public void show(final ViewStackView.ViewChangeFinishedListener listener) {
        show(mStack.peek(), null, false, true, listener);
    }

    private void show(ViewStackView view, ViewStackView prevShown, boolean hidePrevious, boolean showNew,
                      final ViewStackView.ViewChangeFinishedListener listener) {
        ViewChangeReadyCallback viewChangeCallback = new ViewChangeReadyCallback(2); // 2 "ready" required
        mViewChangeCounter++;

        // Only Components not yet in the scene are attached. Re-showing an attached view does not
        // add it twice.
        if (view instanceof Component && !((Component) view).isAddedToScene()) {
            mViewContainer.addChild((Component) view);
        }
        viewChangeCallback.addListener(mViewChangeFinishedListener);
        if (listener != null)  {
            viewChangeCallback.addListener(listener);
        }

        // With hidePrevious false the old view stays as it is. onPush() runs only when the new
        // view is actually shown.
        if (prevShown != null) {
            if (hidePrevious) {
                hideView(prevShown, ViewStackView.ViewChange.Push, view, viewChangeCallback);
            }

            if (showNew) {
                onPush();
                showView(view, ViewStackView.ViewChange.Push, prevShown, viewChangeCallback);
            }
        } else if (showNew) {
            onPush();
            showView(view, ViewStackView.ViewChange.Push, null, viewChangeCallback);
        }

        // notify
        for (ViewStackView v : mStack) {
            if (v != null) {
                v.onViewChange(this, ViewStackView.ViewChange.Push, prevShown);
            }
        }
        if (viewChangeCallback.autoReady()) {
            viewChangeCallback.notifyListeners();
        }
    }

    private void removeWhenFinished(ViewChangeReadyCallback viewChangeCallback, ViewStackView view) {
        if (view instanceof Component) {
            final Component component = (Component) view;
            viewChangeCallback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                    mViewContainer.removeChild(component);
                }
            });
        }
    }

    private void showView(ViewStackView newShown, ViewStackView.ViewChange viewChange, ViewStackView prevShown, ViewChangeReadyCallback viewChangeCallback) {
        if (newShown != null) {
            newShown.onShowView(this, viewChange, prevShown, viewChangeCallback);
            if (newShown instanceof PageComponent) {
                ((PageComponent) newShown).showPage(viewChange, prevShown);
            }
        }
    }

    private void hideView(ViewStackView prevShown, ViewStackView.ViewChange viewChange, ViewStackView newShown, ViewChangeReadyCallback viewChangeCallback) {
        if (prevShown != null) {
            prevShown.onHideView(this, viewChange, newShown, viewChangeCallback);
            if (prevShown instanceof PageComponent) {
                ((PageComponent) prevShown).hidePage(viewChange, newShown);
            }
        }
    }

    /**
     * Updates the visibility of the pages in the stack. The top page is always visible.
     */
    private void updatePageVisibility() {
        int stackDepth = getStackDepth();
        for (int i = 0; i < stackDepth; i++) {
            // Entries that are not Components are skipped.
            Component page = peekFromStack(i);
            if (page instanceof PageComponent) {
                PageComponent p = (PageComponent) page;
                // i counts from the top, and the top page is always visible. A deeper page shows
                // only if it has been shown before and i is below mMaxVisiblePageCount.
                // Example: with a count of 2, index 1 can show and index 2
                // and deeper are hidden.
                boolean maxPagesEnabled = i < mMaxVisiblePageCount;
                page.setVisible(i == 0 || (maxPagesEnabled && p.hasBeenShown()));
            }
        }
    }

    private void updateBackgroundVisibility() {
        if (mBackground != null) {
            mBackground.setVisible(shouldBackgroundBeVisible());
        }
    }

    private boolean shouldBackgroundBeVisible() {
        int nbrVisiblePages = 0;
        for (ViewStackView v : mStack) {
            if (v instanceof Component && ((Component) v).isVisible()) {
                nbrVisiblePages++;
            }
        }
        // Example: with a count of 1 and two visible pages the background is hidden. With a count
        // of -1 it is always shown.
        return (mBackgroundMaxPageCount < 0 || nbrVisiblePages <= mBackgroundMaxPageCount);
    }

    /**
     * Notifies the stack to exit by calling the callback {@link ViewStack#onExit()}.
     */
    public void exit() {
        onExit();
    }

    /**
     *
     * @return the {@link Component} that displays the {@link ViewStackView}.
     */
    public Component getViewContainer() {
        return mViewContainer;
    }

    /**
     *
     * @return the stack depth.
     */
    public int getStackDepth() {
        return mStack.size();
    }

    /**
     * Return the top-level view that is visible on the top of the stack.
     *
     * @return The {@link Component} shown on the top of the stack.
     */
    public Component peekFromStack() {
        return peekFromStack(0);
    }

    /**
     * Return the view in the stack.
     *
     * @param index The number of steps from the top of the stack.
     *              Pass 0 for the top-most item, 1 for the one under it et cetera.
     * @return The {@link Component} at the specified index, null if not found or not a Component.
     */
    public Component peekFromStack(int index) {
        // Index 0 is the top. An index at or beyond the size gives null instead of throwing.
        ViewStackView view = (index < mStack.size()) ? mStack.get(mStack.size() - 1 - index) : null;
        return view instanceof Component ? (Component) view : null;
    }

    /**
     * Removes a {@link Component} from the stack.
     *
     * @param component the {@link Component} to be removed.
     * @return the removed {@link Component}, null if not found.
     */
    public Component removeFromStack(Component component) {
        int index = mStack.indexOf(component);
        // indexOf counts from the bottom, so it is converted to a top-based index for the
        // overload.
        return (index != -1) ? removeFromStack(mStack.size() - 1 - index) : null;
    }

    /**
     * Removes the {@link Component} at the provided index in the stack.
     *
     * @param index The number of steps from the top of the stack.
     *              Pass 0 for the top-most item, 1 for the one under it et cetera.
     * @return The removed {@link Component}.
     */
    public Component removeFromStack(int index) {
        // Converts the top-based index to Stack's bottom-based one. An out-of-range index throws
        // from Stack.remove.
        index = mStack.size() - 1 - index;
        Component c = (Component) mStack.remove(index);
        mViewContainer.removeChild(c);
        return c;
    }

    /**
     *
     * @param view the {@link ViewStackView}.
     * @return the index of the provided view, counted from the top of the stack.
     */
    public int getStackIndex(ViewStackView view) {
        // A view not in the stack gives indexOf -1, so the result equals the size.
        return mStack.size() - 1 - mStack.indexOf(view); // index from the top
    }

    /**
     *
     * @return true if the view stack is ready, else false.
     */
    public boolean isReady() {
        return mViewChangeCounter == 0;
    }

    /**
     *
     * @return the stack as a list.
     */
    public ArrayList<ViewStackView> getAsList() {
        // The copy is ordered bottom first, the same as iterating the stack. Changing the list
        // leaves the stack unchanged.
        return new ArrayList<ViewStackView>(mStack);
    }

    // Called when a view is pushed, before the new view is shown
    public void onPush() {

    }

    // Called when pop() is called, after the views have been notified
    public void onPop() {

    }

    // Called when the stack should exit
    public void onExit() {

    }

    public void onViewChangeFinished() {

    }


    /**
     * Counts outstanding notReady() calls. Listeners fire when every notReady() has been matched
     * by a ready(), or at once from the caller when none was made.
     */
    protected static class ViewChangeReadyCallback implements ViewStackView.ViewChangeCallback {

        protected int mNbrReady;
        protected int mNbrReadyRequired;
        protected List<ViewStackView.ViewChangeFinishedListener> mReadyListeners;
        protected boolean mAutoReady;

        public ViewChangeReadyCallback(int nbrReadyRequired) {
            mReadyListeners = new ArrayList<ViewStackView.ViewChangeFinishedListener>(nbrReadyRequired);
            reset(nbrReadyRequired);
        }

        public void reset() {
            reset(mNbrReadyRequired);
        }

        public void reset(int nbrReadyRequired) {
            mAutoReady = true;
            mNbrReadyRequired = nbrReadyRequired;
            mNbrReady = mNbrReadyRequired;
            mReadyListeners.clear();
        }

        public boolean autoReady() {
            return mAutoReady;
        }

        public boolean isReady() {
            return mNbrReady == mNbrReadyRequired;
        }

        @Override
        public void notReady() {
            // Any notReady() turns off auto-ready, so the caller must then wait for ready().
            mNbrReady--;
            mAutoReady = false;
        }

        @Override
        public void ready() {
            // A ready() while already complete is ignored, so extra calls cannot fire the
            // listeners twice.
            if (mNbrReady < mNbrReadyRequired) {
                mNbrReady++;
                if (mNbrReady == mNbrReadyRequired) {
                    notifyListeners();
                }
            }
        }

        @Override
        public void addListener(ViewStackView.ViewChangeFinishedListener listener) {
            mReadyListeners.add(listener);
        }

        protected void notifyListeners() {
            // The size is re-read on each pass, so listeners added during notification are called
            // too.
            for (int i=0; i<mReadyListeners.size(); i++) {
                mReadyListeners.get(i).onViewChangeFinished();
            }
        }

    }

    public int size() {
        return mStack.size();
    }
}
