/*
 * Extends the base action bar for the entrance screens. The navigation icon morphs between drawer
 * and back modes, two badges sit on that icon, and the title, subtitle, background and option
 * containers change with fades. The constructor wires these parts together: an arrow task drives
 * the drawable, one click listener either opens the drawer or steps back in the view stack
 * depending on mDrawerEnabled, and a count listener registered with EntranceDataHandler feeds the
 * update badge until onRemovedFromScene unregisters it. Each kind of transition runs under a named
 * scene task, so a new one cancels the unfinished previous one. Option container visibility is
 * voted per client, and the loading indicator is one such client.
 */
package com.velnenor.entrance.view;

import android.graphics.Color;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.ColorGradient;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.DrawableImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.LinearDynamics;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.List;

/**
 * The entrance actionbar
 */
public class EntranceActionBar extends ActionBar implements EntranceDataModel.EntranceDataListener  {

    /**
     * Scene task names. Each group of fades is started under one of these names, so removeTasks
     * with that name stops a running transition before a new one of the same kind begins.
     */
    protected static final String OPTION_CONTAINERS = "OptionContainers";
    protected static final String LOADING_INDICATOR = "LoadingIndicator";
    protected static final String SUBTITLE_ANIM_TASK = "SubtitleAnimTask";
    protected static final String BACKGROUND_FADE_TASK = "BackgroundFadeTask";
    /**
     * Per-client visibility vote for the three option containers. Its default comes from
     * setOptionContainersVisible, and the show, hide and ignore methods only fade when
     * setAndCompare or unsetAndCompare returns true.
     */
    protected SharedBoolean mShowOptionContainers;
    /**
     * Its target is 0 in drawer mode and 1 in back mode, set by useDrawerButton and useBackButton.
     */
    protected DynamicsTask<LinearDynamics> mArrowTask;
    /**
     * Decides what a click on the back action button does: true opens the drawer, false steps back
     * in the view stack.
     */
    protected boolean mDrawerEnabled;
    protected EntranceController mController;
    protected ButtonListener.Adapter mButtonListener;
    protected AnimatingNewBadge mAllBadge;

    /**
     * Update count badge. Whenever it receives a positive count from the listener or from
     * onDataUpdated, mAllBadge is hidden at the same time.
     */
    protected Badge mUCBadge;
    protected EntranceDataHandler.ItemStateListener mBadgeUpdateCountListener;
    /**
     * The gradient and the solid rectangle are alternative backgrounds, switched by
     * showGradientBackground and showSolidBackground.
     */
    protected ColorGradient mGradientBackground;
    protected Rectangle mSolidBackground;
    protected ColorGradient mBackgroundShadow;

    public EntranceActionBar(Scene scene, EntranceController controller) {
        super(scene);
        mController = controller;
        mShowOptionContainers = new SharedBoolean(1);
        // Sets the default vote to visible and shows all three containers at once, without a fade.
        setOptionContainersVisible(true);
        final DrawerArrowDrawable arrowDrawable = new DrawerArrowDrawable(getScene().getContext());
        arrowDrawable.setLayoutRtl(EntranceUtils.isBidi(getScene().getContext()));
        // The dynamics value moves toward the target set by useDrawerButton or useBackButton, and
        // each update eases it with Utils.smooth before it becomes the drawable's progress.
        mArrowTask = new DynamicsTask<LinearDynamics>(new LinearDynamics(3.0f)) {
            @Override
            public void onUpdate(LinearDynamics dynamics, float value, float dt) {
                float smooth = Utils.smooth(value, 2.0f);
                arrowDrawable.setProgress(smooth);
            }
        };

        DrawableImage arrowImage = new DrawableImage(scene, arrowDrawable);
        setBackActionIcon(arrowImage);

        mButtonListener = new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float localX, float localY) {
                if (mDrawerEnabled) {
                    MainView.getDrawer(getScene()).open();
                } else {
                    ViewStack viewStack = MainView.getViewStack(getScene());
                    // The stack is only popped when isReady returns true, so a click while it is
                    // not ready does nothing.
                    if (viewStack.isReady()) {
                        viewStack.back();
                    }
                }
            }
        };
        mBackActionButton.addButtonListener(mButtonListener);

        // Starts in drawer mode with the value snapped to 0, so no morph plays at construction.
        useDrawerButton(false);
        // set update count on the entrance badge
        mAllBadge = new AnimatingNewBadge(getScene(), U.aspi(10.0f), Color.WHITE,
                -1218240, mController);
        mAllBadge.setPreventLayoutMirroring(true);
        mBackActionContainer.addChild(mAllBadge);

        // set count updates badge
        mUCBadge = new Badge(scene, U.aspi(10.0f), Color.WHITE, -12632257);
        mUCBadge.setFadeToNewValue(250L);
        mBackActionContainer.addChild(mUCBadge);
        // Create update listener to get notified when the updates count changes
        mBadgeUpdateCountListener = new EntranceDataHandler.ItemStateListener() {
            @Override
            public void onStateChanged(PromoItem.InstallState state, long bytesDownloaded,
                    long bytesTotal) {
                // not used
            }

            @Override
            public void onItemsChanged(int nbrUninstalledItems) {
                mUCBadge.setBadgeValue(nbrUninstalledItems);
                // hide entrance badge if there are updates available
                if (nbrUninstalledItems > 0) {
                    mAllBadge.setVisible(false);
                }
            }
        };

        // Register listening for the updates count
        EntranceDataHandler.addNbrItemsChangeListener(getScene().getContext(),
                mBadgeUpdateCountListener);


        // Gradient aka transparent background

        mGradientBackground = new ColorGradient(getScene()).setToTopGradient();
        // Starts hidden; the showGradientBackground(false) call at the end of the constructor
        // makes it the visible background.
        getBackgroundContainer().addChild(mGradientBackground);
        mGradientBackground.setVisible(false);
        mGradientBackground.setColorRgb(Theme.GradientActionBarRgb);
        mGradientBackground.setAlpha(Theme.GradientActionBarAlpha);

        mSolidBackground = new Rectangle(getScene(), Theme.SolidActionBarArgb);
        getBackgroundContainer().addChild(mSolidBackground);
        mSolidBackground.setVisible(false);

        mBackgroundShadow = new ColorGradient(getScene()).setToTopGradient();
        mBackgroundShadow.setAlpha(Theme.LargeShadowAlpha);
        // The shadow is a child of the solid background, so it shows, hides and fades together
        // with it.
        mSolidBackground.addChild(mBackgroundShadow);

        // Applied without animation: any BACKGROUND_FADE_TASK is removed, the gradient is shown
        // and the solid background is hidden.
        showGradientBackground(false);
    }

    public void useDrawerButton(boolean animate) {
        // Target 0 is drawer mode. Without animation the value is snapped to 0 as well, so the
        // next update draws the end state at once.
        mArrowTask.getDynamics().setTarget(0.0f);
        if (!animate) {
            mArrowTask.getDynamics().setValue(0.0f);
        }
        // The task is removed and added again so it runs toward the new target even if it was
        // already in the scene.
        getScene().removeTask(mArrowTask);
        getScene().addTask(mArrowTask);
        mDrawerEnabled = true;
    }

    public void useBackButton(boolean animate) {
        // Mirror of useDrawerButton, with target 1 and clicks that go back instead of opening the
        // drawer.
        mArrowTask.getDynamics().setTarget(1.0f);
        if (!animate) {
            mArrowTask.getDynamics().setValue(1.0f);
        }
        getScene().removeTask(mArrowTask);
        getScene().addTask(mArrowTask);
        mDrawerEnabled = false;
    }

    @Override
    public void setTitleText(CharSequence titleText) {
        setTitleText(titleText, true);
    }

    /**
     * Sets the title text with an option to skip transition
     */
    public void setTitleText(CharSequence titleText, boolean withAnimation) {
        // Without animation the text goes straight to the base class, with no null or same-text
        // check.
        if (!withAnimation) {
            super.setTitleText(titleText);
        } else {
            if (titleText == null) {
                titleText = "";
            }

            CharSequence previousText = mTitleLabel.getText();
            if (titleText.equals(previousText)) {
                return; // no transition if same text
            }

            // A final copy is needed because titleText may have been reassigned above, and the
            // listener below reads the new text.
            final CharSequence _titleText = titleText;

            // An empty old title has nothing to fade out, so the new text is set at once and faded
            // in over 250 ms.
            if (Utils.isTextEmpty(previousText)) {
                // No need for transition so set instantly
                super.setTitleText(titleText);
                com.velnenor.entrance.utils.EntranceEffects.fadeIn(mTitleLabel, 250L);

            } else {
                // The label text is only swapped in onFinish, so for 250 ms getTitleText still
                // returns the old text. For example, changing "A" to "" fades "A" out and then
                // leaves a blank label.
                ComponentAnimation anim = com.velnenor.entrance.utils.EntranceEffects.fadeOut(
                        mTitleLabel, 250L);
                anim.addListener(new ComponentAnimation.Listener.Adapter() {
                    @Override
                    public void onFinish(ComponentAnimation animation) {
                        EntranceActionBar.super.setTitleText(_titleText);
                        // An empty new title gets no fade-in, so the label stays faded out.
                        if (Utils.isTextNotEmpty(_titleText)) {
                            com.velnenor.entrance.utils.EntranceEffects.fadeIn(mTitleLabel,
                                    250L);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void setTitleText(int titleResId) {
        setTitleText(titleResId, true);
    }

    /**
     * Sets the title text with an option to skip transition via a string resource
     */
    public void setTitleText(int titleResId, boolean withAnimation) {
        // Resolves the resource and takes the CharSequence path, so the same null, same-text and
        // fade rules apply.
        String title = mScene.getContext().getResources().getString(titleResId);
        setTitleText(title, withAnimation);
    }

    public CharSequence getTitleText() {
        return mTitleLabel.getText();
    }

    @Override
    public void setSubtitleText(CharSequence subtitleText) {
        if (subtitleText == null) {
            subtitleText = "";
        }
        CharSequence previous = mSubtitleLabel.getText();
        if (subtitleText.equals(previous)) {
            return; // no transition if same text
        }
        // States of mTitleTextContainer, size excluded, are captured before and after the base
        // class applies the new subtitle. The animation between the two snapshots then moves the
        // title block from its old layout to its new one over 250 ms, decelerating.
        List<ComponentAnimation.ComponentState> start
                = ComponentAnimation.createComponentStatesExcluding(ComponentAnimation.STATE_SIZE, mTitleTextContainer);

        super.setSubtitleText(subtitleText);

        List<ComponentAnimation.ComponentState> end
                = ComponentAnimation.createComponentStatesExcluding(ComponentAnimation.STATE_SIZE, mTitleTextContainer);
        AnimationSet anim = ComponentAnimation.createAnimationBetweenStates(start, end);
        anim.setDuration(250L);
        anim.setInterpolator(com.velnenor.entrance.utils.EntranceEffects.DECELERATE);

        // Stops an unfinished subtitle animation so two transitions don't move the same components
        // at once.
        getScene().removeTasks(SUBTITLE_ANIM_TASK);
        getScene().addTask(SUBTITLE_ANIM_TASK, anim);

        // The layout was computed for the empty subtitle, but the label keeps the old words until
        // onFinish empties it, so the text does not vanish before the move ends.
        if (Utils.isTextEmpty(subtitleText)) {
            // set back text until animation has finished
            mSubtitleLabel.setText(previous);
            anim.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    mSubtitleLabel.setText("");
                }
            });
        }
    }

    @Override
    public void setSubtitleText(int subtitleResId) {
        String subtitle = mScene.getContext().getResources().getString(subtitleResId);
        // Same rules as the CharSequence version after the resource is resolved.
        setSubtitleText(subtitle);
    }

    public CharSequence getSubtitleText() {
        return mSubtitleLabel.getText();
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();

        // Both badges are centred on the (1, 0) anchor of the back action icon, so they overlap.
        // mUCBadge is null-checked; mAllBadge is not.
        if (mUCBadge != null) {
            Layouter.place(mUCBadge, 0.5f, 0.5f, getBackActionIcon(), 1.0f, 0.0f);
        }
        Layouter.place(mAllBadge, 0.5f, 0.5f, getBackActionIcon(), 1.0f, 0.0f);

        // Height is the status bar plus 1.5 times the bar height, rounded to even. For a 56 px bar
        // and a 24 px status bar this gives 24 + 84 = 108. It is top-aligned to mContent and then
        // moved up by the status bar height so it also covers the status bar.
        mGradientBackground.setSize(mLayoutWidth,
                mStatusBarHeight + Utils.roundToEven(mLayoutHeight * 1.5f));
        Layouter.place(mGradientBackground, 0.5f, 0, mContent, 0.5f, 0);
        mGradientBackground.move(0, -mStatusBarHeight);

        // Covers exactly the bar plus the status bar, with the same upward shift as the gradient.
        mSolidBackground.setSize(mLayoutWidth, mStatusBarHeight + mLayoutHeight);
        Layouter.place(mSolidBackground, 0.5f, 0.0f, mContent, 0.5f, 0.0f);
        mSolidBackground.move(0, -mStatusBarHeight);

        // A 24 dp shadow whose top edge is placed on the solid background's bottom edge.
        mBackgroundShadow.setSize(mLayoutWidth, U.dpi(24.0f));
        Layouter.place(mBackgroundShadow, 0.5f, 0.0f, mSolidBackground, 0.5f, 1.0f);
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        // Unregisters the listener added in the constructor, so counts stop reaching this bar's
        // badge.
        super.onRemovedFromScene(scene);

        // stop listening for the installed updates
        EntranceDataHandler.removeNbrItemsChangeListener(getScene().getContext(),
                mBadgeUpdateCountListener);
    }

    /**
     * Enable or disable badges.
     */
    public void enableBadge(boolean isInUpdatesView) {
        if (mUCBadge != null) {
            // Inside the updates view the update badge shows the unseen-updates count; elsewhere
            // it is set to 0.
            if (isInUpdatesView) {
                mUCBadge.setBadgeValue(mController.getNrOfUnseenUpdates());
            } else {
                mUCBadge.setBadgeValue(0);
            }
        }
        // mAllBadge is only touched when both new-item badge flags are on. Unseen updates hide it;
        // otherwise the updates view calls updateNewBadge(true) and other views clear its value to
        // 0.
        if (mController.getDataHandler().isShowNewItemBadgeEnabled()
                && mController.getDataHandler().isShowNewItemAllBadgeEnabled()) {
            if (mController.getNrOfUnseenUpdates() > 0) {
                mAllBadge.setVisible(false);
            } else if (isInUpdatesView) {
                mAllBadge.updateNewBadge(true);
            } else {
                mAllBadge.setBadgeValue(0);
            }
        }
    }

    public void updateNewBadge() {
        if (mController.getDataHandler().isShowNewItemBadgeEnabled()
                && mController.getDataHandler().isShowNewItemAllBadgeEnabled()) {
            // Same flag check as enableBadge, passing false where the updates view passes true.
            mAllBadge.updateNewBadge(false);
        }
    }

    public void showGradientBackground() {
        showGradientBackground(true);
    }

    public void showGradientBackground(boolean withAnimation) {
        // Any running background fade is cancelled first. A fade only starts when animation is
        // requested and the gradient is not already set visible; the gradient fades to its theme
        // alpha rather than full opacity. Otherwise both visibilities are set at once.
        getScene().removeTasks(BACKGROUND_FADE_TASK);
        if (withAnimation && !mGradientBackground.isSetToVisible()) {
            com.velnenor.entrance.utils.EntranceEffects.fadeTo(BACKGROUND_FADE_TASK,
                    Theme.GradientActionBarAlpha, mGradientBackground,
                    250L);
            com.velnenor.entrance.utils.EntranceEffects.fadeOut(BACKGROUND_FADE_TASK, mSolidBackground,
                    250L);
        } else {
            mGradientBackground.setVisible(true);
            mSolidBackground.setVisible(false);
        }
    }

    public void showSolidBackground() {
        showSolidBackground(true);
    }

    public void showSolidBackground(boolean withAnimation) {
        // Mirror of showGradientBackground; here the solid background fades in fully and the
        // gradient fades out.
        getScene().removeTasks(BACKGROUND_FADE_TASK);
        if (withAnimation && !mSolidBackground.isSetToVisible()) {
            com.velnenor.entrance.utils.EntranceEffects.fadeIn(BACKGROUND_FADE_TASK, mSolidBackground,
                    250L);
            com.velnenor.entrance.utils.EntranceEffects.fadeOut(BACKGROUND_FADE_TASK, mGradientBackground,
                    250L);
        } else {
            mSolidBackground.setVisible(true);
            mGradientBackground.setVisible(false);
        }
    }

    /**
     * Show the loading indicator
     */
    public void showLoadingIndicator() {
        showLoadingIndicator(true);
    }

    /**
     * Show the loading indicator
     */
    public void showLoadingIndicator(boolean withAnimation) {
        // The indicator is looked up by name, so a call while one is attached does nothing. A new
        // one is centred on the first option container, its dots are started while it is hidden,
        // and then it is faded in or shown.
        Component loadingIndicator = getLoadingIndicator();
        if (loadingIndicator == null) {
            loadingIndicator = new ProgressIndicatorDots(mScene);
            loadingIndicator.setName(LOADING_INDICATOR);
            loadingIndicator.setPreventLayoutMirroring(true);
            loadingIndicator.setVisible(false);
            ((ProgressIndicatorDots) loadingIndicator).start();
            getContent().addChild(loadingIndicator);
            Layouter.place(loadingIndicator, .5f, .5f, getFirstOptionContainer(), .5f, .5f);
            Layouter.snapDescendantsToPixel(loadingIndicator);

            getScene().removeTasks(LOADING_INDICATOR);
            if (withAnimation) {
                com.velnenor.entrance.utils.EntranceEffects.fadeIn(LOADING_INDICATOR, loadingIndicator,
                        250L);
            } else {
                loadingIndicator.setVisible(true);
            }
            // The indicator itself is the client that votes the option containers hidden. The bar
            // is then shown and locked in the shown state while loading.
            hideOptionContainers(getLoadingIndicator());
            show();
            lockToShownState();
        }
    }

    /**
     * Hide the loading indicator
     */
    public void hideLoadingIndicator() {
        hideLoadingIndicator(true);
    }

    /**
     * Hide the loading indicator
     */
    public void hideLoadingIndicator(boolean withAnimation) {
        Component loadingIndicator = getLoadingIndicator();
        if (loadingIndicator != null) {
            getScene().removeTasks(LOADING_INDICATOR);
            // Withdrawing the indicator's vote lets the containers return to what the other
            // clients or the default decide. Removal clears the name lookup, so a later
            // showLoadingIndicator creates a fresh indicator.
            ignoreOptionContainers(getLoadingIndicator());
            if (withAnimation) {
                com.velnenor.entrance.utils.EntranceEffects.fadeOutRemove(getLoadingIndicator(),
                        250L);
            } else {
                getLoadingIndicator().removeFromScene();
            }
        }
    }

    public void setOptionContainersVisible(boolean visible) {
        // Changes only the default vote and applies it instantly to all three containers, without
        // a fade and without touching client votes.
        mShowOptionContainers.setDefaultValue(visible);
        getFirstOptionContainer().setVisible(visible);
        getSecondOptionContainer().setVisible(visible);
        getThirdOptionContainer().setVisible(visible);
    }

    /**
     * Show all option containers
     *
     * @param client the client to show this
     */
    public void showOptionContainers(Object client) {
        // Fades only when setAndCompare returns true; otherwise the visible state is left as it
        // is.
        if (mShowOptionContainers.setAndCompare(client, true)) {
            transitionOptionContainers(true);
        }
    }

    /**
     * Hide all option containers
     *
     * @param client the client to show this
     */
    public void hideOptionContainers(Object client) {
        if (mShowOptionContainers.setAndCompare(client, false)) {
            transitionOptionContainers(false);
        }
    }

    /**
     * Remove the client from the list, letting the next client decide
     *
     * @param client the client to show this
     */
    public void ignoreOptionContainers(Object client) {
        // After the client's vote is removed, the containers fade to whatever
        // mShowOptionContainers.get() now reports, but only if unsetAndCompare returned true.
        if (mShowOptionContainers.unsetAndCompare(client)) {
            transitionOptionContainers(mShowOptionContainers.get());
        }
    }

    private void transitionOptionContainers(boolean show) {
        // All six fades share the OPTION_CONTAINERS name, so this stops a half-finished opposite
        // fade before the new one starts.
        getScene().removeTasks(OPTION_CONTAINERS);
        if (show) {
            com.velnenor.entrance.utils.EntranceEffects.fadeIn(OPTION_CONTAINERS, getFirstOptionContainer(),
                    250L);
            com.velnenor.entrance.utils.EntranceEffects.fadeIn(OPTION_CONTAINERS, getSecondOptionContainer(),
                    250L);
            com.velnenor.entrance.utils.EntranceEffects.fadeIn(OPTION_CONTAINERS, getThirdOptionContainer(),
                    250L);
        } else {
            com.velnenor.entrance.utils.EntranceEffects.fadeOut(OPTION_CONTAINERS, getFirstOptionContainer(),
                    250L);
            com.velnenor.entrance.utils.EntranceEffects.fadeOut(OPTION_CONTAINERS, getSecondOptionContainer(),
                    250L);
            com.velnenor.entrance.utils.EntranceEffects.fadeOut(OPTION_CONTAINERS, getThirdOptionContainer(),
                    250L);

        }
    }

    /**
     * Get the loading indicator if it's shown
     *
     * @return the progressIndicator component
     */
    public Component getLoadingIndicator() {
        // Null while no indicator is attached.
        return findByName(LOADING_INDICATOR);
    }

    public Component getOptionsContainer() {
        return super.getFirstOptionContainer();
    }

    @Override
    public PromoFilter getFilter() {
        // This bar supplies no filter.
        return null;
    }

    @Override
    public void onDataRequested() {
        //not used
    }

    @Override
    public void onDataUpdated(List<PromoCard> promoCards, PromoFilter filter) {
        // Each data update refreshes the update badge from the controller and hides mAllBadge when
        // unseen updates exist. The card list and filter are not read, and nothing happens when
        // mUCBadge is null.
        if (mUCBadge != null) {
            mUCBadge.setBadgeValue(mController.getNrOfUnseenUpdates());
            if (mController.getNrOfUnseenUpdates() > 0) {
                mAllBadge.setVisible(false);
            }
        }
    }
}
