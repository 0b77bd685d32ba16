package com.velnenor.flix.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.backend.FlixBackend;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.input.TouchDispatcher;
import com.velnenor.flix.components.input.Touchable;
import com.velnenor.flix.components.util.ActivityEventDispatcher;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.U;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * The root of a scene graph. Runs tasks using its scheduler, draws its components and overlays,
 * dispatches life cycle events and distributes touch events to the scene graph components.
 * <p>
 * A scene is itself a component, see {@link Component} for more info about scene graph components.
 */
@SuppressLint("WrongCall")
public class Scene extends TouchComponent {

    /**
     * Modes for setAutoInvalidation(), checked after every update and every draw.
     */
    public static final int INVALIDATE_NEVER = 0;
    public static final int INVALIDATE_ALWAYS = 1;
    public static final int INVALIDATE_IF_RUNNING_TASKS = 2;

    protected Context mContext;
    protected FlixBackend mBackend;
    protected Handler mHandler;
    protected Activity mActivity;

    protected Scheduler mScheduler;
    protected UpdateRunnable mUpdateRunnable;
    protected boolean mNewUpdateScheduled;
    protected boolean mNewFrameScheduled;
    protected boolean mDrawingScene;

    protected int mAutoInvalidate;
    protected Deque<Scheduler.Task> mTasksAfterDraw;

    protected Matrix mRootMatrix;
    protected int[] mViewLocation;
    protected boolean mViewLocationDirty;

    protected BitmapCache mBitmapCache;
    protected long mBitmapAutoCacheSize;

    /**
     * Lazily created on the first request and cleared after each draw that processes them.
     */
    protected ArrayList<Bitmap> mBitmapsToLoadIntoTextureMemory;
    protected ArrayList<Runnable> mBitmapsToLoadIntoTextureMemoryListeners;
    protected Rect mZeroSizeRect;
    protected ArrayList<View> mViewsToBuildDisplayList;
    protected ArrayList<Runnable> mViewsToBuildDisplayListListeners;

    protected ActivityEventDispatcher mActivityEventDispatcher;
    protected Accessibility mAccessibility;

    protected boolean mConsumeTouchEvents;
    protected final ArrayList<Overlay> mOverlays;
    protected final RectF mTempBoundingRect = new RectF();

    protected long mCreationTime;
    protected ArrayList<LifeCycleListener> mLifeCycleListeners;
    protected ArrayList<DrawListener> mDrawListeners;
    protected boolean mQualityChanged;

    protected int mDrawCount;


    /**
     * A listener interface for scene life cycle events.
     */
    public interface LifeCycleListener {

        /**
         * Called when the scene is created, see {@link Scene#dispatchSceneCreated(int, int)}.
         *
         * @param scene the scene.
         * @param width the scene's width.
         * @param height the scene's height.
         */
        void onSceneCreated(Scene scene, int width, int height);

        /**
         * Called when the scene's size changes, see {@link Scene#dispatchSceneSizeChanged(int, int, int, int)}.
         *
         * @param scene the scene.
         * @param prevWidth the scene's previous width.
         * @param prevHeight the scene's previous height.
         * @param width the scene's width.
         * @param height the scene's height.
         */
        void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int width, int height);


        /**
         * A 'do nothing' implementation of {@link LifeCycleListener} interface.
         */
        public static abstract class Adapter implements LifeCycleListener {

            public void onSceneCreated(Scene scene, int width, int height) { }
            public void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int width, int height) { }
        }
    }

    /**
     * A listener interface to receive notifications on drawing a scene, and methods are executed before and after drawing a scene.
     */
    public interface DrawListener {

        /**
         * This is executed just before drawing a scene and before any scene graph component.
         *
         * @param scene the scene.
         * @param canvas the canvas.
         */
        void onScenePreDraw(Scene scene, Canvas canvas);

        /**
         * This is executed just after drawing a scene, its scene graph components and its overlays.
         *
         * @param scene the scene.
         * @param canvas the canvas.
         */
        void onScenePostDraw(Scene scene, Canvas canvas);


        /**
         * A 'do nothing' implementation of {@link DrawListener} interface.
         */
        static abstract class Adapter implements DrawListener {
            @Override
            public void onScenePreDraw(Scene scene, Canvas canvas) { }

            @Override
            public void onScenePostDraw(Scene scene, Canvas canvas) { }
        }
    }

    /**
     * An overlay interface which will draw on top of all components when drawing a scene.
     * <p>
     * It is added to a scene using {@link Scene#addOverlay(com.velnenor.flix.components.Scene.Overlay)}.
     */
    public interface Overlay {

        /**
         * Draw this overlay, i.e. draw anything using the canvas given as parameter.
         *
         * @param canvas the Canvas to draw on.
         */
        void onDraw(Canvas canvas);

        /**
         * Receive touch events for the overlay.
         *
         * @return 'true' if the overlay consumed the touch event
         *
         * @see android.view.View#onTouchEvent(android.view.MotionEvent)
         */
        boolean onTouchEvent(MotionEvent event);


        /**
         * A 'do nothing' implementation of {@link Overlay} interface.
         */
        abstract class Adapter implements Overlay {

            @Override
            public boolean onTouchEvent(MotionEvent event) { return false; }

            @Override
            public void onDraw(Canvas canvas) { }

        }
    }

    /**
     * An extendable implementation of {@link Scheduler} that schedules a scene update
     * whenever a task has been added.
     */
    public static class SceneScheduler extends Scheduler implements Scheduler.Task {

        private final Scene mScene;


        public SceneScheduler(Scene scene) {
            mScene = scene;
        }

        @Override
        protected void onTaskAdded(Task task) {
            // Adding a task is enough to start the update loop, since it schedules a scene update.
            mScene.scheduleUpdate();
        }

        @Override
        public boolean onUpdate(long now) {
            // Runs this scheduler's tasks with the given time, so a SceneScheduler can itself be
            // added as a task of another scheduler.
            update(now);
            return true;
        }
    }

    /**
     * This overlay draws a Component on top of a Scene.
     * <p>
     * Touch events are forwarded to the component.
     */
    public static class ComponentOverlay extends Overlay.Adapter {

        public static final float LEFT = 0f;
        public static final float TOP = 0f;

        public static final float CENTER = 0.5f;

        public static final float RIGHT = 1f;
        public static final float BOTTOM = 1f;

        private Component mComponent;
        private boolean mOffsetByScenePosition;


        public ComponentOverlay() {
            this(null, true);
        }

        public ComponentOverlay(boolean offsetByScenePosition) {
            this(null, offsetByScenePosition);
        }

        public ComponentOverlay(Component component) {
            this(component, true);
        }

        public ComponentOverlay(Component component, boolean offsetByScenePosition) {
            mComponent = component;
            mOffsetByScenePosition = offsetByScenePosition;
        }

        public void setComponent(Component component) {
            mComponent = component;
        }

        public Component getComponent() {
            return mComponent;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A component must be set before touch or draw. Touch is forwarded only while that
            // component is attached to a scene.
            Scene scene = mComponent.getScene();
            if (scene != null) {
                return scene.dispatchTouchEventTo(mComponent, event);
            }
            return false;
        }

        @Override
        public void onDraw(Canvas canvas) {
            Scene scene = mComponent.getScene();
            // The component is placed at its own position shifted by the scene's position, and is
            // drawn unshifted when there is no scene.
            if (mOffsetByScenePosition && scene != null) {
                mComponent.drawAt(canvas, scene.getX() + mComponent.getX(), scene.getY() + mComponent.getY());
            } else {
                mComponent.draw(canvas);
            }
        }
    }


    protected class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            // The flag is cleared before update() runs, so a task added during the update can call
            // scheduleUpdate() through SceneScheduler.onTaskAdded and post a fresh update.
            mNewUpdateScheduled = false;

            update();

            // Regular tasks keep the update loop alive one frame at a time. When none remain, no
            // further update is posted until a task is added or the scene is resumed.
            if (mScheduler.hasRegularTasks()) {
                scheduleUpdate();
            }

            autoInvalidate();
        }
    }


    /**
     * Adds a {@link Bitmap} instance to be loaded into texture memory at next draw, by drawing it once
     * into a zero sized rectangle.
     * <p>
     * See {@link #requestLoadBitmapIntoTextureMemory(Bitmap, Runnable)} to add a listener to get notified when performed.
     *
     * @param bitmap to load into texture memory.
     *
     */
    public void requestLoadBitmapIntoTextureMemory(Bitmap bitmap) {
        requestLoadBitmapIntoTextureMemory(bitmap, null);
    }

    /**
     * Adds a {@link Bitmap} instance to be loaded into texture memory at next draw, by drawing it once
     * into a zero sized rectangle.
     *
     * @param bitmap to load into texture memory.
     * @param loadedListener will be notified after the Bitmap has been loaded, may be null.
     *
     */
    public void requestLoadBitmapIntoTextureMemory(Bitmap bitmap, Runnable loadedListener) {

        // Null is rejected here rather than failing later, when it would be drawn.
        if (bitmap == null) throw new IllegalArgumentException("null bitmap not allowed");

        if (mBitmapsToLoadIntoTextureMemory == null) {
            mBitmapsToLoadIntoTextureMemory = new ArrayList<Bitmap>(6);
            mBitmapsToLoadIntoTextureMemoryListeners = new ArrayList<Runnable>(6);
            mZeroSizeRect = new Rect();
        }

        // The two lists are parallel; a null listener is still added so that indices stay aligned.
        mBitmapsToLoadIntoTextureMemory.add(bitmap);
        mBitmapsToLoadIntoTextureMemoryListeners.add(loadedListener);
        invalidate();
    }

    /**
     * Adds a {@link View} instance to be drawn once at next draw so its display list gets built.
     * <p>
     * See {@link #requestBuildViewDisplayList(View, Runnable)} to add a listener to get notified when performed.
     *
     * @param view to cache.
     */
    public void requestBuildViewDisplayList(View view) {
        requestBuildViewDisplayList(view, null);
    }

    /**
     * Adds a {@link View} instance to be drawn once at next draw so its display list gets built.
     *
     * @param view to cache.
     * @param displayListBuiltListener will be notified after the View has been drawn, may be null.
     */
    public void requestBuildViewDisplayList(View view, Runnable displayListBuiltListener) {

        // Null is rejected here rather than failing later, when it would be drawn.
        if (view == null) throw new IllegalArgumentException("null view not allowed");

        if (mViewsToBuildDisplayList == null) {
            mViewsToBuildDisplayList = new ArrayList<View>(6);
            mViewsToBuildDisplayListListeners = new ArrayList<Runnable>(6);
        }

        // Kept parallel in the same way as the bitmap lists: entry i of the listeners belongs to
        // view i.
        mViewsToBuildDisplayList.add(view);
        mViewsToBuildDisplayListListeners.add(displayListBuiltListener);
        invalidate();
    }



    public Scene() {
        this((Context) null);
    }

    public Scene(Context context) {
        super(null);
        // The scene is its own scene, which has to be set before any component is added.
        mScene = this;

        mCreationTime = System.currentTimeMillis();

        mScheduler = createScheduler();
        mUpdateRunnable = new UpdateRunnable();
        mOverlays = new ArrayList<Overlay>(6);

        // High quality is turned on by default only from API level 11; below that, the superclass
        // setting is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setHighQuality(true);
        }

        setAutoInvalidation(INVALIDATE_IF_RUNNING_TASKS);
        setCullDescendants(true);
        setConsumeTouchEvents(true);

        setContext(context);

        // The scene is told about every component added or removed anywhere in its graph, so each
        // one gets addedToScene and removedFromScene.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component to) {
                component.addedToScene(Scene.this);

            }
            @Override
            public void onComponentRemoved(Component component, Component from) {
                component.removedFromScene(Scene.this);
            }
        });
    }

    public Scene(Scene scene) {
        this(scene.getContext());

        // Sharing the scheduler means tasks added through either scene land in the same queue. A
        // shared SceneScheduler still calls scheduleUpdate() on the scene it was created for, not
        // on this one.
        mScheduler = scene.mScheduler;
        mBackend = scene.mBackend;
        mHandler = scene.mHandler;
        mActivity = scene.mActivity;
        mBitmapCache = scene.mBitmapCache;
        mBitmapAutoCacheSize = scene.mBitmapAutoCacheSize;
        mConsumeTouchEvents = scene.mConsumeTouchEvents;
        mAutoInvalidate = scene.mAutoInvalidate;
    }


    public long getCreationTime() {
        return mCreationTime;
    }


    public void setContext(Context context) {
        mContext = context;
        if (context != null) {
            // U.setup runs only when a non-null context is given.
            U.setup(context);
        }
    }

    /**
     * Get context.
     *
     * @return the context that was set on this scene.
     */
    public Context getContext() {
        return mContext;
    }

    public void setBackend(FlixBackend backend) {
        mBackend = backend;
    }

    public FlixBackend getBackend() {
        return mBackend;
    }

    /**
     * The handler to be used for dispatching updates. If not set, a handler will be created with the main looper when needed.
     *
     * @param handler the handler to use.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Set the activity of this scene to observe its life cycle. It will automatically resume, pause and
     * destroy the scene when the activity is resumed, paused and destroyed.
     *
     * @param activity the activity to observe.
     *
     * @see #pause()
     * @see #resume()
     * @see #getActivityEventDispatcher()
     */
    public void setActivity(Activity activity) {

        // Setting the same activity again does nothing. The old dispatcher is unregistered first,
        // so the scene never follows two activities at once.
        if (activity != mActivity) {
            if (mActivityEventDispatcher != null) {
                mActivityEventDispatcher.unregister();
                mActivityEventDispatcher = null;
            }

            mActivity = activity;

            if (activity != null) {
                mActivityEventDispatcher = new ActivityEventDispatcher(this, activity).register();
                mActivityEventDispatcher.addListener(new ActivityLifeCycleListener.Adapter() {
                    @Override
                    public void onActivityResumed() {
                        resume();
                    }

                    @Override
                    public void onActivityPaused() {
                        pause();
                    }

                    @Override
                    public void onActivityDestroyed() {
                        destroy();
                    }
                });
            }
        }
    }

    public Activity getActivity() {
        return mActivity;
    }

    public ActivityEventDispatcher getActivityEventDispatcher() {
        return mActivityEventDispatcher;
    }

    /**
     * Sets the accessibility used by the components of this scene, or null for none.
     */
    public void setAccessibility(Accessibility accessibility) {
        mAccessibility = accessibility;
    }

    public Accessibility getAccessibility() {
        return mAccessibility;
    }

    public SceneScheduler createScheduler() {
        return new SceneScheduler(this);
    }

    /**
     * Sets a custom scheduler for this scene. The default is a {@link SceneScheduler}. Use the scene's task methods
     * such as {@link #addTask(com.velnenor.flix.util.Scheduler.Task)} and
     * {@link #removeTask(com.velnenor.flix.util.Scheduler.Task)} to add and remove tasks.
     * <p>
     * This scheduler will be blocked when the scene is destroyed.
     *
     * @param scheduler the scheduler the scene will update.
     *
     * @see Scheduler#block()
     */
    public void setScheduler(Scheduler scheduler) {
        mScheduler = scheduler;
    }

    public Scheduler getScheduler() {
        return mScheduler;
    }

    /**
     * Paused tasks will not be updated until next resume. The scene will be paused automatically on activity paused,
     * if the scene has been set to observe an activity's life cycle, see {@link #setActivity(android.app.Activity)}.
     *
     * @see #resume()
     */
    public void pause() {
        mScheduler.pause();
    }

    /**
     * Resume the scene's scheduler and schedule an update. The scene will be resumed automatically on activity resumed,
     * if the scene has been set to observe an activity's life cycle, see {@link #setActivity(android.app.Activity)}.
     *
     * @see #pause()
     */
    public void resume() {
        // Only a paused scheduler is resumed. A resume that arrives without a preceding pause does
        // not post an update.
        if (mScheduler.isPaused()) {
            mScheduler.resume();
            scheduleUpdate();
        }
    }


    /**
     * Schedule an update on the next frame. This will be called automatically when a task is added
     * to the scene's scheduler and if any tasks still are running after an update.
     */
    public void scheduleUpdate() {
        // At most one update is pending at a time. While the scheduler is paused, nothing is
        // posted; resume() posts the update instead. mBackend must already be set, because it is
        // dereferenced here.
        if (!mNewUpdateScheduled && !mScheduler.isPaused()) {
            mNewUpdateScheduled = true;
            // If the backend can't post on its next frame, a main-looper Handler is used instead.
            // It is created lazily, so a handler given to setHandler() takes precedence.
            if (!mBackend.postOnNextFrame(mUpdateRunnable)) {
                if (mHandler == null) {
                    mHandler = new Handler(Looper.getMainLooper());
                }
                mHandler.post(mUpdateRunnable);
            }
        }
    }

    public void setBitmapCache(BitmapCache bitmapCache) {
        setBitmapCache(bitmapCache, 0);
    }

    public void setBitmapCache(BitmapCache bitmapCache, long autoCacheSize) {
        mBitmapCache = bitmapCache;
        mBitmapAutoCacheSize = autoCacheSize;
    }

    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    public long getBitmapAutoCacheSize() {
        return mBitmapAutoCacheSize;
    }


    /**
     * Invalidates the rectangular area on the display specified by rect.
     *
     * @param dirty the rectangular area to invalidate
     */
    public void invalidate(Rect dirty) {
        invalidate(dirty.left, dirty.top, dirty.right, dirty.bottom);
    }

    /**
     * Invalidates the rectangular area on the display specified by rect.
     *
     * @param dirty the rectangular area to invalidate
     */
    public void invalidate(RectF dirty) {
        // The right and bottom edges get 0.9999999 added before the int cast, so they round up
        // while left and top are truncated. The integer rectangle then covers every partly touched
        // pixel; for example, right = 10.2 becomes (int) 11.1999999 = 11, and right = 10.0 stays
        // 10.
        invalidate((int) dirty.left, (int) dirty.top, (int) (dirty.right + 0.9999999), (int) (dirty.bottom + 0.9999999));
    }

    public void invalidate(float l, float t, float r, float b) {
        invalidate((int) l, (int) t, (int) (r + 0.9999999), (int) (b + 0.9999999));
    }

    public void invalidateComponent(Component component) {
        // The shared temp rect is locked so that concurrent callers don't overwrite each other's
        // bounds. The overload below avoids the lock by using the caller's rect.
        synchronized (mTempBoundingRect) {
            ComponentTransform.calculateComponentBoundingRectOnScreen(component, mTempBoundingRect);
            invalidate((int) mTempBoundingRect.left, (int) mTempBoundingRect.top, (int) (mTempBoundingRect.right + 0.9999999), (int) (mTempBoundingRect.bottom + 0.9999999));
        }
    }

    public void invalidateComponent(Component component, RectF cacheRect) {
        ComponentTransform.calculateComponentBoundingRectOnScreen(component, cacheRect);
        invalidate((int) cacheRect.left, (int) cacheRect.top, (int) (cacheRect.right + 0.9999999), (int) (cacheRect.bottom + 0.9999999));
    }

    /**
     * Make sure the Scene is invalidated.
     * See {@link View} for more information on {@link #invalidate(Rect)}.
     *
     * @param l the left position of the invalidate rectangle
     * @param t the top position of the invalidate rectangle
     * @param r the right position of the invalidate rectangle
     * @param b the bottom position of the invalidate rectangle
     */
    public void invalidate(int l, int t, int r, int b) {
        mNewFrameScheduled = true;
        mBackend.invalidate(this, l, t, r, b);
    }

    /**
     * if not already scheduled for next draw, schedule an invalidate for next draw
     */
    public void invalidate() {
        // A new invalidate is requested only if none is pending, or if the backend reports that
        // the pending one still needs to be requested.
        if (!mNewFrameScheduled || mBackend.needsInvalidate(this)) {
            mNewFrameScheduled = true;
            mBackend.invalidate(this);
        }
    }

    public boolean isNewFrameScheduled() {
        return mNewFrameScheduled;
    }

    public boolean isDrawingScene() {
        return mDrawingScene;
    }

    public int getDrawCount() {
        return mDrawCount;
    }


    /**
     * Returns true if a component's bounds are intersecting this scene's bounds.
     *
     * @param component the component.
     *
     * @return false if the component is outside this scene's bounds, otherwise true.
     */
    public boolean isComponentInsideBounds(Component component) {

        // Component bounds
        float cl = component.getWorldX() + component.getPointX(0);
        float ct = component.getWorldY() + component.getPointY(0);
        float cr = cl + component.getWidth();
        float cb = ct + component.getHeight();

        // Scene bounds
        float sl = getWorldX() + getPointX(0);
        float st = getWorldY() + getPointY(0);
        float sr = sl + getWidth();
        float sb = st + getHeight();

        // Edges are inclusive, so a component that only touches the scene border counts as inside.
        return ct <= sb && cb >= st && cl <= sr && cr >= sl;
    }

    /**
     * Add a task to the scheduler after the next draw.
     *
     * @param task the task to run.
     */
    public void addTaskAfterDraw(Scheduler.Task task) {
        if (mTasksAfterDraw == null) {
            mTasksAfterDraw = new ArrayDeque<Scheduler.Task>();
        }
        mTasksAfterDraw.add(task);
    }


    public boolean addTask(Scheduler.Task task) {
        return mScheduler.addTask(task);
    }

    public boolean addTask(Object taskName, Scheduler.Task task) {
        return mScheduler.addTask(taskName, task);
    }

    public boolean addDelayedTask(Scheduler.Task task, long delay) {
        return mScheduler.addDelayedTask(task, delay);
    }

    public boolean addDelayedTask(Object taskName, Scheduler.Task task, long delay) {
        return mScheduler.addDelayedTask(taskName, task, delay);
    }

    public boolean addDelayedTask(Scheduler.Task task, long firstDelay, long delay) {
        return mScheduler.addDelayedTask(task, firstDelay, delay);
    }

    public boolean addDelayedTask(Object taskName, Scheduler.Task task, long firstDelay, long delay) {
        return mScheduler.addDelayedTask(taskName, task, firstDelay, delay);
    }

    public boolean removeTask(Scheduler.Task task) {
        return mScheduler.removeTask(task);
    }

    public boolean removeTasks(Object taskName) {
        return mScheduler.removeTasks(taskName);
    }

    public void postTask(Runnable task) {
        mScheduler.postTask(task);
    }

    public void postTask(Object taskName, Runnable task) {
        mScheduler.postTask(taskName, task);
    }

    public Scheduler.Task postDelayedTask(Runnable task, long delay) {
        return mScheduler.postDelayedTask(task, delay);
    }

    public Scheduler.Task postDelayedTask(Object taskName, Runnable task, long delay) {
        return mScheduler.postDelayedTask(taskName, task, delay);
    }

    public boolean removeTask(Runnable task) {
        return mScheduler.removeTask(task);
    }

    public void clearTasks() {
        mScheduler.clearTasks();
    }

    public boolean hasTask(Scheduler.Task task) {
        return mScheduler.hasTask(task);
    }

    public boolean hasTasks(Object taskNames) {
        return mScheduler.hasTasks(taskNames);
    }

    public boolean hasTasks() {
        return mScheduler.hasTasks();
    }

    /**
     * Add an overlay to this scene. Adding an overlay will cause the scene to call the overlay in
     * {@link Overlay#onDraw(Canvas)} after its components have been drawn
     * and give it the possibility to consume events in {@link Overlay#onTouchEvent(MotionEvent)}.
     *
     * @param overlay the overlay to add, must not be null
     */
    public void addOverlay(Overlay overlay) {
        if (overlay == null) {
            throw new IllegalArgumentException("Overlay must not be null.");
        }
        synchronized (mOverlays) {
            mOverlays.add(overlay);
        }
    }

    /**
     * Remove an overlay from this scene that previously was added using {@link #addOverlay(Overlay)}.
     * Will result in it no longer receiving touch events and draw calls.
     *
     * @param overlay the overlay to remove
     */
    public void removeOverlay(Overlay overlay) {
        synchronized (mOverlays) {
            mOverlays.remove(overlay);
        }
    }

    public boolean hasOverlay(Overlay overlay) {
        synchronized (mOverlays) {
            return mOverlays.contains(overlay);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Overlay> T getOverlay(Class<T> overlayClass) {
        synchronized (mOverlays) {
            for (int i = 0, n = mOverlays.size(); i < n; i++) {
                // The class must match exactly, so subclasses are not matched. The first overlay
                // added with that class is returned, or null if there is none.
                if (mOverlays.get(i).getClass() == overlayClass) {
                    return (T) mOverlays.get(i);
                }
            }
            return null;
        }
    }

    /**
     * this only works when backend is {@link android.view.View}
     *
     * @return the matrix shifting the scene by the location of the view on screen
     */
    public Matrix getRootMatrix() {
        if (mRootMatrix == null) {
            mRootMatrix = new Matrix();
            mViewLocation = new int[2];
        }

        // Until the first draw the dirty flag is false, and for a backend that is not a View it is
        // never used. In both cases the matrix stays the identity created above.
        if (mViewLocationDirty && mBackend instanceof View) {
            ((View) mBackend).getLocationOnScreen(mViewLocation);
            mRootMatrix.setTranslate(mViewLocation[0], mViewLocation[1]);
            mViewLocationDirty = false;
        }
        return mRootMatrix;
    }


    /**
     * Get the geometric mean of width and height of the scene dimensions.
     *
     * @return average size
     */
    public float getAverageSize() {
        // This is the geometric mean, for example 400 x 900 gives sqrt(360000) = 600.
        return (float) Math.sqrt(mWidth * mHeight);
    }

    @Override
    public void setHighQuality(boolean highQuality) {
        super.setHighQuality(highQuality);
        mQualityChanged = true;
    }

    public void setAutoInvalidation(int autoInvalidation) {
        mAutoInvalidate = autoInvalidation;
    }

    /**
     * Handles a touch event, first letting the overlays consume it and then the scene graph.
     *
     * @param event event to handle.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        boolean consumed = false;

        // Overlays are tried in the order they were added while the lock is held. The first one
        // that consumes the event ends dispatch, and the scene graph never sees it.
        synchronized (mOverlays) {
            //first let overlays consume
            for (int i = 0, n = mOverlays.size(); i < n; i++) {
                Overlay overlay = mOverlays.get(i);

                if (overlay.onTouchEvent(event)) {
                    return true;
                }
            }
        }

        //then let scene consume
        consumed = onDispatchTouchEvent(event);

        // When consuming is enabled, the event is reported as handled even if nothing used it.
        return  (consumed || mConsumeTouchEvents);
    }

    /**
     * Handles a hover event by dispatching it to the scene graph.
     *
     * @param event hover event to handle.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean handleHoverEvent(MotionEvent event) {
        boolean consumed;

        //then let scene consume
        consumed = onDispatchHoverEvent(event);

        // Hover results follow the same setting as touch, so with consuming on, every hover event
        // is reported as handled.
        return  (consumed || mConsumeTouchEvents);
    }


    @SuppressWarnings("unused")
    private boolean hasReleasedTouch(MotionEvent event, int action) {
        return (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_POINTER_UP || event.getActionIndex() == 0);
    }

    /**
     * Consume all touch events that has not been processed by other components.
     *
     * @param consume true will consume all other touch events, false won't.
     */
    public void setConsumeTouchEvents(boolean consume) {
        mConsumeTouchEvents = consume;
    }

    public boolean isConsumingTouchEvents() {
        return mConsumeTouchEvents;
    }

    /**
     * Cancel touch of a scene by dispatching a cancel event to its components.
     *
     * @see Scene#setConsumeTouchEvents(boolean) for touch event consumption on scene level.
     */
    public void cancelTouch() {
        cancelTouch(this);
    }


    public void cancelTouch(Component component) {
        long time = SystemClock.uptimeMillis();
        // Just make up coordinates, components will abort on action cancel event anyway
        MotionEvent event = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY, 0);
        dispatchTouchEventTo(component, event);
        event.recycle();
    }

    public void sendClick(Component component, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // The down event is stamped 100 ms before the up event, and both use the same point. Each
        // event is recycled after it has been dispatched.
        MotionEvent event = MotionEvent.obtain(time - 100, time - 100, MotionEvent.ACTION_DOWN, x, y, 0);
        dispatchTouchEventTo(component, event);
        event.recycle();
        event = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0);
        dispatchTouchEventTo(component, event);
        event.recycle();
    }

    /**
     * Dispatch a touch event to the children of a component and then to
     * the component itself. Using this with a specific parent
     * component makes it possible to send touch events only to a sub scene
     * graph.
     *
     * @param component parent component to dispatch touch event into.
     * @param event event to handle.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean dispatchTouchEvent(Component component, MotionEvent event) {
        // The component itself is only asked after none of its children consumed the event.
        return dispatchTouchEventToChildren(component, event) ? true : dispatchTouchEventToSelf(component, event);
    }

    /**
     * Dispatch a hover event to the children of a component and then to
     * the component itself. Using this with a specific parent
     * component makes it possible to send hover events only to a sub scene
     * graph.
     *
     * @param component parent component to dispatch hover event into.
     * @param event event to handle.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean dispatchHoverEvent(Component component, MotionEvent event) {
        return dispatchHoverEventToChildren(component, event) ? true : dispatchHoverEventToSelf(component, event);
    }

    /**
     * Dispatch a touch event to a specific component and its children.
     *
     * @param component target component.
     * @param event event to handle.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean dispatchTouchEventTo(Component component, MotionEvent event) {
        boolean consumed = false;

        // A TouchDispatcher handles its whole subtree itself. Otherwise children are tried from
        // last to first, so the one drawn on top gets the event first. Hidden or culled children
        // are skipped, and the component only sees the event if no child consumed it.
        if (!(component instanceof TouchDispatcher)) {
            for (int i = component.getNbrChildren() - 1; i >= 0; --i) {
                Component child = component.getChild(i);
                if (!child.mSetToVisible || child.mCulled) {
                    continue;
                }
                if (dispatchTouchEventTo(child, event)) {
                    consumed = true;
                    break;
                }
            }

            if (!consumed && component instanceof Touchable) {
                consumed = ((Touchable) component).onTouchEvent(event);
            }
        } else {
            consumed = ((TouchDispatcher) component).onDispatchTouchEvent(event);
        }

        return consumed;
    }

    /**
     * Dispatch touch event to children of a component.
     *
     * @param parent component that will not be tested for consumption, only
     *            its children.
     * @param event event to process.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean dispatchTouchEventToChildren(Component parent, MotionEvent event) {
        boolean consumed = false;
        for (int i = parent.getNbrChildren() - 1; i >= 0; --i) {
            Component child = parent.getChild(i);
            if (!child.mSetToVisible || child.mCulled) {
                continue;
            }
            if (dispatchTouchEventTo(child, event)) {
                consumed = true;
                break;
            }
        }

        return consumed;
    }

    /**
     * Dispatch touch event to a specific component, without its children.
     *
     * @param dispatcher component that will be tested for consumption.
     * @param event event to process.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean dispatchTouchEventToSelf(Component dispatcher, MotionEvent event) {
        return (dispatcher instanceof Touchable) ? ((Touchable) dispatcher).onTouchEvent(event) : false;
    }

    /**
     * Dispatch a hover event to a specific component and its children.
     *
     * @param component target component.
     * @param event event to handle.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean dispatchHoverEventTo(Component component, MotionEvent event) {

        // Unlike touch dispatch, a TouchDispatcher that does not consume the hover still falls
        // through to its own onHoverEvent when it is Touchable.
        if (!(component instanceof TouchDispatcher)) {
            for (int i = component.getNbrChildren() - 1; i >= 0; --i) {
                Component child = component.getChild(i);
                if (!child.mSetToVisible || child.mCulled) {
                    continue;
                }
                if (dispatchHoverEventTo(child, event)) {
                    return true;
                }
            }
        } else if (((TouchDispatcher) component).onDispatchHoverEvent(event)){
            return true;
        }

        return (component instanceof Touchable) ? ((Touchable) component).onHoverEvent(event) : false;
    }

    /**
     * Dispatch hover event to children of a component.
     *
     * @param parent component that will not be tested for consumption, only
     *            its children.
     * @param event event to process.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean dispatchHoverEventToChildren(Component parent, MotionEvent event) {
        for (int i = parent.getNbrChildren() - 1; i >= 0; --i) {
            Component child = parent.getChild(i);
            if (!child.mSetToVisible || child.mCulled) {
                continue;
            }
            if (dispatchHoverEventTo(child, event)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Dispatch hover event to a specific component, without its children.
     *
     * @param dispatcher component that will be tested for consumption.
     * @param event event to process.
     *
     * @return true if consumed, false otherwise.
     */
    public boolean dispatchHoverEventToSelf(Component dispatcher, MotionEvent event) {
        return (dispatcher instanceof Touchable) ? ((Touchable) dispatcher).onHoverEvent(event) : false;
    }

    /**
     * External listeners are notified first. Then the graph is walked depth first in child order,
     * starting with the scene itself.
     */
    public void dispatchSceneCreated(int width, int height) {
        int n = mLifeCycleListeners != null ? mLifeCycleListeners.size() : 0;
        for (int i = 0; i < n; i++) {
            mLifeCycleListeners.get(i).onSceneCreated(this, width, height);
        }

        dispatchSceneCreated(this, width, height);
    }

    protected void dispatchSceneCreated(Component component, int width, int height) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onSceneCreated(this, width, height);
        }

        for (int i = 0, n = component.getNbrChildren(); i < n; i++) {
            Component child = component.getChild(i);
            dispatchSceneCreated(child, width, height);
        }
    }

    public void dispatchSceneSizeChanged(int prevWidth, int prevHeight, int width, int height) {

        int n = mLifeCycleListeners != null ? mLifeCycleListeners.size() : 0;
        for (int i = 0; i < n; i++) {
            mLifeCycleListeners.get(i).onSceneSizeChanged(this, prevWidth, prevHeight, width, height);
        }

        dispatchSceneSizeChanged(this, prevWidth, prevHeight, width, height);

        // A resize requests that the quality draw filter be re-applied on the next draw.
        mQualityChanged = true;
    }

    protected void dispatchSceneSizeChanged(Component component, int prevWidth, int prevHeight, int width, int height) {
        if (component instanceof LifeCycleListener) {
            ((LifeCycleListener) component).onSceneSizeChanged(this, prevWidth, prevHeight, width, height);
        }

        for (int i = 0, n = component.getNbrChildren(); i < n; i++) {
            Component child = component.getChild(i);
            dispatchSceneSizeChanged(child, prevWidth, prevHeight, width, height);
        }
    }

    /**
     * Add a {@link LifeCycleListener} to the scene graph.
     *
     * @param listener the listener to add.
     */
    public final void addLifeCycleListener(LifeCycleListener listener) {
        if (mLifeCycleListeners == null) {
            mLifeCycleListeners = new ArrayList<LifeCycleListener>(6);
        }
        // Duplicates are allowed, and remove() drops only the first occurrence.
        mLifeCycleListeners.add(listener);
    }

    /**
     * Remove a {@link LifeCycleListener} from the scene graph.
     *
     * @param listener the listener to remove.
     */
    public final void removeLifeCycleListener(LifeCycleListener listener) {
        if (mLifeCycleListeners != null) {
            mLifeCycleListeners.remove(listener);
        }
    }

    /**
     * Add a {@link DrawListener} to the scene graph.
     *
     * @param listener the listener to add.
     */
    public final void addDrawListener(DrawListener listener) {
        if (mDrawListeners == null) {
            mDrawListeners = new ArrayList<DrawListener>(6);
        }
        mDrawListeners.add(listener);
    }

    /**
     * Remove a {@link DrawListener} from the scene graph.
     *
     * @param listener the listener to remove.
     */
    public final void removeDrawListener(DrawListener listener) {
        if (mDrawListeners != null) {
            mDrawListeners.remove(listener);
        }
    }


    /* DEBUG ONLY BEGIN: these methods do nothing. */

    public void setBenchmarkEnabled(boolean enabled) { }

    public void setDrawTouch(boolean draw) { }

    public void setDrawInvalidatedRegion(boolean draw) { }

    public void setFpsCounter(FpsCounter counter) { }

    public FpsCounter getFpsCounter() {
        return null;
    }

    public void setPrintTouchConsumer(boolean enabled) { }

    public void setPrintTouchConsumer(boolean enabled, boolean forAllEvents) { }

    public void setupMemoryLeakDetection() { }

    public void setupMemoryLeakDetection(boolean createHeapDumpOnLeak) { }

    public void setupMemoryLeakDetection(boolean createHeapDumpOnLeak, long timeout) { }

    public void addToMemoryLeakDetection(Object object) { }

    public void setupRuntimeMemoryLeakDetection(long timeout) { }

    public void setupRuntimeMemoryLeakDetection() { }

    public void addToRuntimeMemoryLeakDetection(Object object) { }

    public void setupFlixUsageWarnings() { }

    public void setupCrashLogging() { }

    /* DEBUG ONLY END */



    protected void update() {
        mScheduler.update();
    }


    @Override
    public void draw(Canvas canvas, float x, float y, DrawingState drawingState) {
        // The order is: pre-draw listeners, texture and display-list preloads, draw filter, scene
        // graph, after-draw tasks, overlays, and finally post-draw listeners.
        mDrawCount++;

        // Cleared at the very start of the draw, so any invalidate() made during this draw
        // (listeners, components, autoInvalidate below) schedules another frame instead of being
        // dropped as already scheduled.
        mNewFrameScheduled = false;

        // Marks the screen location as stale once per frame, so getRootMatrix() reads the view
        // location at most once per draw rather than on every call.
        mViewLocationDirty = true;

        if (mDrawListeners != null) {
            for (int i = 0, n = mDrawListeners.size(); i < n; ++i) {
                DrawListener listener = mDrawListeners.get(i);
                listener.onScenePreDraw(this, canvas);
            }
        }

        if (mBitmapsToLoadIntoTextureMemory != null) {
            updateBitmapsToLoadIntoTextureMemory(canvas);
        }

        if (mViewsToBuildDisplayList != null) {
            updateViewsToBuildDisplayLists(canvas);
        }

        // Set by setHighQuality() and by a size change, so the draw filter is re-applied on the
        // next draw.
        if (mQualityChanged) {
            updateQuality(canvas);
        }

        if (mHighQuality) {
            // Nearly 1:1 scaling in high quality mode
            canvas.scale(1.00001f, 1.00001f);
        }

        // Reported by isDrawingScene() only while the scene graph itself is being drawn, not while
        // overlays or listeners run.
        mDrawingScene = true;

        // draw scene graph
        super.draw(canvas, x, y, drawingState);

        mDrawingScene = false;

        // Runs after mNewFrameScheduled was reset above, so its invalidate() actually requests the
        // next frame.
        autoInvalidate();

        // Tasks queued with addTaskAfterDraw only reach the scheduler after the scene graph has
        // been drawn. With a SceneScheduler, each addTask also schedules an update.
        if (mTasksAfterDraw != null) {
            while (!mTasksAfterDraw.isEmpty()) {
                mScheduler.addTask(mTasksAfterDraw.pollFirst());
            }
        }

        // draw on top
        synchronized (mOverlays) {
            for (int i = 0, n = mOverlays.size(); i < n; i++) {
                mOverlays.get(i).onDraw(canvas);
            }
        }

        if (mDrawListeners != null) {
            for (int i = 0, n = mDrawListeners.size(); i < n; ++i) {
                DrawListener listener = mDrawListeners.get(i);
                listener.onScenePostDraw(this, canvas);
            }
        }
    }

    protected void updateBitmapsToLoadIntoTextureMemory(Canvas canvas) {
        int n = mBitmapsToLoadIntoTextureMemory.size();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                // The whole bitmap (null source) is drawn into an empty rect, so it is uploaded
                // without any visible pixels. Its listener runs right after the draw call has been
                // issued on the canvas.
                canvas.drawBitmap(mBitmapsToLoadIntoTextureMemory.get(i), null, mZeroSizeRect, null);
                Runnable listener = mBitmapsToLoadIntoTextureMemoryListeners.get(i);
                if (listener != null) {
                    listener.run();
                }
            }
            // Both lists are cleared together, which keeps bitmap i paired with listener i for the
            // next request.
            mBitmapsToLoadIntoTextureMemory.clear();
            mBitmapsToLoadIntoTextureMemoryListeners.clear();
        }
    }

    protected void updateViewsToBuildDisplayLists(Canvas canvas) {
        int n = mViewsToBuildDisplayList.size();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                // Drawing the view into the scene canvas is what makes its display list get built.
                mViewsToBuildDisplayList.get(i).draw(canvas);
                Runnable listener = mViewsToBuildDisplayListListeners.get(i);
                if (listener != null) {
                    listener.run();
                }
            }
            mViewsToBuildDisplayList.clear();
            mViewsToBuildDisplayListListeners.clear();
        }
    }

    protected void updateQuality(Canvas canvas) {
        mQualityChanged = false;
        // PaintFlagsDrawFilter takes (flags to clear, flags to set). High quality sets
        // anti-aliasing and filtering; low quality clears them, overriding each Paint's own flags.
        if (mHighQuality) {
            // Force anti aliasing and bitmap filtering on for all paints drawn with this canvas.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        } else {
            // Force anti aliasing and bitmap filtering off for all paints drawn with this canvas.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG, 0));
        }
    }

    protected void autoInvalidate() {
        if (mAutoInvalidate != INVALIDATE_NEVER) {
            if (mAutoInvalidate == INVALIDATE_IF_RUNNING_TASKS) {
                // With INVALIDATE_IF_RUNNING_TASKS, frames keep being requested only while regular
                // tasks remain.
                if (mScheduler.hasRegularTasks()) {
                    invalidate();
                }
            } else if (mAutoInvalidate == INVALIDATE_ALWAYS) {
                invalidate();
            }
        }
    }

    /**
     * Destroy the scene. This will block the scheduler, clear any pending tasks, remove all components from the scene,
     * clear the bitmap cache and destroy the backend.
     * <p>
     * When you destroy a scene, you can no longer reuse the instance.
     * <p>
     * If the scene has an observing activity, the scene will be destroyed when this activity is destroyed, see {@link #setActivity(android.app.Activity)}.
     */
    public void destroy() {
        if (mActivityEventDispatcher != null) {
            mActivityEventDispatcher.unregister();
            mActivityEventDispatcher = null;
        }

        // The scheduler is blocked before it is cleared, so no new task can be accepted while the
        // scene is torn down.
        mScheduler.block();
        mScheduler.clearTasks();

        clearAllDescendants();

        // Drops a pending UpdateRunnable so that it can't run on a destroyed scene. This only
        // applies if the handler fallback was used or a handler was set.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mBitmapCache != null) {
            mBitmapCache.clear();
        }

        // The backend is destroyed last, after the components and the cache have been released.
        mBackend.destroyBackend(this);
    }
}
