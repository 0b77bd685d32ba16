package com.velnenor.flix.components;

import android.graphics.RectF;
import android.view.MotionEvent;

import com.velnenor.flix.components.input.TouchDispatcher;
import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ScrollHelper;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.SpringDynamics;

/**
 * A {@link Component} that moves its contents when being dragged. The contents is held in
 * {@link #getScrollContent()}.
 * <p/>
 * The container scrolls in either {@link #DIRECTION_VERTICAL} or {@link #DIRECTION_HORIZONTAL}
 * (or one of the inverted variants).
 * <p/>
 * Scrolling can be blocked depending on the drag direction using a
 * {@link ScrollContainer.ScrollBlockingHelper#ScrollBlockingHelper(boolean, boolean)
 * ScrollBlockingHelper} or a {@link ScrollBlocker}, e.g. for children that handle their own
 * gestures such as a swipe.
 */
public class ScrollContainer extends Component implements TouchDispatcher {
    /**
     * The marks live in the MotionEvent edge flags, in bits 16, 20 and 24, above the low bits
     * Android uses for its own edge flags, so the edge flags already on the event are kept.
     */
    protected static final int FLAG_BLOCK_VERTICAL_SCROLLING = 1 << 16;
    protected static final int FLAG_BLOCK_HORIZONTAL_SCROLLING = 1 << 20;
    protected static final int FLAG_BLOCK_SCROLLING = FLAG_BLOCK_VERTICAL_SCROLLING
            | FLAG_BLOCK_HORIZONTAL_SCROLLING;
    protected static final int FLAG_ABORT_SCROLLING = 1 << 24;

    protected static final float SCROLLBAR_INACTIVE_ALPHA = 0f;
    protected static final float SCROLLBAR_ACTIVE_ALPHA = 1f;
    protected static final float SCROLLBAR_FADE_STIFFNESS = 120f;
    protected static final float SCROLLBAR_FADE_DAMPING = 1f;
    protected static final int SCROLLBAR_COLOR = 0xc0808080;
    protected static final int SCROLLBAR_THICKNESS = 3;

    /**
     * Name of the scroll area child.
     */
    public static final String SCROLL_AREA = "ScrollContainer.ScrollArea";
    /**
     * Name of the scroll content child.
     */
    public static final String SCROLL_CONTENT = "ScrollContainer.ScrollContent";
    /**
     * Name of the scroll bar child.
     */
    public static final String SCROLLBAR = "ScrollContainer.Scrollbar";
    /**
     * Name of the child placed behind the scroll content.
     */
    public static final String CONTENT_BEHIND = "ScrollContainer.ContentBehind";

    /**
     * A vertical ScrollContainer.
     */
    public static final int DIRECTION_VERTICAL = 1;

    /**
     * An inverted vertical ScrollContainer.
     */
    public static final int DIRECTION_VERTICAL_INVERTED = 65537;
    /**
     * An horizontal ScrollContainer.
     */
    public static final int DIRECTION_HORIZONTAL = 2;

    /**
     * An inverted horizontal ScrollContainer.
     */
    public static final int DIRECTION_HORIZONTAL_INVERTED = 65538;

    protected final boolean mVertical;
    protected final int mDirection;
    protected TouchArea mScrollArea;
    protected Component mScrollContent;
    protected Component mContentBehind;

    protected float mScrollBoundsPaddingBefore;
    protected float mScrollBoundsPaddingAfter;
    protected Rectangle mScrollbar;
    protected DynamicsTask<SpringDynamics> mScrollbarFadeTask;
    protected ScrollHelper mScrollHelper;
    /**
     * Added to the scroll bar travel in update: minOffset shifts the start and maxOffset extends
     * the end.
     */
    protected float mScrollbarMinOffset;
    protected float mScrollbarMaxOffset;
    protected ScrollHelper.Listener.Adapter mBlockAncestorScrollingListener;
    protected GestureDetector mGestureDetector;
    protected SharedBoolean mTouchEnabled;

    /**
     * Create a new ScrollContainer with vertical direction and no scroll bar.
     *
     * @param scene The scene to bind to.
     */
    public ScrollContainer(Scene scene) {
        this(scene, DIRECTION_VERTICAL, false);
    }

    /**
     * Create a new ScrollContainer with vertical direction and an optional scroll bar.
     *
     * @param scene The scene to bind to.
     * @param showScrollbar True if a scroll bar should be created.
     */
    public ScrollContainer(Scene scene, boolean showScrollbar) {
        this(scene, DIRECTION_VERTICAL, showScrollbar);
    }

    /**
     * Create a new ScrollContainer and no scroll bar.
     *
     * @param scene The scene to bind to.
     * @param direction {@link #DIRECTION_VERTICAL} or {@link #DIRECTION_HORIZONTAL}.
     * @see #ScrollContainer(Scene, boolean)
     */
    public ScrollContainer(Scene scene, int direction) {
        this(scene, direction, false);
    }

    /**
     * Create a new ScrollContainer and attach a scroll bar if <code>showScrollbar</code> is set to
     * true.
     *
     * @param scene The scene to bind to.
     * @param direction {@link #DIRECTION_VERTICAL} or {@link #DIRECTION_HORIZONTAL}.
     * @param showScrollbar True if a scroll bar should be created.
     */
    public ScrollContainer(Scene scene, int direction, boolean showScrollbar) {
        super(scene);

        // Each direction is mapped to its inverted counterpart for the scroll helper
        switch (direction) {
            case DIRECTION_VERTICAL:
                direction = DIRECTION_VERTICAL_INVERTED;
                break;
            case DIRECTION_VERTICAL_INVERTED:
                direction = DIRECTION_VERTICAL;
                break;
            case DIRECTION_HORIZONTAL:
                direction = DIRECTION_HORIZONTAL_INVERTED;
                break;
            case DIRECTION_HORIZONTAL_INVERTED:
                direction = DIRECTION_HORIZONTAL;
                break;
            default:
                break;
        }

        // Stored before createScrollArea runs, which reads it to set the scroll helper direction.
        mDirection = direction;
        // Both vertical constants have bit 0 set (65537 is 1 << 16 | 1), and neither horizontal
        // constant does (65538 is 1 << 16 | 2), so this holds for the inverted variant too.
        mVertical = (direction & DIRECTION_VERTICAL) == DIRECTION_VERTICAL;
        // Created before enableTouch, which writes to it.
        mTouchEnabled = new SharedBoolean(1);
        enableTouch(null);

        mContentBehind = new Component(scene);
        mContentBehind.setName(CONTENT_BEHIND);
        addChild(mContentBehind);

        // Creates the scroll helper and gesture detector as well as the area, so this must run
        // before any method that uses mScrollHelper or mGestureDetector.
        createScrollArea();
        mScrollArea.setName(SCROLL_AREA);
        addChild(mScrollArea);

        mScrollContent = new Component(scene);
        mScrollContent.setName(SCROLL_CONTENT);
        addChild(mScrollContent);

        if (showScrollbar) {
            createScrollbar();
            mScrollbar.setName(SCROLLBAR);
            addChild(mScrollbar);
        }
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        // The scroll area, content and background follow the container size, so resizing needs a
        // new updateScrollBounds call only if the bounds depend on it.
        mScrollArea.setSizeToParent();
        mScrollContent.setSizeToParent();
        mContentBehind.setSizeToParent();
        if (mScrollbar != null) {
            if (mVertical) {
                Layouter.place(mScrollbar, 1f, Float.MIN_VALUE, this, 1f, Float.MIN_VALUE);
            } else {
                Layouter.place(mScrollbar, Float.MIN_VALUE, 1f, this, Float.MIN_VALUE, 1f);
            }
        }
    }

    /**
     * Sets padding before and after the edges of the scroll bounds in the scrolling direction.
     * <p/>
     * The padding is applied when calling {@link #updateScrollBounds()}: the content may be
     * pulled <code>before</code> pixels further at the start and <code>after</code> pixels
     * further at the end.
     *
     * @param before Padding in pixels to allow before the scroll content in the horizontal or
     *               vertical direction.
     * @param after Padding in pixels to allow after the scroll content in the horizontal or
     *               vertical direction.
     *
     * @see #updateScrollBounds()
     */
    public void setScrollBoundsPadding(float before, float after) {
        mScrollBoundsPaddingBefore = before;
        mScrollBoundsPaddingAfter = after;
    }

    /**
     * Updates the scroll bounds based on the size of {@link #getScrollContent()} and paddings,
     * measuring one layer.
     *
     * @see #updateScrollBounds(boolean)
     */
    public void updateScrollBounds() {
        updateScrollBounds(false);
    }

    /**
     * Updates the scroll bounds based on the size of {@link #getScrollContent()} and paddings.
     * Call this method when the {@link #getScrollContent()} size changes to update the scroll
     * bounds.
     * <p/>
     * This method wraps {@link #setScrollBounds(float, float)} and takes the children of {@link
     * #getScrollContent()} into account by calling
     * {@link #getScrollContent()}.{@link Component#measureBounds measureBounds}.
     * <p/>
     * <b>Note</b> that the measure only takes one layer into account per default. If all children
     * should be included, call this method with 'measureDescendants' set to true.
     *
     * @see #setScrollBounds(float, float)
     * @see Component#measureBounds
     * @see #setScrollBoundsPadding(float, float)
     *
     * @param measureDescendants True to measure all descendants of the scroll content.
     */
    public void updateScrollBounds(boolean measureDescendants) {
        // -1 means measure all descendants, 1 only the direct children of the scroll content.
        updateScrollBounds(measureDescendants ? -1 : 1);
    }

    /**
     * Updates the scroll bounds based on the size of {@link #getScrollContent()} and paddings.
     * Call this method when the {@link #getScrollContent()} size changes to update the scroll
     * bounds.
     * <p/>
     * This method wraps {@link #setScrollBounds(float, float)} and takes the children of {@link
     * #getScrollContent()} into account by calling
     * {@link #getScrollContent()}.{@link Component#measureBounds measureBounds}.
     *
     * @see #setScrollBounds(float, float)
     * @see #updateScrollBounds(boolean)
     * @see Component#measureBounds(boolean, int, int)
     * @see #setScrollBoundsPadding(float, float)
     *
     * @param recursionLevel Number of layers to measure, -1 to measure all.
     */
    public void updateScrollBounds(int recursionLevel) {
        RectF bounds = mScrollContent.measureBounds(false, 0, recursionLevel);
        if (mVertical) {
            // Example, vertical, height 800, content bounds 0..2000, no padding: top 0 + 400 =
            // 400, bottom 2000 - 400 = 1600, so setScrollBounds(400, 1600).
            float halfHeight = getHeight() * 0.5f;
            // Padding widens the range: before is subtracted from the low bound and after is added
            // to the high bound.
            float top = bounds.top + halfHeight - mScrollBoundsPaddingBefore;
            float bottom = bounds.bottom - halfHeight + mScrollBoundsPaddingAfter;
            setScrollBounds(top, bottom);
        } else {
            float halfWidth = getWidth() * 0.5f;
            float left = bounds.left + halfWidth - mScrollBoundsPaddingBefore;
            float right = bounds.right - halfWidth + mScrollBoundsPaddingAfter;
            setScrollBounds(left, right);
        }
    }

    /**
     * Set the scrolling bounds of the ScrollContainer. The scroll bar, if any, is sized from the
     * bounds and hidden unless <code>max > min</code>.
     *
     * @param min The minimum allowed position.
     * @param max The maximum allowed position.
     * @see #setSize(float, float)
     * @see #updateScrollBounds()
     */
    public void setScrollBounds(float min, float max) {
        mScrollHelper.setBounds(min, max);

        if (mScrollbar != null) {
            if (mVertical) {
                float height = getHeight();
                // Thumb length is the visible share of the visible length plus the scroll range.
                // Example: height 800, bounds 400..1600 gives 800 * 800 / 2000 = 320.
                float scrollbarHeight = height * (height / (height + max - min));
                // When max is below min the ratio exceeds 1, so the thumb is capped at the full
                // length.
                scrollbarHeight = Math.min(height, scrollbarHeight);
                mScrollbar.setHeight(scrollbarHeight);
            } else {
                float width = getWidth();
                float scrollbarWidth = width * (width / (width + max - min));
                scrollbarWidth = Math.min(width, scrollbarWidth);
                mScrollbar.setWidth(scrollbarWidth);
            }
            // Hidden whenever max does not exceed min, since there is nothing to scroll.
            mScrollbar.setVisible(max > min);
        }
    }

    /**
     * Check if scrolling is possible in the ScrollContainer.
     *
     * @return True if the upper bound is higher than the lower bound.
     */
    public boolean isScrollingNeeded() {
        // Equal bounds, as right after construction, report no scrolling needed.
        return mScrollHelper.getBoundsMax() > mScrollHelper.getBoundsMin();
    }

    /**
     * Enable or disable scrolling by enabling or disabling touch on the scroll area. This affects
     * only scrolling, while {@link #enableTouch(String)} and {@link #disableTouch(String)} affect
     * both scrolling and touch events to the descendants.
     *
     * @param enabled True to enable scrolling.
     */
    public void setScrollingEnabled(boolean enabled) {
        mScrollArea.setTouchEnabled(enabled);
    }

    /**
     * Check if scrolling is enabled. See {@link #setScrollingEnabled(boolean) setScrollingEnabled}
     * for a description.
     *
     * @return True if scrolling is enabled.
     */
    public boolean isScrollingEnabled() {
        return mScrollArea.isTouchEnabled();
    }

    /**
     * Enable scroll container to dispatch touch events. Note that this is not the same as enabling
     * or disabling scrolling.
     *
     * @param id Identifier to reference this touch enabled request. Null for the default identifier.
     */
    public void enableTouch(String id) {
        // A null id addresses the default identifier; touch stays enabled or disabled per id
        // through the SharedBoolean.
        mTouchEnabled.set(id, true);
    }

    /**
     * Disable scroll container from dispatching touch events. Note that this is not the same as
     * enabling or disabling scrolling.
     *
     * @param id Identifier to reference this touch enabled request. Has to be the same identifier
     *           used when setting the requested enabled status. Null for the default identifier.
     */
    public void disableTouch(String id) {
        mTouchEnabled.set(id, false);
    }

    /**
     * Get touch enabled status for the provided identifier. The status is kept in a
     * {@link SharedBoolean SharedBoolean}, so different identifiers can enable and disable touch
     * independently of each other.
     *
     * @param id Identifier to reference a touch enabled status saved by {@link
     *           #enableTouch(String)} or {@link #disableTouch(String)}. Null for the default
     *           identifier.
     * @return True if touch is enabled for this id.
     */
    public boolean isTouchEnabled(String id) {
        return mTouchEnabled.get(id);
    }

    /**
     * Get the shared touch enabled status. See {@link #isTouchEnabled(String)}.
     *
     * @see #isTouchEnabled(String)
     * @return True if touch is enabled.
     */
    public boolean isTouchEnabled() {
        return mTouchEnabled.get();
    }

    /**
     * Retrieves the component placed behind the scroll content.
     *
     * @return The component behind the scroll content.
     */
    public Component getContentBehind() {
        return mContentBehind;
    }

    /**
     * Retrieves the scroll content. This method can be used to add content to the scroll component
     * after creation.
     *
     * @return The scroll content.
     */
    public Component getScrollContent() {
        return mScrollContent;
    }

    /**
     * Retrieves the scroll bar display.
     *
     * @return The scroll bar if used, null otherwise.
     */
    public Rectangle getScrollbar() {
        return mScrollbar;
    }

    /**
     * Retrieves the scroll area.
     *
     * @return The scroll area.
     */
    public TouchArea getScrollArea() {
        return mScrollArea;
    }

    /**
     * Sets a new {@link ScrollHelper}.
     *
     * @param listScrollHelper The new scroll helper.
     */
    public void setScrollHelper(ScrollHelper listScrollHelper) {
        // The old helper is taken off the detector first so gestures are not delivered to both
        // helpers; mGestureDetector must already be set.
        if (mScrollHelper != null) {
            mGestureDetector.removeGestureListener(mScrollHelper);
        }
        mGestureDetector.addGestureListener(listScrollHelper);
        mScrollHelper = listScrollHelper;
    }

    /**
     * Retrieves the scroll helper used by the scroll container.
     *
     * @return The scroll helper.
     */
    public ScrollHelper getScrollHelper() {
        return mScrollHelper;
    }

    /**
     * Set a {@link GestureDetector} to this ScrollContainer.
     *
     * @param gestureDetector The GestureDetector to add the scroll helper to.
     */
    public void setGestureDetector(GestureDetector gestureDetector) {
        // mScrollHelper is created before the first call here in createScrollArea, so the helper
        // is registered with the first detector.
        if (mGestureDetector != null) {
            mGestureDetector.removeGestureListener(mScrollHelper);
        }
        gestureDetector.addGestureListener(mScrollHelper);
        mGestureDetector = gestureDetector;
    }

    /**
     * Enables horizontal dragging on vertical scrolling or vice versa.
     *
     * @param allow When false, only the direction of scrolling will be reacted upon.
     *
     * @see GestureDetector#setVerticalDraggingEnabled(boolean)
     * @see GestureDetector#setHorizontalDraggingEnabled(boolean)
     */
    public void setPerpendicularDraggingEnabled(boolean allow) {
        // No-op until a gesture detector is set; a vertical container toggles horizontal dragging
        // and a horizontal one vertical dragging.
        if (mGestureDetector != null) {
            if (mVertical) {
                mGestureDetector.setHorizontalDraggingEnabled(allow);
            } else {
                mGestureDetector.setVerticalDraggingEnabled(allow);
            }
        }
    }

    /**
     * Set the scrollbars relative offset limit in pixels.
     *
     * @param minOffset Minimum offset.
     * @param maxOffset Maximum offset.
     */
    public void setScrollbarOffset(float minOffset, float maxOffset) {
        mScrollbarMinOffset = minOffset;
        mScrollbarMaxOffset = maxOffset;
    }

    /**
     * Set whether to abort any {@link ScrollContainer} found in ancestors.
     * <p>
     * When scrolling starts, the touch gesture of every ancestor {@link ScrollContainer} is
     * aborted.
     *
     * @param block When <code>true</code> ancestors will not receive scrolling events.
     */
    public void setBlockAncestorsFromScrolling(boolean block) {
        if (block) {
            // Dragging across the scroll axis is turned off while blocking, so this container only
            // reacts to drags along its own axis.
            setPerpendicularDraggingEnabled(false);
            // On each move start, every enclosing ScrollContainer up the tree has its scroll area
            // gesture aborted, so only this container scrolls.
            mBlockAncestorScrollingListener = new ScrollHelper.Listener.Adapter() {
                @Override
                public void onMoveStarted(float position, float velocity) {
                    ScrollContainer ancestor =
                            findAncestorByClass(ScrollContainer.class, true);
                    while (ancestor != null) {
                        ancestor.getScrollArea().abortTouchGesture();

                        ancestor =
                                ancestor.findAncestorByClass(ScrollContainer.class,
                                        true);
                    }
                }
            };
            getScrollHelper().addListener(mBlockAncestorScrollingListener);
        } else {
            setPerpendicularDraggingEnabled(true);
            getScrollHelper().removeListener(mBlockAncestorScrollingListener);
        }
    }

    /**
     * Retrieves the gesture detector used by the ScrollContainer. This is a utility for when adding
     * custom {@link com.velnenor.flix.components.TouchArea touch areas} inside the
     * ScrollContainer.
     *
     * @return The gesture detector.
     */
    public GestureDetector getGestureDetector() {
        return mGestureDetector;
    }

    /**
     * Add a listener for the scroll helper events.
     *
     * @param scrollListener The listener to add.
     */
    public void addScrollListener(ScrollHelper.Listener scrollListener) {
        mScrollHelper.addListener(scrollListener);
    }

    /**
     * Call this method if the scrollContent is changed.
     */
    public void update() {
        // Re-applies the current position, for when the content changed but the scroll position
        // did not.
        update(mScrollHelper.getPosition());
    }

    /**
     * Call this method if the scroll content is transformed.
     *
     * @param newScrollPosition The new position of the scroll content.
     */
    public void update(float newScrollPosition) {
        // Runs before the scroll bar is placed, so an override of onUpdate still gets the scroll
        // bar handled here.
        onUpdate(newScrollPosition);
        if (mScrollbar != null) {
            float length = mScrollHelper.getBoundsMax() - mScrollHelper.getBoundsMin();
            if (length > 0) {
                // Fraction of the way through the bounds, 0 at the minimum and 1 at the maximum;
                // the length check keeps this from dividing by zero when no scrolling is possible.
                float pos = (newScrollPosition - mScrollHelper.getBoundsMin()) / length;
                if (mVertical) {
                    float maxSize = getHeight() - mScrollbar.getHeight();

                    // Example: height 800, thumb 320, both offsets 0: maxSize 480, minOffset -240,
                    // totalOffset 480, so pos 0 gives y -240, pos 0.5 gives 0 and pos 1 gives 240.
                    float minOffset = -maxSize * 0.5f + mScrollbarMinOffset;
                    float totalOffset = maxSize + mScrollbarMaxOffset - mScrollbarMinOffset;

                    mScrollbar.setY(totalOffset * pos + minOffset);
                } else {
                    float maxSize = getWidth() - mScrollbar.getWidth();

                    float minOffset = -maxSize * 0.5f + mScrollbarMinOffset;
                    float totalOffset = maxSize + mScrollbarMaxOffset - mScrollbarMinOffset;

                    mScrollbar.setX(totalOffset * pos + minOffset);
                }
            }
        }
        getScene().invalidate();
    }

    /**
     * Moves the scroll content to the given position. Override to perform specific position
     * handling.
     *
     * @param newScrollPosition The new position of the scroll content.
     */
    public void onUpdate(float newScrollPosition) {
        if (mVertical) {
            // Content moves opposite to the scroll position: position 1000 puts the content at y
            // -1000.
            mScrollContent.setY(-newScrollPosition);
        } else {
            mScrollContent.setX(-newScrollPosition);
        }
    }


    /**
     * Call this method on a touch event handled within a ScrollContainer before the
     * ScrollContainer gets it, to block scrolling for this event.
     *
     * @see #abortScrolling(MotionEvent)
     * @param event The MotionEvent to mark.
     */
    public static void blockFromScrolling(MotionEvent event) {
        // Sets both block bits, so the event is blocked in containers of either orientation.
        event.setEdgeFlags(event.getEdgeFlags() | FLAG_BLOCK_SCROLLING);
    }

    /**
     * Call this method on a touch event handled within a ScrollContainer before the
     * ScrollContainer gets it, to abort the scroll gesture.
     *
     * @see #blockFromScrolling(MotionEvent)
     * @param event The MotionEvent to mark.
     */
    public static void abortScrolling(MotionEvent event) {
        event.setEdgeFlags(event.getEdgeFlags() | FLAG_ABORT_SCROLLING);
    }

    /**
     * Shows the scroll bar when a move starts, moves the content on every step and fades the bar
     * out when the move stops.
     */
    protected class ScrollListener extends ScrollHelper.Listener.Adapter {

        @Override
        public void onMoveStarted(float position, float velocity) {
            fadeScrollbar(SCROLLBAR_ACTIVE_ALPHA);
        }
        @Override
        public void onMove(float position, float velocity) {
            update(position);
        }
        @Override
        public void onStop(float position) {
            fadeScrollbar(SCROLLBAR_INACTIVE_ALPHA);
        }
    }

    protected void createScrollbar() {
        mScrollbar = new Rectangle(getScene());
        // Starts hidden and fully transparent; setScrollBounds shows it once max exceeds min, and
        // the fade task then drives its alpha.
        mScrollbar.setVisible(false);
        mScrollbar.setSizeDp(SCROLLBAR_THICKNESS, SCROLLBAR_THICKNESS);
        mScrollbar.setColor(SCROLLBAR_COLOR);
        mScrollbar.setAlpha(SCROLLBAR_INACTIVE_ALPHA);
        SpringDynamics d = new SpringDynamics();
        d.setSpring(SCROLLBAR_FADE_STIFFNESS, SCROLLBAR_FADE_DAMPING);
        d.setTarget(SCROLLBAR_INACTIVE_ALPHA);
        d.setAtRestTolerance(ARGB_PRECISION);
        // Each spring step writes the current value to the scroll bar alpha.
        mScrollbarFadeTask = new DynamicsTask<SpringDynamics>(d) {
            @Override
            public void onUpdate(SpringDynamics dynamics, float value, float dt) {
                mScrollbar.setAlpha(value);
            }
        };
    }

    protected void createScrollArea() {
        Scene scene = getScene();
        mScrollHelper = new ScrollHelper(scene.getContext(), scene.getScheduler());
        mScrollHelper.setDirection(mDirection);
        mScrollHelper.setPixelPreciseParams();
        mScrollHelper.adjustScrolling(
                1.0f,
                0.8f,
                1.05f,
                2.0f);
        mScrollHelper.setSnapDamping(1.3f);
        mScrollHelper.adjustToSnapVelocityThreshold(2.0f);
        mScrollHelper.adjustRubberbandLength(0.4f);
        // Equal bounds mean no scrolling is possible until setScrollBounds or updateScrollBounds
        // is called.
        mScrollHelper.setBounds(0, 0);
        // Added first, so it moves the content and fades the scroll bar before listeners added
        // later are called.
        mScrollHelper.addListener(new ScrollListener());
        setGestureDetector(new GestureDetector(scene.getContext()));

        mScrollArea = new TouchArea(scene);
        mScrollArea.addTouchAreaListener(new TouchArea.Listener.Adapter() {

            @Override
            public boolean onTouch(TouchArea view, int type, boolean inside, float x, float y,
                    MotionEvent ev) {
                // Forwards every touch to the gesture detector, which drives the scroll helper;
                // returning false does not claim the event through this listener.
                mGestureDetector.onTouchEvent(ev);
                return false;
            }
        });
    }

    protected void fadeScrollbar(float alpha) {
        // Does nothing for a container created without a scroll bar.
        if (mScrollbarFadeTask != null) {
            mScrollbarFadeTask.getDynamics().setTarget(alpha);
            getScene().addTask(mScrollbarFadeTask);
        }
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        if (isTouchEnabled()) {
            boolean onChild = false;
            // Children are visited from the last added down, so the scroll content (added after
            // the scroll area) sees the event first and can mark it with blockFromScrolling or
            // abortScrolling before the scroll area reads the edge flags below.
            for (int i = getNbrChildren() - 1; i >= 0; i--) {
                Component child = getChild(i);
                if (child == mScrollArea) {

                    int edgeFlags = event.getEdgeFlags();

                    // Aborted touch trail: abort the scroll gesture
                    if ((edgeFlags & FLAG_ABORT_SCROLLING) != 0) {
                        mScrollArea.abortTouchGesture();
                        continue;
                    }

                    boolean blocking = false;
                    if ((edgeFlags & FLAG_BLOCK_SCROLLING) != 0) {
                        // Both bits set blocks any container; a single bit blocks only a container
                        // of the matching orientation, so a vertical-only mark lets a horizontal
                        // container scroll.
                        if ((edgeFlags & FLAG_BLOCK_SCROLLING) == FLAG_BLOCK_SCROLLING) {
                            blocking = true;
                        } else if ((edgeFlags & FLAG_BLOCK_SCROLLING) == FLAG_BLOCK_VERTICAL_SCROLLING) {
                            blocking = mVertical;
                        } else if ((edgeFlags & FLAG_BLOCK_SCROLLING) == FLAG_BLOCK_HORIZONTAL_SCROLLING) {
                            blocking = !mVertical;
                        }
                    }

                    if (!blocking && mScrollArea.isVisibleOnScreen()) {
                        boolean consumed = getScene().dispatchTouchEventTo(mScrollArea, event);
                        if (consumed) {
                            return true;
                        }
                    }
                } else {
                    // Once one non-scroll-area child has consumed the event, the remaining ones
                    // are skipped, but the scroll area is still offered the event so a drag can
                    // still start scrolling.
                    if (!onChild && child.isVisibleOnScreen()) {
                        boolean consumed = getScene().dispatchTouchEventTo(child, event);
                        if (consumed) {
                            onChild = true;
                        }
                    }
                }
            }

            // Returns true only if a child consumed the event; a scroll area that consumes it has
            // already returned true above.
            return onChild;
        }
        return false;
    }

    @Override
    public boolean onDispatchHoverEvent(MotionEvent event) {
        // Hover events are not filtered by scroll marks, only by the touch enabled status.
        if (isTouchEnabled()) {
            return getScene().dispatchHoverEventToChildren(this, event);
        }
        return false;
    }

    /**
     * Helper for blocking scrolling depending on the drag direction, in case of multiple
     * gestures on the container or children sharing the same space when one of them is given
     * priority.
     * <p>
     * The direction is evaluated at the first move of a touch trail, and reset upon touch up.
     * <p/>
     * <b>Note</b> that the cancel action on scroll is needed for the touched component to be
     * abandoned when scrolling is allowed. If it is disabled, the component will continue
     * receiving the gesture.
     */
    public static class ScrollBlockingHelper {
        private boolean mHorizontalBlocking;
        private boolean mVerticalBlocking;
        private boolean mCancelTouchOnScroll;
        private Component mComponentToCancelOnScroll;
        private boolean mDragging;

        /**
         * Default constructor with threshold blocking disabled.
         */
        public ScrollBlockingHelper() {
            // With both directions off, only the cancel-on-scroll behaviour applies on the first
            // move.
            this(false, false);
        }

        /**
         * Blocks a {@link ScrollContainer} from scrolling by aborting the event if the
         * horizontal or vertical touch distance is larger than the other.
         * <p/>
         * Note that if 'cancelTouchOnScroll' has been set to false, this helper is less useful
         * as the wished children will not be canceled.
         *
         * @param horizontalThreshold Blocks scrolling if the horizontal touch distance is larger
         *                            than the vertical.
         * @param verticalThreshold Blocks scrolling if the vertical touch distance is larger than
         *                          the horizontal.
         */
        public ScrollBlockingHelper(boolean horizontalThreshold, boolean verticalThreshold) {
            setScrollBlocking(horizontalThreshold, verticalThreshold);
            setCancelOnScroll(true);
        }

        /**
         * Blocks a {@link ScrollContainer} from scrolling by aborting the event if the
         * horizontal or vertical touch distance is larger than the other.
         * <p/>
         * Note that if 'cancelTouchOnScroll' has been set to false, this helper is less useful
         * as the wished children will not be canceled.
         *
         * @param horizontalThreshold Blocks scrolling if the horizontal touch distance is larger
         *                            than the vertical.
         * @param verticalThreshold Blocks scrolling if the vertical touch distance is larger than
         *                          the horizontal.
         */
        public void setScrollBlocking(boolean horizontalThreshold, boolean verticalThreshold) {
            mHorizontalBlocking = horizontalThreshold;
            mVerticalBlocking = verticalThreshold;
        }

        /**
         * Set whether to cancel the touch of a component when scrolling is not blocked.
         * Defaults to true.
         *
         * @param cancelTouchOnScroll Set whether to cancel the children on scrolling or not.
         */
        public void setCancelOnScroll(boolean cancelTouchOnScroll) {
            mCancelTouchOnScroll = cancelTouchOnScroll;
        }

        /**
         * Sets the component to cancel if 'cancel children on scroll' is set to <code>true</code>.
         * If none is set, the touch area given to {@link #tryBlockScroll} is canceled.
         *
         * @param componentToCancelOnScroll The component to cancel action on.
         * @see #setCancelOnScroll(boolean)
         */
        public void setComponentToCancelOnScroll(Component componentToCancelOnScroll) {
            mComponentToCancelOnScroll = componentToCancelOnScroll;
        }


        /**
         * Evaluates the drag direction at the first move and aborts scrolling of the event if
         * blocking applies. Otherwise the touch of the component to cancel is canceled, if
         * enabled.
         *
         * @param view TouchArea(Base) to block the scroll listener of.
         * @param type Same type as in {@link TouchArea.Listener#onTouch(TouchArea, int,
         *               boolean, float, float, MotionEvent)}.
         * @param inside Same as in {@link TouchArea.Listener#onTouch(TouchArea, int,
         *               boolean, float, float, MotionEvent)}.
         * @param x Same x position as in {@link TouchArea.Listener#onTouch(TouchArea, int,
         *          boolean, float, float, MotionEvent)}.
         * @param y Same y position as in {@link TouchArea.Listener#onTouch(TouchArea, int,
         *          boolean, float, float, MotionEvent)}.
         * @param ev Same touch event as in {@link TouchArea.Listener#onTouch(TouchArea,
         *           int, boolean, float, float, MotionEvent)}.
         * @return <code>true</code> if scrolling was blocked, <code>false</code> otherwise.
         */
        public boolean tryBlockScroll(TouchArea view, int type, boolean inside, float x,
                                      float y, MotionEvent ev) {

            // mDragging makes the direction check run once per touch trail, until the next down.
            if (type == TouchArea.TOUCH_DOWN) {
                // Touch down: reset
                mDragging = false;
            } else if (!mDragging && type == TouchArea.TOUCH_DRAG) {
                // First move of the touch trail
                mDragging = true;

                // When both directions are configured, scrolling is blocked on the first move
                // whatever the drag direction.
                boolean blockScroll = mHorizontalBlocking && mVerticalBlocking;

                if (!blockScroll && mHorizontalBlocking || mVerticalBlocking) {
                    float dx = Math.abs(view.getTouchDistanceX());
                    float dy = Math.abs(view.getTouchDistanceY());
                    // A purely diagonal drag with dx equal to dy matches neither comparison, so it
                    // is not blocked by threshold.
                    if (!blockScroll && mHorizontalBlocking && dx > dy) {
                        blockScroll = true;
                    }

                    if (!blockScroll && mVerticalBlocking && dy > dx) {
                        blockScroll = true;
                    }
                }

                // The abort mark only works if this runs before the enclosing ScrollContainer
                // dispatches the event to its scroll area.
                if (blockScroll) {
                    // Prevent scrolling
                    ScrollContainer.abortScrolling(ev);

                    return true;
                } else if (mCancelTouchOnScroll) {
                    // Allow scrolling. Cancel children
                    view.getScene().cancelTouch(
                            mComponentToCancelOnScroll != null
                                    ? mComponentToCancelOnScroll : view);
                }
            }

            // Also returned for every event after the first move, so only that first move is
            // reported as blocked.
            return false;
        }
    }

    /**
     * A {@link TouchArea} with functionality to block {@link ScrollContainer ScrollContainer},
     * i.e. cancel other gestures in favor of this one.
     * <p/>
     * The TouchArea sizes itself to its parent and blocks horizontal scrolling, vertical or both
     * depending on {@link #ScrollBlocker(Scene, boolean, boolean) threshold setting}.
     */
    public static class ScrollBlocker extends TouchArea {
        private ResizeModifier mResizeModifier;
        private ScrollBlockingHelper mScrollBlockingHelper;

        /**
         * Default constructor with threshold blocking disabled.
         */
        public ScrollBlocker(Scene scene) {
            this(scene, false, false);
        }

        /**
         * Blocks a {@link com.velnenor.flix.components.ScrollContainer ScrollContainer}
         * by aborting the event if the horizontal or vertical touch distance is larger than the
         * other.
         *
         * @param scene The scene to bind to.
         * @param horizontalThreshold Blocks scrolling if the horizontal touch distance is larger
         *        than the vertical.
         * @param verticalThreshold Blocks scrolling if the vertical touch distance is larger than
         *        the horizontal.
         */
        public ScrollBlocker(Scene scene, boolean horizontalThreshold, boolean verticalThreshold) {
            super(scene);
            mScrollBlockingHelper = new ScrollBlockingHelper(horizontalThreshold, verticalThreshold);
        }

        @Override
        protected void onAddedTo(Component parent) {
            // Drops the modifier from an earlier parent before sizing to the new one, so re-adding
            // does not leave two resize modifiers.
            removeModifier(mResizeModifier);
            mResizeModifier = new ResizeModifier(parent);
            addModifier(mResizeModifier);

            // When scrolling is allowed, the parent's touch is cancelled instead of this area's.
            mScrollBlockingHelper.setComponentToCancelOnScroll(parent);
        }

        /**
         * Blocks from scrolling by aborting the event.
         * <p/>
         * Note that if 'cancelTouchOnScroll' has been set to false,  this helper is less useful
         * as the wished children will not be canceled.
         *
         * @param horizontalThreshold Blocks scrolling if the horizontal touch distance is larger
         *     than the vertical.
         * @param verticalThreshold Blocks scrolling if the vertical touch distance is larger than
         *     the horizontal.
         */
        public void setScrollBlocking(boolean horizontalThreshold, boolean verticalThreshold) {
            mScrollBlockingHelper.setScrollBlocking(horizontalThreshold, verticalThreshold);
        }

        /**
         * Set whether to cancel the touch of the parent when scrolling is not blocked.
         *
         * @param cancelTouchOnScroll Set whether to cancel the children on scrolling or not.
         */
        public void setCancelOnScroll(boolean cancelTouchOnScroll) {
            mScrollBlockingHelper.setCancelOnScroll(cancelTouchOnScroll);
        }

        @Override
        public boolean onTouch(int type, boolean inside, float x, float y, MotionEvent ev) {
            boolean blocked = mScrollBlockingHelper
                    .tryBlockScroll(this, type, inside, x, y, ev);

            // A blocked event is not passed on to the TouchArea handling or its listeners.
            return blocked ? false :
                    super.onTouch(type, inside, x, y, ev);
        }
    }
}
