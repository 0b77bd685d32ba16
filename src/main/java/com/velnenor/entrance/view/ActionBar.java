package com.velnenor.entrance.view;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velnenor.entrance.R;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleCircularButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.input.TouchDispatcher;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link ActionBar} component shows a title and an optional subtitle.
 * In addition, it holds a back action button to the left, an optional title icon, and up to three 
 * option containers to the right.
 * <p>
 * The ActionBar fades in and out when shown and hidden, can be locked to either state, and can 
 * auto-hide after a timeout.
 */
public class ActionBar extends Button implements TouchDispatcher {
    
    /** Key under which the tasks of the ActionBar are scheduled. */
    public static final Object TASKS = EntranceActionBar.class;
    
    /**
     * The bar's height is always this value; onLayout ignores the height it is given.
     */
    public static final float ACTION_BAR_HEIGHT = U.xdpi(168, 0);
    protected static final float BUTTON_SIZE = U.xdpi(168, 0);
    protected static final float ICON_SIZE = U.xdpi(96, 0);
    /**
     * MARGIN is the gap between the back action, the title icon and the title texts. It is also
     * kept free between the title and the leftmost option container.
     */
    protected static final float MARGIN = U.xdpi(16, 0);
    /** Natural lock state. */
    protected static final int LOCK_NONE = 0;
    /** Locked to show always. */
    protected static final int LOCK_ALWAYS_SHOWN = 1;
    /** Locked to hide always. */
    protected static final int LOCK_ALWAYS_HIDDEN = 2;
    
    protected Component mContent;
    protected float mLayoutWidth;
    protected float mLayoutHeight;
    protected Label mTitleLabel;
    protected Label mSubtitleLabel;
    protected Component mTitleTextContainer;
    protected Component mTitleIconContainer;
    protected Component mBackActionContainer;
    protected ActionBarButton mBackActionButton;
    protected Component mBackActionIcon;
    protected Component mFirstOptionContainer;
    protected Component mSecondOptionContainer;
    protected Component mThirdOptionContainer;
    protected int mStatusBarHeight;
    protected Component mBackgroundContainer;
    protected List<ActionBar.Listener> mActionBarListeners;
    protected DynamicsTask<SpringDynamics> mFadeTask;
    /**
     * mShown is the visible state, which a lock can hold fixed. mShouldBeShown records the last
     * show or hide request even while locked.
     */
    protected boolean mShown;
    protected boolean mShouldBeShown;
    protected Scheduler.Task mTimeOutTask;
    protected long mTimeout;
    /**
     * This holds one of the LOCK_* values and starts at 0, which is LOCK_NONE.
     */
    protected int mLockedState;

    public ActionBar(Scene scene) {
        super(scene);
        mStatusBarHeight = Utils.getStatusBarHeight();

        SpringDynamics fadeDynamics = new SpringDynamics();
        // The at-rest tolerance of 0.5/256 (about 0.002) stops the spring once its alpha changes
        // by less than half of one 8-bit step.
        fadeDynamics.setSpring(200.0f, 1.0f);
        fadeDynamics.setAtRestTolerance(0.5f / 256.0f);
        
        mFadeTask = new DynamicsTask<SpringDynamics>(fadeDynamics) {
            @Override
            public void onUpdate(SpringDynamics _dynamics, float value, float velocity) {
                setAlpha(value);
                
                float fadingDelta = U.dp(50);
                // hidingDelta is 0 when fully shown and 1 when fully hidden. At value 0.5 the
                // content is 25dp higher than its resting position and scaled to 1.025.
                float hidingDelta = (1.0f - value);
                float pointY = getPointY(0f);
                mContent.setPosition(0, pointY - hidingDelta * fadingDelta, 0.5f, 0);
                mContent.setScaling(1f + hidingDelta * 0.05f);
                // Below half an 8-bit alpha step (0.5/255, about 0.002) the bar is marked
                // invisible, so a faded-out bar is not drawn.
                setVisible(value > 0.5f / 255.0f);
                
                // The listener list stays null until the first addListener() call.
                int numListeners = mActionBarListeners!=null ? mActionBarListeners.size() : 0;
                for (int i = 0; i < numListeners; i++) {
                    mActionBarListeners.get(i).onActionBarVisibility(ActionBar.this, value);
                }
            }
        };
        
        // When the delay set by startTimeout() runs out, the bar auto-hides.
        mTimeOutTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long _timeMs) {
                hide();
                return false;
            }
        };
        
        // All parts are children of mContent, so the fade can slide and scale them together while
        // the bar itself only changes alpha.
        mContent = new Button(scene);
        addChild(mContent);
        
        mBackgroundContainer = new Component(scene);
        mContent.addChild(mBackgroundContainer);
        
        createBackAction();
        createTitleIcon();
        createTitleTexts();
        createOptionContainers();
        
        // mShown starts false, so this always runs. It places the fade at 1 with no animation. It
        // must come after mContent is created, because the fade update moves mContent.
        setToShown();
    }
    
    @Override
    public void onAddedTo(Component _parent) {
        // Before the first onLayout, the stored layout width and height are still 0.
        layoutContent();
    }
    
    public void setBackActionIcon(Component newBackActionIcon) {
        // On the first call there is no previous icon to replace, so the new icon is added
        // instead.
        if (!mBackActionContainer.replaceChild(mBackActionIcon, newBackActionIcon)) {
            mBackActionContainer.addChild(newBackActionIcon);
        }
        mBackActionIcon = newBackActionIcon;
    }
    
    protected void createBackAction() {
        Scene scene = getScene();
        mBackActionContainer = new Component(scene);
        mContent.addChild(mBackActionContainer);
        mBackActionContainer.setSize(BUTTON_SIZE, BUTTON_SIZE);
        mBackActionButton = createBackActionButton();
        mBackActionContainer.addChild(mBackActionButton);
    }
    
    protected ActionBarButton createBackActionButton() {
        ActionBarButton button = new ActionBarButton(getScene());
        // The button takes its size from the container, so createBackAction() must size the
        // container before calling this.
        button.setSizeTo(mBackActionContainer);
        return button;
    }
    
    protected void createTitleIcon() {
        Scene scene = getScene();
        mTitleIconContainer = new Component(scene);
        mContent.addChild(mTitleIconContainer);
        mTitleIconContainer.setSize(ICON_SIZE, ICON_SIZE);
        
        // The icon container is hidden until a caller shows it.
        mTitleIconContainer.setVisible(false);
    }

    protected void createTitleTexts() {
        Scene scene = getScene();
        mTitleTextContainer = new Component(scene);
        mContent.addChild(mTitleTextContainer);
        
        // Text sizes are in sp: 20 for the title and 14 for the subtitle.
        mTitleLabel = createTitleLabel(Theme.ActionBarTextPrimaryArgb, 20);
        mTitleLabel.setId(R.id.actionbar_title_label);
        mTitleTextContainer.addChild(mTitleLabel);
        
        mSubtitleLabel = createTitleLabel(Theme.ActionBarTextSecondaryArgb, 14);
        mSubtitleLabel.setId(R.id.actionbar_subtitle_label);
        mTitleTextContainer.addChild(mSubtitleLabel);
    }
    
    private Label createTitleLabel(int textColorArgb, float textSize) {
        Label label = new Label(getScene(), false);
        label.setTextTypeface(TextAppearance.TYPEFACE_MEDIUM);
        label.setTextSizeSp(textSize);
        label.setTextColor(textColorArgb);
        // Each label is limited to a single line. Its width is capped in layoutContent() from the
        // space left by the option containers.
        label.setTextMaxLines(1);
        
        label.getPaint().setSubpixelText(true);
        label.setAutoRefreshLayout(true);
        return label;
    }
    
    protected void createOptionContainers() {
        Scene scene = getScene();
        mFirstOptionContainer = new Component(scene);
        mFirstOptionContainer.setName("FirstOptionContainer");
        mFirstOptionContainer.setSize(BUTTON_SIZE, BUTTON_SIZE);
        mContent.addChild(mFirstOptionContainer);
        
        mSecondOptionContainer = new Component(scene);
        mSecondOptionContainer.setName("SecondOptionContainer");
        mSecondOptionContainer.setSize(BUTTON_SIZE, BUTTON_SIZE);
        mContent.addChild(mSecondOptionContainer);
        
        mThirdOptionContainer = new Component(scene);
        mThirdOptionContainer.setName("ThirdOptionContainer");
        mThirdOptionContainer.setSize(BUTTON_SIZE, BUTTON_SIZE);
        mContent.addChild(mThirdOptionContainer);
    }
    
    /**
     * Locks the ActionBar to the shown state, i.e. {@link #hide} and {@link #setToHidden} have no 
     * effect until unlocked. Has no effect if already locked.
     * 
     * @see #unlockStates
     */
    public void lockToShownState() {
        if(mLockedState == LOCK_NONE) {
            mLockedState = LOCK_ALWAYS_SHOWN;
        }
    }
    
    /**
     * Locks the ActionBar to the hidden state, i.e. {@link #show} and {@link #setToShown} have no 
     * effect until unlocked. Has no effect if already locked.
     * 
     * @see #unlockStates
     */
    public void lockToHiddenState() {
        if(mLockedState == LOCK_NONE) {
            mLockedState = LOCK_ALWAYS_HIDDEN;
        }
    }
    
    /**
     * Removes any lock set by {@link #lockToShownState} or {@link #lockToHiddenState}.
     */
    public void unlockStates() {
        mLockedState = LOCK_NONE;
    }

    /** 
     * Whether this ActionBar should be shown or not.
     * <p>
     * Note that the returned value only depends on actual calls to show/hide, and not if locked to 
     * either state. I.e. the return value will change even if locked, as {@link #show} 
     * and {@link #hide} have no other effect when locked.
     * 
     * @see #isShown
     */
    public boolean shouldBeShown() {
        return mShouldBeShown;
    }

    /**
     * Shows ActionBar (if it is currently hidden and not locked to be hidden).
     */
    public void show() {
        mShouldBeShown = true;
        // mShouldBeShown is recorded even when the lock blocks the change, so callers can use
        // shouldBeShown() to restore the state after unlocking.
        if (!mShown && mLockedState != LOCK_ALWAYS_HIDDEN) {
            mShown = true;
            
            mFadeTask.getDynamics().setTarget(1.0f);
            getScene().addTask(TASKS, mFadeTask);
        }
    }

    /**
     * Makes ActionBar appear (if it is currently hidden and not locked to be hidden), 
     * but skips any animation.
     */
    public void setToShown() {
        mShouldBeShown = true;
        if (!mShown && mLockedState != LOCK_ALWAYS_HIDDEN) {
            mShown = true;
            
            // Value and target are both set to 1 so the spring is at rest. update() then applies
            // alpha and position at once, without waiting for the scheduler.
            mFadeTask.getDynamics().setValue(1.0f);
            mFadeTask.getDynamics().setTarget(1.0f);
            mFadeTask.update();
        }
    }

    /**
     * Hides ActionBar (if it is currently visible and not locked to be visible).
     */
    public void hide() {
        mShouldBeShown = false;
        if (mShown && mLockedState != LOCK_ALWAYS_SHOWN) {
            mShown = false;
            
            mFadeTask.getDynamics().setTarget(0.0f);
            getScene().addTask(TASKS, mFadeTask);
            getScene().invalidate();
            
            // Hiding cancels any pending auto-hide.
            stopTimeout();
        }
    }

    /**
     * Makes ActionBar disappear (if it is currently visible and not locked to be visible), 
     * but skips any animation.
     */
    public void setToHidden() {
        mShouldBeShown = false;
        if (mShown && mLockedState != LOCK_ALWAYS_SHOWN) {
            mShown = false;
            
            mFadeTask.getDynamics().setValue(0.0f);
            mFadeTask.getDynamics().setTarget(0.0f);
            mFadeTask.update();
            
            stopTimeout();
        }
    }

    /**
     * Whether this ActionBar is currently shown.
     * 
     * @see #shouldBeShown
     */
    public boolean isShown() {
        return mShown;
    }

    /**
     * Sets time to auto-hide ActionBar after.
     * @param milliseconds Set to 0 to disable auto-hide after timeout, otherwise set to positive value 
     *     in milliseconds to activate auto-hide.
     */
    public void setTimeout(long milliseconds) {
        // Any value of 0 or below disables auto-hide, since startTimeout() requires a positive
        // timeout.
        mTimeout = milliseconds;
    }

    /** 
     * Starts timeout. 
     * <p>
     * If the ActionBar is shown, the timeout is positive and the ActionBar is not locked to be shown, 
     * {@link #hide} will be called when the timeout set by {@link #setTimeout} has passed. 
     */
    public void startTimeout() {
        // Nothing is scheduled while the bar is hidden or locked shown.
        if (mShown && mTimeout > 0 && mLockedState != LOCK_ALWAYS_SHOWN) {
            getScene().addDelayedTask(TASKS, mTimeOutTask, mTimeout);
        }
    }

    /** 
     * Stops timeout. 
     * <p>
     * After calling this method no timeout is active that may cause {@link #hide} to be 
     * called, until {@link #startTimeout()} is called again.
     */
    public void stopTimeout() {
        getScene().removeTask(mTimeOutTask);
    }

    /**
     * Set title text.
     * @param text The title text.
     */
    public void setTitleText(CharSequence text) { 
        mTitleLabel.setText(text);
        layoutContent();
    }

    /**
     * Set title text.
     * @param resId Reference to string resource for the text.
     */
    public void setTitleText(int resId) {
        mTitleLabel.setText(resId);
        layoutContent();
    }

    /**
     * Set subtitle text.
     * @param text The subtitle text. The subtitle is hidden when the text is empty.
     */
    public void setSubtitleText(CharSequence text) { 
        mSubtitleLabel.setText(text);
        layoutContent();
    }

    /**
     * Set subtitle text.
     * @param resId Reference to string resource for the text.
     */
    public void setSubtitleText(int resId) {
        mSubtitleLabel.setText(resId);
        layoutContent();
    }
    
    /**
     * Returns the inner content container. 
     * @return ActionBar's content container.
     */
    public Component getContent() {
        return mContent;
    }
    
    /**
     * Returns the background {@link Component}.
     * @return The background container used for changing the background behind the ActionBar components. 
     */
    public Component getBackgroundContainer() {
        return mBackgroundContainer;
    }

    /**
     * Returns the {@link Component} container holding the back action button {@link Component}s.
     * <p>
     * The container's base size is the box used by the back action button. The container is placed 
     * on the left side and is centered in the vertical direction. 
     * 
     * @return The container of type {@link Component} holding the back action button.
     * 
     * @see #setBackActionIcon(Component)
     */
    public Component getBackActionContainer() {
        return mBackActionContainer;
    }
    
    /**
     * Returns the back action button icon {@link Component}.
     * 
     * @return The {@link Component} used for the back action button icon.
     * 
     * @see #setBackActionIcon(Component)
     */
    public Component getBackActionIcon() {
        return mBackActionIcon;
    }
    
    /**
     * Returns the {@link ActionBarButton} used for the back action button.
     * 
     * @return The actionbar button used for the back action.
     */
    public ActionBarButton getBackActionButton() {
        return mBackActionButton;
    }
        
    /**
     * Returns the {@link Component} container holding optional components of the title icon.
     * <p>
     * The container's base size is set to the icon size, and the container is by default set to 
     * invisible. The title texts are vertically centered on the icon container.
     * 
     * @return The {@link Component} container which is the parent of the title icon.
     */
    public Component getTitleIconContainer() {
        return mTitleIconContainer;
    }
    
    /**
     * Gets the {@link Component} container holding the title and subtitle texts.
     * <p>
     * The container's size is set to envelope both children. 
     * The container is placed to the right of the title icon container.
     * 
     * @return The container of type {@link Component}.
     */
    public Component getTitleTextContainer() {
        return mTitleTextContainer;
    }

    /**
     * Gets the first of the option containers to the right of a {@link ActionBar}.
     * <p>
     * The first option container is the rightmost one. Use 
     * {@link ActionBar#getSecondOptionContainer} and {@link ActionBar#getThirdOptionContainer} to 
     * get the others. 
     * 
     * @return The first of the option containers sequence.
     * 
     * @see ActionBar#getSecondOptionContainer
     * @see ActionBar#getThirdOptionContainer
     */
    public Component getFirstOptionContainer() {
        return mFirstOptionContainer;
    }
    
    /**
     * Gets the second of the option containers to the right of a ActionBar.
     * 
     * @return The second of the option containers sequence.
     * 
     * @see ActionBar#getFirstOptionContainer
     * @see ActionBar#getThirdOptionContainer
     */
    public Component getSecondOptionContainer() {
        return mSecondOptionContainer;
    }
    
    /**
     * Gets the third of the option containers to the right of a ActionBar.
     * 
     * @return The third of the option containers sequence.
     * 
     * @see ActionBar#getFirstOptionContainer
     * @see ActionBar#getSecondOptionContainer
     */
    public Component getThirdOptionContainer() {
        return mThirdOptionContainer;
    }

    @Override
    protected void onLayout(float width, float height) {
        mLayoutWidth = width;
        // The given height is replaced by the fixed ACTION_BAR_HEIGHT.
        mLayoutHeight = ACTION_BAR_HEIGHT;
        layoutContent();
    }

    /**
     * Layout the actionbar contents. The items are placed into the content component.
     */
    protected void layoutContent() {
        
        setSize(mLayoutWidth, mLayoutHeight);
        mContent.setSizeTo(this);
    
        mBackgroundContainer.setSizeTo(this);
        
        // The title texts are positioned by their left-center points.
        mTitleTextContainer.setPivotPoint(0.0f, 0.5f);
        mTitleLabel.setPivotPoint(0.0f, 0.5f);
        mSubtitleLabel.setPivotPoint(0.0f, 0.5f);
        
        Layouter.place(mBackgroundContainer, 0.5f, 0.0f, mContent, 0.5f, 0.0f);
    
        // Subtitle visibility is recomputed on every layout, so setting empty text hides the
        // subtitle.
        mSubtitleLabel.setVisible(Utils.isTextNotEmpty(mSubtitleLabel.getText()));
        
        if (mSubtitleLabel.isSetToVisible()) {
            // Subtitle goes below the title, slightly pulled up.
            Layouter.place(mSubtitleLabel, 0, 0, mTitleLabel, 0, 1);
            // The subtitle is pulled 5dp up toward the title.
            mSubtitleLabel.moveY(-U.dp(5));
        } else {
            Layouter.place(mSubtitleLabel, 0.0f, 0.5f, mTitleLabel, 0.0f, 0.5f);
        }
        
        // Align the label texts.
        Label.alignText(mSubtitleLabel, mTitleLabel);
        
        if (!mTitleIconContainer.isVisible()) {
            mTitleIconContainer.setSize(0, 0);
        }
        
        Layouter.place(mBackActionContainer, 0.0f, 0.5f, mContent, 0.0f, 0.5f);
        Layouter.place(mTitleIconContainer, 0.0f, 0.5f, mBackActionContainer, 1.0f, 0.5f);
        
        if (mTitleIconContainer.isVisible()) {
            mTitleIconContainer.move(MARGIN, 0.0f);
        }
        
        // The title texts start MARGIN to the right of the title icon container.
        Layouter.placeX(mTitleTextContainer, 0, mTitleIconContainer, 1.0f);
        mTitleTextContainer.move(MARGIN, 0);

        // Option containers are placed from right to left: first at the right edge, second to its
        // left, and third to the left of the second.
        Layouter.place(mFirstOptionContainer, 1.0f, 0.5f, mContent, 1.0f, 0.5f);
        Layouter.place(mSecondOptionContainer, 1.0f, 0.5f, mFirstOptionContainer, 0.0f, 0.5f);
        Layouter.place(mThirdOptionContainer, 1.0f, 0.5f, mSecondOptionContainer, 0.0f, 0.5f);
        
        // The title width is bounded by the leftmost container that has children. The first
        // container is used even when it is empty.
        Component leftmostContainer = mFirstOptionContainer;
        if (mThirdOptionContainer.hasChildren()) {
            leftmostContainer = mThirdOptionContainer;
        } else if (mSecondOptionContainer.hasChildren()) {
            leftmostContainer = mSecondOptionContainer;
        }
        
        // Example: if the title's left edge is 600px from the leftmost container's left edge, the
        // title may use 600px - MARGIN.
        float titleMaxWidth = Layouter.measureBetweenX(mTitleLabel, 0, leftmostContainer, 0) - MARGIN; 
        
        mTitleLabel.setTextMaxWidth(titleMaxWidth);
        mSubtitleLabel.setTextMaxWidth(titleMaxWidth);
        
        // The text container is fitted to its labels only after their maximum widths are set, so
        // its size reflects truncated text.
        Layouter.envelopChildren(mTitleTextContainer, true, true);
        Layouter.placeY(mTitleTextContainer, 0.5f, mTitleIconContainer, 0.5f);
        
        // Everything above is placed left-to-right, and mirroring happens only after all positions
        // are final.
        if (Utils.isRtl(getScene().getContext())) {
            mirrorLayout();
        }

        // Snapping happens after mirroring, so the final on-screen positions land on whole pixels.
        Layouter.snapToPixel(mTitleLabel);
        Layouter.snapToPixel(mSubtitleLabel);
        Layouter.snapToPixel(mTitleIconContainer);
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent _sourceEvent) {
        // A hidden bar consumes no touch events, so they reach whatever lies beneath it.
        return mShown ? getScene().dispatchTouchEvent(this, _sourceEvent) : false; 
    }
    
    @Override
    public boolean onDispatchHoverEvent(MotionEvent _sourceEvent) {
        return mShown ? getScene().dispatchHoverEvent(this, _sourceEvent) : false; 
    }
    
    /**
     * Add a listener to this ActionBar. The listener is notified of the current visibility at once.
     * @param _listener The listener to add.
     */
    public void addListener(ActionBar.Listener _listener) {
        // The listener receives the current fade value before it is stored.
        _listener.onActionBarVisibility(this, mFadeTask.getDynamics().getValue());
        
        if (mActionBarListeners == null) {
            mActionBarListeners = new ArrayList<ActionBar.Listener>();
        }
        mActionBarListeners.add(_listener);
    }

    /**
     * Remove a listener from this ActionBar.
     * @param _listener The listener to remove.
     */
    public void removeListener(ActionBar.Listener _listener) {
        if (mActionBarListeners != null) {
            mActionBarListeners.remove(_listener);
        }
    }

    /**
     * A listener interested in visibility changes of this ActionBar. 
     */
    public interface Listener {
        /**
         * Called when the visibility of this ActionBar changes. 
         * @param _actionBar The ActionBar.
         * @param _fade The current fade value, from 0 (hidden) to 1 (shown).
         */
        public void onActionBarVisibility(ActionBar _actionBar, float _fade);
    }
    
    /**
     * A ripple button used for the {@link ActionBar}.
     */
    public static class ActionBarButton extends RippleCircularButton {

        public ActionBarButton(Scene scene) {
            super(scene, Integer.MAX_VALUE);
        }
    }

    /**
     * A {@link GestureDetector.GestureListener} which shows and hides the ActionBar based on 
     * vertical dragging.
     */
    public static class DragHandler implements GestureDetector.GestureListener {

        private final EntranceActionBar mActionBar;
        protected int mDragSlop;
        protected float mPeakPosition;

        public DragHandler(EntranceActionBar actionBar) {
            mActionBar = actionBar;
            // The scaled touch slop is in pixels and sets how far a drag must reverse before the
            // bar toggles.
            mDragSlop = ViewConfiguration.get(mActionBar.getScene().getContext()).getScaledTouchSlop();
            // The peak stays at negative infinity until the first press sets a real position.
            mPeakPosition = Float.NEGATIVE_INFINITY;
        }

        @Override
        public void onDraggingStarted(float _touchX, float _touchY) { }
        
        /**
         * Remembers the pressed position and stops any running timeout.
         */
        @Override
        public void onPress(float _touchXgc, float _touchYgc, MotionEvent _sourceEvent) {
            mPeakPosition = _touchYgc;
            
            mActionBar.stopTimeout();
        }
        
        /**
         * Hides the ActionBar when dragged up by more than the slop from the lowest position, and 
         * shows it when dragged down by more than the slop from the highest position.
         */
        @Override
        public void onDrag(float _dragXgc, float _dragYgc, float _dX, float _dY, MotionEvent _sourceEvent) {
            // While the bar is shown, the peak follows the lowest point reached (Y grows
            // downward). Example: with a slop of 24 and a peak of 500, dragging to 475 passes 476,
            // so the bar hides and the peak resets to 475. While hidden, the peak follows the
            // highest point, and a downward drag past the slop shows the bar.
            if (mActionBar.isShown()) {
                if (_dragYgc > mPeakPosition) {
                    mPeakPosition = _dragYgc;
                } else if (_dragYgc < mPeakPosition - mDragSlop) {
                    mPeakPosition = _dragYgc;
                    mActionBar.hide();
                }
            } else {
                if (_dragYgc < mPeakPosition) {
                    mPeakPosition = _dragYgc;
                } else if (_dragYgc > mPeakPosition + mDragSlop) {
                    mPeakPosition = _dragYgc;
                    mActionBar.show();
                }
            }
        }
        
        @Override
        public void onSwipe(float _x, float _y, float _swipeSpeedX, float _swipeSpeedY, MotionEvent _sourceEvent) {
        }
        
        @Override
        public void onClick(float _clickXgc, float _clickYgc, MotionEvent _sourceEvent) {
        }
        
        @Override
        public boolean onLongPress(float _clickXgc, float _clickYgc, MotionEvent _sourceEvent) {
            return false;
        }

        @Override
        public void onSecondaryClick(float _xGc, float _yGc, MotionEvent _sourceEvent) { }
        
        /**
         * Restarts the timeout when the touch ends.
         */
        @Override
        public void onReleased() {
            // startTimeout() itself checks the shown state, timeout value and lock, so calling it
            // here is harmless when auto-hide is off.
            mActionBar.startTimeout();
        }
        
        @Override
        public void onCanceled() {
            // A cancelled touch restarts the timeout just like a release.
            onReleased();
        }

    }
}
