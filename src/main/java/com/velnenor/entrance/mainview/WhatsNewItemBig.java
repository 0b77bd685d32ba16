/*
 * Builds a large promo card with a 16:9 media region on top and an info strip below it. The media
 * is a trailer video when the item has one, otherwise a promotional image. setItemData creates the
 * media and, for update-center items, a small updates button. onLayout then sizes the media from
 * the card width, lays the info strip and icon against it, wraps the card around its content and
 * fits the click button, ripple and shadow to the result. A video also gets a preloader resource
 * that loads, unloads or aborts it.
 */
package com.velnenor.entrance.mainview;

import android.graphics.Bitmap;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.preloader.ComponentResource;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.utils.preloader.PreloaderResource;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.entrance.view.PreviewVideoComponent;
import com.velnenor.entrance.view.updates.UpdatesButtonSmall;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;

public class WhatsNewItemBig extends WhatsNewItem {

    /**
     * Icon side length and minimum info strip height; using one value for both keeps the strip at
     * least as tall as the icon beside it.
     */
    protected static final int INFO_HEIGHT = U.xdpi(200f);

    protected static final float ASPECT_16_9 = 16f / 9f;
    protected static final float ASPECT_16_9_HEIGHT = 9f / 16f;

    private static final WhatsNewItem.LayoutOptions sLayoutOptions
            = new WhatsNewItem.LayoutOptions();
    static {
        // Shared by every instance: a third of the default left margin, and a minimum height
        // matching the icon size used in onLayout.
        sLayoutOptions.mMarginLeft /= 3;
        sLayoutOptions.mMinHeight = INFO_HEIGHT;
    }

    protected PromotionalImage mTopScreenshot;
    protected PreviewVideoComponent mTopVideo;
    private Component mUpdatesButton;

    /**
     * Creates a WhatsNewItemBig.
     * @param scene scene object
     * @param itemData item data
     * @param imageHandler image handler
     * @param controller the entrance controller
     */
    public WhatsNewItemBig(Scene scene, PromoItem itemData,
            EntranceImageHandler imageHandler, EntranceController controller) {
        this(scene, itemData, null, imageHandler, controller);
    }

    /**
     * Creates a WhatsNewItemBig.
     * @param scene scene object
     * @param itemData item data
     * @param promoCard the promoCard instance
     * @param imageHandler image handler
     * @param controller the entrance controller
     */
    public WhatsNewItemBig(Scene scene, PromoItem itemData, PromoCard promoCard,
            EntranceImageHandler imageHandler, EntranceController controller) {
        super(scene, itemData, promoCard, imageHandler, controller);

        // Move the icon into the info content
        mIcon.removeFromScene();
        mInfoContent.addChild(mIcon);
        mIcon.setDefaultColor(createItemInfoDefaultColor());
    }

    @Override
    public void setItemData(PromoItem itemData) {
        super.setItemData(itemData);

        final Scene scene = getScene();

        // A trailer takes priority over a promotional image. Either way the main-content
        // background is hidden, because layoutMainContent sizes the media to cover that region.
        if (itemData.hasTrailer()) {
            mTopVideo = new PreviewVideoComponent(scene, mItemData, mController);
            mTopVideo.setCullingEnabled(true);
            mTopVideo.setDefaultColor(mMainContent.getBackgroundColor());

            mMainContent.addChild(mTopVideo);
            hideMainContentBackground();

            // Created only for the work done in its constructor
            new PreviewVideoResource();
        } else if (itemData.hasPromotionalImage()) {
            mTopScreenshot = new PromotionalImage(scene,
                    mItemData.getPromotionalImageUrl(ImageSize.LARGE), mImageHandler);
            mTopScreenshot.setDefaultColor(mMainContent.getBackgroundColor());

            mMainContent.addChild(mTopScreenshot);
            hideMainContentBackground();
        }

        // Checked independently of the media choice, so an update-center item can have both media
        // and the updates button.
        if (itemData.isUpdateCenterItem()) {
            mUpdatesButton = new UpdatesButtonSmall(scene, itemData, mImageHandler);
            mInfoContent.addChild(mUpdatesButton);
        }
    }

    @Override
    protected void setupIcon(PromoItem itemData) {
        super.setupIcon(itemData);
        // Shows the main-content background again, the counterpart of the hide calls in
        // setItemData.
        showMainContentBackground();
    }

    @Override
    protected void onLayout(float width, float height) {
        setWidth(width);
        // The main content must be sized first, because the info strip's height and the icon and
        // info placements are all taken from it.
        layoutMainContent(width, height);

        float iconSize = INFO_HEIGHT;
        // The info strip gets the width left of the icon and the height left below the media. For
        // example, card height 1000 with a 720 media region leaves 280.
        layoutInfoContent(width - iconSize, height - mMainContent.getHeight(), sLayoutOptions);
        Layouter.place(mInfoContent, 1, 0, mMainContent, 1, 1);

        mIcon.setSize(iconSize);
        Layouter.place(mIcon, 0, 0, mMainContent, 0, 1);

        Layouter.envelopChildren(mContent, false);
        setSizeTo(mContent);

        layoutNewBadge();

        // The button starts at the whole card's size. With a screenshot it stays centred over the
        // card. With a video it shrinks to the main-content width and info-strip height at the
        // strip's right edge.
        mButton.setSizeTo(this);
        if (mTopScreenshot != null) {
            Layouter.place(mButton, 0.5f, 0.5f, this, 0.5f, 0.5f);
        } else if (mTopVideo != null) {
            mButton.setSize(mMainContent.getWidth(), mInfoContent.getHeight());
            Layouter.place(mButton, 1f, 0.5f, mInfoContent, 1f, 0.5f);
        }

        mRippleEffect.setSizeTo(mButton);
        Layouter.place(mRippleEffect, 0.5f, 0.5f, mButton, 0.5f, 0.5f);

        // Update center
        if (mUpdatesButton != null) {
            Layouter.place(mUpdatesButton, 1, 0.5f, mInfoContent, 1, 0.5f,
                    2);

            // Leaves a 16dp gap before the updates button; title and subtitle share the narrowed
            // width.
            float maxWidth = getAvailableTextWidth() - mUpdatesButton.getWidth()
                    - U.xdpi(16f);
            mTitle.setTextMaxWidth(maxWidth);
            mSubtitle.setTextMaxWidth(maxWidth);
        }

        if (mIsBidi) {
            mContent.mirrorLayout();
        }

        mShadow.layout();
    }

    /**
     * Layouts the main content of the WhatsNewItemBig.
     * @param cardWidth card width
     * @param cardHeight card height
     */
    public void layoutMainContent(float cardWidth, float cardHeight) {
        // The height comes from the width alone and cardHeight is ignored; cardWidth 1280 gives
        // round(1280 * 0.5625) = 720.
        int width = Math.round(cardWidth);
        int height = Math.round(cardWidth * ASPECT_16_9_HEIGHT);
        mMainContent.setSize(width, height);

        if (mTopVideo != null) {
            mTopVideo.setSizeTo(mMainContent);
            Layouter.place(mTopVideo, 0.5f, 0.5f, mMainContent, 0.5f, 0.5f);
        }

        if (mTopScreenshot != null) {
            mTopScreenshot.setSizeTo(mMainContent);

            // Sets the desired bitmap size to the component's current size, so onBitmapSet fits
            // the bitmap into the media region.
            mTopScreenshot.setDesiredBitmapSizeToSelf();
            mTopScreenshot.layout();

            Layouter.place(mTopScreenshot, 0.5f, 0f, mMainContent, 0.5f, 0f);
        }
    }

    /**
     * Connects the video to the preloader by wrapping mTopVideo and forwarding load, unload and
     * abort to it. It reads mTopVideo and mMainContent from the enclosing item, so it must be
     * created after mTopVideo is set.
     */
    public class PreviewVideoResource extends ComponentResource {

        /**
         * Creates a PreviewVideoResource.
         */
        public PreviewVideoResource() {
            super(mTopVideo);
            // Estimate is width * height * 8, taken from the main content's size at construction;
            // 1280 x 720 gives 7,372,800, cast to int.
            setEstimatedLoadedSizeBytes((int) (mMainContent.getWidth() * mMainContent.getHeight()
                    * 8f));
        }

        @Override
        public void onLoadResource(Preloader loader, PreloaderResource<Component> resource) {
            mTopVideo.loadVideo();
            // Reports the resource loaded as soon as loadVideo returns.
            notifyLoaded();
        }

        @Override
        public void onUnloadResource(Preloader loader, PreloaderResource<Component> resource) {
            mTopVideo.unloadVideo();
        }

        @Override
        public void onAbortResourceLoading(Preloader loader, PreloaderResource<Component> resource) {
            mTopVideo.abortVideo();
        }
    }

    public static class PromotionalImage extends PreloaderPicnicImage {

        /**
         * Creates a PromotionalImage.
         * @param scene The Scene instance
         * @param handler The image handler
         */
        public PromotionalImage(Scene scene, EntranceImageHandler handler) {
            this(scene, null, handler);
        }

        /**
         * Creates a PromotionalImage.
         * @param scene The Scene instance
         * @param url URL of the image
         * @param handler The image handler
         */
        public PromotionalImage(Scene scene, String url, EntranceImageHandler handler) {
            super(scene, url, handler);
            // The component keeps the size that layout gives it rather than the bitmap's size, and
            // clipping keeps the fitted bitmap inside those bounds.
            setAutoSizeToBitmap(false);
            setClippingEnabled(true);
        }

        @Override
        public Bitmap onBitmapFailed(EntranceImage image) {
            // A failed load shows the shared failed-item bitmap built with this component's
            // default colour.
            return WhatsNewItem.getFailedItemBitmap(getScene(), getDefaultColor());
        }

        @Override
        public void onBitmapSet(Bitmap bitmap, EntranceImage image) {
            // First sizes the inner image to the bitmap, then fits it into the desired size set by
            // layoutMainContent.
            getImage().setSizeToBitmap();
            getImage().setSizeToFit(getDesiredBitmapWidth(), getDesiredBitmapHeight(), true);
        }
    }
}
