package com.velnenor.flix.backend;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.test.ProxyViewRoot;

import java.util.ArrayList;
import java.util.List;

/**
 * FrameLayout that hosts a Scene. The scene is created for real on the first onSizeChanged where
 * both sides are nonzero.
 */
public class FlixView extends FrameLayout implements FlixBackend {

    private HiddenViews mHiddenViews;

    private Scene mScene;
    private boolean mSceneCreated;

    private Component mContentComponent;
    private Accessibility mAccessibility;
    /**
     * A value of 0 or less means that side is not forced. See onMeasure.
     */
    private int mForcedViewWidth;
    private int mForcedViewHeight;
    private ViewWrappersRoot mViewWrappersRoot;
    private int mReadyToDrawCount;
    protected List<ReadyToDrawListener> mListeners;
    private boolean mProxyViewTestingSetup;

    public interface ReadyToDrawListener {
        public void onReadyToDraw();
    }

    public FlixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public FlixView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    /**
     * Create and init the view with a scene created by {@link #createScene(Context)}.
     * @param context The context.
     */
    public FlixView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Creates and init the view with a provided scene.
     * @param context The context.
     * @param scene The scene.
     */
    public FlixView(Context context, Scene scene) {
        super(context);
        init(context, scene);
    }

    private void init(Context context, Scene scene) {
        if (scene == null) {
            scene = createScene(context);
        }
        mScene = scene;
        mScene.setBackend(this);
        // This may be null when the context chain contains no Activity.
        mScene.setActivity(getActivity());
        // We only draw in onDraw, need to set this to false.
        setWillNotDraw(false);
    }

    public final void setForcedViewWidth(int width) {
        mForcedViewWidth = width;
        requestLayout();
    }

    public final void setForcedViewHeight(int height) {
        mForcedViewHeight = height;
        requestLayout();
    }

    /**
     * Get the current scene.
     * @return The current scene. After the backend has been destroyed, a dummy scene is returned.
     */
    @Override
    public final Scene getScene() {
        return mScene;
    }

    public final boolean isSceneCreated() {
        return mSceneCreated;
    }

    /**
     * Sets the root content component. It will be added to the scene when the size changes for
     * the first time (Like {@link View#onSizeChanged(int, int, int, int)}).
     * @param contentComponent The root component.
     */
    public final void setContentComponent(final Component contentComponent) {
        mContentComponent = contentComponent;
    }

    /**
     * Set up the accessibility for this view.
     * @return The attached accessibility object.
     */
    public final Accessibility setupAccessibility() {
        if (isAccessibilitySetup()) {
            destroyAccessibility();
        }
        Accessibility accessibility = new Accessibility(getContext());
        mAccessibility = accessibility;
        mAccessibility.attachTo(this);
        return accessibility;
    }

    /**
     * Detach the accessibility from the view.
     */
    public final void destroyAccessibility() {
        if (isAccessibilitySetup()) {
            mAccessibility.detach();
            mAccessibility = null;
        }
    }

    /**
     * Sets an already initialized accessibility.
     * @param accessibility The accessibility to use.
     */
    public void setAccessibility(final Accessibility accessibility) {
        mAccessibility = accessibility;
    }

    /**
     *
     * @return Returns the attached {@link Accessibility}.
     */
    public Accessibility getAccessibility() {
        return mAccessibility;
    }

    /**
     * @return true if an accessibility object has been set up for this view.
     */
    public final boolean isAccessibilitySetup() {
        return mAccessibility != null;
    }

    /**
     * Set up the view wrapper for this view.
     * @return The view wrapper root.
     */
    public final ViewWrappersRoot setupViewWrappers() {
        if (isViewWrappersSetup()) {
            destroyViewWrappers();
        }
        mViewWrappersRoot = new ViewWrappersRoot(getContext());
        mViewWrappersRoot.attachTo(this);
        return mViewWrappersRoot;
    }

    /**
     * Detach the view wrappers from the view.
     */
    public final void destroyViewWrappers() {
        if (isViewWrappersSetup()) {
            mViewWrappersRoot.detach();
            mViewWrappersRoot = null;
        }
    }

    /**
     *
     * @return true if the view is attached to a view wrapper root.
     */
    public final boolean isViewWrappersSetup() {
        return mViewWrappersRoot != null;
    }

    /**
     * Set another view wrapper root manually.
     */
    public final void setViewWrappersRoot(ViewWrappersRoot viewWrappersRoot) {
        mViewWrappersRoot = viewWrappersRoot;
    }

    /**
     *
     * @return The view wrappers root. If no view wrappers root has been set, this will return null.
     */
    public final ViewWrappersRoot getViewWrappersRoot() {
        return mViewWrappersRoot;
    }

    /**
     * Get the hidden views, created on first use.
     * @return The hidden views.
     */
    public final HiddenViews getHiddenViews() {
        if (mHiddenViews == null) {
            mHiddenViews = new HiddenViews(getContext());
        }
        return mHiddenViews;
    }

    public final void setupProxyViewTesting() {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene));
    }

    public final void setupProxyViewTesting(int mask) {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene, mask));
    }

    /**
     * Adds the proxy root as a child view of this layout.
     */
    public final void setupProxyViewTesting(ProxyViewRoot proxyViewroot) {
        addView(proxyViewroot);
        mProxyViewTestingSetup = true;
    }

    public final boolean isProxyViewTestingSetup() {
        return mProxyViewTestingSetup;
    }

    /**
     * Unwraps ContextWrappers until an Activity is found. Returns null if the chain ends without
     * one.
     */
    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }


    /**
     * The scene destroyed.
     * @param scene The scene destroyed. This will always be the scene of this backend.
     */
    @Override
    public void destroyBackend(Scene scene) {
        // Replace the scene with a dummy so later calls don't touch the destroyed scene.
        mScene = new DummyScene();
        // After this, the content component is never added. getScene() returns the dummy scene
        // from now on.
        mContentComponent = null;
        destroyViewWrappers();
        destroyAccessibility();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (mForcedViewWidth > 0) {
            widthSize = mForcedViewWidth;
            // The forced size replaces the spec size, but the parent's measure mode is kept.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.getMode(widthMeasureSpec));
        }

        if (mForcedViewHeight > 0) {
            heightSize = mForcedViewHeight;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.getMode(heightMeasureSpec));
        }

        // Let FrameLayout measure its children before the view's own size is overridden below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Round the measured size up to even numbers.
        setMeasuredDimension((widthSize + 1) & (~1), (heightSize + 1) & (~1));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Scene creation waits until both width and height are nonzero.
        if (w == 0 || h == 0) {
            // Ignore zero sizes.
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Read before setSize so the size-changed callbacks receive the old size.
        int prevWidth = (int) mScene.getWidth();
        int prevHeight = (int) mScene.getHeight();
        mScene.setSize(width, height);
        mScene.setPosition((int) (width * 0.5f), (int) (height * 0.5f));
        // The order is: the subclass hook, then the scene dispatch, then the content component.
        // Content set after this point is never added here.
        if (!mSceneCreated) {
            mSceneCreated = true;
            onSceneCreated(mScene, width, height);
            mScene.dispatchSceneCreated(width, height);
            if (mContentComponent != null) {
                // Add the content to the scene.
                mScene.addChild(mContentComponent);
            }
        } else {
            // Notify that the scene changes size.
            onSceneSizeChanged(mScene, prevWidth, prevHeight, width, height);
            mScene.dispatchSceneSizeChanged(prevWidth, prevHeight, width, height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events containing a NaN coordinate are dropped before they reach the scene.
        if (clampTouchEvent(event)) {
            return mScene.handleTouchEvent(event);
        } else {
            return false;
        }
    }

    protected boolean clampTouchEvent(MotionEvent event) {
        final int N = event.getPointerCount();
        for (int i = 0; i < N; i++) {
            boolean change = false;
            float x = event.getX(i);
            float y = event.getY(i);
            // Only coordinates within one pixel outside the view are pulled onto the edge pixel.
            // With a width of 100, x = -0.5 becomes 0 and x = 100 becomes 99. Points farther
            // outside are left unchanged.
            if (x < 0 && x >= -1) {
                x = 0;
                change = true;
            }
            if (y < 0 && y >= -1) {
                y = 0;
                change = true;
            }
            if (x > getWidth() - 1 && x <= getWidth()) {
                x = getWidth() - 1;
                change = true;
            }
            if (y > getHeight() - 1&& y <= getHeight()) {
                y = getHeight() - 1;
                change = true;
            }
            // Update the location if it has changed
            if (change && i == 0) {
                event.setLocation(x, y);
            }

            // If the location contains a NaN, we don't handle the touch event.
            if (x != x || y != y) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return mScene.handleHoverEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws 0 to 2 request another frame. Draw 3 posts the ready notification once. Later
        // draws do neither.
        mScene.draw(canvas);

        // Keep invalidating during the first frames.
        if (mReadyToDrawCount < 3) {
            getScene().invalidate();
        } else if (mReadyToDrawCount == 3) {
            // Post the notification in order for it to happen
            // after the last onDraw.
            post(new Runnable() {
                @Override
                public void run() {
                    // The list is read when the runnable runs, not when it is posted. A listener
                    // added in between is still notified.
                    List<ReadyToDrawListener> listeners =
                            mListeners == null ? null : new ArrayList<>(mListeners);
                    int n = listeners == null ? 0 : listeners.size();
                    for (int i = 0; i < n; ++i) {
                        listeners.get(i).onReadyToDraw();
                    }

                }
            });
        }
        ++mReadyToDrawCount;
    }

    public void addReadyToDrawListener(ReadyToDrawListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    }

    public void removeReadyToDrawListener(ReadyToDrawListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Create the scene. Override to supply a custom scene.
     * You may also override {@link #onSceneCreated(Scene, int, int)} and
     * {@link #onSceneSizeChanged(Scene, int, int, int, int)}.
     * @param context The context.
     * @return The scene to render.
     */
    protected Scene createScene(Context context) { return new Scene(context); }

    /**
     * Called after the scene have been created.
     * @param scene The created scene.
     * @param width The initial width.
     * @param height The initial height.
     */
    protected void onSceneCreated(Scene scene, int width, int height) {

    }

    /**
     * Called after the scene have been changed size.
     * @param scene The changed scene.
     * @param oldWidth The width before size changed.
     * @param oldHeight The height before size changed.
     * @param newWidth The width after size changed.
     * @param newHeight The height after size changed.
     */
    protected void onSceneSizeChanged(
            Scene scene, int oldWidth, int oldHeight, int newWidth, int newHeight) {

    }

    @Override
    public void invalidate(Scene scene) {
        invalidate();
    }

    @Override
    public void invalidate(Scene scene, int left, int top, int right, int bottom) {
        invalidate(left, top, right, bottom);
    }

    @Override
    public boolean needsInvalidate(Scene scene) {
        // Uses View.isDirty(), which reports whether this view has been invalidated since it was
        // last drawn.
        return isDirty();
    }

    @Override
    public boolean postOnNextFrame(Runnable runnable) {
        boolean posted;
        // postOnAnimation exists from API 16. Below that, false tells the caller the post did not
        // happen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postOnAnimation(runnable);
            posted = true;
        } else {
            posted = false;
        }
        return posted;
    }

    /**
     * Container for views that must exist but stay invisible. It takes no touch or generic motion
     * events, never draws, and always measures to 0 x 0.
     */
    public class HiddenViews extends ViewGroup {

        public HiddenViews(final Context context) {
            super(context);
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return false;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {}

        @Override
        public void draw(final Canvas canvas) {}

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(0, 0);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

        }
    }

    private static class DummyScene extends Scene {

        public DummyScene() {
            setName("Flix dummy scene");
        }

    }
}
