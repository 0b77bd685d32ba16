package com.velnenor.flix.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.components.input.TouchDispatcher;
import com.velnenor.flix.components.input.Touchable;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.debug.FpsCounter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.MemoryLeakDetector;
import com.velnenor.flix.util.RuntimeMemoryLeakDetector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Scene used for debugging.<br>
 * <br>
 * This is the root node of FLIX! Use this scene during development.
 */
public class DebugScene extends Scene {

    // input debugging
    boolean mPrintTouchConsumer;
    boolean mPrintTouchConsumerForAllEvents;
    String mTouchConsumer;

    // draw debugging
    boolean mDrawInvalidatedRegion;
    boolean mDebugDrawEveryOther;
    Paint mDebugPaint;

    // touch pointers
    boolean mDrawTouch;
    DrawTouchPointer[] mDrawTouchPointers;

    DrawTouchParameters mDrawTouchParams;

    // frames per second counter
    FpsCounter mFpsCounter;

    // time and memory leak detection
    String mCreationTimeString;
    MemoryLeakDetector mMemoryLeakDetector;

    // release (runtime) memory leak detection
    RuntimeMemoryLeakDetector mRuntimeMemoryLeakDetector;

    // benchmarking
    boolean mBenchmark;
    Benchmarks mBenchmarks;

    /**
     * Holds the most recently constructed DebugScene. The constructor sets it and destroy() clears
     * it, so constructing a second scene replaces the first, and it is null before any
     * construction and after destroy().
     */
    static DebugScene sStaticDebugScene;

    /**
     * Instantiates a new debug scene with an application {@link Context}.
     * @param context the application context instance
     * @see Context
     */
    public DebugScene(Context context) {
        super(context);
        // The static reference is taken before the rest of construction, so getStaticScene()
        // already returns this scene while the constructor is still running.
        setStaticScene(this);
        mBenchmarks = new Benchmarks();
        mDrawTouchParams = new DrawTouchParameters();

        Date creationDate = new Date(mCreationTime);
        // Locale.US keeps the digits and separators of the creation-time string the same whatever
        // locale the device uses.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss", Locale.US);
        mCreationTimeString = dateFormat.format(creationDate);
    }

    /**
     * Instantiates a new debug scene.
     */
    public DebugScene() {
        // This scene has no context. Touch drawing reads the display density through getContext(),
        // and the usage warnings pass getContext() to the toast, so enable those only on scenes
        // built with a context.
        this(null);
    }

    /**
     * Gets the creation time and format it into a {@link String}.
     * @return the string representation of when the scene was created
     */
    public String getCreationTimeString() {
        return mCreationTimeString;
    }

    /**
     * Enables or disables benchmarking information in LogCat.<br>
     * <br>
     * This logs the time consumed by rendering, updating and handling input.
     * @param benchmarkingEnabled whether to enable benchmarking tracing
     */
    @Override
    public final void setBenchmarkEnabled(boolean benchmarkingEnabled) {
        mBenchmark = benchmarkingEnabled;
    }

    /**
     * Draws touch coordinates at user touches (like "show touches").
     * @param drawTouch whether to enable drawing of touches
     * @see #getDrawTouchParameters()
     */
    @Override
    public final void setDrawTouch(boolean drawTouch) {
        mDrawTouch = drawTouch;
        if (!mDrawTouch) {
            mDrawTouchPointers = null;
        } else {
            // Slots are indexed directly by MotionEvent pointer id, so ids must stay below 20.
            // Disabling drops the slots; enabling again creates fresh ones with no release time,
            // so nothing is drawn until a new touch.
            mDrawTouchPointers = new DrawTouchPointer[20];
            for (int i = 0; i < mDrawTouchPointers.length; i++) {
                mDrawTouchPointers[i] = new DrawTouchPointer();
            }
        }
    }

    /**
     * Gets the parameters used when drawing touch pointers (see {@link #setDrawTouch(boolean)}).
     * @return the touch pointer parameters (like color, radius and transparency)
     */
    public final DrawTouchParameters getDrawTouchParameters() {
        return mDrawTouchParams;
    }

    /**
     * Draws a transparent pink overlay on every other drawn frame.
     * @param enabled whether to enable the pink overlay
     */
    @Override
    public final void setDrawInvalidatedRegion(boolean enabled) {
        mDrawInvalidatedRegion = enabled;
    }

    /**
     * Sets the current {@link FpsCounter}.
     * @param fpsCounter the FPS counter
     */
    @Override
    public final void setFpsCounter(FpsCounter fpsCounter) {
        mFpsCounter = fpsCounter;
    }

    /**
     * Gets the current {@link FpsCounter}.
     * @return the FPS counter
     */
    @Override
    public final FpsCounter getFpsCounter() {
        return mFpsCounter;
    }

    /**
     * Logs which component that consumed a touch event like the linear layout consumed an
     * {@link MotionEvent#ACTION_UP} event.
     * @param printTouchConsumer whether to log touch event dispatching
     */
    @Override
    public final void setPrintTouchConsumer(boolean printTouchConsumer) {
        mPrintTouchConsumer = printTouchConsumer;
    }

    /**
     * Logs which component that consumed a touch event like the linear layout consumed an
     * {@link MotionEvent#ACTION_UP} event.
     * @param printTouchConsumer whether to log touch event dispatching
     * @param printTouchForAllEvents whether to log all touch events or only
     *        {@link MotionEvent#ACTION_DOWN} and {@link MotionEvent#ACTION_UP}
     */
    @Override
    public final void setPrintTouchConsumer(boolean printTouchConsumer,
            boolean printTouchForAllEvents) {
        mPrintTouchConsumer = printTouchConsumer;
        mPrintTouchConsumerForAllEvents = printTouchForAllEvents;
    }

    /**
     * Enables memory leak detection of all components added to the Flix hierarchy.
     * @see #setupMemoryLeakDetection(boolean)
     */
    @Override
    public final void setupMemoryLeakDetection() {
        // -1 keeps the detector's own slack time, because only values of 0 or more are applied.
        setupMemoryLeakDetection(false, -1);
    }

    /**
     * Enables memory leak detection of all components added to the Flix hierarchy.
     * @param autoCreateHeapDump whether to automatically create a heap dump
     * @see MemoryLeakDetector#setMemoryLeakSlackTime(long)
     */
    @Override
    public final void setupMemoryLeakDetection(boolean autoCreateHeapDump) {
        setupMemoryLeakDetection(autoCreateHeapDump, -1);
    }

    /**
     * Enables memory leak detection of all components added to the Flix hierarchy.
     * @param autoCreateHeapDump whether to automatically create a heap dump
     * @param memoryLeakSlackTime the slack time, in milliseconds, before being sure that the GC really has cleaned up all memory
     * @see #addToMemoryLeakDetection(Object)
     */
    @Override
    public final void setupMemoryLeakDetection(boolean autoCreateHeapDump,
                                               long memoryLeakSlackTime) {
        // Each call makes a new detector and registers another listener. The listeners read the
        // field when they run, so they all feed whichever detector is current.
        mMemoryLeakDetector = new SceneMemoryLeakDetector();
        mMemoryLeakDetector.setAutoCreateHeapDump(autoCreateHeapDump);
        if (memoryLeakSlackTime >= 0) {
            mMemoryLeakDetector.setMemoryLeakSlackTime(memoryLeakSlackTime);
        }
        // add this component, and every component added to the hierarchy after it, to the memory leak detector
        detectMemoryLeaksForComponentTree(this);
        // The existing tree is registered first, then the listener catches later additions.
        // Components added before this call are covered only by the tree walk.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                mMemoryLeakDetector.add(component);
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                // removed components are not tracked here
            }
        });
    }


    /**
     * Enables runtime memory leak detection when components are removed from the scene.
     */
    @Override
    public void setupRuntimeMemoryLeakDetection() {
        setupRuntimeMemoryLeakDetection(-1);
    }

    /**
     * Enables runtime memory leak detection when components are removed from the scene.
     * @param memoryLeakSlackTime the slack time, in milliseconds, before being sure that the GC really has cleaned up all memory
     * @see #addToRuntimeMemoryLeakDetection(Object)
     */
    @Override
    public void setupRuntimeMemoryLeakDetection(long memoryLeakSlackTime) {
        // Started here and closed in destroy(). Components are tracked once they are removed from
        // the hierarchy, not while attached.
        mRuntimeMemoryLeakDetector = new RuntimeMemoryLeakDetector("Scene");
        mRuntimeMemoryLeakDetector.start();
        // add every component removed from the hierarchy to the memory leak detector
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {
            @Override
            public void onComponentAdded(Component component, Component parent) {
                // added components are not tracked here
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                mRuntimeMemoryLeakDetector.add(component);
            }
        });
    }

    /**
     * Recursion depth equals the depth of the component tree; every node, including this scene, is
     * added once per call.
     */
    private void detectMemoryLeaksForComponentTree(Component component) {
        mMemoryLeakDetector.add(component);
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            detectMemoryLeaksForComponentTree(component.getChild(i));
        }
    }

    /**
     * Add an object to detect when a memory leak is created (i.e. the object has not been garbage
     * collected some time after setting it to null).
     * @param object the object to detect memory leaks for
     */
    @Override
    public final void addToMemoryLeakDetection(Object object) {
        // Does nothing until setupMemoryLeakDetection() has created the detector.
        if (mMemoryLeakDetector != null) {
            mMemoryLeakDetector.add(object);
        }
    }

    /**
     * Adds an object to runtime memory leak detection. This is useful for keeping track of unused
     * components quite easily.
     * @param object the object to detect memory leaks for during runtime
     */
    @Override
    public void addToRuntimeMemoryLeakDetection(Object object) {
        // Does nothing until setupRuntimeMemoryLeakDetection() has created the detector.
        if (mRuntimeMemoryLeakDetector != null) {
            mRuntimeMemoryLeakDetector.add(object);
        }
    }

    /**
     * Enables "development tips" and warnings.
     */
    @Override
    public final void setupFlixUsageWarnings() {
        FlixUsageWarnings.reset();
        FlixUsageWarnings.setPenaltyToast(true, 4000, getContext());
        FlixUsageWarnings.ComponentWarnings.disableDrawNull();
    }

    /**
     * Enables crash logging.
     */
    @Override
    public void setupCrashLogging() {
        Logx.setupCrashLogging();
    }

    @Override
    public void destroy() {
        // The static reference is cleared first, the runtime detector is closed, and leaks are
        // reported before the hierarchy is destroyed by super.destroy().
        setStaticScene(null);
        if (mRuntimeMemoryLeakDetector != null) {
            mRuntimeMemoryLeakDetector.close();
        }
        if (mMemoryLeakDetector != null) {
            mMemoryLeakDetector.detectMemoryLeaks();
        }
        super.destroy();
    }

    /**
     * Dispatches a {@link MotionEvent} to the hierarchy from the last to the first child of every
     * {@link Component}.
     * @param motionEvent the motion event
     * @return {@code true} if any component in the hierarchy consumed the event, {@code false}
     *         otherwise
     */
    @Override
    public boolean handleTouchEvent(MotionEvent motionEvent) {
        // used for logging input consumer
        mTouchConsumer = null;
        // get back value from dispatching event as normal
        boolean returnValue = super.handleTouchEvent(motionEvent);
        // Cleared again so the consumer of this event cannot show up in the log of the next one.
        mTouchConsumer = null;
        return returnValue;
    }

    /**
     * Passes the MotionEvent through to all members in the hierarchy.
     * @param motionEvent the motion event
     * @return {@code true} if any component consumed the event
     */
    @Override
    public boolean onDispatchTouchEvent(MotionEvent motionEvent) {
        // for debugging and benchmarking
        long rI = 0;
        long tI = 0;
        if (mBenchmark) {
            rI = SystemClock.elapsedRealtime();
            tI = SystemClock.currentThreadTimeMillis();
        }

        boolean returnValue;
        // get the pointer id before the event is dispatched
        if (mDrawTouch) {
            int motionEventAction = motionEvent.getActionMasked();
            // For ACTION_POINTER_DOWN and ACTION_POINTER_UP this is the index of the pointer that
            // changed; for other actions it is 0. Example: action 0x0106 gives masked action 6
            // (ACTION_POINTER_UP) and index 0x01.
            int motionEventActionIndex = (motionEvent.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int pointerId = motionEvent.getPointerId(motionEventActionIndex);

            // The id is used unchecked as an index into the 20 slots.
            DrawTouchPointer pointer = mDrawTouchPointers[pointerId];
            if (motionEventAction == MotionEvent.ACTION_UP
                    || motionEventAction == MotionEvent.ACTION_POINTER_UP
                    || motionEventAction == MotionEvent.ACTION_CANCEL
                    || motionEventAction == MotionEvent.ACTION_OUTSIDE) {
                // The release is stamped before dispatch. While any pointer is still down,
                // debugDrawTouch overwrites all stamps with the current time, so the fade starts
                // only once touching ends.
                pointer.mReleaseTime = SystemClock.uptimeMillis();
            }

            returnValue = super.onDispatchTouchEvent(motionEvent);

            // update controlled info
            pointer.mLastX = motionEvent.getX(motionEventActionIndex);
            pointer.mLastY = motionEvent.getY(motionEventActionIndex);

            // Forces a redraw so the circle moves or starts fading without waiting for other
            // changes.
            invalidate();
        } else {
            returnValue = super.onDispatchTouchEvent(motionEvent);
        }


        // for debugging and benchmarking
        if (mBenchmark) {
            // Totals accumulate across events and are reset only when debugPrintBenchmark runs in
            // draw(), so input time is reported together with the next frame.
            mBenchmarks.mInput.mThreadDuration += SystemClock.currentThreadTimeMillis() - tI;
            mBenchmarks.mInput.mDuration += SystemClock.elapsedRealtime() - rI;
        }
        if (mPrintTouchConsumer) {
            int eventAction = motionEvent.getActionMasked();
            if (mPrintTouchConsumerForAllEvents || eventAction == MotionEvent.ACTION_DOWN
                    || eventAction == MotionEvent.ACTION_UP) {
                String actionString;
                // MotionEvent.actionToString exists from API 19 (KITKAT); older devices log the
                // raw action integer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    actionString = MotionEvent.actionToString(motionEvent.getAction());
                } else {
                    actionString = String.valueOf(motionEvent.getAction());
                }
                // mTouchConsumer is the innermost component that consumed this event, or null if
                // none did.
                Logx.Short.d("TOUCH EVENT: " + actionString + " consumed by: " + mTouchConsumer);
            }
        }

        return returnValue;
    }

    /**
     * Passes a hover {@link MotionEvent} to the hierarchy.
     * @param motionEvent Motion event.
     * @return {@code true} if any component in the hierarchy consumed the event, {@code false}
     *         otherwise
     */
    @Override
    public boolean onDispatchHoverEvent(MotionEvent motionEvent) {
        // for debugging and benchmarking
        long rI = 0;
        long tI = 0;
        if (mBenchmark) {
            rI = SystemClock.elapsedRealtime();
            tI = SystemClock.currentThreadTimeMillis();
        }
        boolean returnValue = super.onDispatchHoverEvent(motionEvent);

        // for debugging and benchmarking
        if (mBenchmark) {
            mBenchmarks.mInput.mThreadDuration += SystemClock.currentThreadTimeMillis() - tI;
            mBenchmarks.mInput.mDuration += SystemClock.elapsedRealtime() - rI;
        }

        return returnValue;
    }

    /**
     * Dispatch a {@link MotionEvent} to a specific component in the hierarchy.
     * @param component the component that the event is dispatched to
     * @param motionEvent the motion event
     * @return {@code true} if any component in the hierarchy consumed the event, {@code false}
     *         otherwise
     */
    @Override
    public boolean dispatchTouchEventTo(Component component, MotionEvent motionEvent) {
        boolean consumed = false;
        // A TouchDispatcher takes over dispatch for its whole subtree, so its children are not
        // walked here.
        if (!(component instanceof TouchDispatcher)) {
            // handle touch events from last to first (last should be drawn on top)
            for (int i = component.getNbrChildren() - 1; i >= 0; i--) {
                Component child = component.getChild(i);
                // Hidden or culled children never receive the event, and dispatch stops at the
                // first child that consumes it.
                if (child.mSetToVisible && !child.mCulled) {
                    if (dispatchTouchEventTo(child, motionEvent)) {
                        consumed = true;
                        break;
                    }
                }
            }

            // let the component itself handle the event only if no child consumed it
            if (!consumed && component instanceof Touchable) {
                consumed = ((Touchable) component).onTouchEvent(motionEvent);
            }
        } else {
            // the dispatcher handles the event for itself and its children
            consumed = ((TouchDispatcher) component).onDispatchTouchEvent(motionEvent);
        }

        if (mPrintTouchConsumer && consumed && mTouchConsumer == null) {
            // Set only by the first call to return having consumed the event, which is the
            // innermost consuming component, so unwinding callers keep it.
            mTouchConsumer = component.toString();
        }
        return consumed;
    }

    /**
     * Updates all components in the component tree.
     */
    @Override
    protected void update() {
        // for debugging and benchmarking
        long rU = 0;
        long tU = 0;
        if (mBenchmark) {
            rU = SystemClock.elapsedRealtime();
            tU = SystemClock.currentThreadTimeMillis();
        }

        super.update();

        // for debugging and benchmarking
        if (mBenchmark) {
            mBenchmarks.mUpdate.mThreadDuration += SystemClock.currentThreadTimeMillis() - tU;
            mBenchmarks.mUpdate.mDuration += SystemClock.elapsedRealtime() - rU;
        }
    }

    /**
     * Draws the component and its children on a canvas.
     * @param canvas the canvas to be used to draw the component
     * @param worldX the x world coordinate offset
     * @param worldY the y world coordinate offset
     * @param drawingState the rendering scope and color filter
     */
    @Override
    public void draw(Canvas canvas, float worldX, float worldY, DrawingState drawingState) {
        // for debugging and benchmarking
        long rD = 0;
        long tD = 0;
        if (mBenchmark) {
            rD = SystemClock.elapsedRealtime();
            tD = SystemClock.currentThreadTimeMillis();
        }

        // Touch circles are drawn after the hierarchy so they appear on top; their cost is
        // included in the draw benchmark.
        super.draw(canvas, worldX, worldY, drawingState);
        if (mDrawTouch) {
            debugDrawTouch(canvas);
        }

        // for debugging and benchmarking
        if (mBenchmark) {
            mBenchmarks.mDraw.mThreadDuration += SystemClock.currentThreadTimeMillis() - tD;
            mBenchmarks.mDraw.mDuration += SystemClock.elapsedRealtime() - rD;

            // With benchmarking on, a log line is written on every drawn frame.
            debugPrintBenchmark();
        }

        if (mDrawInvalidatedRegion) {
            // draw the overlay every other frame
            mDebugDrawEveryOther = !mDebugDrawEveryOther;
            if (mDebugDrawEveryOther) {
                canvas.drawColor(0x3FFF00FF);
            }
        }

        if (mFpsCounter != null) {
            mFpsCounter.showFps(canvas);

            // pause the FPS counter when no new frame is scheduled
            if (isNewFrameScheduled()) {
                if (mFpsCounter.isPaused()) {
                    mFpsCounter.resume();
                }
            } else {
                mFpsCounter.pause();
            }
        }
    }

    private void debugDrawTouch(Canvas canvas) {
        long now = SystemClock.uptimeMillis();

        // While touching, every slot gets the current time, so deltaTime is 0 below and the
        // touching alpha is used.
        if (mTouching) {
            for (int i = 0; i < mDrawTouchPointers.length; i++) {
                mDrawTouchPointers[i].mReleaseTime = now;
            }
        }

        for (int i = 0; i < mDrawTouchPointers.length; i++) {
            DrawTouchPointer pointer = mDrawTouchPointers[i];
            // A slot that was never released keeps Long.MIN_VALUE, and now minus Long.MIN_VALUE
            // overflows to a negative value, so the deltaTime >= 0 check skips it.
            long deltaTime = now - pointer.mReleaseTime;

            if (deltaTime < mDrawTouchParams.mReleasingDuration && deltaTime >= 0) {
                //create paint
                if (mDebugPaint == null) {
                    // Color is read once when the paint is first created; later calls to
                    // setRgbColor do not reach an existing paint.
                    mDebugPaint = new Paint();
                    mDebugPaint.setColor(mDrawTouchParams.mRgbColor);
                }
                //calculate alpha
                if (deltaTime == 0) {
                    mDebugPaint.setAlpha((int) (mDrawTouchParams.mTouchingAlpha * 255));
                } else {
                    float alpha = mDrawTouchParams.mReleasingAlpha;
                    // Linear fade from releasing alpha to 0 over the releasing duration. Example:
                    // alpha 0.5 at 375 of 750 ms gives 0.25, and (int)(0.25 * 255) = 63.
                    mDebugPaint.setAlpha((int) ((alpha - ((alpha * deltaTime) / mDrawTouchParams.mReleasingDuration)) * 255));
                }
                // Converts dp to pixels. Example: 20 dp at density 2.0 gives 40.5 px.
                float radius = ((mDrawTouchParams.mRadiusDp * getContext().getResources().getDisplayMetrics().density) + 0.5F);
                canvas.drawCircle(pointer.mLastX, pointer.mLastY, radius, mDebugPaint);
            }
            // Runs on every draw while touch drawing is enabled, so frames keep being scheduled
            // and fades keep advancing.
            invalidate();
        }
    }

    private void debugPrintBenchmark() {
        if (mBenchmark) {
            Logx.Short.d("BENCHMARKS: Draw: " + mBenchmarks.mDraw.mDuration + " ms ["
                    + mBenchmarks.mDraw.mThreadDuration + " ms]"
                    + ", Update: " + mBenchmarks.mUpdate.mDuration + " ms ["
                    + mBenchmarks.mUpdate.mThreadDuration + " ms]"
                    + ", Input: " + mBenchmarks.mInput.mDuration + " ["
                    + mBenchmarks.mInput.mThreadDuration + " ms]");

            // Totals are zeroed after logging, so each line covers the time since the previous
            // drawn frame.
            mBenchmarks.mDraw.mDuration = 0;
            mBenchmarks.mDraw.mThreadDuration = 0;
            mBenchmarks.mUpdate.mDuration = 0;
            mBenchmarks.mUpdate.mThreadDuration = 0;
            mBenchmarks.mInput.mDuration = 0;
            mBenchmarks.mInput.mThreadDuration = 0;
        }
    }

    private static class Benchmarks {
        public Benchmark mDraw;
        public Benchmark mUpdate;
        public Benchmark mInput;

        public Benchmarks() {
            this.mDraw = new Benchmark();
            this.mUpdate = new Benchmark();
            this.mInput = new Benchmark();
        }
    }

    private static class Benchmark {
        public long mDuration;
        public long mThreadDuration;

        public Benchmark() {
        }
    }

    /**
     * Container for touch pointer rendering parameters.
     */
    public static class DrawTouchParameters {
        protected int mRgbColor;
        protected float mRadiusDp;
        protected float mTouchingAlpha;
        protected float mReleasingAlpha;
        protected long mReleasingDuration;

        public DrawTouchParameters() {
            // 0xFFFF is cyan with a zero alpha byte; the alpha is always set separately before
            // drawing.
            mRgbColor = 0xFFFF;
            mRadiusDp = 20;
            mTouchingAlpha = 0.75F;
            mReleasingAlpha = 0.5F;
            // 0x2EE is 750 ms, the documented default.
            mReleasingDuration = 0x2EE;
        }

        /**
         * Sets the rendering radius of a pointer in density-independent pixels (dp). The default
         * value is 20 dp.
         * @param radiusDp render radius in density-independent pixels
         */
        public void setRadiusDp(float radiusDp) {
            mRadiusDp = radiusDp;
        }

        /**
         * Sets the rendering color of a pointer. The default color is cyan.
         * @param rgbColor the rgb color
         */
        public void setRgbColor(int rgbColor) {
            mRgbColor = rgbColor;
        }

        /**
         * Sets the alpha value to use when a pointer is down. The default value is 0.75f.
         * @param touchingAlpha the alpha value while touching
         */
        public void setTouchingAlpha(float touchingAlpha) {
            mTouchingAlpha = touchingAlpha;
        }

        /**
         * Sets the initial release alpha value to use when a pointer is just being lifted. The
         * default value is 0.5f.
         * @param releasingAlpha the initial alpha value while releasing
         */
        public void setReleasingAlpha(float releasingAlpha) {
            mReleasingAlpha = releasingAlpha;
        }

        /**
         * Sets the amount of time in milliseconds to draw a pointer after it has been lifted. The
         * default value is 750 milliseconds.
         * @param milliseconds the milliseconds during which the release pointer is drawn
         */
        public void setReleasingDuration(long milliseconds) {
            mReleasingDuration = milliseconds;
        }
    }

    /**
     * Container for touch pointer info.
     */
    public static class DrawTouchPointer {
        protected float mLastX;
        protected float mLastY;
        protected long mReleaseTime;

        public DrawTouchPointer() {
            // Long.MIN_VALUE marks a pointer that was never released, so debugDrawTouch skips it.
            mReleaseTime = Long.MIN_VALUE;
        }
    }

    /**
     * A memory leak detector for Flix applications. To detect memory leaks call the
     * {@link DebugScene#setupMemoryLeakDetection()} method somewhere appropriate
     * at development time.
     * @see DebugScene
     * @see MemoryLeakDetector
     */
    public static class SceneMemoryLeakDetector extends MemoryLeakDetector {
        private static final String IGNORE = "SceneMemoryLeakDetector#IGNORE";

        /**
         * Instantiates a new scene memory leak detector.
         */
        public SceneMemoryLeakDetector() {
            super("Scene");
        }

        @Override
        protected String getLeakedObjectString(Object object) {
            if (object instanceof Component) {
                // A component is reported only when detached (no parent) and not marked with
                // IGNORE. A component still in the hierarchy yields null and is not reported;
                // other objects always go to the base class.
                if (((Component) object).getParent() == null && !((Component) object).hasProperty(IGNORE)) {
                    return super.getLeakedObjectString(object);
                }
                return null;
            }
            return super.getLeakedObjectString(object);
        }

        /**
         * Ignore the specified component from this memory leak detector.
         * @param component the component to ignore
         */
        public static void ignore(Component component) {
            // Marks the component with the IGNORE property, which getLeakedObjectString checks.
            component.setProperty(IGNORE);
        }
    }

    private static void setStaticScene(DebugScene debugScene) {
        sStaticDebugScene = debugScene;
    }

    /**
     * Gets the static scene. There can only be one static scene at a time.
     * @return the static scene
     */
    public static DebugScene getStaticScene() {
        return sStaticDebugScene;
    }
}
