package com.velnenor.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.util.Utils;

/**
 * A ViewWrapper is a Component that wraps an Android View. The View is placed in a
 * ViewWrapperContainer, drawn at the position of this Component and receives the touch and
 * hover events of this Component. It can also take part in the Android View hierarchy.
 */
public class ViewWrapper extends TouchArea {

    /**
     * A negative requested size makes setSize take the container's measured size in that
     * dimension.
     */
    public static final int PREFERRED = -1;

    /**
     * The same sentinel marks "no pending alpha" in mViewAlpha, which onDraw checks.
     */
    public static final float ALPHA_UNCHANGED = Float.NEGATIVE_INFINITY;

    protected View mView;

    /**
     * Cancels the touch gesture of the View when the pointer is dragged.
     */
    protected boolean mCancelOnDrag;

    protected int mRequestedWidth;
    protected int mRequestedHeight;

    protected boolean mForceViewToSize = true;
    protected boolean mAutoUpdateViewBounds = true;
    protected boolean mAutoUpdateViewVisibility = true;
    protected boolean mAutoUpdateViewHierarchy = true;
    protected boolean mAutoBuildDisplayList;
    /**
     * A pending alpha for the View. onDraw applies it once, then resets it to NEGATIVE_INFINITY.
     */
    protected float mViewAlpha;
    protected boolean mDisposeOnRemoved;
    protected boolean mCachedDrawingEnabled;
    protected ViewWrapperContainer mContainer;

    /** Used internally to calculate dirty areas */
    protected RectF mPrevDirty;
    /**
     * mPrevDirty keeps the last on-screen bounds, so a partial invalidate also covers the area the
     * Component just left.
     */
    protected RectF mDirty;

    protected boolean mInitialized;

    /**
     * Shared by all instances and created on the first enable.
     */
    private static Paint sLayerPaint;

    /**
     * Create a ViewWrapper connected to the given Scene and the given View.
     *
     * @param scene The Scene that should hold this ViewWrapper.
     * @param view The View to connect to.
     */
    public ViewWrapper(Scene scene, View view) {
        this(scene, view, PREFERRED, PREFERRED);
    }

    /**
     * Create a ViewWrapper connected to the given Scene and the given View.
     *
     * @param scene The Scene that should hold this ViewWrapper.
     * @param view The View to connect to.
     * @param width The width of this Component.
     * @param height The height of this Component.
     */
    public ViewWrapper(Scene scene, View view, float width, float height) {
        this(scene, view, width, height, null);
    }

    /**
     * Create a ViewWrapper connected to the given Scene and the given View.
     *
     * @param scene The Scene that should hold this ViewWrapper.
     * @param view The View to connect to.
     * @param width The width of this Component.
     * @param height The height of this Component.
     */
    public ViewWrapper(Scene scene, View view, int width, int height) {
        this(scene, view, width, height, null);
    }

    /**
     * Create a ViewWrapper connected to the given Scene and an inflated View from the given ID.
     *
     * @param scene The Scene that should hold this ViewWrapper.
     * @param layoutResId The layout resource id of the View to inflate.
     */
    public ViewWrapper(Scene scene, int layoutResId) {
        this(scene, inflate(scene.getContext(), layoutResId), PREFERRED, PREFERRED);
    }

    /**
     * Create a ViewWrapper connected to the given Scene and an inflated View from the given ID.
     *
     * @param scene The Scene that should hold this ViewWrapper.
     * @param layoutResId The layout resource id of the View to inflate.
     * @param width The width of this Component.
     * @param height The height of this Component.
     */
    public ViewWrapper(Scene scene, int layoutResId, float width, float height) {
        this(scene, inflate(scene.getContext(), layoutResId), width, height);
    }

    /**
     * Create a ViewWrapper connected to the given Scene and an inflated View from the given ID.
     *
     * @param scene The Scene that should hold this ViewWrapper.
     * @param layoutResId The layout resource id of the View to inflate.
     * @param width The width of this Component.
     * @param height The height of this Component.
     */
    public ViewWrapper(Scene scene, int layoutResId, int width, int height) {
        this(scene, inflate(scene.getContext(), layoutResId), width, height);
    }

    /**
     * Create a ViewWrapper connected to the given Scene and the given View.
     *
     * @param scene The Scene that should hold this ViewWrapper.
     * @param view The View to connect to.
     * @param width The width of this Component.
     * @param height The height of this Component.
     * @param container Optional field to provide an already existing container.
     */
    public ViewWrapper(Scene scene, View view, float width, float height,
            ViewWrapperContainer container) {
        // Rounded with Math.round, e.g. 10.5f becomes 11 and -1f stays -1, so PREFERRED survives
        // the conversion.
        this(scene, view, Math.round(width), Math.round(height), container);
    }

    /**
     * Create a ViewWrapper connected to the given Scene and the given View.
     *
     * @param scene The Scene that should hold this ViewWrapper.
     * @param view The View to connect to.
     * @param width The width of this Component.
     * @param height The height of this Component.
     * @param container Optional field to provide an already existing container.
     */
    @SuppressWarnings("javadoc")
    public ViewWrapper(Scene scene, View view, int width, int height,
            ViewWrapperContainer container) {
        super(scene);
        mRequestedWidth = width;
        mRequestedHeight = height;
        if (container != null) {
            mContainer = container;
        } else {
            // Without a given container, each wrapper gets its own.
            mContainer = new ViewWrapperContainer(scene.getContext());
        }
        mPrevDirty = new RectF();
        mDirty = new RectF();
        getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {

            @Override
            public void onVisibilityChanged(Component component, boolean visibleOnScreen) {
                if (mAutoUpdateViewVisibility) {
                    updateViewVisibility();
                }
            }

        });

        setTrackTouchDragging(true);
        prepareForDrawing();
        // Must run last, because setView calls setSize, which measures through mContainer.
        setView(view);
    }

    /**
     * Set a new View for this Component, inflated from the given layout resource id. Throws an
     * IllegalArgumentException if this ViewWrapper already has a View set, i.e. it can only be set
     * once.
     *
     * @param resId Layout resource id of the View to inflate.
     * @see #setView(View)
     */
    public void setView(int resId) {
        setView(inflate(getScene().getContext(), resId));
    }

    /**
     * Set a new View for this Component. This function can only be called once, since there is no
     * support for a changed View. Throws an IllegalArgumentException if invalid View or if this
     * ViewWrapper already has a View set.
     *
     * @param view The new View for this Component.
     */
    @SuppressWarnings("javadoc")
    public void setView(View view) {
        if (mInitialized) {
            throw new IllegalArgumentException("Cannot set a View twice on a ViewWrapper: "
                    + this);
        }

        if (view != null) {
            // Checked before the generic parent test to report which wrapper already owns the
            // View.
            if (view.getParent() instanceof ViewWrapperContainer) {
                ViewWrapper wrapper =
                        (getViewWrappersRoot() != null
                        ? getViewWrappersRoot().findViewWrapper(view)
                        : null);
                throw new IllegalArgumentException("View already has a ViewWrapper: " + view
                        + ", wrapper: " + wrapper);
            }

            if (view.getParent() != null) {
                throw new IllegalArgumentException("View already has a parent: " + view);
            }
            // Set only for a non-null View, so a null View leaves the wrapper free to receive one
            // later.
            mInitialized = true;
            mView = view;
            // An alpha below 1 set on the View before wrapping is kept as pending and re-applied
            // on the first draw.
            if (mView.getAlpha() < 1) {
                mViewAlpha = mView.getAlpha();
            } else {
                mViewAlpha = ALPHA_UNCHANGED;
            }
        }

        // Skipped when either requested dimension is 0. PREFERRED (-1) still passes, so the size
        // gets measured.
        if (mRequestedWidth != 0 && mRequestedHeight != 0) {
            setSize(mRequestedWidth, mRequestedHeight);
        }
    }

    /**
     * @return View connected to this ViewWrapper or null if no View has been set yet.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView() {
        return (T) mView;
    }

    /**
     * Releases the references to the View and its container.
     */
    public void dispose() {
        // mInitialized stays true, so no View can be set again. Methods that use the container
        // must not be called afterwards.
        mView = null;
        mContainer = null;
    }

    /**
     * @return The requested width. This might be {@link #PREFERRED}, which means that the
     *         width of this Component follows the measured width of the View.
     */
    public int getRequestedWidth() {
        return mRequestedWidth;
    }

    /**
     * @return The requested height. This might be {@link #PREFERRED}, which means that the
     *         height of this Component follows the measured height of the View.
     */
    public int getRequestedHeight() {
        return mRequestedHeight;
    }

    /**
     * Set if ViewWrapper should cancel the touch handling of its View on pointer drag.
     *
     * @param cancelOnDrag Cancel the touch gesture of the View on drag when true.
     */
    public void setCancelOnDrag(boolean cancelOnDrag) {
        mCancelOnDrag = cancelOnDrag;
    }

    /**
     * Enables cached view drawing by giving the View a hardware layer, or removes the layer
     * when disabled.
     *
     * @param enabled Set this to true to enable caching.
     */
    @SuppressWarnings("deprecation")
    public void setCachedDrawingEnabled(boolean enabled) {
        // Acts only on a state change, so repeating the same value does nothing. The layer is
        // applied only if a View exists at that moment.
        if (enabled && !mCachedDrawingEnabled) {
            if (sLayerPaint == null) {
                sLayerPaint = new Paint();
            }
            if (mView != null) {
                mView.setLayerType(View.LAYER_TYPE_HARDWARE, sLayerPaint);
            }
        } else if (!enabled && mCachedDrawingEnabled) {
            if (mView != null) {
                mView.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
        mCachedDrawingEnabled = enabled;
    }

    /**
     * Set if the ViewWrapper should automatically move the container of the connected View to
     * the drawn position of this Component.
     *
     * @param enabled Update the View bounds when <code>true</code> (default), reset the
     *                translation otherwise.
     */
    public void setAutoUpdateViewBounds(boolean enabled) {
        mAutoUpdateViewBounds = enabled;
        if (!enabled) {
            mContainer.setTranslationX(0);
            mContainer.setTranslationY(0);
        }
    }

    /**
     * Set if the Component should automatically update the visibility of its View. On auto update,
     * the visibility updates when the Component is set as visible on screen.
     *
     * @param enabled Update visibility when <code>true</code>, leave it if <code>false</code>.
     */
    public void setAutoUpdateViewVisibility(boolean enabled) {
        mAutoUpdateViewVisibility = enabled;
        if (enabled) {
            updateViewVisibility();
        }
    }

    /**
     * Set if the View should automatically be added to and removed from the Android View
     * hierarchy when this ViewWrapper is added to or removed from the Scene.
     *
     * @param enabled Add to View hierarchy if true
     */
    public void setAutoUpdateViewHierarchy(boolean enabled) {
        mAutoUpdateViewHierarchy = enabled;
    }

    /**
     * Set if the ViewWrapper should request to build the display list of the container when the
     * View is connected.
     *
     * @param enabled Request the build when true.
     */
    public void setAutoBuildDisplayList(boolean enabled) {
        mAutoBuildDisplayList = enabled;
    }

    /**
     * Set if the View is forced to the size set on this ViewWrapper. When disabled, the size
     * of this Component follows the View's measurements instead.
     *
     * @param enabled Force the View to size set (default true)
     */
    public void setForceViewToSize(boolean enabled) {
        mForceViewToSize = enabled;
    }

    public void requestBuildDisplayList() {
        getScene().requestBuildViewDisplayList(mContainer);
    }

    /**
     * Adds the View to the container, if the container is empty.
     *
     * @return true, if the View was added, else false.
     */
    protected boolean connectWithView() {
        // The container holds one child. A non-empty container means the wrapper is already
        // connected, and false tells setSize not to disconnect afterwards.
        if (mContainer.getChildCount() == 0) {
            if (mView != null) {
                mContainer.addView(mView);
            }
            mContainer.setViewWrapper(this);
            if (mAutoBuildDisplayList) {
                requestBuildDisplayList();
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the View from the container.
     */
    protected void disconnectFromView() {
        if (mView != null) {
            mContainer.removeView(mView);
        }
        mContainer.setViewWrapper(null);
    }

    /**
     * Adds this View to the ViewWrappersRoot, if possible.
     */
    protected void addToViewWrappersRoot() {
        ViewWrappersRoot viewWrappersRoot = getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            viewWrappersRoot.addComponent(this);
        }
    }

    /**
     * Removes this View from the ViewWrappersRoot, if possible.
     */
    protected void removeFromViewWrappersRoot() {
        ViewWrappersRoot viewWrappersRoot = getViewWrappersRoot();
        if (viewWrappersRoot != null) {
            viewWrappersRoot.removeComponent(this);
        }
    }

    /**
     * Adds this View to the hierarchy.
     */
    public void addViewToHierarchy() {
        ViewWrappersRoot viewWrappersRoot = getViewWrappersRoot();
        if (viewWrappersRoot != null && mView != null) {
            viewWrappersRoot.addViewToHierarchy(this);
        }
    }

    /**
     * Removes this View from the hierarchy.
     */
    public void removeViewFromHierarchy() {
        ViewWrappersRoot viewWrappersRoot = getViewWrappersRoot();
        if (viewWrappersRoot != null && mView != null) {
            viewWrappersRoot.removeFromViewHierarchy(this);
        }
    }

    /**
     * Measures the container exactly at its current measured size.
     */
    protected void handleOnMeasure() {
        // Remeasures at the current measured size with EXACTLY specs, keeping the size while the
        // children measure again.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredWidth(),
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredHeight(),
                View.MeasureSpec.EXACTLY);
        mContainer.measure(widthSpec, heightSpec);
    }

    /**
     * Lays out the container at its measured size.
     */
    protected void handleOnLayout() {
        mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
    }

    /**
     * Initiates a dirty update to the View
     */
    protected void invalidate(boolean full) {
        // Partial path: the dirty area is the union of the new and previous bounds. E.g. a move
        // from (0,0,100,100) to (50,0,150,100) invalidates (0,0,150,100), and mPrevDirty becomes
        // the new bounds.
        if (!full && hasBeenDrawn()) {
            ComponentTransform.calculateComponentBoundingRectOnScreen(this, mDirty);
            if (!mDirty.equals(mPrevDirty)) {
                float left = mDirty.left;
                float top = mDirty.top;
                float right = mDirty.right;
                float bottom = mDirty.bottom;
                mDirty.union(mPrevDirty);
                mPrevDirty.set(left, top, right, bottom);
            }
            mScene.invalidate(mDirty);
        } else {
            mScene.invalidate();
            // After a full invalidate, the previous area is the whole scene, so the next partial
            // union still covers everything.
            mPrevDirty.set(0, 0, mScene.getWidth(), mScene.getHeight());
        }
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        // Connect first, then register with the root and the hierarchy. onRemovedFromScene undoes
        // these in reverse order.
        connectWithView();
        addToViewWrappersRoot();
        if (mAutoUpdateViewHierarchy) {
            addViewToHierarchy();
        }
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        if (mAutoUpdateViewHierarchy) {
            removeViewFromHierarchy();
        }
        removeFromViewWrappersRoot();
        disconnectFromView();
        // Dispose comes after disconnect, which still needs mView and mContainer.
        if (mDisposeOnRemoved) {
            dispose();
        }
    }

    /**
     * Set if this ViewWrapper should be disposed when removed from the Scene. Default is false.
     *
     * @param disposeOnRemoved Set references to null when removed from Scene or not.
     */
    public void setDisposeOnRemoved(boolean disposeOnRemoved) {
        mDisposeOnRemoved = disposeOnRemoved;
    }

    @Override
    public void setSize(float width, float height) {
        // Stored before measuring, so a negative value keeps meaning PREFERRED for later setWidth
        // and setHeight calls.
        mRequestedWidth = Math.round(width);
        mRequestedHeight = Math.round(height);

        if (mView != null) {
            // Ensures the measure spec.
            // It is in the hands of the view if the view accepts the given size.
            boolean disconnect = connectWithView();
            Utils.measureView(mContainer, mRequestedWidth, mRequestedHeight, mForceViewToSize);
            int w = mContainer.getMeasuredWidth();
            int h = mContainer.getMeasuredHeight();

            mContainer.layout(0, 0, w, h);
            if (disconnect) {
                disconnectFromView();
            }

            // With a negative size or without forcing, the Component follows the measured size,
            // capped at 65536. E.g. a measured 70000 gives 65536.
            if (width < 0 || !mForceViewToSize) {
                width = Math.min(mContainer.getMeasuredWidth(), 65536);
            }
            if (height < 0 || !mForceViewToSize) {
                height = Math.min(mContainer.getMeasuredHeight(), 65536);
            }
        }

        super.setSize(width, height);
    }

    @Override
    public void setWidth(float pixels) {
        // Keeps the requested height, including PREFERRED, so the height is measured again.
        setSize(pixels, mRequestedHeight);
    }

    @Override
    public void setHeight(float pixels) {
        setSize(mRequestedWidth, pixels);
    }

    /**
     * Set the View visibility to be the same as the ViewWrapper visible on screen.
     */
    public void updateViewVisibility() {
        if (mView != null) {
            // INVISIBLE rather than GONE, so the View keeps its layout space.
            mView.setVisibility(isVisibleOnScreen() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void updateAlpha(float alpha) {
        super.updateAlpha(alpha);
        // Only stored here. The View receives it on the next onDraw.
        mViewAlpha = alpha;
    }

    @Override
    public boolean onTouch(
            int type,
            boolean active,
            float x,
            float y,
            MotionEvent event) {
        if (mView == null) {
            active = false;
        } else if (event != null) {
            // A copy, so changing its location and action leaves the caller's event intact. It is
            // recycled after dispatch.
            event = MotionEvent.obtain(event);
            event.setLocation(x, y);
            // Type 2 is a pointer drag
            if (type == TOUCH_DRAG && mCancelOnDrag) {
                abortTouchGesture();
                // The cancel is placed at negative infinity so its location falls outside any
                // child View.
                event.setAction(MotionEvent.ACTION_CANCEL);
                event.setLocation(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            }
            active = mView.dispatchTouchEvent(event);
            event.recycle();
        }
        return active;
    }

    @Override
    public boolean onHover(int type, boolean active, float x, float y, MotionEvent event) {

        if (mView == null) {
            active = false;
        } else if (!active) {
            active = false;
        } else if (event != null) {
            event = MotionEvent.obtain(event);
            event.setLocation(x, y);

            switch (type) {
                // Types 16, 17 and 18 map to hover exit, enter and move. Any other type keeps the
                // event's own action.
                case HOVER_EXIT:
                    event.setAction(MotionEvent.ACTION_HOVER_EXIT);
                    break;
                case HOVER_ENTER:
                    event.setAction(MotionEvent.ACTION_HOVER_ENTER);
                    break;
                case HOVER_MOVE:
                    event.setAction(MotionEvent.ACTION_HOVER_MOVE);
                    break;
                default:
                    break;
            }

            active = mView.dispatchGenericMotionEvent(event);
            event.recycle();
        }

        return active;
    }

    public void onViewWrapperFocusEvent(int event, ViewWrapper gainFocus, View oldFocus,
            int direction) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mView != null) {
            // The pending alpha is applied once, then cleared so later draws leave the View's
            // alpha alone.
            if (mViewAlpha != ALPHA_UNCHANGED) {
                mView.setAlpha(mViewAlpha);
                mViewAlpha = ALPHA_UNCHANGED;
            }
            if (mAutoUpdateViewBounds) {
                // The container is moved to the drawn position so the View is drawn there.
                mContainer.setTranslationX(mDrawnLeft);
                mContainer.setTranslationY(mDrawnTop);
                mContainer.drawChild(canvas, mView);
            } else {
                mContainer.drawChild(canvas, mView);
            }
        }
    }

    protected ViewGroup getContainer() {
        return mContainer;
    }

    /**
     * This method will be called in {@link ViewWrapperContainer#onLayout} with the view wrapped
     * in this view wrapper, after it has been laid out.
     *
     * @param view The view wrapped by this view wrapper.
     *
     * @see #onViewMeasure(View)
     */
    protected void onViewLayout(View view) { }

    /**
     * This method will be called in {@link ViewWrapperContainer#onMeasure} with the view wrapped
     * in this view wrapper, after it has been measured.
     *
     * @param view The view wrapped by this view wrapper.
     *
     * @see #onViewLayout(View)
     */
    protected void onViewMeasure(View view) { }


    @SuppressWarnings("javadoc")
    private ViewWrappersRoot getViewWrappersRoot() {
        ViewWrappersRoot root = null;
        // A root exists only with a FlixView backend. Otherwise it is null and the root and
        // hierarchy methods do nothing.
        if (mScene.getBackend() instanceof FlixView) {
            root = ((FlixView) mScene.getBackend()).getViewWrappersRoot();
        }
        return root;
    }

    /**
     * Inflate a view hierarchy from an XML layout with the given layout id.
     *
     * @see LayoutInflater#inflate(int, ViewGroup)
     * @param context The context to inflate from.
     * @param layoutId ID for an XML layout resource to load.
     * @return The inflated view.
     */
    @SuppressWarnings("javadoc")
    public static <T extends View> T inflate(Context context, int layoutId) {
        // With no root, the inflated View has no parent, as setView requires. The layout_
        // attributes of the XML root are then not applied.
        return (T) LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * A lightweight ViewGroup that holds exactly one wrapped View and forwards its
     * invalidations to the owning ViewWrapper.
     */
    public static class ViewWrapperContainer extends ViewGroup {

        private boolean mFullInvalidate;
        private ViewWrapper mViewWrapper;

        public ViewWrapperContainer(Context context) {
            super(context);
            // The container draws nothing itself. onDraw draws its child through drawChild.
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
        }

        protected void setViewWrapper(ViewWrapper viewWrapper) {
            mViewWrapper = viewWrapper;
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            // MATCH_PARENT default, so the wrapped View fills the container when measured.
            return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        @Override
        public void invalidate() {
            super.invalidate();
            // Any direct invalidate of the container marks the next child invalidation as full.
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(Rect dirty) {
            super.invalidate(dirty);
            mFullInvalidate = true;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Expects exactly one child and a wrapper set, as connectWithView arranges. The child
            // fills the given bounds.
            View child = getChildAt(0);
            child.layout(l, t, r, b);

            mViewWrapper.onViewLayout(child);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View child = getChildAt(0);
            LayoutParams lp = child.getLayoutParams();
            int childWidthMeasureSpec =
                    getChildMeasureSpec(widthMeasureSpec, 0, lp.width);
            int childHeightMeasureSpec =
                    getChildMeasureSpec(heightMeasureSpec, 0, lp.height);

            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            // resolveSize keeps the result within the given specs.
            setMeasuredDimension(resolveSize(child.getMeasuredWidth(), widthMeasureSpec),
                    resolveSize(child.getMeasuredHeight(), heightMeasureSpec));

            mViewWrapper.onViewMeasure(child);
        }

        /**
         * Draws the given child View on the canvas.
         *
         * @param canvas Canvas to draw this View to.
         * @param view View to trigger the draw for.
         */
        protected void drawChild(Canvas canvas, View view) {
            drawChild(canvas, view, getDrawingTime());
        }

        @Override
        public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
            // Forwards to the wrapper instead of walking up the parents. Returning null ends the
            // walk, and the full flag is consumed.
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;

            return null;
        }

        protected ViewParent invalidateChildInParentFast(final int left, final int top,
                final Rect dirty) {
            // Same handling as invalidateChildInParent, for the fast path.
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;

            return null;
        }
    }
}
