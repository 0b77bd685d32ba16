package com.velnenor.entrance.view;

import android.view.MotionEvent;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ScrollHelper;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.U;

import java.util.ArrayList;

/**
 * A drawer that slides in from the edge.
 */
public class Drawer extends Component {

    /** Drawer position, in screen pixels, where the drawer starts opening. */
    public static final int POSITION_OPENING = 0;
    /** Drawer position, in screen pixels, when the drawer is peeking. */
    public static final int POSITION_PEEK = U.adpi(24f);
    /** Drawer position, in screen pixels, when the drawer is closed and out of view. */
    public static final int POSITION_OUTSIDE = U.adpi(-12f);

    /** Width of the edge handle. */
    protected static final int EDGE_HANDLE_WIDTH = U.adpi(24f);

    protected final float mDrawerWidth;

    /** Button covering the area behind the drawer; a click on it closes the drawer. */
    protected Button mAreaBehind;
    /** The drawer content. */
    protected Component mDrawerContent;
    /** The area for dragging the drawer. */
    protected TouchArea mDragArea;
    /** The helper that moves the drawer relative to the input to it. */
    protected ScrollHelper mDragHelper;
    /** The laid out X position of the drawer content. */
    protected float mDrawerOrigin;

    /** True if the drawer is currently open. */
    protected boolean mOpen;
    /** Whether the drawer is enabled, shared between clients. */
    protected SharedBoolean mEnabled = new SharedBoolean(1);
    /** True if the drawer is "peeking" - small visibility when the edge button is pressed, but not draggable yet. */
    protected boolean mPeeking;

    /** Detects the drag gestures and passes them to the drag helper. */
    protected GestureDetector mGestureDetector;

    /** Button on the edge, when the drawer is closed, to start peeking and dragging. */
    protected Button mEdgeHandle;

    /** A dynamics task for controlling the peeking motion. */
    protected DynamicsTask<SpringDynamics> mPeekTask;

    /** The listeners attached to the this drawer if any. */
    protected ArrayList<Listener> mListeners;

    /** Used when waiting for the drawer to be closed (ie until sliding is finished). */
    protected OnCloseListener mOnCloseListener;

    public Drawer(Scene scene, float drawerWidth) {
        super(scene);
        mDrawerWidth = drawerWidth;
        mAreaBehind = new Button(getScene());
        addChild(mAreaBehind);

        // Covers everything outside the drawer content, so a click anywhere behind the drawer
        // reaches this button.
        mAreaBehind.setInfiniteArea(true);
        mAreaBehind.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float localX, float localY) {
                Drawer.this.close();
            }
        });

        mDrawerContent = new Button(scene);
        addChild(mDrawerContent);

        createDragArea();
        createEdgeHandle();

        // Setting the flag first makes setOpen(false) apply the closed state to all components.
        mOpen = true;
        setOpen(false);
        // New drawers start enabled unless a client disables them.
        setEnabledByDefault(true);
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {
        setSize(parentWidth, parentHeight);
        layoutEdgeHandle();
        layoutDrawer();
        layoutDragArea();
    }

    public Component getContent() {
        return mDrawerContent;
    }

    public float getDrawerWidth() {
        return mDrawerWidth;
    }

    public float getDrawerPosition() {
        return mDrawerContent.getX();
    }

    /**
     * Sets whether the drawer is enabled when no client has enabled or disabled it.
     * @param enabled True if the drawer should be enabled by default.
     */
    public void setEnabledByDefault(boolean enabled) {
        mEnabled.setDefaultValue(enabled);

        // The default only takes effect while no client has enabled or disabled the drawer; any
        // client choice overrides it.
        if (mEnabled.getNbrClients() == 0) {
            setEnabled(enabled);
        }
    }

    /** Enables the drawer (allow it to be opened/dragged) with this reference. */
    public void enable(Object client) {
        setEnabled(mEnabled.set(client, true));
    }

    /** Prevents the drawer to be opened or kept open by this reference. */
    public void disable(Object client) {
        setEnabled(mEnabled.set(client, false));
    }

    /** Removes this reference so it doesn't say the drawer should open or not. */
    public void ignore(Object client) {
        setEnabled(mEnabled.unset(client));
    }

    protected void setEnabled(boolean enabled) {
        // Disabling an open drawer also closes it, so a disabled drawer is never left open.
        if (!enabled && mOpen) {
            close();
        }

        mEdgeHandle.setTouchEnabled(enabled);
        mDragArea.setTouchEnabled(enabled);
    }

    /**
     * Slides the drawer out of view.
     */
    public void close() {
        snapTo(POSITION_OUTSIDE);
    }

    /**
     * Opens the drawer, usually sliding it into view.
     */
    public void open() {
        boolean enabled = mEnabled.get();

        if (enabled) {
            // Starting from 0 makes the snap slide in from the edge rather than from wherever the
            // helper last stopped, which may be POSITION_OUTSIDE.
            moveTo(0f);
            snapTo(mDrawerWidth);
        }
    }

    /**
     * Shows a small part of the drawer.
     */
    public void peekOpen() {
        boolean enabled = mEnabled.get();

        if (enabled) {
            // The peek spring runs from 0 to POSITION_PEEK and drives slideDrawerTo directly,
            // bypassing the drag helper.
            moveTo(0);
            mPeekTask.getDynamics().setValue(0f);
            mPeekTask.getDynamics().setTarget(POSITION_PEEK);
            getScene().addTask(mPeekTask);
        }
    }

    /**
     * Moves the drawer to an absolute position.
     */
    public void moveTo(float x) {
        // Only targets at or past POSITION_OPENING open the drawer. A negative target, such as
        // POSITION_OUTSIDE, leaves a closed drawer closed.
        if (!mOpen && x >= 0f) {
            setOpen(true);
        }

        mDragHelper.moveTo(x);
    }

    /**
     * Snaps the drawer to an absolute position.
     */
    public void snapTo(float x) {
        // Same rule as moveTo: only non-negative targets mark a closed drawer as open.
        if (!mOpen && x >= 0f) {
            setOpen(true);
        }

        mDragHelper.snapTo(x);
    }

    /**
     * Gets if the drawer is currently tracked as open (but it may be closing).
     */
    public boolean isOpen() {
        return mOpen;
    }

    /** Creates the button that will respond to presses at the edge. */
    protected void createEdgeHandle() {
        Scene scene = getScene();

        mEdgeHandle = new Button(scene);
        addChild(mEdgeHandle);

        mEdgeHandle.setConsumeClicks(false);
        mEdgeHandle.setReleaseOnDrag(Button.RELEASE_NEVER);
        mEdgeHandle.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onPress(Button widget, float x, float y) {
                mPeeking = true;
                peekOpen();
            }

            @Override
            public void onRelease(Button widget, float x, float y) {
                // After any release the handle is hidden. setOpen(false) shows it again.
                mEdgeHandle.setVisible(false);

                if (mPeeking) {
                    // Hands the spring's current value to the drag helper so motion continues from
                    // where the peek left the drawer, not from where the helper last was.
                    mDragHelper.moveTo(mPeekTask.getDynamics().getValue());
                    getScene().removeTask(mPeekTask);
                    mPeeking = false;
                }
            }
        });
    }

    /** Places the edge handler in view space. */
    protected void layoutEdgeHandle() {
        mEdgeHandle.setSize(EDGE_HANDLE_WIDTH, getHeight());
        Layouter.place(mEdgeHandle, 0.0f, Float.MIN_VALUE, this, 0.0f, Float.MIN_VALUE);
    }

    /** Creates the object that will receive drag input. */
    protected void createDragArea() {
        final Scene scene = getScene();

        mDragArea = new TouchArea(scene);
        addChild(mDragArea);

        mDragArea.addTouchAreaListener(new TouchArea.Listener.Adapter() {
            @Override
            public boolean onTouch(TouchArea widget, int status, boolean inside, float localX, float localY, MotionEvent systemEvent) {
                if (mOpen) {
                    mGestureDetector.onTouchEvent(systemEvent);
                } else {
                    // When closed, the drawer cannot be dragged from this area; gestures start
                    // only from the edge handle.
                    mDragArea.abortTouchGesture();
                }
                // Returning true only while peeking keeps touches from reaching anything else
                // during the peek.
                return mPeeking; // Consume events while peeking
            }
        });

        mDragHelper = new ScrollHelper(scene.getContext(), scene.getScheduler());
        mDragHelper.setDirection(ScrollHelper.DIRECTION_HORIZONTAL);
        mDragHelper.setPixelPreciseParams();
        mDragHelper.setFlingVelocityThreshold(Float.POSITIVE_INFINITY);
        mDragHelper.adjustSnapStiffness(4.0f);
        mDragHelper.adjustRubberbandSpeedMultiplier(0.5f);
        mDragHelper.setRubberbandLength(0f);
        mDragHelper.setAutoSnapping(true);
        mDragHelper.setSnappingStrategy(new ScrollHelper.BoundsSnappingStrategy(mDragHelper));
        // Bounds span from just out of view to fully open. A snap outside this range is kept
        // inside it by the bounds snapping strategy.
        mDragHelper.setBounds(POSITION_OUTSIDE, mDrawerWidth);

        // Peek motion reuses the snap spring settings. This must come after adjustSnapStiffness so
        // the peek uses the adjusted stiffness.
        SpringDynamics peekDynamics = new SpringDynamics(mDragHelper.getSnapStiffness(), mDragHelper.getSnapDamping());
        mPeekTask = new DynamicsTask<SpringDynamics>(peekDynamics) {
            @Override
            public void onUpdate(SpringDynamics dynamics, float value, float velocity) {
                slideDrawerTo(value);
            }
        };

        mGestureDetector = new GestureDetector(scene.getContext());
        mGestureDetector.setVerticalDraggingEnabled(false);
        mGestureDetector.addGestureListener(mDragHelper);

        mDragHelper.addListener(new ScrollHelper.Listener.Adapter() {
            @Override
            public void onMove(float position, float velocity) {
                // Abort peeking if the user continues to drag the item:
                if (mPeeking) {
                    // While peeking, the spring controls the drawer. Drag moves are ignored until
                    // they pass the spring's current value. After that the spring is stopped and
                    // the drag takes over, so the drawer never jumps backwards.
                    if (position > mPeekTask.getDynamics().getValue()) {
                        getScene().removeTask(mPeekTask);
                        mPeeking = false;
                    } else {
                        return; // The new position is not past the "peek" position; ignore:
                    }
                }

                slideDrawerTo(position);
                getScene().invalidate();
            }

            @Override
            public void onStop(float position) {
            }
        });
    }

    /** Lays out the drag area (to capture drawer input). */
    protected void layoutDragArea() {
        mDragArea.setSizeToParent();
    }

    /** Lays out the drawer content. */
    protected void layoutDrawer() {
        mDrawerContent.setSize(mDrawerWidth, getHeight());
        Layouter.place(mDrawerContent, 1.0f, Float.MIN_VALUE, this, 0.0f, Float.MIN_VALUE);
        // Positions given to slideDrawerTo are offsets from this laid-out X. It has to be re-read
        // whenever layout moves the content.
        mDrawerOrigin = mDrawerContent.getX();
    }

    /** Moves the drawer to the given position. */
    protected void slideDrawerTo(float position) {
        // Positions below zero mean the drawer is sliding out. Content is clamped at its origin,
        // and the drawer closes once such a position arrives. Because POSITION_OUTSIDE is
        // negative, every close() ends up here.
        final boolean closing = (position < 0.0f);
        if (closing) {
            position = 0.0f;
        }

        // In a mirrored layout the drawer slides the other way, so the offset from the origin is
        // negated.
        mDrawerContent.setX(mDrawerOrigin + (isLayoutMirrored() ? -position : position));
        onDrawerMoved();
        final int N = mListeners != null ? mListeners.size() : 0;
        for (int i = 0; i < N; i++) {
            mListeners.get(i).onDrawerMoved(this, position);
        }

        // A finger still on the drag area keeps the drawer open even at a negative position, so
        // only a released drag finishes the close.
        if (closing && !isHeldOpen()) {
            setOpen(false);
            mDragHelper.abort();
        }
    }

    /** True while the drag area is being touched, keeping the drawer open. */
    protected boolean isHeldOpen() {
        return mDragArea.isTouching();
    }

    /** Marks the drawer as open or closed. */
    protected void setOpen(boolean open) {
        if (open && !mOpen) {
            mOpen = open;
            mDrawerContent.setVisible(true);
            // The area behind only takes touches while open, so a click outside the content closes
            // the drawer without blocking input when closed.
            mAreaBehind.setTouchEnabled(true);
            // While peeking, the edge handle stays visible; its own release hides it.
            if (!mPeeking) {
                mEdgeHandle.setVisible(false);
            }
            onDrawerOpen();
            final int N = mListeners != null ? mListeners.size() : 0;
            for (int i = 0; i < N; i++) {
                mListeners.get(i).onDrawerOpen(this);
            }
        } else if (!open && mOpen) {
            mOpen = open;
            mDrawerContent.setVisible(false);
            mAreaBehind.setTouchEnabled(false);
            // The edge handle is shown again on close so that a new press can start peeking.
            mEdgeHandle.setVisible(true);
            onDrawerClosed();
            final int N = mListeners != null ? mListeners.size() : 0;
            for (int i = 0; i < N; i++) {
                mListeners.get(i).onDrawerClosed(this);
            }
        }
    }

    /**
     * The runnable is invoked once, the next time the drawer has been closed.
     * @param onDrawerClosed The runnable to perform when/if the drawer is closed.
     */
    public void runOnDrawerClosed(Runnable onDrawerClosed) {
        if (mOnCloseListener == null) {
            mOnCloseListener = new OnCloseListener();
            addListener(mOnCloseListener);
        }

        // Only one runnable is pending at a time. A second call before the close replaces the
        // first, and the listener is registered only once.
        mOnCloseListener.setOnClosedRunnable(onDrawerClosed);
    }

    /** Called after the drawer has been opened. */
    protected void onDrawerOpen() {
    }

    /** Called after the drawer has been moved. */
    protected void onDrawerMoved() {
    }

    /** Called after the drawer has been closed. */
    protected void onDrawerClosed() {
    }

    @Override
    public void mirrorLayout() {
        layoutEdgeHandle();
        layoutDrawer();
        layoutDragArea();
        super.mirrorLayout();
        // Mirroring moves the content, so the origin is taken again after the super call.
        mDrawerOrigin = mDrawerContent.getX();
        mDragHelper.setDirection(ScrollHelper.DIRECTION_HORIZONTAL_INVERTED);
    }

    /** To get notified when the drawer opens, moves or closes. */
    public interface Listener {

        /** Called after the drawer has been opened. */
        void onDrawerOpen(Drawer drawer);

        /** Called after the drawer has been moved. */
        void onDrawerMoved(Drawer drawer, float position);

        /** Called after the drawer has been closed. */
        void onDrawerClosed(Drawer drawer);

        /** Small implementation for listeners only overriding a few methods. */
        abstract class Adapter implements Listener {
            @Override
            public void onDrawerOpen(Drawer drawer) {
            }

            @Override
            public void onDrawerMoved(Drawer drawer, float position) {
            }

            @Override
            public void onDrawerClosed(Drawer drawer) {
            }
        }
    }

    /** Adds a drawer listener to be notified when the drawer is opened/closed/moved. */
    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>();
        }
        mListeners.add(listener);
    }

    /** Removes a drawer listener that was previously added with addListener(). */
    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /** A listener whose job is to release a single runnable when the drawer has closed. */
    protected static class OnCloseListener extends Listener.Adapter {

        /** The runnable to invoke on close. */
        protected Runnable mOnClosedRunnable;

        /**
         * Sets the runnable that will be run when the drawer closes, ie when the listener
         * gets the onDrawerClosed invoked.  The runnable will only be run once.
         * @param onClosedRunnable The runnable to run once, on close of the drawer.
         */
        public void setOnClosedRunnable(Runnable onClosedRunnable) {
            mOnClosedRunnable = onClosedRunnable;
        }

        @Override
        public void onDrawerClosed(Drawer drawer) {
            if (mOnClosedRunnable != null) {
                Runnable runnable = mOnClosedRunnable;
                // Cleared before running, so the runnable fires on one close only.
                mOnClosedRunnable = null;
                runnable.run();
            }
        }
    }
}
