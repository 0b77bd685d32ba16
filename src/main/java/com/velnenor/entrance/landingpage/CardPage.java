/*
 * Builds a scrollable page of promotional cards from PromoCard lists and animates it in and out of
 * a view stack. Subclasses call createCardList, then addCards, which sends each PromoCard by type
 * to a builder that lays out a card at once and posts the insertion to the scene, where addCard
 * checks for the main thread. Showing is gated by mShowCards: hideCardsUntilReady arms a minimum
 * delay and a wait for visible preloaded resources, readyToShowCards marks the page's own part,
 * and the gate's listener then posts showCards, which fades content in through the shared
 * mContentAlpha. When another page covers this one, a screenshot of the content is scaled and
 * faded in its place. Lifecycle, drawer and card callbacks refresh new-item badges, defer card
 * removal and keep the scroll position on resize.
 */
package com.velnenor.entrance.landingpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.InstalledPackageHelper;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.detailview.DetailView;
import com.velnenor.entrance.landingpage.cards.ActionDialogCardHolder;
import com.velnenor.entrance.landingpage.cards.BackgroundCard;
import com.velnenor.entrance.landingpage.cards.CardTitle;
import com.velnenor.entrance.landingpage.cards.HasCardTitle;
import com.velnenor.entrance.landingpage.cards.HintCardHolder;
import com.velnenor.entrance.landingpage.cards.InFocusBackgroundCard;
import com.velnenor.entrance.landingpage.cards.InFocusCard;
import com.velnenor.entrance.landingpage.cards.MediaGridCard;
import com.velnenor.entrance.landingpage.cards.MediaGridItem;
import com.velnenor.entrance.landingpage.cards.MediaGridLayout;
import com.velnenor.entrance.landingpage.cards.MoreButtonCard;
import com.velnenor.entrance.landingpage.cards.NewBadgeCard;
import com.velnenor.entrance.landingpage.cards.NewBadgeItem;
import com.velnenor.entrance.landingpage.cards.ParallaxCard;
import com.velnenor.entrance.landingpage.cards.QuestionCardHolder;
import com.velnenor.entrance.landingpage.cards.WebViewCard;
import com.velnenor.entrance.landingpage.cards.dialog.DialogCard;
import com.velnenor.entrance.landingpage.cards.dialog.ErrorDialogCard;
import com.velnenor.entrance.mainview.CardList;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.MainViewDrawer;
import com.velnenor.entrance.mainview.WhatsNewAdItem;
import com.velnenor.entrance.mainview.WhatsNewAdItemBig;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.mainview.WhatsNewItemBig;
import com.velnenor.entrance.mainview.WhatsNewItemWide;
import com.velnenor.entrance.mainview.WhatsNewMiniGameItem;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.AdPlacement;
import com.velnenor.entrance.sdk.data.ParallaxIcon;
import com.velnenor.entrance.sdk.data.Question;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.ConnectivityUtils;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceScreenshotCreator;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.utils.preloader.PreloaderResource;
import com.velnenor.entrance.view.Drawer;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.FloatingActionButton;
import com.velnenor.entrance.view.PageComponent;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.entrance.view.errors.ErrorData;
import com.velnenor.entrance.view.hints.HintData;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.ScrollHelper;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.SharedFloat;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The page implements its listener interfaces itself, so the activity lifecycle, the scene, cards
 * and the drawer all call back into it, and it is passed as this to most card and holder
 * constructors.
 */
public abstract class CardPage extends PageComponent implements ActivityLifeCycleListener, Scene.LifeCycleListener,
        LayoutChangeListener, DismissableCardListener, Drawer.Listener {

    /**
     * Owner key on mContentAlpha for the loading fade: the constructor sets it to 0, showCards
     * animates it up to 1 and destroyCardList takes it back down to 0.
     */
    protected static final String LOADING_CONTENT = "LoadingContent";
    /**
     * Default minimum delay that hideCardsUntilReady waits before cards may show, even when all
     * resources are already cached.
     */
    protected static final long SHOW_CARDS_MIN_DELAY = 300;
    /**
     * Longest wait for visible resources when the page is shown normally; once it passes, the
     * resource lock opens whatever the cache state.
     */
    protected static final long SHOW_CARDS_MAX_DELAY = 500;
    /**
     * Longer resource wait, chosen in hideCardsUntilReady while mShowInBack is set by
     * prepareToShowInBack.
     */
    protected static final long SHOW_CARDS_IN_BACK_MAX_DELAY = 3000;
    /**
     * Owner key on mContentAlpha for showFromFront and hideToFront, kept apart from
     * LOADING_CONTENT so each fade writes its own entry.
     */
    protected static final String SHOW_HIDE_CONTENT = "ShowHideContent";
    /**
     * Target gap, in pixels from U.dpi, between a media card and the more button card that follows
     * it; replaceSpacingAboveCard turns it into the button's spacing above.
     */
    protected static final int MORE_SPACING = U.dpi(12f);

    protected EntranceController mController;
    protected EntranceImageHandler mImageHandler;
    protected CardList mCardList;
    protected Component mContent;
    protected EntranceScreenshotCreator mScreenshotCreator;
    protected Image mBlurredScreenshot;
    /**
     * Depth of the view stack recorded each time onShowView runs.
     */
    protected int mStackDepth;
    /**
     * Set by prepareToShowInBack and cleared by showCards or by onShowView on a non-push change;
     * it picks the in-back branch of showCards and the longer resource wait.
     */
    protected boolean mShowInBack;
    /**
     * Filter name passed to ad items for logging; it starts as PromoFilter.ALL.
     */
    protected PromoFilter mFilter;
    /**
     * Written by the four-argument addMediaGridCard when the more button belongs below the card
     * rather than inside it; addCards resets it before each card and reads it after any trailing
     * ads.
     */
    protected boolean mShowMoreBelowPreviousMediaCard;
    /**
     * Running count of big ad cards, passed to each one for logging; the shown code only
     * increments it.
     */
    protected int mAdIndex;

    /**
     * Gate for showing cards, written per owner object; it also serves as the tag of its own
     * delayed tasks so they can be removed together.
     */
    protected SharedBoolean mShowCards;
    /**
     * Cards dismissed to back wait here until the next onActivityResumed removes them without a
     * transition.
     */
    protected ArrayList<CardListCard> mToRemoveOnResume = new ArrayList<CardListCard>();
    /**
     * Alpha of mContent written per owner; its listener copies each new combined value onto
     * mContent.
     */
    protected SharedFloat mContentAlpha;
    protected Preloader mPreloader;
    /**
     * Resource group of this page: onViewChange sets its weight offset and hideCardsUntilReady
     * listens to its load events.
     */
    protected ComponentResourceGroup mResourceGroup;
    protected FloatingActionButton mFloatingActionButton;

    /**
     * Leaves the page hidden, at zero loading alpha and without touch; onShowView makes content
     * visible and touchable, and showCards makes it opaque.
     */
    public CardPage(Scene scene, EntranceController controller, EntranceImageHandler imageHandler) {
        super(scene);

        mController = controller;
        mImageHandler = imageHandler;
        mFilter = PromoFilter.ALL;

        mShowCards = new SharedBoolean(1);
        mShowCards.setNotifySynchronized(true);
        mShowCards.addListener(new SharedBoolean.Listener() {
            @Override
            public void onValueChanged(SharedBoolean field, boolean value) {
                // Only a change to true acts: the gate's entries are dropped and the delayed tasks
                // tagged with mShowCards are removed, so a later hideCardsUntilReady starts clean,
                // and showCards is posted to the scene instead of run here.
                if (value) {
                    // Remember to remove this before showing cards!
                    mShowCards.disableAndUnsetAll();
                    // Cancels the pending minimum-delay and resource-timeout tasks from
                    // hideCardsUntilReady, which would otherwise write locks into the
                    // already-cleared gate.
                    getScene().removeTasks(mShowCards);
                    getScene().postTask(new Runnable() {
                        @Override
                        public void run() {
                            showCards();
                        }
                    });
                }
            }
        });

        mContent = new Component(scene).setName("CardPageContent");
        addChild(mContent);
        // Content stays invisible until onShowView calls showContent.
        hideContent();

        mContentAlpha = new SharedFloat(4, -1f);
        // Each change of the combined alpha goes straight to mContent; the LOADING_CONTENT entry
        // starts at 0 so nothing shows before showCards.
        mContentAlpha.addListener(new SharedFloat.Listener() {
            @Override
            public void onValueChanged(SharedFloat field, float value) {
                mContent.setAlpha(value);
            }
        });
        setContentAlpha(LOADING_CONTENT, 0f);
        // The screenshot image is added after mContent, so it is the later child of the page.
        setupBlurredScreenshot();
        // The preloader comes from MainView for the whole scene, while the resource group created
        // next belongs to this page alone.
        mPreloader = MainView.getPreloader(scene);
        mResourceGroup = new ComponentResourceGroup(this, 0);
        // Touch is turned on only by onShowView and off again by onHideView and
        // prepareToShowInBack.
        disableTouch();
    }

    @Override
    protected void onLayout(float width, float height) {
        // The card list gets the page height minus the action bar and is placed directly under the
        // bar, so its scroll area starts below it.
        setSize(width, height);
        mContent.setSizeToParent();
        if (mCardList != null) {
            mCardList.layout(width, height - getActionBar().getHeight());
            Layouter.placeY(mCardList, 0f, getActionBar(), 1f);
        }
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewStackView.ViewChange change, ViewStackView old,
            final ViewStackView.ViewChangeCallback callback) {
        // Stack depth is taken at each show and returned by getStackDepth.
        mStackDepth = viewStack.getStackDepth();
        // The page being covered tints its screenshot with the colors meant for a page behind a
        // card page.
        if (old instanceof CardPage) {
            ((CardPage) old).setBlurredScreenshotVisibility(Theme.BehindCardPageRgb, Theme.BehindCardPageVisibility);
        }
        showContent();
        // Any change other than a push means this page returns from behind another view, so
        // showFromBack plays and the stack change is held with notReady until the animation calls
        // ready.
        if (change != ViewStackView.ViewChange.Push) {
            mShowInBack = false;
            callback.notReady();
            showFromBack(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
            // Coming back from a detail view closes that view here with the same callback.
            if (old instanceof DetailView) {
                MainView.getMainView(getScene()).closeDetailView((DetailView)old, callback);
            }
            // New-item counts may have changed while another view was on top.
            updateAllNewBadges();
        }
        // The drawer listener is attached only while the page is shown; onHideView detaches it.
        getDrawer().addListener(this);
        enableTouch();
    }

    @Override
    public void onHideView(ViewStack viewStack, ViewStackView.ViewChange change, ViewStackView next,
            final ViewStackView.ViewChangeCallback callback) {
        // On a pop the page leaves the stack, so items seen on it drop their new state; otherwise
        // it is being covered and animates to the back, holding the stack change until the
        // animation ends.
        if (change == ViewStackView.ViewChange.Pop) {
            resetNewItemsWithImpressions();
        } else {
            callback.notReady();
            hideToBack(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
        }
        getDrawer().removeListener(this);
        disableTouch();
    }

    @Override
    public void onViewChange(ViewStack viewStack, ViewStackView.ViewChange change, ViewStackView changed) {
        if (mResourceGroup != null) {
            // Deeper pages get a larger weight offset for their resources; at stack index 2 the
            // offset is 2 * U.dp(57600f).
            mResourceGroup.setWeightOffset(viewStack.getStackIndex(this) * U.dp(57600f));
        }
    }

    private void hideContent() {
        mContent.setVisible(false);
    }

    private void showContent() {
        mContent.setVisible(true);
    }

    private void setupBlurredScreenshot() {
        mScreenshotCreator = new EntranceScreenshotCreator(mContent);
        mBlurredScreenshot = new Image(getScene());
        mBlurredScreenshot.setVisible(false);
        mBlurredScreenshot.addModifier(new LightingModifier());
        addChild(mBlurredScreenshot);
        // On any size change the screenshot creator prepares again, so the next capture matches
        // the new page size.
        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                mScreenshotCreator.prepareScreenshot();
            }
        });
    }

    /**
     * Tints the screenshot through its LightingModifier: every channel is multiplied by
     * visibility, and a blend toward rgb with weight 1 - visibility is added; for visibility 0.7
     * the multiply is 0.7 per channel and the blend weight is 0.3.
     */
    public void setBlurredScreenshotVisibility(int rgb, float visibility) {
        // set instead of multiply
        int mul = Utils.ColorUtils.toRgb(visibility, visibility, visibility);
        // opaque add (use alpha value to blend)
        int add = Utils.ColorUtils.blendArgb(0, rgb, 1f - visibility);

        // Does nothing if the image has no LightingModifier; setupBlurredScreenshot adds one.
        LightingModifier lightingModifier = mBlurredScreenshot.getModifier(LightingModifier.class);
        if (lightingModifier != null) {
            lightingModifier.setMultiplyAdd(mul, add);
        }
    }

    /**
     * Captures mContent into a bitmap and sizes the image to the capture, so the content must be
     * in the state that should stand in for it.
     */
    private void createBlurredScreenshot() {
        Bitmap bitmap = mScreenshotCreator.createScreenshot();
        mBlurredScreenshot.setBitmap(bitmap);
        mBlurredScreenshot.setSize(mScreenshotCreator.getScreenshotWidth(), mScreenshotCreator.getScreenshotHeight());
    }

    /**
     * Takes a fresh capture, then over 350 shrinks content and screenshot from 1 to 0.905 while
     * the screenshot fades in; content ends invisible, leaving only the screenshot. The runnable,
     * which may be null, runs when the set finishes.
     */
    public void hideToBack(Runnable runnable) {
        setBlurredScreenshotVisibility(Theme.BehindDefaultRgb, Theme.BehindDefaultVisibility);
        createBlurredScreenshot();
        ComponentAnimation animation = new ComponentAnimation(mContent);
        animation.setInvisibleOnEnd(true);
        animation.setInterpolator(EntranceEffects.DECELERATE);
        animation.setScaling(1f, 0.905f);

        ComponentAnimation backAnimation = new ComponentAnimation(mBlurredScreenshot);
        backAnimation.setVisibleOnStart(true);
        backAnimation.setInterpolator(EntranceEffects.DECELERATE);
        backAnimation.setScaling(1f, 0.905f);
        backAnimation.setAlpha(0f, 1f);

        AnimationSet animationSet = new AnimationSet(350);
        animationSet.setDelayedStart(true);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(backAnimation);
        // The finish listener is attached after the set is scheduled, so it must not be skipped
        // when runnable is given.
        getScene().addTask(animationSet);
        if (runnable != null) {
            animationSet.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Reverse of hideToBack on the existing capture: no new screenshot is taken, content and
     * screenshot grow from 0.905 to 1, and the screenshot fades out and ends invisible.
     */
    public void showFromBack(Runnable runnable) {
        AnimationSet animationSet = new AnimationSet(350);
        ComponentAnimation animation = new ComponentAnimation(mContent);
        animation.setVisibleOnStart(true);
        animation.setInterpolator(EntranceEffects.DECELERATE);
        animation.setScaling(0.905f, 1f);
        animationSet.addAnimation(animation);

        ComponentAnimation backAnimation = new ComponentAnimation(mBlurredScreenshot);
        backAnimation.setInvisibleOnEnd(true);
        backAnimation.setInterpolator(EntranceEffects.DECELERATE);
        backAnimation.setScaling(0.905f, 1f);
        backAnimation.setAlpha(1f, 0f);
        animationSet.addAnimation(backAnimation);

        getScene().addTask(animationSet);
        if (runnable != null) {
            animationSet.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * SHOW_HIDE_CONTENT alpha starts at 0 and then follows the animation value while content
     * shrinks from 1.1049724 to 1; that start scale is about 1 / 0.905, the inverse of the back
     * scale.
     */
    public void showFromFront(Runnable runnable) {
        setContentAlpha(SHOW_HIDE_CONTENT, 0f);
        ComponentAnimation animation = new ComponentAnimation(mContent, 350) {
            @Override
            public void onUpdate(float alpha, float deltaSeconds) {
                setContentAlpha(SHOW_HIDE_CONTENT, alpha);
                super.onUpdate(alpha, deltaSeconds);
            }
        };
        animation.setVisibleOnStart(true);
        animation.setInterpolator(EntranceEffects.DECELERATE);
        animation.setScaling(1.1049724f, 1f);
        getScene().addTask(animation);
        if (runnable != null) {
            animation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * The range 1 to 0 drives the SHOW_HIDE_CONTENT alpha down while content grows to 1.1049724
     * and ends invisible.
     */
    public void hideToFront(Runnable runnable) {
        ComponentAnimation animation = new ComponentAnimation(mContent, 350) {
            @Override
            public void onUpdate(float alpha, float deltaSeconds) {
                setContentAlpha(SHOW_HIDE_CONTENT, alpha);
                super.onUpdate(alpha, deltaSeconds);
            }
        };
        animation.setRange(1f, 0f);
        animation.setInvisibleOnEnd(true);
        animation.setInterpolator(EntranceEffects.DECELERATE);
        animation.setScaling(1f, 1.1049724f);
        getScene().addTask(animation);
        if (runnable != null) {
            animation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Makes the page load behind the current view: the background page limit goes to -1, touch is
     * off and mShowInBack is set; showCards later restores the limit to 1 and clears the flag.
     */
    public void prepareToShowInBack() {
        setHasBeenShown(true);
        mViewStack.setBackgroundMaxPageCount(-1);
        disableTouch();
        mShowInBack = true;
    }

    public int getStackDepth() {
        return mStackDepth;
    }

    /**
     * Each owner has its own entry, so the loading fade and the front show or hide fade can change
     * without overwriting each other.
     */
    public void setContentAlpha(Object owner, float alpha) {
        mContentAlpha.set(owner, alpha);
    }

    public float getContentAlpha() {
        return mContentAlpha.get();
    }

    protected Preloader getPreloader() {
        return mPreloader;
    }

    protected Component getStatusBar() {
        return MainView.getStatusBar(getScene());
    }

    protected Component getNavigationBar() {
        return MainView.getNavigationBar(getScene());
    }

    protected EntranceActionBar getActionBar() {
        return MainView.getActionBar(getScene());
    }

    protected MainViewDrawer getDrawer() {
        return MainView.getDrawer(getScene());
    }

    protected Worker getWorker() {
        return MainView.getWorker(getScene());
    }

    /**
     * Fades LOADING_CONTENT from 1 to 0 over 250, then removes the list from the scene and runs
     * onFinished, which must not be null; mCardList still refers to the removed list afterwards.
     */
    protected void destroyCardList(final Runnable onFinished) {
        Animation animation = new Animation(250) {
            @Override
            public void onUpdate(float value, float deltaSeconds) {
                setContentAlpha(LOADING_CONTENT, value);
            }

            @Override
            public void onFinish() {
                mCardList.removeFromScene();
                onFinished.run();
            }
        }.setRange(1f, 0f);
        getScene().addTask(animation);
    }

    /**
     * Puts the list inside mContent with child ordering on, which background cards rely on through
     * their order of -1, then re-adds the floating button after it and hooks scroll events.
     */
    protected void createCardList() {
        mCardList = new CardList(getScene());
        mContent.addChild(mCardList);
        mCardList.getCards().setOrderingEnabled(true);
        // This group is not stored; the class itself uses only mResourceGroup.
        new ComponentResourceGroup(mCardList, 0);

        createFloatingActionButton();

        ScrollHelper scrollHelper = mCardList.getScrollHelper();
        scrollHelper.addListener(new ScrollHelper.Listener.Adapter() {

            // Scroll position at the last preloader request.
            private float mPosition;

            @Override
            public void onMove(float position, float velocity) {
                // Asks the preloader to update each time the list has moved more than half the
                // page height from the last request point; with a height of 1000 that is every
                // 500.
                if (Math.abs(position - mPosition) > getHeight() * 0.5f) {
                    getPreloader().requestUpdate();
                    mPosition = position;
                }
            }

            @Override
            public void onFling(float position, float velocity) {
                // Only flings faster than 25000 in either direction count toward the competition.
                if (Math.abs(velocity) > 25000f) {
                    ExploreCompetition.registerFling(getScene());
                }
            }
        });
    }

    /**
     * Runs only when the data handler enables the button. It is built once and reused; each call
     * detaches it if attached and adds it to mContent again, so it lands after the card list, with
     * its bottom-right corner at 90% of the width and 95% of the height of the content.
     */
    protected void createFloatingActionButton(){
        if (mController.getDataHandler().showFloatingActionButton()) {
            final Scene scene = getScene();
            if (mFloatingActionButton == null) {
                mFloatingActionButton = new FloatingActionButton(scene);
                mFloatingActionButton.getButton().addButtonListener(new AccessibleButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        MainViewDrawer drawer = MainView.getDrawer(scene);
                        // A click only opens the drawer; an open drawer is left as it is.
                        if (!drawer.isOpen()) {
                            drawer.open();
                        }
                    }
                });
            }
            if (mFloatingActionButton.isAddedToScene()) {
                mFloatingActionButton.removeFromScene();
            }
            mContent.addChild(mFloatingActionButton);
            Layouter.place(mFloatingActionButton, 1.0f, 1.0f, mContent, 0.9f, 0.95f);
        }
    }

    /**
     * Sets this page's own entry; hideCardsUntilReady sets it to false first, so cards also wait
     * for this call.
     */
    protected void readyToShowCards() {
        mShowCards.set(this, true);
    }

    /**
     * Reads only this page's entry, giving false when none is set.
     */
    private boolean isReadyToShowCards() {
        return mShowCards.get(this, false);
    }


    protected void hideCardsUntilReady() {
        hideCardsUntilReady(SHOW_CARDS_MIN_DELAY);
    }

    /**
     * Arms the gate with up to three entries: this page, cleared until readyToShowCards; a
     * minimum-delay lock when minDelay is above 0; and a visible-resource lock that the resource
     * listener or the resourceDelay timeout opens, after 500 normally or 3000 in back. Both timed
     * tasks are tagged with mShowCards.
     */
    protected void hideCardsUntilReady(long minDelay) {
        mShowCards.set(this, false);
        final long resourceDelay = mShowInBack ? SHOW_CARDS_IN_BACK_MAX_DELAY : SHOW_CARDS_MAX_DELAY;

        // Re-enables the gate, which its listener disabled on the previous show.
        mShowCards.enable();
        // New lock objects on each call give every arming its own entries.
        final Object visibleResourcesLock = new Object();
        mShowCards.set(visibleResourcesLock, false);

        final PreloaderResource.ResourceListener resourceListener = new PreloaderResource.ResourceListener.Adapter() {
            @Override
            public void onResourceLoaded(PreloaderResource<?> resource, PreloaderResource<?> listeningResource) {
                // The check passes only after readyToShowCards; once every resource at the forced
                // caching weight is cached, the listener detaches itself and opens the lock.
                if (isReadyToShowCards() && mPreloader.isAllCachedWithWeight(mPreloader.getForcedCachingWeight())) {
                    // All visible images are cached
                    listeningResource.removeListener(this);
                    mShowCards.set(visibleResourcesLock, true);
                }
            }
        };
        mResourceGroup.addListener(resourceListener);
        if (minDelay > 0) {
            final Object minDelayLock = new Object();
            mShowCards.set(minDelayLock, false);
            getScene().postDelayedTask(mShowCards, new Runnable() {
                @Override
                public void run() {
                    // Minimum wait
                    mShowCards.set(minDelayLock, true);
                }
            }, minDelay);
        }
        if (resourceDelay > 0) {
            getScene().postDelayedTask(mShowCards, new Runnable() {
                @Override
                public void run() {
                    // Short wait for at least visible resources
                    mResourceGroup.removeListener(resourceListener);
                    mShowCards.set(visibleResourcesLock, true);
                }
            }, resourceDelay);
        }
    }

    protected void showCards() {

        Utils.assertMainThread();

        // In-back path: content becomes fully opaque at once, is captured, and the capture is
        // shown at scale 0.9 with its alpha following the 800 animation; at the end the background
        // page limit goes back to 1.
        if (mShowInBack) {
            mShowInBack = false;

            Animation animation = new Animation(800) {

                @Override
                public void onStart() {
                    setContentAlpha(LOADING_CONTENT, 1f);
                    createBlurredScreenshot();
                    mBlurredScreenshot.setScaling(0.9f);
                    mBlurredScreenshot.setVisible(true);
                }

                @Override
                public void onUpdate(float currentAlpha, float deltaSeconds) {
                    mBlurredScreenshot.setAlpha(currentAlpha);
                }

                @Override
                public void onFinish() {
                    // Back stack
                    mViewStack.setBackgroundMaxPageCount(1);
                    onCardsShown();
                }
            };
            getScene().addTask(animation);
        } else {
            // Normal path: LOADING_CONTENT follows the animation progress over 800, and badges
            // update when it ends.
            Animation animation = new Animation(800) {
                @Override
                public void onUpdate(float progress, float deltaSeconds) {
                    setContentAlpha(LOADING_CONTENT, progress);
                }

                @Override
                public void onFinish() {
                    onCardsShown();
                }
            };
            getScene().addTask(animation);
        }
    }

    /**
     * Called when the show animation ends; an override that drops the super call also drops the
     * badge refresh.
     */
    protected void onCardsShown() {
        updateAllNewBadges();
    }

    /**
     * For every NewBadgeCard whose PromoCard sets show-new-items, counts new items on the worker,
     * by target-filter when present and by the card itself otherwise, then posts back to the scene
     * to set the count, refresh each non-null item and invalidate. Nothing happens when badges are
     * off or no list exists.
     */
    protected void updateAllNewBadges() {
        if (mController.getDataHandler().isShowNewItemBadgeEnabled() && mCardList != null) {
            EntranceActionBar actionBar = MainView.getActionBar(getScene());
            actionBar.updateNewBadge();
            int nbrCards = mCardList.getNbrCards();
            for (int c = 0; c < nbrCards; c++) {
                CardListCard card = mCardList.getCards().getChild(c);
                if (card instanceof NewBadgeCard) {
                    final NewBadgeCard newBadgeCard = (NewBadgeCard)card;
                    final PromoCard promoCard = newBadgeCard.getPromoCard();
                    // A missing property yields false; the Boolean is unboxed by the if.
                    Boolean showNewItems = promoCard.getProperty("show-new-items", false);
                    if (showNewItems) {
                        final PromoFilter filter = promoCard.getProperty("target-filter", null);
                        // The count runs on the worker, off the scene thread, with the card and
                        // filter captured as finals.
                        getWorker().post(new Worker.Task() {
                            @Override
                            public void onExecute() throws InterruptedException {
                                EntranceDataHandler dataHandler = mController.getDataHandler();
                                int numberOfNewItems;
                                if (filter != null) {
                                    // Ask for the filter if the card is included in filter
                                    numberOfNewItems = dataHandler.getNumberOfNewItems(filter);
                                } else {
                                    numberOfNewItems = dataHandler.getNumberOfNewItems(promoCard);
                                }
                                final int newItemCount = numberOfNewItems;
                                // All view changes go back to the scene through postTask.
                                mScene.postTask(new Runnable() {
                                    @Override
                                    public void run() {
                                        newBadgeCard.setNewItemCount(newItemCount);
                                        int nbrItems = newBadgeCard.getNbrItems();
                                        for (int i = 0; i < nbrItems; i++) {
                                            NewBadgeItem item = newBadgeCard.getItem(i);
                                            if (item != null) {
                                                item.updateNewBadge();
                                            }
                                        }
                                        getScene().invalidate();
                                    }
                                });
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Synchronous pass over the same cards: each non-null item of a show-new-items card resets its
     * new state from its impressions. It runs when the page is popped and when the activity stops
     * with no other activity started.
     */
    protected void resetNewItemsWithImpressions() {
        if (mController.getDataHandler().isShowNewItemBadgeEnabled() && mCardList != null) {
            int nbrCards = mCardList.getNbrCards();
            for (int c = 0; c < nbrCards; c++) {
                CardListCard card = mCardList.getCards().getChild(c);
                if (card instanceof NewBadgeCard) {
                    NewBadgeCard newBadgeCard = (NewBadgeCard) card;
                    Boolean showNewItems = newBadgeCard.getPromoCard().getProperty("show-new-items", false);
                    if (showNewItems) {
                        int nbrItems = newBadgeCard.getNbrItems();
                        for (int i = 0; i < nbrItems; i++) {
                            NewBadgeItem item = newBadgeCard.getItem(i);
                            if (item != null) {
                                item.resetNewItemWithImpression();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An index-aware iterator lets ads that follow a media card be consumed in the same step,
     * before its more button. For example, [MEDIA A, AD, AD, HINT] adds A, both ads, A's more
     * button if requested, then the hint.
     */
    protected void addCards(List<PromoCard> promoCardList) {
        ListIterator<PromoCard> iterator = promoCardList.listIterator();
        while (iterator.hasNext()) {
            final PromoCard promoCard = iterator.next();
            mShowMoreBelowPreviousMediaCard = false;
            addCard(promoCard);
            if (promoCard.getType() == PromoCard.Type.MEDIA_ITEMS) {
                // Make sure advertisement is "attached"-card is shown right after "parent"-card
                while (iterator.hasNext()
                        && promoCardList.get(iterator.nextIndex()).getType() == PromoCard.Type.ADVERTISEMENT) {
                    addCard(iterator.next());
                }
                // The button text is the filter's name when a target filter is set, otherwise the
                // card's title.
                PromoFilter filter = promoCard.getProperty("target-filter", null);
                CharSequence title;
                if (filter != null) {
                    title = filter.getName(getScene().getContext());
                } else {
                    title = (CharSequence) promoCard.getProperty("title");
                }
                // mShowMoreBelowPreviousMediaCard was set by addMediaGridCard while this media
                // card was added. It is read only after the ads, so the more button comes below
                // them. If the media card's data was empty, the flag stays false from the reset
                // before the card was added.
                if (mShowMoreBelowPreviousMediaCard && !TextUtils.isEmpty(title)) {
                    addMoreButtonCard(promoCard, title);
                }
            }
        }
    }

    /**
     * WEBVIEW needs API level 19 or higher and an installed WebView, ADVERTISEMENT needs ads both
     * allowed and activated; LINK goes to an empty method and any other type is ignored.
     */
    protected void addCard(PromoCard promoCard) {
        switch (promoCard.getType()) {
            case BACKGROUND:
                addBackgroundCard(promoCard);
                break;
            case WEBVIEW:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && EntranceUtils.isWebViewInstalled()) {
                    addWebViewCard(promoCard);
                }
                break;
            case HINT:
                addUserHint(promoCard);
                break;
            case LINK:
                addLink(promoCard);
                break;
            case ERROR:
                addErrorMessage(promoCard);
                break;
            case ACTION_DIALOG:
                addActionDialogCard(promoCard);
                break;
            case QUESTION:
                addQuestion(promoCard);
                break;
            case MEDIA_ITEMS:
                addMediaCard(promoCard);
                break;
            case ADVERTISEMENT:
                if (mController.getDataHandler().showAds() && mController.getAdsHandler().isAdsActivated()) {
                    addBigAdvertisementCard(promoCard);
                }
                break;
            case INFOCUS_BACKGROUND:
                addInFocusArea(promoCard);
                break;
            case MINIGAME:
                addMiniGameCard(promoCard);
                break;
            default:
                break;
        }
    }

    /**
     * Default button: accent text color, spacing above replaced by MORE_SPACING, spacing below
     * unchanged, no zoom.
     */
    protected void addMoreButtonCard(PromoCard promoCard, CharSequence buttonText) {
        addMoreButtonCard(promoCard, buttonText, Theme.AccentColorMoreCardButton, false, true, false);
    }

    /**
     * The card is laid out at once, but its spacing and insertion run in a posted task, so spacing
     * is computed against whichever card is last in the list at that moment.
     */
    protected void addMoreButtonCard(PromoCard prevCard, CharSequence buttonText,
            int textColorArgb, boolean removeSpacingAbove, boolean removeSpacingBelow, boolean zoomable) {
        final Scene scene = getScene();
        final MoreButtonCard card = new MoreButtonCard(scene, this, prevCard, buttonText, textColorArgb, zoomable);
        layoutCard(card);
        final boolean removeSpacingAboveFinal = removeSpacingAbove;
        final boolean removeSpacingBelowFinal = removeSpacingBelow;
        scene.postTask(new Runnable() {

            @Override
            public void run() {
                if (removeSpacingAboveFinal) {
                    // Removing spacing above pulls the button up by two grid units, as used under
                    // an in-focus area.
                    card.setListSpacingAbove(card.getListSpacingAbove() - U.GRID * 2);
                } else {
                    replaceSpacingAboveCard(card, MORE_SPACING);
                }
                // When removeSpacingBelow is false the spacing below shrinks by one grid unit;
                // when true it is left alone.
                if (!removeSpacingBelowFinal) {
                    card.setListSpacingBelow(card.getListSpacingBelow() - U.GRID);
                }

                addCard(card);
            }
        });
    }

    /**
     * The card gets order -1 in the ordered list, and overscroll zoom is attached after insertion.
     */
    protected void addBackgroundCard(PromoCard promoCard) {
        final Scene scene = getScene();
        ParallaxIcon parallax = (ParallaxIcon) promoCard.getData();
        final BackgroundCard card = new BackgroundCard(scene, parallax, mImageHandler, this);
        card.setOrder(-1f);
        layoutCard(card);

        scene.postTask(new Runnable() {
            @Override
            public void run() {
                // As the first card, its spacing above is minus the action bar plus status bar
                // height, moving it up behind both bars; bars of 56 and 24 give -80.
                if (!mCardList.hasCards()) {
                    card.setListSpacingAbove(-getActionBar().getHeight() - getStatusBar().getHeight());
                }
                addCard(card);
                zoomCardWhenOverscrolling(card);
            }
        });
    }


    /**
     * While the list is pulled above its minimum bound, the card follows the pull and zooms by 1 +
     * 0.2 * overscroll / rubber band length; bound 0, position -50 and length 250 give 1.04. Back
     * inside bounds, position and zoom reset once. The listener stays attached for the list's
     * lifetime.
     */
    private void zoomCardWhenOverscrolling(final ParallaxCard card) {
        final ScrollHelper scrollHelper = mCardList.getScrollHelper();
        scrollHelper.addListener(new ScrollHelper.Listener.Adapter() {
            // Remembers that the last move was past the bound, so the reset runs once per
            // overscroll.
            private boolean mOutsideBounds;
            @Override
            public void onMove(float position, float delta) {
                if (mCardList != null) {
                    float scrollBoundsMin = scrollHelper.getBoundsMin();
                    if (position < scrollBoundsMin) {
                        mOutsideBounds = true;
                        card.setY(card.getListPosition() + position - scrollBoundsMin);
                        card.setZoomFactor("OverscrollZoom", 0.2f *
                                (scrollBoundsMin - position) / scrollHelper.getRubberbandLength() + 1f);
                    } else if (mOutsideBounds) {
                        mOutsideBounds = false;
                        card.setY(card.getListPosition());
                        card.setZoomFactor("OverscrollZoom", 1f);
                    }
                }
            }
        });
    }

    /**
     * The card is built before any check but added only when it should be loaded, a data
     * connection exists, and the package named in hide-pkg-condition, if any, is not installed; a
     * card that should not be loaded is never added.
     */
    protected void addWebViewCard(PromoCard promoCard) {
        Scene scene = getScene();
        Object task = new Object();
        final WebViewCard webViewCard = new WebViewCard(scene, promoCard, this, this, task);
        if (webViewCard.shouldBeLoaded()) {
            if (!ConnectivityUtils.hasDataConnection(scene.getContext())) {
                return;
            }
            // Do not show card if package specified in interface is installed
            String pkg = (String) promoCard.getProperty("hide-pkg-condition");
            if (pkg != null) {
                Context context = scene.getContext();
                InstalledPackageHelper pkgHelper = InstalledPackageHelper.getInstance(context);
                if (pkgHelper.isInstalled(pkg)) {
                    return;
                }
            }
            layoutCard(webViewCard);
            // The task object created above tags the posted insertion.
            scene.postTask(task, new Runnable() {
                @Override
                public void run() {
                    addCard(webViewCard);
                }
            });
        }
    }

    /**
     * Hint, action dialog and question cards come from holders that get the card list and this
     * page twice as listeners; only the holder's DialogCard goes into the list.
     */
    protected void addUserHint(PromoCard promoCard) {
        Scene scene = getScene();
        HintData hintData = (HintData) promoCard.getData();
        final HintCardHolder holder = new HintCardHolder(scene, hintData, mCardList, this, this);
        final DialogCard card = holder.getCard();

        layoutCard(card);
        scene.postTask(new Runnable() {

            @Override
            public void run() {
                addCard(card);
            }

        });
    }

    protected void addLink(PromoCard promoCard) {
    }

    protected void addErrorMessage(PromoCard promoCard) {
        Scene scene = getScene();
        ErrorData errorData = (ErrorData) promoCard.getData();
        final ErrorDialogCard card = new ErrorDialogCard(scene, errorData, this);

        layoutCard(card);
        scene.postTask(new Runnable() {

            @Override
            public void run() {
                // An error shown as the first card takes the default below-spacing as its spacing
                // above, so it does not sit flush against the top.
                if (!mCardList.hasCards()) {
                    card.setListSpacingAbove(CardListCard.DEFAULT_LIST_SPACING_BELOW);
                }
                addCard(card);
            }

        });
    }

    protected void addActionDialogCard(PromoCard promoCard) {
        Scene scene = getScene();
        ActionDialogData actionDialogData = (ActionDialogData) promoCard.getData();
        final ActionDialogCardHolder holder = new ActionDialogCardHolder(scene, actionDialogData,
                mCardList, this, this, mController);
        final DialogCard card = holder.getCard();

        layoutCard(card);
        scene.postTask(new Runnable() {

            @Override
            public void run() {
                addCard(card);
            }

        });
    }

    protected void addQuestion(PromoCard promoCard) {
        Scene scene = getScene();
        Question question = (Question) promoCard.getData();
        final QuestionCardHolder holder = new QuestionCardHolder(scene, question, mCardList, this, this);
        DialogCard card = holder.getCard();

        layoutCard(card);
        scene.postTask(new Runnable() {

            @Override
            public void run() {
                addCard(card);
            }

        });
    }

    /**
     * Picks a layout from the item count: two items keep layout 1 or 10 and use 2 otherwise; one
     * item uses 1 when the data handler allows a promo or trailer card for it, else 10; more items
     * may first move a big item to the front for layouts 13 and 1.
     */
    protected void addMediaCard(PromoCard promoCard) {
        // layout defaults to 3, and number defaults to the layout value.
        int layoutType = promoCard.getProperty("layout", 3);
        int number = promoCard.getProperty("number", layoutType);
        List<PromoItem> data = (List<PromoItem>)promoCard.getData();
        int size = data.size();
        if (size == 2) {
            if ((layoutType == 1) || (layoutType == 10)) {
                addMediaGridCard(promoCard, layoutType);
            } else {
                // Todo, pick a more pretty layout
                addMediaGridCard(promoCard, 2);
            }
        } else if (size == 1) {
            if (mController.getDataHandler().showPromoOrTrailerCard(data.get(0))) {
                addMediaGridCard(promoCard, 1); // 1 big item with promotional image/banner
            } else {
                // Fall back to "whats new"-style big game.
                addMediaGridCard(promoCard, 10);
            }
        } else {
            // An empty list also lands here; for 13 and 1 the search finds nothing and the
            // layout-3 call returns at its empty check, as does the other call.
            if ((layoutType == 13) || (layoutType == 1)) {
                // Move big item to first
                int bigItemIndex = size;
                for (int i = 0; i < size; i++) {
                    PromoItem item = data.get(i);
                    if (item.hasTrailerOrPromotionalImage()) {
                        bigItemIndex = i;
                        break;
                    }
                }
                if (bigItemIndex < size) {
                    // Changes the card's own data list: [A, B, C, D] with C holding a trailer
                    // becomes [C, A, B, D].
                    data.add(0, data.remove(bigItemIndex));
                    addMediaGridCard(promoCard, layoutType, number, true);
                } else {
                    // Without such an item the card falls back to rows of 3 capped at 3 items.
                    addMediaGridCard(promoCard, 3, 3);
                }
            } else {
                addMediaGridCard(promoCard, layoutType, number, true);
            }
        }
    }

    /**
     * Needs an item with promotional images, otherwise nothing is added. A background card at
     * order -1 and an info card are added together, both opening the detail view; extra items are
     * offered either inside the info card or by a separate more button below, depending on
     * showMoreBelow.
     */
    private void addInFocusArea(PromoCard promoCard) {
        final PromoItem itemData = findItemWithPromoImages(promoCard);
        if (itemData != null) {
            List<PromoItem> items = (List<PromoItem>) promoCard.getData();
            // The in-card more hint applies only with more than one item and when the data handler
            // does not put more buttons below.
            boolean hasMoreItems = items.size() > 1 && !mController.getDataHandler().showMoreBelow();
            String title = (String) promoCard.getProperty("title");
            Scene scene = getScene();
            final InFocusBackgroundCard backgroundCard = new InFocusBackgroundCard(scene, itemData, mImageHandler, this);
            backgroundCard.setOrder(-1f);
            layoutCard(backgroundCard);
            boolean preventLeavingApp = mController.getDataHandler().preventLeavingApp();
            final InFocusCard infoCard = new InFocusCard(scene, this, itemData, title,
                    mImageHandler, hasMoreItems, promoCard, preventLeavingApp);
            layoutCard(infoCard);
            final boolean showmore = hasMoreItems;
            scene.postTask(new Runnable() {
                @Override
                public void run() {
                    if (!mCardList.hasCards()) {
                        backgroundCard.setListSpacingAbove(-getActionBar().getHeight() - getStatusBar().getHeight());
                    }
                    addCard(backgroundCard);
                    zoomCardWhenOverscrolling(backgroundCard);
                    if (showmore) {
                        infoCard.setListSpacingBelow(infoCard.getListSpacingBelow() - U.GRID);
                    }
                    addCard(infoCard);
                    // The background card and the info card's click area both open the detail view
                    // for the info card's grid item.
                    createDetailViewButton(backgroundCard, promoCard, infoCard.getMediaGridItem());
                    createDetailViewButton(infoCard.getClickArea(), promoCard, infoCard.getMediaGridItem());
                }
            });
            // The separate button is laid out and posted after the in-focus runnable, so it
            // follows the two cards.
            if (items.size() > 1 && mController.getDataHandler().showMoreBelow()) {
                String moreText = title;
                addMoreButtonCard(promoCard, moreText, Theme.AccentColorMoreCardButton, true, false, true);
            }
        }
    }

    /**
     * Covers the component with an accessible button of the same size, centered on it. A click
     * records the touch point for the competition and opens the detail view, with the item's
     * scaling override on only for the duration of that call.
     */
    private void createDetailViewButton(final Component component, final PromoCard promoCard, final MediaGridItem mediaGridItem) {
        AccessibleButton button = new AccessibleButton(getScene());
        button.setSizeTo(component);
        component.addChild(button);
        Layouter.place(button, 0.5f, 0.5f, component, 0.5f, 0.5f);
        button.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                ExploreCompetition.registerOpenedDetailView(component, button.getSourceEvent().getX(), button.getSourceEvent().getY());
                MainView main = MainView.getMainView(getScene());
                // To make the big button scale in with a smooth transition
                mediaGridItem.getItemData().setOverideScaling(true);
                // Open the detailview
                main.openDetailView(mediaGridItem, promoCard);
                mediaGridItem.getItemData().setOverideScaling(false);
            }
        });
    }

    /**
     * Returns the first item with promotional images, or null for none or an empty list.
     */
    private static PromoItem findItemWithPromoImages(PromoCard promoCard) {
        PromoItem result = null;
        List<PromoItem> items = (List<PromoItem>) promoCard.getData();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).hasPromotionalImages()) {
                result = items.get(i);
                break;
            }
        }
        return result;
    }

    /**
     * Leaves at once when time is up and the competition is not done, or when install is disabled;
     * precedence reads this as (time up and not done) or not enabled. It then needs
     * hide-pkg-condition set, available for install and not installed, and finally a url.
     */
    protected void addCompetitionCard(PromoCard promoCard) {
        if (ExploreCompetition.isTimeUp() && !ExploreCompetition.isDone() || !EntranceUtils.isInstallEnabled(getScene().getContext())) {
            return;
        }
        String pkg = (String) promoCard.getProperty("hide-pkg-condition");
        if (pkg != null) {
            Context context = getScene().getContext();
            boolean isforInstall = EntranceUtils.isInstallAvailable(pkg, context);
            if (isforInstall) {
                InstalledPackageHelper pkgHelper = InstalledPackageHelper.getInstance(getScene().getContext());
                if (pkgHelper.isInstalled(pkg)) {
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }

        String url = promoCard.getProperty("url", null);
        if (url != null) {
            final ExploreCompetition miniGame = new ExploreCompetition(getScene(), url);
            final CardListCard card = new CardListCard(getScene(), this);
            card.addChild(miniGame);
            layoutCard(card);
            // The card takes the mini game's height after layout, and the game is centered in it.
            card.setHeight(miniGame.getHeight());
            Layouter.place(miniGame, 0.5f, 0.5f, card, 0.5f, 0.5f);

            getScene().postTask(new Runnable() {

                @Override
                public void run() {
                    addCard(card);
                }
            });
        }
    }

    /**
     * The card data holds the game name, with "random" when it is null; the ad placements come
     * from ad_placements. Adding the item, laying out and inserting all happen in the posted task.
     */
    protected void addMiniGameCard(PromoCard promoCard) {
        Scene scene = getScene();

        // Create empty MediaGridLayout
        MediaGridLayout mediaGridLayout = new MediaGridLayout(scene);
        mediaGridLayout.setCellMargin(Theme.ItemSpacing);
        mediaGridLayout.setBorderMargin(Theme.BorderSpacing);

        // Add a dummy row
        mediaGridLayout.addRow(1);

        // Create the card
        final MediaGridCard card = new MediaGridCard(scene, promoCard, mediaGridLayout, mImageHandler,
                false, false, false, this);

        // Retrieve properties
        String name = (String) promoCard.getData();
        if (name == null) {
            name = "random";
        }
        List<AdPlacement> adUnit = (List<AdPlacement>) promoCard.getProperty("ad_placements");

        final WhatsNewMiniGameItem cardItem = new WhatsNewMiniGameItem(scene, name, mController, mImageHandler, adUnit);
        getScene().postTask(new Runnable() {

            @Override
            public void run() {
                card.addItem(cardItem);
                layoutCard(card);
                addCard(card);
            }

        });
    }

    /**
     * Builds a hidden one-row card. In the posted task, a true loadAd adds the item, fixes spacing
     * and inserts the card at height 0. The loaded callback removes the card for disallowed video
     * or carousel ads, or lays it out and calls onShowCard; a failure removes it.
     */
    protected void addBigAdvertisementCard(PromoCard promoCard) {
        // Incremented before use, so the first ad logs index 1.
        mAdIndex++;
        Scene scene = getScene();

        // Create empty MediaGridLayout
        MediaGridLayout mediaGridLayout = new MediaGridLayout(scene);
        mediaGridLayout.setCellMargin(Theme.ItemSpacing);
        mediaGridLayout.setBorderMargin(Theme.BorderSpacing);

        // Add a dummy row
        mediaGridLayout.addRow(1);

        // Create the card
        final MediaGridCard card = new MediaGridCard(scene, promoCard, mediaGridLayout, mImageHandler,
                false, false, false, this);
        card.setVisible(false);

        // Retrieve properties
        MoPubHelper adsHandler = mController.getAdsHandler();
        List<AdPlacement> adUnit = (List<AdPlacement>) promoCard.getProperty("ad_placements");

        final WhatsNewAdItemBig cardItem = new WhatsNewAdItemBig(scene, mController, mImageHandler);
        cardItem.setAdListener(new WhatsNewAdItemBig.AdLoadedListener.Adapter() {
            @Override
            public void onAdLoaded(final WhatsNewAdItemBig adItem) {
                getScene().postTask(new Runnable() {
                    @Override
                    public void run() {
                        if (adItem.isVideoAd() && !mController.getDataHandler().shouldShowVideoAds()) {
                            card.removeFromScene();
                        } else if (adItem.isCarouselAd() && !mController.getDataHandler().shouldShowCarouselAds()) {
                            card.removeFromScene();
                        } else {
                            layoutCard(card);
                            mCardList.onShowCard(card);
                        }
                    }
                });
            }

            @Override
            public void onAdFailed(WhatsNewAdItemBig adItem) {
                // Runs directly in the callback, unlike the loaded path, which is posted to the
                // scene.
                card.removeFromScene();
            }
        });
        cardItem.setAdIndexForLogging(mAdIndex);
        cardItem.setOriginFilterForLogging(mFilter.toString());

        getScene().postTask(new Runnable() {

            @Override
            public void run() {
                if (cardItem.loadAd(adsHandler, adUnit)) {
                    card.addItem(cardItem);
                    layoutCard(card);

                    // Check spacing
                    removeSpacingAboveForAds(card);

                    // Height 0 keeps the slot empty until onAdLoaded lays the card out again.
                    card.setHeight(0);

                    addCard(card);
                }
            }

        });
    }

    /**
     * After any card except an InFocusCard, the ad gets a Theme.ItemSpacing gap; after an in-focus
     * card or in an empty list its spacing is left as it is.
     */
    protected void removeSpacingAboveForAds(CardListCard card) {
        CardListCard prevCard = mCardList.getLastCard();
        if (prevCard != null && !(prevCard instanceof InFocusCard)) {
            replaceSpacingAboveCard(card, Theme.ItemSpacing);
        }
    }

    /**
     * Sets the spacing above so that the previous card's spacing below plus this one equals
     * spacing; spacing 12 with a previous below of 20 gives -8. An empty list leaves the card
     * unchanged.
     */
    protected void replaceSpacingAboveCard(CardListCard card, int spacing) {
        CardListCard prevCard = mCardList.getLastCard();
        if (prevCard != null) {
            //old spacing minus spacing of previous card
            card.setListSpacingAbove(spacing  - prevCard.getListSpacingBelow());
        }
    }

    /**
     * A number of -1 means no cap on items.
     */
    protected void addMediaGridCard(PromoCard promoCard, int layoutType) {
        addMediaGridCard(promoCard, layoutType, -1);
    }

    /**
     * The more button is requested by default; the main overload turns it off without a title.
     */
    protected void addMediaGridCard(PromoCard promoCard, int layoutType, int number) {
        addMediaGridCard(promoCard, layoutType, number, true);
    }

    protected void addMediaGridCard(PromoCard promoCard, int layoutType, int number, boolean showMore) {
        final List<PromoItem> data = (List<PromoItem>) promoCard.getData();
        // Empty data adds nothing and leaves mShowMoreBelowPreviousMediaCard as it was.
        if (!data.isEmpty()) {
            String title = (String) promoCard.getProperty("title");
            if (TextUtils.isEmpty(title)) {
                // Without a title there is no more button of either kind.
                showMore = false;
            }
            if (EntranceUtils.isTablet(getScene().getContext())) {
                number = adjustNbrItemsForTablet(number, layoutType);
            }
            Scene scene = getScene();

            // Create empty MediaGridLayout
            MediaGridLayout mediaGridLayout = new MediaGridLayout(scene);
            mediaGridLayout.setCellMargin(Theme.ItemSpacing);
            mediaGridLayout.setBorderMargin(Theme.BorderSpacing);

            // Find how many items we need
            int targetNbrCells = data.size();
            // A number of zero or less, or one not below the item count, shows all items.
            if ((number > 0) && (number < targetNbrCells)) {
                targetNbrCells = number;
            }

            // Create layout
            if (isFixedSizeLayout(layoutType)) {
                applyLayout(mediaGridLayout, targetNbrCells, layoutType);
            } else {
                // Layout until big enough
                while (mediaGridLayout.getNbrCells() < targetNbrCells) {
                    applyLayout(mediaGridLayout, targetNbrCells, layoutType);
                }
            }
            // With 7 items and 9 cells this is 7; fixed layout 13 on a phone with 3 items gets one
            // cell, so only 1 item shows.
            int maxNumberOfItemsToDisplay = Math.min(targetNbrCells, mediaGridLayout.getNbrCells());

            // More is offered only when some items are left out.
            boolean showMoreBelow = showMore && maxNumberOfItemsToDisplay < data.size();
            // In show-more-below mode the request moves to the field for addCards, and the card
            // itself shows no in-card more.
            if (mController.getDataHandler().showMoreBelow()) {
                mShowMoreBelowPreviousMediaCard = showMoreBelow;
                showMoreBelow = false;
            } else {
                mShowMoreBelowPreviousMediaCard = false;
            }
            // Setup card
            final MediaGridCard card = new MediaGridCard(scene, promoCard, mediaGridLayout, mImageHandler,
                    showMore, showMoreBelow, true, this);

            // Read properties and setup special odds to trigger show of ad
            int numberOfAdCards = promoCard.getProperty("ad_count", 0);
            // Ad odds start at 0.4 and rise by equal steps to 0.8 at the last item; with 5 items
            // the step is 0.1.
            float oddsAd = 0.4f;
            float oddsAdInc = (0.8f - 0.4f) / (maxNumberOfItemsToDisplay - 1f);
            // Incremented before each use, so the first small ad logs 801.
            int adIndex = 800;
            String adUnit = promoCard.getProperty("ad_unit", null);
            WhatsNewItem item;
            boolean isSmallAdOn = numberOfAdCards > 0 && !TextUtils.isEmpty(adUnit);
            // Add items
            for (int i = 0; i < maxNumberOfItemsToDisplay; i++) {
                PromoItem itemData = data.get(i);
                // Layout 10 makes every item wide, with no ads.
                if (layoutType == 10) {
                    item = new WhatsNewItemWide(scene, itemData, promoCard, mImageHandler, mController);
                } else {
                    int row = mediaGridLayout.getRowFor(i);
                    int cellsPerRow = mediaGridLayout.getNbrCellsFor(row);
                    // Rows with a single cell get big items and neither place ads nor raise the
                    // odds.
                    if (cellsPerRow == 1) {
                        item = new WhatsNewItemBig(scene, itemData, promoCard, mImageHandler, mController);
                    } else {
                        // An ad slot is used only in rows with more than one cell, only while
                        // ad_count slots remain, and only when a draw from EntranceEffects.RANDOM falls below
                        // the current chance.
                        if (isSmallAdOn && EntranceEffects.RANDOM.nextFloat() < oddsAd && numberOfAdCards > 0) {
                            numberOfAdCards--;
                            adIndex++;
                            item = addSmallAdvertisementCard(itemData, adUnit, adIndex);
                        } else {
                            item = new WhatsNewItem(scene, itemData, promoCard, mImageHandler, mController);
                        }
                        // The odds rise on every multi-cell item while small ads are on, whether
                        // or not that item became an ad.
                        if (isSmallAdOn) {
                            oddsAd += oddsAdInc;
                        }
                    }
                }
                card.addItem(item);
            }
            // Laid out once after all items are in.
            layoutCard(card);
            scene.postTask(new Runnable() {

                @Override
                public void run() {
                    addCard(card);
                }
            });
        }

    }

    /**
     * A plain item is built first; the ad item replaces it only when small ads are enabled and
     * loadAd returns true, and then gets the filter and index for logging.
     */
    protected WhatsNewItem addSmallAdvertisementCard(PromoItem itemData, String adUnit, int adIndex) {
        WhatsNewItem fallbackItem = new WhatsNewItem(getScene(), itemData, mImageHandler, mController);

        if (mController.getDataHandler().showSmallAds()) {
            WhatsNewAdItem adItem = new WhatsNewAdItem(getScene(), itemData, mController, mImageHandler);
            MoPubHelper adsHandler = mController.getAdsHandler();
            // Try loading ad, if ad fails use fallback
            if (adItem.loadAd(adsHandler, adUnit)) {
                adItem.setOriginFilterForLogging(mFilter.toString());
                adItem.setAdIndexForLogging(adIndex);
                return adItem;
            }
        }
        return fallbackItem;
    }

    /**
     * For layouts 2 and 3, a count that fills whole rows keeps the row count with one more item
     * per row: 6 with layout 3 becomes 8, 4 with layout 2 becomes 6. Other counts, including -1,
     * stay as they are.
     */
    private int adjustNbrItemsForTablet(int nbrItems, int layoutType) {
        switch (layoutType) {
            case 2:
            case 3:
                if (nbrItems % layoutType == 0) {
                    nbrItems = (nbrItems / layoutType) * (layoutType + 1);
                }
                break;
        }
        return nbrItems;
    }

    /**
     * Mixed layouts 13, 23 and 32 build their rows in one applyLayout call.
     */
    private boolean isFixedSizeLayout(int layoutType) {
        // Create layout hardcoded, only for mixed layouts
        return (layoutType == 13) || (layoutType == 23) || (layoutType == 32);
    }

    /**
     * Adds the rows of one pass; tablets use rows one cell wider. For mixed layouts the second row
     * is added only when the items fill both rows, such as 1 + 4 = 5 for 13 on a tablet or 2 + 3 =
     * 5 for 23 on a phone.
     */
    private void applyLayout(MediaGridLayout layout, int nbrItems, int layoutType) {
        if (EntranceUtils.isTablet(getScene().getContext())) {
            switch (layoutType) {
                case 1:
                    layout.addRow(1);
                    break;
                case 10:
                    layout.addRow(1);
                    break;
                case 13:
                    layout.addRow(1);
                    if (nbrItems >= 5) {
                        layout.addRow(4);
                    }
                    break;
                case 23:
                    layout.addRow(3);
                    if (nbrItems >= 7) {
                        layout.addRow(4);
                    }
                    break;
                case 32:
                    layout.addRow(4);
                    if (nbrItems >= 7) {
                        layout.addRow(3);
                    }
                    break;
                // Tablet default adds one cell per row, so layout 3 gives rows of 4.
                default: // n+1
                    layout.addRow(layoutType + 1);
                    break;
            }
        } else {
            // Create layout which is not "too big"
            switch (layoutType) {
                case 10:
                    layout.addRow(1);
                    break;
                case 13:
                    layout.addRow(1);
                    if (nbrItems >= 4) {
                        layout.addRow(3);
                    }
                    break;
                case 23:
                    layout.addRow(2);
                    if (nbrItems >= 5) {
                        layout.addRow(3);
                    }
                    break;
                case 32:
                    layout.addRow(3);
                    if (nbrItems >= 5) {
                        layout.addRow(2);
                    }
                    break;
                // Phone default uses the layout number as the row width, which also covers layouts
                // 1 and 2.
                default: // n
                    layout.addRow(layoutType);
                    break;
            }
        }
    }

    /**
     * Needs createCardList to have run, since it uses mCardList.
     */
    protected void layoutCard(CardListCard card) {
        mCardList.layoutCard(card);
    }

    protected void addCard(CardListCard card) {
        assertMainThread();
        if (card instanceof HasCardTitle) {
            CardTitle title = ((HasCardTitle) card).getCardTitle();
            if (title != null) {
                CardListCard lastCard = mCardList.getLastCard();
                // A titled card right after a background card is pulled up by its title height so
                // the title sits on the background, with the overlay text color.
                if (lastCard instanceof BackgroundCard) {
                    card.setListSpacingAbove(card.getListSpacingAbove() - title.getHeight());
                    title.getTitleLabel().setTextColor(Theme.CardTitleOverlayTextArgb);
                }
            }
        }
        mCardList.addCard(card);
    }

    /**
     * Every removal runs on the main thread; transition picks whether the list animates it.
     */
    private void removeCard(CardListCard card, boolean transition) {
        assertMainThread();
        mCardList.removeCard(card, transition);
    }

    /**
     * Makes up to 3 separate single-item media cards from items with a trailer or promotional
     * image, each with the source title; counter starts at 1 and the loop breaks once it passes 3.
     */
    protected void addManySingleMediaCards(PromoCard promoCard) {
        int counter = 1;
        List<PromoItem> data = (List<PromoItem>) promoCard.getData();
        for (PromoItem item : data) {
            if (item.hasTrailer() || item.hasPromotionalImage()) {
                List<PromoItem> newData = new ArrayList<PromoItem>();
                newData.add(item);
                PromoCard newPromo = new PromoCard(PromoCard.Type.MEDIA_ITEMS, new HashMap<String, Object>());
                newPromo.setProperty("title", promoCard.getProperty("title"));
                newPromo.setProperty("data", newData);
                addMediaGridCard(newPromo, 1, 1);
                counter++;
            }
            if (counter > 3) {
                break;
            }
        }
    }

    /**
     * Compares the current Looper with the main one and throws IllegalStateException otherwise,
     * including on threads with no Looper.
     */
    private static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on main thread");
        }
    }

    // LifeCycle listener

    @Override
    public void onSceneCreated(Scene scene, int sceneWidth, int sceneHeight) {
        // Empty
    }

    /**
     * At the top, or without a list, the page just relays out. Otherwise the scroll stops, the
     * item at the drawn top is found, the page relays out and the scroll moves so that item is at
     * the top again, or to 0 when none is found.
     */
    @Override
    public void onSceneSizeChanged(Scene scene, int prevSceneWidth, int prevSceneHeight, int sceneWidth, int sceneHeight) {
        if (mCardList == null) {
            layoutToParent();
        } else if (Utils.equals(mCardList.getScrollHelper().getPosition(), 0f)) {
            // Move to top if we are on top
            layoutToParent();
        } else {
            ScrollHelper scrollHelper = mCardList.getScrollHelper();
            scrollHelper.abort();
            // Remember position
            CardListCard card = mCardList.findCardInFocus(mCardList.getDrawnTop());
            Component focusItem = null;
            if (card != null) {
                focusItem = card.getItemInFocus(mCardList.getDrawnTop());
            }
            layoutToParent();
            if (focusItem != null) {
                // The height term is multiplied by 0, so the target is the item's world y plus its
                // top point.
                scrollHelper.moveTo(focusItem.getWorldY(mCardList.getCards())
                        + focusItem.getPointY(0f) - getHeight() * 0f, true);
            } else {
                scrollHelper.moveTo(0f, true);
            }
        }
    }

    // Activity LifeCycle

    @Override
    public void onActivityCreated() {
        // Empty
    }

    @Override
    public void onActivityStarted() {
        // Empty
    }

    /**
     * Cards dismissed to back are removed here, without the removal transition.
     */
    @Override
    public void onActivityResumed() {
        // Removing through the iterator lets the list be emptied while it is walked.
        for (Iterator<CardListCard> iterator = mToRemoveOnResume.iterator(); iterator.hasNext();) {
            CardListCard card = iterator.next();
            removeCard(card, false);
            iterator.remove();
        }
    }

    @Override
    public void onActivityPaused() {
        // Empty
    }

    /**
     * Only when EntranceApplication reports no started activity are impressions reset and badges
     * refreshed; the list cache is stored asynchronously on every stop.
     */
    @Override
    public void onActivityStopped() {
        if (!EntranceApplication.hasStartedActivity()) {
            resetNewItemsWithImpressions();
            updateAllNewBadges();
        }
        mController.getDataHandler().storeListCacheAsync();
    }

    @Override
    public void onActivityDestroyed() {
        // Empty
    }

    @Override
    public void onActivitySaveInstanceState(Bundle bundle) {
    // Empty
    }

    @Override
    public boolean shouldCatchUpToLifecycle() {
        // Do not automatically catch up
        return false;
    }

    // Dismissable listener
    @Override
    public void onDismissed(CardListCard card, boolean toBack) {
        // To back, no removal yet
        if (toBack) {
            // When activity resumes, remove card
            mToRemoveOnResume.add(card);
        } else {
            // Remove immediately
            removeCard(card, false);
        }
    }

    /**
     * Moves the list on every update by 10 * sin(globalTime * 0.001), between -10 and 10, while a
     * list exists.
     */
    protected void debugAutoScroll() {
        getScene().addTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long globalTime) {
            if (mCardList != null) {
                mCardList.getScrollHelper().move(10f * (float) Math.sin(globalTime * 0.001f));
            }
            return true;
            }
        });
    }

    /**
     * A card that changed size is laid out again together with the cards after it, so they shift
     * to match.
     */
    @Override
    public void onComponentSizeChanged(Component component) {
        if (component instanceof CardListCard) {
            assertMainThread();
            mCardList.layoutCardAndFollowers((CardListCard) component);
        }
    }

    /**
     * Removal requests use the removal transition, unlike dismissals and resume removals.
     */
    @Override
    public void onComponentRemovalRequest(Component component) {
        if (component instanceof CardListCard) {
            removeCard((CardListCard)component, true);
        }
    }

    /**
     * Opening the drawer stops any scroll in progress.
     */
    @Override
    public void onDrawerOpen(Drawer drawer) {
        if (mCardList != null) {
            mCardList.getScrollHelper().abort();
        }
    }

    @Override
    public void onDrawerClosed(Drawer drawer) {
        // Nothing
    }

    @Override
    public void onDrawerMoved(Drawer drawer, float position) {
        // Nothing
    }
}
