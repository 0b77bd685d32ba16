package com.velnenor.flix.backend;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.test.ProxyViewRoot;
import com.velnenor.flix.util.U;

/**
 * View that displays and manages a Flix scene
 */
public class SceneView extends FrameLayout implements FlixBackend {

    private Scene mScene;

    private int mSceneViewWidth;

    private int mSceneViewHeight;

    private Component mContentComponent;

    private int mDrawCount;

    private ViewWrappersRoot mViewWrappersRoot;

    private boolean mSceneCreated;

    private boolean mProxyViewTestingSetup;

    public SceneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, null);
    }

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public SceneView(Context context) {
        super(context);
        init(context, null);
    }

    public SceneView(Context context, Scene scene) {
        super(context);
        init(context, scene);
    }

    /**
     * Every constructor comes here, and createScene runs from inside the constructor. A subclass
     * override therefore runs before that subclass's own fields are initialised.
     */
    private void init(Context context, Scene scene) {
        U.setup(context);
        if (scene == null) {
            scene = createScene();
        }
        mScene = scene;
        mScene.setContext(context);
        mScene.setBackend(this);
        // A FrameLayout skips onDraw by default. Without this line the scene would never be drawn.
        setWillNotDraw(false);
    }

    /**
     * Sets the width of the scene view.
     *
     * @param width The width.
     */
    public final void setSceneViewWidth(int width) {
        mSceneViewWidth = width;
        requestLayout();
    }

    /**
     * Sets the height of the scene view.
     *
     * @param height The height.
     */
    public final void setSceneViewHeight(int height) {
        mSceneViewHeight = height;
        requestLayout();
    }

    /**
     * Returns the scene for this scene view.
     *
     * @return The scene.
     */
    public final Scene getScene() {
        return mScene;
    }

    public final boolean isSceneCreated() {
        return mSceneCreated;
    }

    /**
     * Sets the content component.<br>
     *     <br>
     * The component is added to the scene when the scene is created,
     * so this must be called before that happens.
     *
     * @param component The component
     */
    public final void setContentComponent(Component component) {
        mContentComponent = component;
    }

    public final int getDrawCount() {
        return mDrawCount;
    }

    public final Accessibility setupAccessibility() {
        destroyAccessibility();
        Accessibility accessibility = new Accessibility(getContext());
        mScene.setAccessibility(accessibility);
        accessibility.attachTo(this);
        return accessibility;
    }

    public final void destroyAccessibility() {
        if (mScene.getAccessibility() != null) {
            mScene.getAccessibility().detach();
            mScene.setAccessibility(null);
        }
    }

    public final boolean isAccessibilitySetup() {
        return mScene.getAccessibility() != null;
    }

    public final ViewWrappersRoot setupViewWrappers() {
        // Calling setup again detaches the previous root before creating a new one.
        if (isViewWrappersSetup()) {
            destroyViewWrappers();
        }
        mViewWrappersRoot = new ViewWrappersRoot(getContext());
        mViewWrappersRoot.attachTo(this);
        return mViewWrappersRoot;
    }

    public final void destroyViewWrappers() {
        if (mViewWrappersRoot != null) {
            mViewWrappersRoot.detach();
            mViewWrappersRoot = null;
        }
    }

    public final boolean isViewWrappersSetup() {
        return mViewWrappersRoot != null;
    }

    /**
     * Sets the viewWrappersRoot that is used for this
     * SceneView.
     * @param viewWrappersRoot The view wrappers root.
     */
    public final void setViewWrappersRoot(ViewWrappersRoot viewWrappersRoot) {
        this.mViewWrappersRoot = viewWrappersRoot;
    }

    public final ViewWrappersRoot getViewWrappersRoot() {
        return mViewWrappersRoot;
    }

    public final void setupProxyViewTesting() {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene));
    }

    public final void setupProxyViewTesting(int componentTypes) {
        setupProxyViewTesting(new ProxyViewRoot(getContext(), mScene, componentTypes));
    }

    public final void setupProxyViewTesting(ProxyViewRoot proxyViewroot) {
        addView(proxyViewroot);
        // Nothing in this class removes the proxy view or clears this flag.
        mProxyViewTestingSetup = true;
    }

    public final boolean isProxyViewTestingSetup() {
        return mProxyViewTestingSetup;
    }

    public void destroy() {
        performDestroy();
    }

    private void performDestroy() {
        // A placeholder scene is swapped in before the old scene is destroyed. Draw, touch and
        // hover calls made after destroy then reach an empty scene instead of the destroyed one,
        // and mScene is never null.
        Scene scene = mScene;
        destroyAccessibility();
        mScene = new DummyScene();
        mContentComponent = null;
        scene.destroy();
        destroyViewWrappers();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width  = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Only positive overrides apply. The default of 0 falls back to the size from the measure
        // spec.
        if (mSceneViewWidth > 0) {
            width = mSceneViewWidth;
        }
        if (mSceneViewHeight > 0) {
            height = mSceneViewHeight;
        }
        // Examples: 101 becomes 102 and 100 stays 100. With even sizes, w * 0.5 in onSizeChanged
        // is exact.
        setMeasuredDimension(
                (width + 1) & ~(1),   // Round width/height up to even values
                (height + 1) & ~(1));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) {
            // Ignore zero sizes
            return;
        }

        w = getWidth();
        h = getHeight();

        // The old size is read before setSize, so the size-changed callbacks receive the previous
        // values.
        int ow = (int) mScene.getWidth();
        int oh = (int) mScene.getHeight();

        mScene.setSize(w, h);
        // The scene is anchored at the view centre. For example, 720x1280 gives a position of
        // (360, 640).
        mScene.setPosition((int) (w * 0.5f), (int) (h * 0.5f));

        // Only the first non-zero size counts as scene creation. The order is: the subclass hook,
        // then the scene's own dispatch, then the content component is added. This is why
        // setContentComponent must be called before the first layout.
        if (!mSceneCreated) {
            mSceneCreated = true;
            onSceneCreated(mScene, w, h);
            mScene.dispatchSceneCreated(w, h);
            if (mContentComponent != null) {
                mScene.addChild(mContentComponent);
            }
        } else {
            onSceneSizeChanged(mScene, ow, oh, w, h);
            mScene.dispatchSceneSizeChanged(ow, oh, w, h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clampTouchEvent(event)) {
            return mScene.handleTouchEvent(event);
        }
        return false;
    }

    /**
     * Returns false, and the event is not dispatched, if any pointer has a NaN coordinate. A first
     * pointer up to one pixel outside is snapped to the edge. For a width of 100, x = 100 becomes 99 and
     * x = -0.5 becomes 0, while x = -2 is left as is.
     */
    protected boolean clampTouchEvent(MotionEvent event) {
        final int nbrPointers = event.getPointerCount();
        for (int i = 0; i < nbrPointers; i++) {
            boolean adjust = false;
            float x = event.getX(i);
            float y = event.getY(i);
            // Pull coordinates lying at most one pixel outside the view back inside
            if (x < 0 && x >= -1) {
                x = 0;
                adjust = true;
            }
            if (y < 0 && y >= -1) {
                y = 0;
                adjust = true;
            }
            if (x > getWidth() - 1 && x <= getWidth()) {
                x = getWidth() - 1;
                adjust = true;
            }
            if (y > getHeight() - 1 && y <= getHeight()) {
                y = getHeight() - 1;
                adjust = true;
            }
            if (adjust && i == 0) {
                event.setLocation(x, y);
            }
            // Reject events with NaN coordinates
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
        mDrawCount++;
        mScene.draw(canvas);
    }

    /**
     * Override this to create a specific scene
     *
     * @return The created scene
     */
    protected Scene createScene() {
        return new Scene();
    }

    protected void onSceneCreated(Scene scene, int w, int h) {
        // To be overridden by subclasses
    }

    /**
     * Called when the scene of this scene view has changed size.
     *
     * @param scene The scene.
     * @param oldw The old width.
     * @param oldh The old height.
     * @param w The new width.
     * @param h The new height.
     */
    protected void onSceneSizeChanged(Scene scene, int oldw, int oldh, int w, int h) {
        // To be overridden by subclasses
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
        return isDirty();
    }

    @Override
    public boolean postOnNextFrame(Runnable task) {
        // From Jelly Bean on, the task runs with the next animation frame. Older versions fall
        // back to a plain post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postOnAnimation(task);
        } else {
            post(task);
        }
        return true;
    }

    public void postRunnableDelayed(Scene scene, Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public void removeRunnable(Scene scene, Runnable task) {
        removeCallbacks(task);
    }

    /**
     * Called by {@link Scene#destroy()}. When the scene was destroyed directly rather than through
     * {@link #destroy()}, the same clean-up runs here.
     */
    @Override
    public void destroyBackend(Scene scene) {
        if (scene == mScene) {
            destroyViewWrappers();
            destroyAccessibility();
            mScene = new DummyScene();
            mContentComponent = null;
        }
    }

    /**
     * Empty placeholder scene used once the view has been destroyed.
     */
    private static class DummyScene extends Scene {

        public DummyScene() {
            setName("Flix dummy scene");
        }

    }

}
