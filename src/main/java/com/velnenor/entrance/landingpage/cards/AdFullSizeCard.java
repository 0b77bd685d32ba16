/*
 * Shows an advertisement as a card in a card list. Until setItemData supplies the ad, the card
 * shows a progress indicator that fades in, sized to the banner plus thumb height. After that it
 * shows a banner plate, a bottom info area and a ripple button over the wrapped ad view, with the
 * button covering the whole card. Resources go through the preloader: onAddedToScene adds a
 * CardListCardResourceLoader to the card's own group once and registers that group with the parent
 * group. loadResources then requests the banner and logo images from MultiImageLoader, whose
 * background-thread callbacks pass bitmaps to the scene through scheduled tasks.
 */
package com.velnenor.entrance.landingpage.cards;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.AdvertisementItem;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.landingpage.cards.utils.CardListCardResourceLoader;
import com.velnenor.entrance.landingpage.cards.utils.ResourceLoadingCard;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.MultiImageLoader;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.preloader.PreloaderResourceGroup;
import com.velnenor.entrance.view.ProgressIndicatorDots;
import com.velnenor.entrance.view.Shadow;
import com.velnenor.entrance.view.StarRating;
import com.velnenor.entrance.view.buttons.ActionButton;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Utils.ColorUtils;

public class AdFullSizeCard extends CardListCard implements ResourceLoadingCard,
        MultiImageLoader.Listener {

    /**
     * Side length of the logo thumb, which also sets the bottom area's height in the loading
     * layout.
     */
    private static final int THUMB_SIZE = EntranceEffects.adpi(68);
    /**
     * Banner width-to-height ratio: a width of 1080 gives a banner height of 1080 / 1.91 ≈ 565.4.
     */
    private static final float ASPECT_RATIO = 1.91f;
    /**
     * Slots in mImageLoadRequests that hold the ids returned by loadImage, so
     * onImageLoadedBgThread can tell which image arrived.
     */
    private static final int INDEX_BANNER_IMAGE_LOAD_REQUEST = 0;
    private static final int INDEX_THUMB_IMAGE_LOAD_REQUEST = 1;

    private ViewWrapper mAdsView;
    private AdvertisementItem mAdItem;
    private EntranceImage mBannerEntranceImage;
    private EntranceImage mThumbEntranceImage;
    private Image mBannerImage;
    private Rectangle mBannerImagePlate;
    private Shadow mShadow;
    private BottomInfoArea mBottomInfoArea;
    private RippleButton mButton;
    private Component mLoadingContent;
    private ProgressIndicatorDots mProgressBar;
    private ComponentAnimation mFadeInAnim;
    private CardListCardResourceLoader.ResourcesLoadedCallback mItemLoadedCallback;
    private MultiImageLoader mMultiImageLoader;
    /**
     * True from construction until setItemData runs; it selects the loading layout and makes
     * loadResources report without loading anything.
     */
    private boolean mShowLoading;
    /**
     * Both ids are 0 until loadResources issues the requests.
     */
    private long[] mImageLoadRequests = new long[2];
    /**
     * Set in onRemovedFromScene; afterwards setItemData does nothing and vanish skips the removal
     * request.
     */
    private boolean mRemovedFromScene;
    private PreloaderResourceGroup<?> mParentResource;
    private final PreloaderResourceGroup<String> mPreloaderResource;
    private final EntranceController mController;

    private int mIndex;
    private String mFilterOrigin = "Unknown";

    /**
     * Keeps onAddedToScene from adding a second resource loader when the card is added to the
     * scene again.
     */
    private boolean mHasStartedResourceLoad;

    public AdFullSizeCard(Scene scene, EntranceImageHandler imageHandler, PreloaderResourceGroup<?> parentResource, LayoutChangeListener layoutChangeListener, EntranceController controller) {
        super(scene, layoutChangeListener);
        mParentResource = parentResource;
        mController = controller;

        // The group is named from toShortString and stays not ready until setItemData, so the
        // preloader waits for the ad data.
        mPreloaderResource = new PreloaderResourceGroup<String>(toShortString());
        mPreloaderResource.setReady(false);

        GaTrackingUtil.logAdAdded();

        createLoadingContent();
        mShadow = new Shadow(getScene(), this);
        // The shadow goes in at index 0, ahead of all other children.
        addChildAt(0, mShadow);
        mMultiImageLoader = new MultiImageLoader(imageHandler, this);

        // The spacing above is the default spacing below, negated, plus 6 dp.
        setListSpacingAbove(-DEFAULT_LIST_SPACING_BELOW + EntranceEffects.dpi(6));
    }

    /**
     * Swaps the loading content for the real content, lays it out at the current size and marks
     * the resource ready. After removal from the scene the data is ignored.
     */
    public void setItemData(AdvertisementItem adItem) {
        if (!mRemovedFromScene) {
            GaTrackingUtil.logAdLoaded();
            removeLoadingContent();
            mShowLoading = false;
            mAdItem = adItem;
            createContent();
            // A fresh layout is needed because onLayout's content branch sizes the components that
            // createContent has just built.
            layout(getWidth(), getHeight());
            mPreloaderResource.setReady(true);
        }
    }

    private void createLoadingContent() {
        mLoadingContent = new Component(getScene());
        addChild(mLoadingContent);

        mProgressBar = new ProgressIndicatorDots(getScene(), true);
        mLoadingContent.addChild(mProgressBar);
        mShowLoading = true;
    }

    /**
     * The pending fade-in task is cancelled first so it cannot act on the progress bar being
     * removed. A visible bar fades out over 250 ms, and a hidden one is removed at once.
     */
    private void removeLoadingContent() {
        getScene().removeTask(mFadeInAnim);
        if (mProgressBar.isVisible()) {
            EntranceEffects.fadeOutRemove(mLoadingContent, 250L);
        } else {
            mProgressBar.removeFromScene();
            mLoadingContent.removeFromScene();
        }
    }

    private void createContent() {
        // The ad view is wrapped with touch disabled. Clicks reach it only through mButton, which
        // forwards them with callOnClick.
        mAdsView = new ViewWrapper(getScene(), mAdItem.getAdsView());
        addChildFirst(mAdsView);
        mAdsView.setVisible(true);
        mAdsView.setTouchEnabled(false);

        mBannerImage = new Image(getScene());
        // Stays hidden until a loaded bitmap fades it in.
        mBannerImage.setVisible(false);

        mBannerImagePlate = new Rectangle(getScene());
        mBannerImagePlate.setColorRgb(Theme.ItemImageArgb);
        // Clipping keeps the fitted banner bitmap inside the plate's bounds.
        mBannerImagePlate.setClippingEnabled(true);
        addChild(mBannerImagePlate);
        mBannerImagePlate.addChild(mBannerImage);

        mBottomInfoArea = new BottomInfoArea(getScene(), mAdItem);
        addChild(mBottomInfoArea);

        // In onLayout this button is sized to the whole card, so a tap anywhere triggers the ad
        // click and the logging.
        mButton = new RippleButton(getScene());
        addChild(mButton);
        mButton.addRippleButtonListener(new RippleButton.RippleButtonListener.Adapter() {
            @Override
            public void onClickAfterRipple(RippleButton c) {
                if (mAdsView != null) {
                    mAdsView.getView().callOnClick();
                    GaTrackingUtil.logGetAd(mIndex, mFilterOrigin);
                    UsageLogging.logGetAd(mAdItem.getHeading(), mIndex, mFilterOrigin);
                }
            }
        });
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        super.onAddedToScene(scene);
        if (!mHasStartedResourceLoad) {
            mHasStartedResourceLoad = true;
            getPreloaderResource().add(new CardListCardResourceLoader<>(this));
        }
        // Registered with the parent on every add and removed again in onRemovedFromScene.
        mParentResource.add(getPreloaderResource());
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        super.onRemovedFromScene(scene);
        mRemovedFromScene = true;
        // Hands the ad item back to the ads handler when the card leaves the scene.
        mController.getAdsHandler().clearAdvertisementItem(mAdItem);
        mParentResource.remove(getPreloaderResource());
    }

    public PreloaderResourceGroup<?> getPreloaderResource() {
        return mPreloaderResource;
    }

    @Override
    public void loadResources(CardListCardResourceLoader.ResourcesLoadedCallback callback) {
        // While loading, there are no image URLs to load, so the card reports completion at once
        // and the loader can move on.
        if (mShowLoading) {
            callback.reportResourcesLoaded(this);
        } else {
            mItemLoadedCallback = callback;
            // Request sizes come from the last layout: the plate's size from the content branch,
            // and the thumb's fixed THUMB_SIZE.
            mImageLoadRequests[INDEX_BANNER_IMAGE_LOAD_REQUEST] = mMultiImageLoader.loadImage(
                    mAdItem.getBannerImageUrl(ImageSize.LARGE), (int) mBannerImagePlate.getWidth(),
                    (int) mBannerImagePlate.getHeight());

            mImageLoadRequests[INDEX_THUMB_IMAGE_LOAD_REQUEST] = mMultiImageLoader.loadImage(
                    mAdItem.getLogoImageUrl(ImageSize.SMALL), (int) mBottomInfoArea.mThumb.getWidth(),
                    (int) mBottomInfoArea.mThumb.getHeight());
        }
    }

    /**
     * Detaches each bitmap from its view before recycling the image that owns it, then clears the
     * reference so the image can be loaded again.
     */
    @Override
    public void unloadResources() {
        if (mBannerImage != null) {
            mBannerImage.setBitmap(null);
        }
        if (mBannerEntranceImage != null) {
            mBannerEntranceImage.recycle();
            mBannerEntranceImage = null;
        }

        if (mBottomInfoArea != null && mBottomInfoArea.mThumb != null) {
            mBottomInfoArea.mThumb.setBitmap(null);
        }
        if (mThumbEntranceImage != null) {
            mThumbEntranceImage.recycle();
            mThumbEntranceImage = null;
        }
    }

    @Override
    public void abortLoadOfResources() {
        // Stops pending requests first, so no callback can set a bitmap after the unload.
        mMultiImageLoader.abortOngoingJobs();
        unloadResources();
    }

    @Override
    protected void onLayout(float availableWidth, float availableHeight) {
        if (availableWidth <= 0) {
            // Nothing to lay out until a width is known.
            return;
        }

        if (mShowLoading) {
            // For example, a width of 1080 gives a height of about 565.4 plus THUMB_SIZE.
            setSize(availableWidth, availableWidth / ASPECT_RATIO + THUMB_SIZE);
            mLoadingContent.setSizeTo(this);
            mLoadingContent.setBackgroundColor(createItemImageDefaultColor());
            Layouter.place(mLoadingContent, 0.5f, 0f, this, 0.5f, 0f);
            Layouter.place(mProgressBar, 0.5f, 0.5f, this, 0.5f, 0.5f);
            mProgressBar.setVisible(false);
            // The fade-in task is kept so removeLoadingContent can cancel it if the data arrives
            // before it runs.
            mFadeInAnim = EntranceEffects.fadeIn(mProgressBar, 250L, 200L);
            mShadow.layout();
        } else {
            float imageHeight = availableWidth / ASPECT_RATIO;

            // The info area is laid out first because its height is needed for the card's total
            // height two lines below.
            mBottomInfoArea.layout(availableWidth, availableHeight);
            mBannerImagePlate.setSize(availableWidth, imageHeight);
            setSize(availableWidth, imageHeight + mBottomInfoArea.getHeight(0));
            mButton.setSizeTo(this);

            Layouter.place(mBannerImagePlate, 0.5f, 0f, this, 0.5f, 0f);
            Layouter.place(mBannerImage, mBannerImagePlate, 0.5f, 0.5f);
            // The info area's top edge is aligned with the plate's bottom edge.
            Layouter.place(mBottomInfoArea, 0.5f, 0, mBannerImagePlate, 0.5f, 1f);
            Layouter.place(mButton, 0.5f, 0f, this, 0.5f, 0f);
            if (mAdsView != null) {
                mAdsView.setSizeTo(this);
                Layouter.place(mAdsView, 0.5f, 0f, this, 0.5f, 0f);
            }
            mShadow.layout(getWidth(), getHeight());
        }
    }

    @Override
    public long getResourcesSizeBytes() {
        // Sums the byte sizes of the banner and thumb bitmaps currently set on their views; an
        // absent view or bitmap counts as 0.
        long result = 0;
        result += (mBannerImage != null && mBannerImage.getBitmap() != null
                ? Utils.getBitmapSizeBytes(mBannerImage.getBitmap()) : 0);
        result += (mBottomInfoArea != null && mBottomInfoArea.mThumb != null
                && mBottomInfoArea.mThumb.getBitmap() != null
                ? Utils.getBitmapSizeBytes(mBottomInfoArea.mThumb.getBitmap()) : 0);

        return result;
    }

    @Override
    public void onImageLoadedBgThread(long requestId, final EntranceImage image) {
        // Runs on a background thread, so the accent colour is taken from the bitmap here, and the
        // view changes are queued as a scene task.
        if (requestId == mImageLoadRequests[INDEX_BANNER_IMAGE_LOAD_REQUEST]) {
            int color = Theme.ItemInfoArgb;
            if (image.getBitmap() != null) {
                color = EntranceUtils.retrieveAccentColor(image.getBitmap());
            }
            // Keeps the accent's RGB but takes the alpha byte from Theme.ItemInfoArgb; the
            // unsigned shift yields 0–255. A null bitmap falls back to the theme colour itself.
            final int finalAccentColor = ColorUtils.setAlpha8(color, Theme.ItemInfoArgb >>> 24);
            getScene().addTask(new Scheduler.Task() {
                @Override
                public boolean onUpdate(long now) {
                    mBannerEntranceImage = image;

                    mBottomInfoArea.setAccentColor(finalAccentColor);

                    if (mBannerImage != null) {
                        mBannerImage.setBitmap(image.getBitmap());
                        mBannerImage.setSizeToFit(mBannerImagePlate.getWidth(), mBannerImagePlate.getHeight(), true);
                        EntranceEffects.fadeIn(mBannerImage, 250L);
                    }
                    return false;
                }
            });
        } else if (requestId == mImageLoadRequests[INDEX_THUMB_IMAGE_LOAD_REQUEST]) {
            // Stored on this thread because the completion check below also reads it.
            mThumbEntranceImage = image;
            getScene().addTask(new Scheduler.Task() {
                @Override
                public boolean onUpdate(long now) {
                    // Checks for null because the info area and the thumb image may be gone by the
                    // time the task runs.
                    if (mThumbEntranceImage != null && mBottomInfoArea != null && mBottomInfoArea.mThumb != null) {
                        mBottomInfoArea.mThumb.setBitmap(mThumbEntranceImage.getBitmap());
                        mBottomInfoArea.mThumb.setVisible(false);
                        EntranceEffects.fadeIn(mBottomInfoArea.mThumb, 250L);
                    }
                    return false;
                }
            });
        }

        // Completion waits only for the thumb image, so the banner may still be pending when the
        // callback fires. The callback is cleared so it fires once per loadResources call.
        if (mItemLoadedCallback != null && mThumbEntranceImage != null) {
            mItemLoadedCallback.reportResourcesLoaded(this);
            mItemLoadedCallback = null;
        }
    }

    /**
     * Failure is logged in every case; the layout listener is asked to remove the card only while
     * it is still in the scene.
     */
    public void vanish() {
        GaTrackingUtil.logAdFailed();
        if (!mRemovedFromScene) {
            getLayoutChangeListener().onComponentRemovalRequest(this);
        }
    }

    /**
     * These values are attached to the get-ad logging when the button is clicked.
     */
    public void setLogData(int index, String filterOrigin) {
        mIndex = index;
        mFilterOrigin = filterOrigin;
    }

    public int createItemImageDefaultColor() {
        return Theme.ItemImageArgb;
    }

    /**
     * A row with the logo thumb, the heading, an ad caption, optional stars and an action button,
     * drawn over a background whose colour setAccentColor changes.
     */
    public static class BottomInfoArea extends Component {

        private final AdvertisementItem mItem;
        private Label mHeading;
        private Label mSecondHeading;
        private Image mThumb;
        private StarRating mStarRating;
        private ActionButton mActionButton;
        private Rectangle mBackground;

        public BottomInfoArea(Scene scene, AdvertisementItem item) {
            super(scene);
            mItem = item;
            setPivotPoint(0.5f, 0.5f);
            setInnerMargin(EntranceEffects.adpi(16), EntranceEffects.adpi(16), EntranceEffects.adpi(16), EntranceEffects.adpi(18));

            createContent();
        }

        public void setAccentColor(int finalAccentColor) {
            mBackground.setColor(finalAccentColor);
        }

        protected int createItemInfoBackgroundColor() {
            return Theme.ItemInfoArgb;
        }

        public void createContent() {
            mBackground = new Rectangle(getScene(), createItemInfoBackgroundColor());
            // The ResizeModifier keeps the background matched to this area's size.
            mBackground.addModifier(new ResizeModifier(this));
            addChild(mBackground);

            mThumb = new Image(getScene());
            mThumb.setSize(THUMB_SIZE, THUMB_SIZE);
            // Starts transparent; the thumb becomes visible only through the fade-in in
            // onImageLoadedBgThread.
            mThumb.setAlpha(0);
            mThumb.setPadding(0f, 0f, EntranceEffects.adpi(8), 0f);
            mThumb.setAutoSizeToBitmap(false);
            mThumb.setScaling(0.9f);
            addChild(mThumb);

            mHeading = new Label(getScene(), TextAppearance.SUBHEAD);
            mHeading.setTextColor(Theme.LightPrimaryColorArgb);
            mHeading.setText(mItem.getHeading());
            mHeading.setPadding(0f, 0f, 0f, EntranceEffects.adpi(4));
            mHeading.setTextEdgeFade(true);
            addChild(mHeading);

            mSecondHeading = new Label(getScene(), TextAppearance.CAPTION);
            mSecondHeading.setTextColor(Theme.LightPrimaryColorArgb);
            mSecondHeading.setText(getScene().getContext().getString(R.string.ad_indication));
            addChild(mSecondHeading);

            // A rating of exactly 0 creates no stars, and mStarRating then stays null; onLayout
            // checks for this.
            if (mItem.getRating() != 0.0f) {
                mStarRating = new StarRating(getScene(), mItem.getRating());
                mStarRating.layoutStars(EntranceEffects.adpi(11));
                addChild(mStarRating);
            }

            mActionButton = new ActionButton(getScene(), mItem.getButtonCaption());
            addChild(mActionButton);
        }

        @Override
        protected void onLayout(float availableWidth, float availableHeight) {
            mHeading.setPivotPoint(0f, 0f);        // Use the top of the first line of text instead of the
            mSecondHeading.setPivotPoint(0f, 0f);  // Label padding (below the text lines) as reference.

            // The area is as tall as the thumb and as wide as the space offered.
            setSize(availableWidth, mThumb.getHeight(0));
            Layouter.place(mThumb, 0f, 0f, this, 0f, 0f);

            // Place the second label below the first:
            float totalHeight = mHeading.getHeight(0) + mSecondHeading.getHeight(0);
            // The heading starts at the thumb's right-middle point and then moves up by half the
            // height of both labels. Heading 20 plus caption 16 makes 36, so the heading's top
            // sits 18 above the midline and the caption starts on it, which centres the pair.
            Layouter.place(mHeading, 0, 0f, mThumb, 1f, 0.5f, 0);
            mHeading.moveY(-totalHeight / 2);
            if (mStarRating != null) {
                // The stars sit 7 adpi below the thumb's midline, and the caption is centred on
                // them, 8 adpi to their right.
                Layouter.place(mStarRating, 0, 0f, mThumb, 1f, 0.5f, 0);
                mStarRating.moveY(EntranceEffects.adpi(7));

                Layouter.place(mSecondHeading, 0, 0.5f, mStarRating, 1f, 0.5f, 0);
                mSecondHeading.moveX(EntranceEffects.adpi(8));
            } else {
                Layouter.place(mSecondHeading, 0, 0f, mThumb, 1f, 0.5f, 0);
            }

            mActionButton.setSizeToChildren(true);
            // The button is right-aligned, then pulled in by the right inner margin.
            Layouter.place(mActionButton, 1f, 0.5f, this, 1f, 0.5f);
            mActionButton.moveX(-getInnerMargin().right);

            Layouter.place(mBackground, 0f, 0f, this, 0f, 0f);

            // Hide the stars if the text beside them would overlap the button:
            if (mStarRating != null) {
                // The caption's right edge plus an 8 adpi gap is compared with the button's left
                // edge. On overlap, the caption moves to where the stars begin and the stars are
                // hidden.
                float textRightEdgeX = mSecondHeading.getX() + mSecondHeading.getPointX(1f) + EntranceEffects.adpi(8);
                float buttonLeftEdgeX = mActionButton.getX() + mActionButton.getPointX(0f);
                if (textRightEdgeX > buttonLeftEdgeX) {
                    mSecondHeading.setX(mStarRating.getX() + mStarRating.getPointX(0f));
                    mStarRating.setVisible(false);
                } else {
                    mStarRating.setVisible(true);
                }
            }

            // Prevent the texts from overlapping with the button:
            mHeading.setTextMaxWidth(mActionButton.getX() + mActionButton.getPointX(0f)
                    - (mHeading.getX() + mHeading.getPointX(0f)) - EntranceEffects.adpi(8));
            // Same limit as the heading: the space from the label's left edge to the button's left
            // edge, less 8 adpi. A button at x 900 and a label at x 200 leave 692.
            mSecondHeading.setTextMaxWidth(mActionButton.getX() + mActionButton.getPointX(0f)
                    - (mSecondHeading.getX() + mSecondHeading.getPointX(0f)) - EntranceEffects.adpi(8));

            // The isLayoutMirrored check makes sure repeated layouts do not mirror an already
            // mirrored layout again.
            if (EntranceUtils.isBidi(getScene().getContext()) && !isLayoutMirrored()) {
                mirrorLayout();
            }
        }

    }
}
