package com.velnenor.entrance.detailview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.imageviewer.ImageViewerActivity;
import com.velnenor.entrance.landingpage.CardPage;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceScreenshotCreator;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.view.ActivityLauncher;
import com.velnenor.entrance.view.PageComponent;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.accessibility.AccessibleRippleButton;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;

/**
 * <p>
 * Full screen view showing details about a Promo Item
 * </p>
 */
public class DetailView extends PageComponent  implements ViewStackView, ActivityLifeCycleListener,
            Scene.LifeCycleListener {

    /**
     * This key groups the dialog animations so abortJobs can remove them together. Tasks added
     * without it are not removed there, such as the move and 3D close animations.
     */
    public static final Object TASKS = DetailView.class;
    /**
     * getDialog looks the dialog up by this name, so createDialog must always set it.
     */
    protected static final String DIALOG = "Dialog";
    protected static final int ANIM_DURATION_DIALOG = 250;

    protected final EntranceImageHandler mImageHandler;
    protected final PromoItem mItemData;
    protected final ScrollContainer mScrollView;
    protected final ComponentResourceGroup mResourceGroup;
    protected final EntranceController mController;
    protected final RectF mSourceBounds;
    protected int mStackDepth;
    protected long mDialogAnimDelay;

    private Image mBlurredScreenshot;
    private EntranceScreenshotCreator mScreenshotCreator;
    private boolean mDialogOpen;
    private float mTitleImageScaling;
    private PromoCard mPromoCard;

    /**
     * <p>Creates a new DetailView.</p>
     * @param scene the scene
     * @param imageHandler EntranceImageHandler
     * @param controller EntranceController
     * @param titleImageBitmap image to show in the dialog when it expands
     * @param sourceBounds where the dialog should start it's open animation from
     * @param item the PromoItem to show details about
     */
    public DetailView(Scene scene, EntranceImageHandler imageHandler, EntranceController controller,
            Bitmap titleImageBitmap, RectF sourceBounds, PromoItem item) {
        this(scene, imageHandler, controller, titleImageBitmap, sourceBounds, item, null);
    }

    /**
     * <p>Creates a new DetailView.</p>
     * @param scene the scene
     * @param imageHandler EntranceImageHandler
     * @param controller EntranceController
     * @param titleImageBitmap image to show in the dialog when it expands
     * @param sourceBounds where the dialog should start it's open animation from
     * @param item the PromoItem to show details about
     * @param promoCard the PromoCard the detail view was opened from
     */
    public DetailView(Scene scene, EntranceImageHandler imageHandler, EntranceController controller,
            Bitmap titleImageBitmap, RectF sourceBounds, PromoItem item, PromoCard promoCard) {
        super(scene);
        mItemData = item;
        mSourceBounds = sourceBounds;
        mImageHandler = imageHandler;
        mController = controller;
        mPromoCard = promoCard;
        mDialogAnimDelay = 0;
        mTitleImageScaling = 1.f;

        mScrollView = new ScrollContainer(scene);
        addChild(mScrollView);
        setupBlurredScreenshot();

        Button outsideButton = new Button(scene);
        // This button sits behind the scroll content and has an infinite area. A tap that misses
        // the dialog pops the view stack.
        mScrollView.getContentBehind().addChild(outsideButton);
        outsideButton.setInfiniteArea(true);
        outsideButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button component, float x, float y) {
                MainView.getViewStack(getScene()).back();
            }
        });

        createDialog(titleImageBitmap);

        mResourceGroup = new ComponentResourceGroup(this, ComponentResourceGroup.DIRECTION_NONE);

        // Touch stays disabled until onShowView and is disabled again in onHideView.
        disableTouch();
    }

    /**
     * <p>Sets a delay before the opening animation of the dialog starts.</p>
     * @param offset ms delay
     */
    public void setDialogAnimDelay(long offset) {
        mDialogAnimDelay = offset;
    }

    /**
     * <p>Sets scaling of the title image for the open/close animation, for example
     * for a scaled icon-bitmap.</p>
     * @param scaling scale factor
     */
    public void setTitleImageScaling(float scaling) {
        mTitleImageScaling = scaling;
    }

    @Override
    protected void onLayout(float width, float height) {
        setSize(width, height);
        mScrollView.setSize(width, height);
        // Each layout pass resizes the dialog and replaces its expand listener with one based on
        // the current scroll bounds.
        layoutAfterAnimation(getDialog());
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewChange viewChange, ViewStackView prevShown,
            final ViewChangeCallback callback) {
        mStackDepth = viewStack.getStackDepth();
        final Scene scene = getScene();
        if (prevShown instanceof CardPage) {
            ((CardPage)prevShown).setBlurredScreenshotVisibility(
                Theme.BehindDialogRgb, Theme.BehindDialogVisibility);
        } else if (prevShown instanceof DetailView) {
            ((DetailView)prevShown).setBlurredScreenshotVisibility(
                Theme.BehindDialogRgb, Theme.BehindDialogVisibility);
        }

        if (viewChange == ViewChange.Push) { //First time when opened the DetailView
            // Any exception from logging only logs a warning, so a logging failure never prevents
            // the view from being shown.
            try {
                UsageLogging.logViewDetails(mItemData, (String)scene.getProperty("action origin"));
                GaTrackingUtil.logViewDetails(mItemData.getRawItem().getType().getId());
            } catch (Exception e) {
                Logx.w("Exception when logging detail view: " + e);
            }

            // The item is recorded as seen only when the originating card has "show-new-items"
            // set. Without a card, nothing is recorded.
            if (mPromoCard != null) {
                if (mPromoCard.getProperty("show-new-items", Boolean.valueOf(false)).booleanValue()) {
                    DataSources.localSeenItemCache(scene.getContext()).add(mItemData.getRawItem());
                }
            }

            // The guard stops a second open when the dialog is already open, for example after
            // openDialog() was called directly. The "DialogAnim" key holds the dialog's cards back
            // until the open animation finishes.
            if (!mDialogOpen) {
                callback.notReady();
                getDialog().readyToShowCards(DIALOG + "Anim", false);
                openDialog(mSourceBounds, new Runnable() {
                    @Override
                    public void run() {
                        callback.ready();
                        getDialog().readyToShowCards(DIALOG + "Anim", true);
                    }
                });
            }
        } else { //detail view on a detail view animation
            // Reaching here means the view was already shown before. moveToFront and
            // closeStackedDetailView both call notReady and ready on the same callback.
            callback.notReady();
            // The dialog opens without animation here, because the open animation only runs on the
            // first Push.
            if (!mDialogOpen) {
                openDialog();
            }
            moveToFront(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
            if (prevShown instanceof DetailView) {
                closeStackedDetailView((DetailView)prevShown, callback);
            }
        }

        MainView.getActionBar(scene).hide();
        MainView.getActionBar(scene).lockToHiddenState();

        enableTouch();

        // This is set after the Push logging has read the previous origin, so the next view opened
        // from here logs this origin.
        getScene().setProperty("action origin", "from detail view");
    }

    @Override
    public void onHideView(final ViewStack viewStack, ViewChange viewChange,
            final ViewStackView newShown, final ViewChangeCallback callback) {
        // On Pop this view is leaving, so its pending tasks and dialog jobs are cancelled.
        // Otherwise it stays on the stack behind the new view.
        if (viewChange == ViewChange.Pop) {
            abortJobs();
        } else {
            callback.notReady();
            // The three-deep check applies only to a change that is not a Pop. The entry at peek
            // index 1 fades out over 350 ms and is then removed from the stack. The callback stays
            // not ready until that removal.
            if (newShown instanceof DetailView && viewStack.peekFromStack(1) instanceof DetailView
                    && viewStack.peekFromStack(2) instanceof DetailView) {
                //Small animation between detail views when popping
                EntranceEffects.fadeOut(viewStack.peekFromStack(1), 350L).addListener(
                        new Animation.Listener.Adapter() {
                    @Override
                    public void onFinish(Animation animation) {
                        viewStack.removeFromStack(1);
                        callback.ready();
                    }
                });
            } else {
                moveToBack(new Runnable() {
                    @Override
                    public void run() {
                        callback.ready();
                    }
                });
            }
        }
        disableTouch();
    }

    @Override
    public boolean onBack(ViewStack viewStack) {
        return false;
    }

    @Override
    public void onViewChange(ViewStack viewStack, ViewChange viewChange, ViewStackView changed) {
        if (mResourceGroup != null) {
            int stackIndex = viewStack.getStackIndex(this);

            // Add a pixel offset distance per stack index to the weight of the
            // resources of this view.
            final float pixelOffset = U.dp(57600);

            // The offset grows with the stack index, so index 0 adds nothing and index 2 adds
            // twice dp(57600).
            mResourceGroup.setWeightOffset(stackIndex * pixelOffset);
        }
    }

    /**
     * <p>Set up stuff so we can create a blurred screenshot when we
     * put another page on top of us.</p>
     */
    private void setupBlurredScreenshot() {
        mScreenshotCreator = new EntranceScreenshotCreator(this);

        mBlurredScreenshot = new Image(getScene());
        mBlurredScreenshot.setVisible(false);
        mBlurredScreenshot.addModifier(new LightingModifier());
        addChild(mBlurredScreenshot);

        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                // A new screenshot is prepared on every size change, so later screenshots match
                // the current size.
                mScreenshotCreator.prepareScreenshot();
            }
        });
    }

    /**
     * <p>Set whether the blurred screenshot should be visible or not.</p>
     * <p>This should be called on the page we are animating another detail view on top of.</p>
     * @param rgb the color of the screenshot
     * @param alpha the transparency of the screenshot (0 to 1)
     */
    public void setBlurredScreenshotVisibility(int rgb, float alpha) {
        // With alpha 1 the multiplier is white, so pixels are not darkened. Lower alpha darkens
        // the screenshot and adds a share of rgb through the add term.
        int mult = Utils.ColorUtils.toRgb(alpha, alpha, alpha);
        int add = Utils.ColorUtils.blendArgb(0, rgb, 1.f - alpha);
        LightingModifier lightingModifier = mBlurredScreenshot.getModifier(LightingModifier.class);
        // Nothing happens if the LightingModifier is no longer attached.
        if (lightingModifier != null) {
            lightingModifier.setMultiplyAdd(mult, add);
        }
    }

    /**
     * <p>Creates a blurred screenshot of this component.</p>
     */
    private void createBlurredScreenshot() {
        Bitmap screenshotBitmap = mScreenshotCreator.createScreenshot();
        mBlurredScreenshot.setBitmap(screenshotBitmap);
        mBlurredScreenshot.setSize(mScreenshotCreator.getScreenshotWidth(),
                mScreenshotCreator.getScreenshotHeight());
    }

    /**
     * <p>Closes <tt>detailView</tt>.</p>
     * @see #openStackedDetailView(RectF, Bitmap, PromoItem)
     */
    private void closeStackedDetailView(DetailView detailView, final ViewChangeCallback callback) {
        callback.notReady();
        detailView.closeDialog(new Runnable() {
            @Override
            public void run() {
                callback.ready();
            }
        });
    }

    /**
     * <p>Opens a new DetailView.</p>
     * @param sourceBounds where the dialog should start it's open animation from
     * @param imageBitmap image to show in the dialog when it expands
     * @param promoItem the PromoItem to show details about
     * @see #closeStackedDetailView(DetailView, ViewChangeCallback)
     */
    public void openStackedDetailView(RectF sourceBounds,
            Bitmap imageBitmap, PromoItem promoItem) {
        // The request is ignored if any argument is null.
        if (sourceBounds != null && promoItem != null && imageBitmap != null) {
            // This origin is read by the new view's Push logging.
            getScene().setProperty("action origin", "detail view from other detail view");
            GaTrackingUtil.logOpenStackedDetailView(promoItem.getType().toString());
            DetailView detailView = new DetailView(getScene(),
                    mImageHandler, mController, imageBitmap, sourceBounds, promoItem, mPromoCard);
            MainView.getViewStack(getScene()).push(detailView);
        }
    }

    protected DetailViewDialog createDialog(Bitmap titleImageBitmap) {
        DetailViewDialog dialog = new DetailViewDialog(getScene(), mItemData, mPromoCard,
                titleImageBitmap, mImageHandler, MainView.getPreloader(getScene()), mController);
        dialog.setName(DIALOG);
        // The dialog lives inside the scroll content, so it scrolls. The outside button is in the
        // content behind.
        mScrollView.getScrollContent().addChild(dialog);
        return dialog;
    }

    /**
     * <p>Opens the dialog immediately, usually just after creating a new DetailView.</p>
     * @see #openDialog(RectF, Runnable)
     * @see #closeDialog(Runnable)
     */
    public void openDialog() {
        // The flag is set first, so onShowView will not run the open animation for this view.
        mDialogOpen = true;
        layoutToParent();
        getDialog().loadDetailCardData(mController);
    }

    /**
     * <p>Opens the dialog with an animation.</p>
     * @param sourceBounds where the dialog should start it's open animation from
     * @see #openDialog()
     * @see #closeDialog(Runnable)
     */
    public void openDialog(RectF sourceBounds, final Runnable runWhenFinished) {
        mDialogOpen = true;
        DetailViewDialog dialog = getDialog();
        final Image titleImage = dialog.getTitleImage();

        if (sourceBounds != null) {
            //size and position dialog and image before animation to its correct size
            layoutBeforeAnimation(dialog, sourceBounds);

            // Moving and scaling
            ComponentAnimation dialogAnim = new ComponentAnimation(
                    dialog, ANIM_DURATION_DIALOG);
            dialogAnim.setInterpolator(EntranceEffects.DECELERATE);

            ComponentAnimation titleImageAnim = new ComponentAnimation(
                    titleImage, ANIM_DURATION_DIALOG);
            titleImageAnim.setInterpolator(EntranceEffects.DECELERATE);
            titleImageAnim.setScaling(1f, mTitleImageScaling);
            float titleImageWidthBefore = titleImage.getWidth();

            // The states are saved at the source layout, then the final layout is applied, then
            // the animations run from the saved state. Title image widths are read before and
            // after this, so reordering these lines breaks both the animation and the scaling
            // ratio.
            dialogAnim.saveState();
            titleImageAnim.saveState();
            layoutToParent();
            // Find out how much the icon will zoom
            float titleImageWidthAfter = titleImage.getWidth();
            dialogAnim.setAnimateFromSavedState();
            titleImageAnim.setAnimateFromSavedState();

            //Animate contents of the dialog to scale from title image before animation size
            //to its size.
            ComponentAnimation dialogContentAnim = new ComponentAnimation(
                    dialog.getDialogContent(), ANIM_DURATION_DIALOG);
            dialogContentAnim.setInterpolator(EntranceEffects.DECELERATE);

            // This is the ratio of the title image width at the source bounds to its width at the
            // final layout. For example, 120 px before and 240 px after starts the content at 0.5
            // and grows it to 1. With no bitmap the width carries no meaning, so no scaling is
            // used.
            float scaling = titleImageWidthBefore / titleImageWidthAfter;
            if (titleImage.getBitmap() == null) {
                scaling = 1f;
            }
            // The start scale is applied now because the set may wait mDialogAnimDelay before it
            // runs. Otherwise the content would show at full size during the delay.
            dialog.getDialogContent().setScaling(scaling);
            dialogContentAnim.setScaling(scaling, 1f);

            // Fading in
            ComponentAnimation footerBarAnim = new ComponentAnimation(
                    dialog.getLogoBar(), ANIM_DURATION_DIALOG);
            footerBarAnim.setAlpha(0f, 1f);

            AnimationSet animSet = new AnimationSet();
            // The delay applies to the whole set, so all parts start together.
            animSet.setDelay(mDialogAnimDelay);
            animSet.addAnimation(dialogAnim);
            animSet.addAnimation(titleImageAnim);
            animSet.addAnimation(dialogContentAnim);
            animSet.addAnimation(footerBarAnim);
            // This is added under TASKS so abortJobs can cancel it mid-way.
            getScene().addTask(TASKS, animSet);

            // The title image is made clickable only in this listener. On the animated path with a
            // null runWhenFinished it never becomes clickable.
            if (runWhenFinished != null) {
                animSet.addListener(new Animation.Listener.Adapter() {
                    @Override
                    public void onFinish(Animation animation) {
                        makeClickable(titleImage);
                        runWhenFinished.run();
                    }
                });
            }
            // Detail data starts loading while the open animation is still running, not after it.
            getDialog().loadDetailCardData(mController);
        } else {
            // runWhenFinished is called directly here, so it must be non-null when sourceBounds is
            // null.
            layoutToParent();
            makeClickable(titleImage);
            getDialog().loadDetailCardData(mController);
            runWhenFinished.run();
        }
    }

    /**
     * <p>Closes the dialog with an animation.</p>
     * @param targetBounds Where the dialog should animate to
     * @param runWhenFinished run this when the animation is finished
     * @see #openDialog()
     * @see #closeDialog(Runnable)
     */
    public void closeDialog(RectF targetBounds, final Runnable runWhenFinished) {
        // Scrolling is stopped first so the scroll does not move the dialog during the close. A
        // null targetBounds falls back to the 3D close.
        mScrollView.getScrollHelper().abort();
        if (targetBounds == null) {
            closeDialog(runWhenFinished);
        } else {
            DetailViewDialog dialog = getDialog();
            Image titleImage = dialog.getTitleImage();

            // Moving and scaling
            ComponentAnimation dialogAnim = new ComponentAnimation(
                    dialog, ANIM_DURATION_DIALOG);
            dialogAnim.setInterpolator(EntranceEffects.DECELERATE);
            dialogAnim.setInvisibleOnEnd();
            ComponentAnimation titleImageAnim = new ComponentAnimation(
                    titleImage, ANIM_DURATION_DIALOG);
            titleImageAnim.setInterpolator(EntranceEffects.DECELERATE);
            // Icon items shrink to 90 %, matching the 10 % reduction in layoutBeforeAnimation.
            float scaleTo = mItemData.needsAppScaling() ? 0.9f : 1f;
            titleImageAnim.setScaling(mTitleImageScaling, scaleTo);

            // Animate contents of the dialog to scale from its size
            // to the title image size after the animation.
            ComponentAnimation dialogContentAnim = new ComponentAnimation(
                    dialog.getDialogContent(), ANIM_DURATION_DIALOG);
            dialogContentAnim.setInterpolator(EntranceEffects.DECELERATE);

            dialogContentAnim.setAlpha(1f, 0f);
            // The content fades out in the first half of the animation, 125 ms of 250.
            dialogContentAnim.getAlpha().setDuration(ANIM_DURATION_DIALOG / 2);

            // Fading out
            ComponentAnimation dialogBackgroundAnim = new ComponentAnimation(
                    dialog.getBackground(), ANIM_DURATION_DIALOG);
            dialogBackgroundAnim.setInterpolator(EntranceEffects.ACCELERATE);
            dialogBackgroundAnim.setAlpha(1f, 0f);
            ComponentAnimation footerBarAnim = new ComponentAnimation(
                    dialog.getLogoBar(), ANIM_DURATION_DIALOG);
            footerBarAnim.setInterpolator(EntranceEffects.ACCELERATE_DECELERATE);
            footerBarAnim.setAlpha(1f, 0f);
            footerBarAnim.getAlpha().setDuration(ANIM_DURATION_DIALOG / 2);

            //size and position title image.
            // Calculate after dialog animation
            float titleImageWidthBefore = titleImage.getWidth();
            // This is the same save, lay out, then restore pattern as in openDialog. Here the
            // title image is always centered at the top, even for app-scaled items.
            dialogAnim.saveState();
            titleImageAnim.saveState();
            dialog.setSize(targetBounds.width(), targetBounds.height());
            titleImage.setSizeToBitmap();
            titleImage.setSizeToFit(dialog.getWidth(), dialog.getHeight(), true);
            Layouter.place(titleImage, 0.5f, 0f, dialog, 0.5f, 0f);
            Layouter.placeAt(dialog, targetBounds.left, targetBounds.top);
            float titleImageWidthAfter = titleImage.getWidth();
            dialogAnim.setAnimateFromSavedState();
            titleImageAnim.setAnimateFromSavedState();

            // This is the ratio of the title image width at the target bounds to its current
            // width. With no bitmap the content is not scaled.
            float scaling = titleImageWidthAfter / titleImageWidthBefore;
            if (titleImage.getBitmap() == null) {
                scaling = 1f;
            }
            dialogContentAnim.setScaling(1f, scaling);
            AnimationSet animSet = new AnimationSet();
            animSet.addAnimation(dialogAnim);
            animSet.addAnimation(titleImageAnim);
            animSet.addAnimation(dialogContentAnim);
            animSet.addAnimation(dialogBackgroundAnim);
            animSet.addAnimation(footerBarAnim);
            getScene().addTask(TASKS, animSet);

            if (runWhenFinished != null) {
                animSet.addListener(new Animation.Listener.Adapter() {
                    @Override
                    public void onFinish(Animation animation) {
                        runWhenFinished.run();
                    }
                });
            }
        }
    }

    /**
     * <p>This closes the dialog with a rotating 3D fade-out animation.</p>
     * @see #closeDialog(RectF, Runnable)
     */
    public void closeDialog(final Runnable runWhenFinished) {
        Component dialog = getDialog();
        // Clipping is turned off so the children, once moved away from the dialog's bounds, are
        // still drawn during the swing.
        dialog.setClippingEnabled(false);
        // This shifts the pivot far out to the side, so the dialog swings around a distant point
        // instead of turning in place. pivotX is always the old pivot x plus 2.5, so the new pivot
        // x is always -2.5. For example, with a pivot x of 0.5, pivotX is 3, the pivot becomes
        // -2.5 and the children move right by three dialog widths.
        final float pivotX = 3f + dialog.getPivotPointX() - 0.5f;
        dialog.setPivotPoint(dialog.getPivotPointX() - pivotX,
                dialog.getPivotPointY(), true);
        dialog.moveChildren(dialog.getWidth() * pivotX, 0);
        ComponentAnimation dialogAnim = new ComponentAnimation(
                dialog, 300L);
        dialogAnim.setInterpolator(new AccelerateInterpolator());
        dialogAnim.setRotationX(0f, 6f);
        dialogAnim.setRotationZ(0f, -3f);
        dialogAnim.setZ(0f, -100f);
        dialogAnim.setAlpha(1f, 0f);
        dialogAnim.getAlpha().setInterpolator(new DecelerateInterpolator());
        dialogAnim.setInvisibleOnEnd(true);
        AnimationSet animSet = new AnimationSet();
        animSet.addAnimation(dialogAnim);
        // This task is added without the TASKS key, so abortJobs does not remove it. The finish
        // listener below sits on the component animation, not on the set.
        mScene.addTask(animSet);

        if (runWhenFinished != null) {
            dialogAnim.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    runWhenFinished.run();
                }
            });
        }
    }

    /**
     * <p>Does some layout magic required when opening the dialog.</p>
     * @param dialog the dialog
     * @param sourceBounds the bounds to move the dialog to
     */
    private void layoutBeforeAnimation(DetailViewDialog dialog, RectF sourceBounds) {
        dialog.setSize(sourceBounds.width(), sourceBounds.height());
        Image titleImage = dialog.getTitleImage();
        titleImage.setSizeToBitmap();
        titleImage.setSizeToFit(dialog.getWidth(), dialog.getHeight(), true);
        // Items that need app scaling are icons. They are centered and fit to 90 % of the dialog.
        // Other items are centered at the top edge.
        if (mItemData.needsAppScaling()) {
            // If we need app scaling then this is an icon, scale down 10 %
            titleImage.setSizeToFit(dialog.getWidth() * 0.9f, dialog.getHeight() * 0.9f, true);
            Layouter.place(titleImage, 0.5f, 0.5f, dialog, 0.5f, 0.5f);
        } else {
            Layouter.place(titleImage, 0.5f, 0f, dialog, 0.5f, 0f);
        }
        // The dialog is placed last, after its size and the title image layout are set.
        Layouter.placeAt(dialog, sourceBounds.left, sourceBounds.top);
    }

    /**
     * <p>Does some layout magic required after the open animation.</p>
     * @param dialog the dialog
     */
    private void layoutAfterAnimation(DetailViewDialog dialog) {
        dialog.getTitleImage().setSizeToFit(
                U.xdpi(240),
                U.xdpi(240), true);
        // The width is capped at xdpi(1080). The height is 70 % of the view height, but never
        // below xdpi(900). On tablets the height is then capped at xdpi(1200), so a tablet always
        // gets at most xdpi(1200). For example, when 70 % of the view height is below xdpi(900),
        // the height is xdpi(900).
        float w = Math.min(getWidth(), U.xdpi(1080));
        float h = Math.max(getHeight() * 0.7f, U.xdpi(900));
        if (EntranceUtils.isTablet(getScene().getContext())) {
            h = Math.min(h, U.xdpi(1200));
        }
        dialog.setup(w, h);
        Layouter.place(dialog, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.snapDescendantsToPixel(dialog);
        // These bounds are captured once per layout and are the base for every expand and
        // collapse.
        final float defaultScrollMaxBounds = mScrollView.getScrollHelper().getBoundsMax();

        // Listener for expanding/collapsing the dialog, adjusts the scroll bounds
        // to the changed dialog height.
        dialog.setListener(new DetailViewDialog.Listener() {
            @Override
            public void onExpand(DetailViewDialog dialog, float collapsedHeight,
                    float expandedHeight) {
                // For example, a collapsed height of 900 and an expanded height of 1300 set the
                // maximum bounds to the default plus 400. Collapse restores the default.
                float heightChange = expandedHeight - collapsedHeight;
                mScrollView.getScrollHelper().setBounds(0, defaultScrollMaxBounds + heightChange);
            }
            @Override
            public void onCollapse(DetailViewDialog dialog, float startHeight, float targetHeight) {
                mScrollView.getScrollHelper().setBounds(0, defaultScrollMaxBounds);
            }
        });
    }

    /**
     * <p>Makes component clickable that opens a ImageViewerActivity showing a bigger
     * version of the component's image.</p>
     */
    private void makeClickable(Component component) {
        // This invisible button takes the click and opens the viewer. It uses the LARGE url as the
        // only image, the MEDIUM url as the thumbnail, index 0, and no app scaling.
        AccessibleRippleButton invisibleButtonForAccessibility = new AccessibleRippleButton(
                getScene());
        invisibleButtonForAccessibility.setSizeTo(component);
        component.addChild(invisibleButtonForAccessibility);
        Layouter.place(invisibleButtonForAccessibility, 0.5f, 0.5f, component, 0.5f, 0.5f);

        invisibleButtonForAccessibility.addButtonListener(
                new ButtonListener.Adapter() {
            @Override
            public void onClick(Button component, float x, float y) {
                ArrayList<String> urlList = new ArrayList<>();
                urlList.add(mItemData.getImageUrl(ImageSize.LARGE));
                startImageViewer(getScene().getContext(), component,
                        mItemData.getImageUrl(ImageSize.MEDIUM), 0, urlList,
                        false);
            }
        });

        RippleButton clickableDialog = new RippleButton(getScene(),
                Theme.DetailPageRippleColor);
        // The ripple button is added on top and set not to consume clicks. It only adds the ripple
        // feedback.
        clickableDialog.setConsumeClicks(false);
        clickableDialog.setSizeTo(component);
        component.addChild(clickableDialog);
        Layouter.place(clickableDialog, 0.5f, 0.5f, component, 0.5f, 0.5f);
    }

    /**
     * <p>Starts image viewer for showing a bigger image of <tt>iconImage</tt> in a new activity.
     * @param context Android Context (required for starting activity)
     * @param iconImage The icon we came from, used for animation
     * @param thumbnailUrl Thumbnail image to show while downloading larger image
     * @param imageIndex Image urlList index. Used to determine which image to show first if there
     * will be multiple images.
     * @param imageUrls All urls of images to show
     * @param needsAppScaling whether image shold be scaled down 10% when showing the dialog.
     */
    public void startImageViewer(final Context context,  Component iconImage, String thumbnailUrl,
            int imageIndex, ArrayList<String> imageUrls, boolean needsAppScaling) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        ComponentName compName = new ComponentName(context, ImageViewerActivity.class);
        intent.setComponent(compName);
        // NEW_TASK is needed because the activity may be started from a context that is not an
        // Activity. NO_ANIMATION suppresses the system transition.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("ThumbnailUrl", thumbnailUrl);
        intent.putStringArrayListExtra("ImageUrls", imageUrls);
        intent.putExtra("ImageIndex", imageIndex);
        // The viewer is given a depth one deeper than this view.
        intent.putExtra("StackDepth", mStackDepth + 1);
        // The bounds are in world coordinates. For app-scaled items they shrink to 90 % in width
        // and height, keeping the top-left corner.
        float x = iconImage.getWorldX();
        float y = iconImage.getWorldY();
        float width = iconImage.getWidth();
        float height = iconImage.getHeight();
        if (needsAppScaling) {
            width *= 0.9f;
            height *= 0.9f;
        }
        RectF animationBounds = new RectF(x, y, x + width, y + height);
        intent.putExtra("com.velnenor.entrance.extra.ANIMATION_INFO", animationBounds);
        new ActivityLauncher(getScene()) {
            @Override
            protected boolean onLaunchActivity() {
                context.startActivity(intent);
                return true;
            }
        }.launchActivity();
    }

    protected DetailViewDialog getDialog() {
        return mScrollView.findByName(DIALOG);
    }

    /**
     * <p>Returns the stack depth of this view.</p>
     * @return stack depth
     */
    public int getStackDepth() {
        return mStackDepth;
    }

    protected void abortJobs() {
        getScene().removeTasks(TASKS);
        getDialog().abortJobs();
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight, int width,
            int height) {
        //Recreate dialog to not rescale the bitmap.
        DetailViewDialog dialog = getDialog();
        if (dialog != null) {
            // The scroll position and bounds are reset before the dialog is rebuilt.
            mScrollView.getScrollHelper().abort();
            mScrollView.getScrollHelper().moveTo(0);
            mScrollView.getScrollHelper().setBounds(0, 0);
            // The title bitmap is kept so the new dialog reuses it instead of a rescaled one.
            Bitmap titleImageBitmap = dialog.getTitleImage().getBitmap();
            dialog.removeFromScene();
            createDialog(titleImageBitmap);
            // This opens without animation and without makeClickable, so the rebuilt title image
            // is not clickable.
            openDialog();
        }
    }

    @Override
    public void onActivityCreated() {
    }

    @Override
    public void onActivityStarted() {
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityStopped() {
    }

    @Override
    public void onActivityDestroyed() {
        abortJobs();
    }

    @Override
    public void onActivitySaveInstanceState(Bundle state) {
    }

    @Override
    public boolean shouldCatchUpToLifecycle() {
        return false;
    }

    /**
     * <p>Moves the view to the back. This is called when pushing other views on the ViewStack.</p>
     * @param runWhenFinished run this when the animation is finished
     * @see #moveToFront(Runnable)
     */
    private void moveToBack(final Runnable runWhenFinished) {

        //Recreate the blurred screenshot before showing it again.
        setBlurredScreenshotVisibility(Theme.BehindDefaultRgb, Theme.BehindDefaultVisibility);
        // The screenshot is taken before the animation starts, so it shows this view as it was at
        // the moment it is pushed back.
        createBlurredScreenshot();

        ComponentAnimation contentAnim = new ComponentAnimation(mScrollView);
        contentAnim.setInvisibleOnEnd(true);
        contentAnim.setInterpolator(EntranceEffects.DECELERATE);
        // Both parts shrink to 0.905 over 350 ms. The content ends invisible and the screenshot
        // fades in over it.
        contentAnim.setScaling(1f, 0.905f);

        ComponentAnimation blurredScreenshotAnim = new ComponentAnimation(mBlurredScreenshot);
        blurredScreenshotAnim.setVisibleOnStart(true);
        blurredScreenshotAnim.setInterpolator(EntranceEffects.DECELERATE);
        blurredScreenshotAnim.setScaling(1f, 0.905f);
        blurredScreenshotAnim.setAlpha(0f, 1f);

        AnimationSet moveToBackAnimation = new AnimationSet(350L);
        moveToBackAnimation.addAnimation(contentAnim);
        moveToBackAnimation.addAnimation(blurredScreenshotAnim);
        getScene().addTask(moveToBackAnimation);

        if (runWhenFinished != null) {
            moveToBackAnimation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    runWhenFinished.run();
                }
            });
        }
    }

    /**
     * <p>Moves the view to the front. This is called when the view is on top of the ViewStack.</p>
     * @param runWhenFinished run this when the animation is finished
     * @see #moveToBack(Runnable)
     */
    private void moveToFront(final Runnable runWhenFinished) {
        ComponentAnimation contentAnim = new ComponentAnimation(mScrollView);
        contentAnim.setVisibleOnStart(true);
        contentAnim.setInterpolator(EntranceEffects.DECELERATE);
        // This reverses moveToBack. The content reappears and grows to full size while the
        // screenshot fades out and ends invisible.
        contentAnim.setScaling(0.905f, 1f);

        ComponentAnimation blurredScreenshotAnim = new ComponentAnimation(mBlurredScreenshot);
        blurredScreenshotAnim.setInvisibleOnEnd(true);
        blurredScreenshotAnim.setInterpolator(EntranceEffects.DECELERATE);
        blurredScreenshotAnim.setScaling(0.905f, 1f);
        blurredScreenshotAnim.setAlpha(1f, 0f);

        AnimationSet moveToFrontAnimation = new AnimationSet(350L);
        moveToFrontAnimation.addAnimation(contentAnim);
        moveToFrontAnimation.addAnimation(blurredScreenshotAnim);
        getScene().addTask(moveToFrontAnimation);

        if (runWhenFinished != null) {
            moveToFrontAnimation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    runWhenFinished.run();
                }
            });
        }
    }
}
