package com.velnenor.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * The Android view that connects wrapped views to the window. It is added as a child of the
 * scene's view, and the containers of {@link ViewWrapper}s in the view hierarchy are its children,
 * so the wrapped views are attached to the window (focus, input methods, web views). It draws
 * nothing and takes no touches itself: each ViewWrapper draws its view and forwards the touches
 * it receives from the scene.
 */
public class ViewWrappersRoot extends ViewGroup {

    /** Every ViewWrapper in the scene. */
    protected final ArrayList<ViewWrapper> mViewWrappers = new ArrayList<>();
    /** The ViewWrappers whose containers are children of this view. */
    protected final ArrayList<ViewWrapper> mViewWrappersInHierarchy = new ArrayList<>();

    public ViewWrappersRoot(Context context) {
        super(context);
        setWillNotDraw(true);
        setWillNotCacheDrawing(true);
    }

    /**
     * Adds this view to the given view, the view that shows the scene.
     */
    public void attachTo(ViewGroup view) {
        detach();
        view.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes this view from the view it was attached to.
     */
    public void detach() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    /**
     * Registers a ViewWrapper that has been added to the scene.
     */
    public void addComponent(ViewWrapper viewWrapper) {
        if (!mViewWrappers.contains(viewWrapper)) {
            mViewWrappers.add(viewWrapper);
        }
    }

    /**
     * Unregisters a ViewWrapper that has been removed from the scene.
     */
    public void removeComponent(ViewWrapper viewWrapper) {
        mViewWrappers.remove(viewWrapper);
    }

    /**
     * @return the registered ViewWrapper wrapping the view, or null
     */
    public ViewWrapper findViewWrapper(View view) {
        for (int i = 0; i < mViewWrappers.size(); i++) {
            ViewWrapper viewWrapper = mViewWrappers.get(i);
            if (viewWrapper.getView() == view) {
                return viewWrapper;
            }
        }
        return null;
    }

    /**
     * Puts the container of the ViewWrapper into the view hierarchy, under this view.
     */
    public void addViewToHierarchy(ViewWrapper viewWrapper) {
        View container = viewWrapper.mContainer;
        if (container != null && container.getParent() == null) {
            addView(container);
            mViewWrappersInHierarchy.add(viewWrapper);
        }
    }

    /**
     * Takes the container of the ViewWrapper out of the view hierarchy.
     */
    public void removeFromViewHierarchy(ViewWrapper viewWrapper) {
        View container = viewWrapper.mContainer;
        if (mViewWrappersInHierarchy.remove(viewWrapper) && container != null
                && container.getParent() == this) {
            removeView(container);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        // Each container keeps the size its ViewWrapper gave it.
        for (int i = 0; i < mViewWrappersInHierarchy.size(); i++) {
            mViewWrappersInHierarchy.get(i).handleOnMeasure();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < mViewWrappersInHierarchy.size(); i++) {
            mViewWrappersInHierarchy.get(i).handleOnLayout();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The ViewWrappers draw their views where their components are.
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches reach the wrapped views through the scene.
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return false;
    }
}
